/*
 * Walks the item creation and editing screen end to end. Each test signs in, fixes the device
 * position and opens the screen for a footprint (type 0) or an activity (type 1). It then fills
 * the form, submits it to the test server and reads the created item from the JSON extra handed to
 * the detail screen. Sub-screens that return results (photo source, map chooser, date selector,
 * settings) are started from their recorded intents, and their results are fed back by hand
 * through receiveResult. The editing tests share the detail screen and the pending edit request
 * through fields set by edit, which save then relies on.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import cc.dallano.common.DateTimeSelect;
import cc.dallano.map.ChoosePositionActivity;
import cc.dallano.util.ZzUtil;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CreateTest extends Harness {
	/**
	 * Id of the user signed in by open, compared with the ownerId of created items.
	 */
	private long me;

	/**
	 * Signs in and places the device before the screen is built, so the item's default position is
	 * that fixed point.
	 */
	private CreateItemActivity open(int type) throws Exception {
		me = signIn("创作者");
		locate(31.23, 121.47);
		return Robolectric.buildActivity(CreateItemActivity.class, ZzUtil.getCreateItemIntent(app, type)).setup().get();
	}

	private static void fill(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Submits and returns the created item, as handed to the detail screen that opens. */
	private JSONObject submit(CreateItemActivity create) throws Exception {
		create.findViewById(R.id.create_item_submit).performClick();
		// Submission completes asynchronously, so poll until the detail screen has been requested.
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		Intent detail = shadowOf(create).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
		return new JSONObject(detail.getStringExtra("jsonobject"));
	}

	/** The next activity started for a result; it is taken off the list of started ones too. */
	private IntentForResult next(Activity screen) {
		// A for-result start is recorded in both lists. Consuming the plain entry keeps later
		// getNextStartedActivity calls, such as the one in submit, from returning this request.
		shadowOf(screen).getNextStartedActivity();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	@Test
	public void aFootprintNeedsATitleAndIsCreatedAtTheUsersPosition() throws Exception {
		CreateItemActivity create = open(0);
		// An empty title is refused with a toast and starts nothing.
		create.findViewById(R.id.create_item_submit).performClick();
		assertEquals("\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a", ShadowToast.getTextOfLatestToast());

		fill(create, R.id.item_name_submit, "咖啡馆");
		fill(create, R.id.item_description_submit, "拿铁不错");
		((Spinner) create.findViewById(R.id.create_item_permission)).setSelection(2);
		create.findViewById(R.id.create_item_submit).performClick();
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		Intent opened = shadowOf(create).getNextStartedActivity();
		JSONObject item = new JSONObject(opened.getStringExtra("jsonobject"));

		assertEquals("咖啡馆", item.getString("title"));
		assertEquals("拿铁不错", item.getString("description"));
		assertEquals(2, item.getInt("access"));
		assertEquals(Long.toString(me), item.getString("ownerId"));
		// Coordinates come back in millionths of a degree, so 31.23 becomes 31230000; the margin
		// under 50 absorbs rounding of the double position.
		assertTrue(Math.abs(item.getInt("latitude") - 31230000) < 50 && Math.abs(item.getInt("longitude") - 121470000) < 50);
		assertEquals(create.getString(R.string.success_create_footprint), ShadowToast.getTextOfLatestToast());
		// The form finishes itself once the detail screen is started, and that screen renders the
		// title from the passed JSON.
		assertTrue(create.isFinishing());
		assertEquals("咖啡馆", ((TextView) start(opened).findViewById(R.id.poi_name)).getText().toString());
	}

	@Test
	public void aPhotoComesFromTheGalleryOrTheCamera() throws Exception {
		CreateItemActivity create = open(0);
		ImageButton photo = create.findViewById(R.id.create_item_take_photo);

		photo.performClick();
		// Item 0 of the photo-source dialog is the gallery and item 1 the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult gallery = next(create);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/1");
		// The picked content URI is backed by a small generated JPEG so the screen can decode it
		// into a bitmap.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(DetailTest.jpeg()));
		shadowOf(create).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);

		MediaScanner.install();
		photo.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult camera = next(create);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera result carries no data, so the shot is written to the fixed external-storage
		// file before RESULT_OK is delivered; the screen then decodes that file into the button's
		// bitmap.
		FileOutputStream shot = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "zztemp.jpg"));
		shot.write(DetailTest.jpeg());
		shot.close();
		shadowOf(create).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);

		fill(create, R.id.item_name_submit, "有图");
		// The uploaded photo is served back under the test server's photo path.
		assertTrue(submit(create).getString("photoUrl").startsWith(server.getBase() + "/photo/"));
	}

	@Test
	public void thePositionIsChosenOnTheMap() throws Exception {
		CreateItemActivity create = open(0);
		create.findViewById(R.id.create_item_choose_position).performClick();
		IntentForResult choose = next(create);
		ChoosePositionActivity chooser = (ChoosePositionActivity) start(choose.intent);
		MapView map = chooser.findViewById(R.id.map);
		// The chooser receives the current position in the lat and lng extras, in millionths of a
		// degree.
		GeoPoint before = new GeoPoint(choose.intent.getIntExtra("lat", 0), choose.intent.getIntExtra("lng", 0));

		Point marker = map.getProjection().toPixels(before, null);
		long now = SystemClock.uptimeMillis();
		// The drag starts a few pixels from the marker's anchor so the touch lands on the marker,
		// then moves 60 pixels right and down; moving right raises the longitude.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, marker.x + 2, marker.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, marker.x + 60, marker.y + 60, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, marker.x + 60, marker.y + 60, 0));
		chooser.findViewById(R.id.set_position).performClick();

		assertTrue(chooser.isFinishing());
		Intent chosen = shadowOf(chooser).getResultIntent();
		assertTrue(chosen.getIntExtra("lng", 0) > before.getLongitudeE6());
		// Robolectric does not route the chooser's result between the two activities, so it is
		// handed back to the form by hand.
		shadowOf(create).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), chosen);

		fill(create, R.id.item_name_submit, "挪了位置");
		JSONObject item = submit(create);
		// Being more than 500 millionths of a degree past the starting longitude shows that the
		// dragged position was submitted, not the device's.
		assertTrue(item.getInt("longitude") > 121470000 + 500);
	}

	/**
	 * Opens the date selector from one of the form's buttons, sets and confirms its dialog and
	 * returns the selector's result to the form. The month is zero-based as in DatePickerDialog,
	 * so 4 is the fifth month.
	 */
	private Intent pickDate(CreateItemActivity create, int button, int year, int month, int day) throws Exception {
		create.findViewById(button).performClick();
		IntentForResult pick = next(create);
		assertEquals(DateTimeSelect.class.getName(), pick.intent.getComponent().getClassName());
		DateTimeSelect select = (DateTimeSelect) start(pick.intent);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(select.isFinishing());
		shadowOf(create).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		return shadowOf(select).getResultIntent();
	}

	@Test
	public void anActivityTakesItsTimesAndAnEndBeforeTheStartPrompts() throws Exception {
		CreateItemActivity create = open(1);
		// The time pickers are shown only for activities.
		assertEquals(View.VISIBLE, create.findViewById(R.id.activity_choose_time_container).getVisibility());
		pickDate(create, R.id.activity_start_date_button, 2030, 4, 20);
		assertTrue(((TextView) create.findViewById(R.id.activity_start_date_button)).getText().toString().startsWith("2030年5月20日"));

		// An end day earlier than the start is rejected with a toast, and the end is moved to the
		// day after the start: start day 20 with end day 10 leaves the end on day 21.
		pickDate(create, R.id.activity_end_date_button, 2030, 4, 10);
		assertEquals(create.getString(R.string.end_time_must_later), ShadowToast.getTextOfLatestToast());
		assertTrue(((TextView) create.findViewById(R.id.activity_end_date_button)).getText().toString().startsWith("2030年5月21日"));

		fill(create, R.id.item_name_submit, "露营");
		JSONObject item = submit(create);
		assertEquals(1, item.getInt("itemType"));
		// Times are sent as strings that begin with year-month-day followed by a T.
		assertTrue(item.getString("startTimeStr").startsWith("2030-05-20T"));
		assertTrue(item.getString("endTimeStr").startsWith("2030-05-21T"));
		assertEquals(create.getString(R.string.success_create_activity), ShadowToast.getTextOfLatestToast());
	}

	/** Creates an item of the signed-in user, opens its detail and the editor from there. */
	private CreateItemActivity[] edit(int type, boolean photo) throws Exception {
		// Sets detail and editing as a side effect; save uses both, so edit must run first.
		CreateItemActivity create = open(type);
		if (photo) {
			create.findViewById(R.id.create_item_take_photo).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Uri picked = Uri.parse("content://media/external/images/2");
			shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(DetailTest.jpeg()));
			// Passing next(create).intent as the request consumes the photo-source request in the
			// same step.
			shadowOf(create).receiveResult(next(create).intent, Activity.RESULT_OK, new Intent().setData(picked));
		}
		fill(create, R.id.item_name_submit, "原来的名字");
		create.findViewById(R.id.create_item_submit).performClick();
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		detail = (PoiDetailActivity) start(shadowOf(create).getNextStartedActivity());
		detail.findViewById(R.id.poi_btn_edit).performClick();
		// The edit button on the owner's detail screen starts the editor for a result, kept in
		// editing.
		editing = next(detail);
		return new CreateItemActivity[] { (CreateItemActivity) start(editing.intent) };
	}

	private PoiDetailActivity detail;
	private IntentForResult editing;

	private void save(CreateItemActivity editor) throws Exception {
		editor.findViewById(R.id.create_item_submit).performClick();
		// Saving an edit finishes the editor instead of opening a new detail screen; its result is
		// then delivered to the waiting detail screen, which updates from it.
		waitFor(() -> editor.isFinishing());
		shadowOf(detail).receiveResult(editing.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void aFootprintIsEditedFromItsDetailAndLosesItsPhoto() throws Exception {
		CreateItemActivity editor = edit(0, true)[0];
		assertEquals(View.VISIBLE, detail.findViewById(R.id.poi_photo).getVisibility());
		assertEquals("原来的名字", ((EditText) editor.findViewById(R.id.item_name_submit)).getText().toString());
		fill(editor, R.id.item_name_submit, "新名字");
		editor.findViewById(R.id.create_item_take_photo).performClick();
		// Item 2 of the photo dialog, used here while editing, drops the existing photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		save(editor);

		assertEquals(editor.getString(R.string.success_edit_footprint), ShadowToast.getTextOfLatestToast());
		assertEquals("新名字", ((TextView) detail.findViewById(R.id.poi_name)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.poi_photo).getVisibility());
	}

	@Test
	public void anActivityIsEditedFromItsDetail() throws Exception {
		CreateItemActivity editor = edit(1, false)[0];
		assertEquals(View.GONE, editor.findViewById(R.id.create_item_text).getVisibility());
		fill(editor, R.id.item_description_submit, "改在周日");
		save(editor);

		assertEquals(editor.getString(R.string.success_edit_activity), ShadowToast.getTextOfLatestToast());
		assertEquals("改在周日", ((TextView) detail.findViewById(R.id.poi_description)).getText().toString());
	}

	@Test
	public void syncToWeiboAsksForAnAccountOrPostsTheStatus() throws Exception {
		CreateItemActivity create = open(0);
		CheckBox sync = create.findViewById(R.id.create_syncweibo);
		sync.setChecked(true);
		// Checking sync without a stored account is undone at once and a prompt appears; its
		// positive button opens settings with nologout set.
		assertFalse(sync.isChecked());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		IntentForResult settings = next(create);
		assertEquals(ZzPreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertTrue(settings.intent.getBooleanExtra("nologout", false));

		// Registering the account with the weibo fake and storing the same credentials in
		// preferences lets the box stay checked when settings returns RESULT_OK.
		weibo.addAccount("wb" + me, "wbpass");
		prefs().edit().putString("sinaId", "wb" + me).putString("sinaPw", "wbpass").commit();
		shadowOf(create).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertTrue(sync.isChecked());
		fill(create, R.id.item_name_submit, "同步一下");
		create.findViewById(R.id.create_item_submit).performClick();
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		Intent opened = shadowOf(create).getNextStartedActivity();
		// The sync choice reaches the detail screen as an extra, and the status is posted only
		// after that screen starts, hence the wait on the fake's status list.
		assertTrue(opened.getBooleanExtra("sync", false));
		start(opened);
		waitFor(() -> weibo.statusesOf("wb" + me).size() == 1);
		assertTrue(weibo.statusesOf("wb" + me).get(0).startsWith("我的#走走足迹# \"同步一下\": "));
	}
}
