/*
 * Drives PersonalInfoActivity and PersonalSettingActivity against the test server. people() signs
 * in one user and creates a second. profile(), position() and direct guestbook posts put data on
 * the server through the app's own HttpUtil before page() builds the activity, so the page reads
 * that state when it loads. Each test then clicks views and asserts on texts, counts, toasts and
 * the intents the page starts. A page built without an id shows the signed-in user; a page built
 * with one shows that user.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cc.dallano.common.SysConfig;
import cc.dallano.core.PoiItem;
import cc.dallano.http.FormFile;
import cc.dallano.http.HttpUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class PersonalTest extends Harness {
	/**
	 * Ids of the signed-in user and of the second user; both are set only by people(), so every
	 * test calls it first.
	 */
	private long me, other;

	private void people() throws Exception {
		me = signIn("我自己");
		locate(31.23, 121.47);
		// Adding me to the email and nickname keeps these accounts apart from those made by other
		// tests, and lets assertions rebuild the expected name as "别人" + me.
		other = server.addUser("other" + me + "@test.example", "pass1234", "别人" + me);
	}

	/** Sets a user's profile through the app's HttpUtil, as PersonalSettingActivity sends it. */
	private void profile(long who, String sex, String mood, int publicPosition, boolean photo) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("userId", Long.toString(who));
		p.put("sex", sex);
		p.put("myStatus", mood);
		// 1 makes the position public and 0 hides it: the position test sees personal_position
		// shown with 1 and INVISIBLE after resending 0.
		p.put("locationPermission", Integer.toString(publicPosition));
		// With photo set, one jpeg goes up in the "headPhoto" field. Without it an empty array is
		// sent, so both cases go through the same three-argument post.
		FormFile[] files = photo ? new FormFile[] { new FormFile("myfile.jpg", DetailTest.jpeg(), "headPhoto", "image/jpeg") } : new FormFile[0];
		HttpUtil.post(SysConfig.getPersonalSettingUrl(), p, files);
	}

	/** Tells the stand-in where a user is, as the around tab does with each load. */
	private void position(long who, double lat, double lng) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("userId", Long.toString(who));
		p.put("userLat", Double.toString(lat));
		p.put("userLon", Double.toString(lng));
		// These coordinates go as decimal degrees, while server.addItem takes integers scaled by a
		// million: 31.23 becomes 31230000.
		HttpUtil.post(SysConfig.getInARectangle(), p);
	}

	private PersonalInfoActivity page(Long who) throws Exception {
		Intent intent = new Intent(app, PersonalInfoActivity.class);
		if (who != null) {
			// The id goes as a string extra. When it is null the extra is left out and the page
			// shows the signed-in user.
			intent.putExtra("id", Long.toString(who));
		}
		PersonalInfoActivity page = Robolectric.buildActivity(PersonalInfoActivity.class, intent).setup().get();
		// Returns only once the name view exists, so callers can read it straight away.
		waitFor(() -> page.findViewById(R.id.personal_name) != null);
		return page;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int count(Activity a, int container) {
		// The child count of a list container is the number of rows the page has added so far.
		return ((LinearLayout) a.findViewById(container)).getChildCount();
	}

	@Test
	public void ownPageShowsNameGenderPhotoMoodAndCounts() throws Exception {
		people();
		profile(me, "女", "开心", 0, true);
		// 31230000 and 121470000 are the people() location, 31.23 and 121.47, scaled by a million.
		server.addItem(me, StubServer.FOOTPRINT, "一", 31230000, 121470000, StubServer.ALL);
		// The owner's page counts SELF items too: two footprints (one ALL, one SELF) and one
		// activity give the 2 and the 1 in the expected text.
		server.addItem(me, StubServer.FOOTPRINT, "二", 31230000, 121470000, StubServer.SELF);
		server.addItem(me, StubServer.ACTIVITY, "三", 31230000, 121470000, StubServer.ALL);
		server.addFriends(me, other);
		PersonalInfoActivity page = page(null);

		assertEquals("我自己", text(page, R.id.personal_name));
		// Index 0 is the left compound drawable. It is present once the profile has a sex.
		assertNotNull(((TextView) page.findViewById(R.id.personal_name)).getCompoundDrawables()[0]);
		assertEquals("开心", text(page, R.id.personal_mood));
		assertEquals("足迹2 活动1", text(page, R.id.personal_view_item));
		assertEquals("好友1", text(page, R.id.personal_view_friends));
		// On the owner's page the friend button carries the settings label and the guestbook
		// button is gone.
		assertEquals(page.getString(R.string.personal_setting), text(page, R.id.personal_addfriend));
		assertEquals(View.GONE, page.findViewById(R.id.comment_button_id).getVisibility());
		ImageView photo = page.findViewById(R.id.personal_image);
		// The head photo arrives later than the texts, so the test waits for it to become a
		// BitmapDrawable.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void anotherPersonsPageShowsTheirPositionOnlyWhenPublic() throws Exception {
		people();
		profile(other, "男", "", 1, false);
		position(other, 31.3, 121.5);
		PersonalInfoActivity page = page(other);
		assertEquals("别人" + me, text(page, R.id.personal_name));
		// An empty mood shows the hint string in place of text.
		assertEquals(page.getString(R.string.other_personal_mood_hint), text(page, R.id.personal_mood));
		assertEquals(page.getString(R.string.make_friends), text(page, R.id.personal_addfriend));
		assertEquals(View.VISIBLE, page.findViewById(R.id.comment_button_id).getVisibility());
		// With the position public, the field ends up holding the fail_to_read_position text, so
		// the test waits for that string rather than for a place.
		waitFor(() -> text(page, R.id.personal_position).equals(page.getString(R.string.fail_to_read_position)));

		profile(other, "男", "", 0, false);
		// A new page is built after sending 0, so the visibility seen is the one loaded with the
		// changed setting.
		PersonalInfoActivity hidden = page(other);
		assertEquals(View.INVISIBLE, hidden.findViewById(R.id.personal_position).getVisibility());
	}

	@Test
	public void theItemsTabPagesAndOpensItemsAndStatuses() throws Exception {
		people();
		profile(other, "男", "在路上", 0, false);
		// Twelve footprints are one more page than the first load of 10 rows.
		for (int i = 0; i < 12; i++) {
			server.addItem(other, StubServer.FOOTPRINT, "足迹" + i, 31230000, 121470000, StubServer.ALL);
		}
		PersonalInfoActivity page = page(other);
		page.findViewById(R.id.personal_view_item).performClick();
		waitFor(() -> count(page, R.id.item_container) == 10);
		View more = page.findViewById(R.id.personal_info_btn_moreitem);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// 13 rows are the 12 footprints plus one status row. Row 12 is that status row, which
		// opens the map with the mood.
		waitFor(() -> count(page, R.id.item_container) == 13);
		// Once everything is loaded, the more button is hidden.
		assertEquals(View.GONE, more.getVisibility());

		LinearLayout items = page.findViewById(R.id.item_container);
		items.getChildAt(0).performClick();
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Cutting "&id=0" down to "&id=" turns the detail URL for id 0 into a prefix that matches
		// any item id.
		assertTrue(detail.getStringExtra("url").startsWith(SysConfig.getPoiDetailUrl(0, 0).replace("&id=0", "&id=")));
		items.getChildAt(12).performClick();
		Intent map = shadowOf(page).getNextStartedActivity();
		assertEquals(ShowPoiMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(PoiItem.PoiItemType.Status, map.getSerializableExtra("type"));
		assertEquals("在路上", map.getStringExtra("status"));
	}

	@Test
	public void theFriendsTabPagesAndOpensAFriendsPage() throws Exception {
		people();
		long first = 0;
		// Eleven friends give a full first page of 10 and one more row after "more".
		for (int i = 0; i < 11; i++) {
			long friend = server.addUser("f" + i + "-" + me + "@test.example", "pass1234", "朋友" + i + "-" + me);
			server.addFriends(other, friend);
			// first keeps the id of friend 0, the first row shown, so the click below can be
			// checked against it.
			first = i == 0 ? friend : first;
		}
		PersonalInfoActivity page = page(other);
		page.findViewById(R.id.personal_view_friends).performClick();
		waitFor(() -> count(page, R.id.friend_container) == 10);
		page.findViewById(R.id.personal_info_btn_morefriend).performClick();
		waitFor(() -> count(page, R.id.friend_container) == 11);

		View row = ((LinearLayout) page.findViewById(R.id.friend_container)).getChildAt(0);
		assertEquals("朋友0-" + me, ((TextView) row.findViewById(R.id.friend_name)).getText().toString());
		row.performClick();
		// The friend row opens a page whose "id" extra is the friend's id as a string.
		assertEquals(Long.toString(first), shadowOf(page).getNextStartedActivity().getStringExtra("id"));
	}

	private static String comment(Activity a, int i) {
		View row = ((LinearLayout) a.findViewById(R.id.comment_container)).getChildAt(i);
		// Text of the i-th guestbook row; row 0 is the newest.
		return ((TextView) row.findViewById(R.id.comment_texts)).getText().toString();
	}

	@Test
	public void theGuestbookPublishesRepliesEditsAndPages() throws Exception {
		people();
		for (int i = 1; i <= 5; i++) {
			Map<String, String> p = new HashMap<String, String>();
			p.put("id", Long.toString(other));
			// Type "2" with id other posts to other's guestbook; here other also writes each
			// message.
			p.put("type", "2");
			p.put("publisherId", Long.toString(other));
			p.put("commentContent", "留言" + i);
			HttpUtil.post(SysConfig.getPublishCommentUrl(), p);
		}
		PersonalInfoActivity page = page(other);
		assertEquals(5, count(page, R.id.comment_container));
		// Five messages load with the more button gone. The sixth, published below, makes it
		// visible, and clicking it brings the count to 6.
		assertEquals(View.GONE, page.findViewById(R.id.personal_info_btn_morecomment).getVisibility());

		page.findViewById(R.id.comment_button_id).performClick();
		// Confirming with empty text only shows the comment_is_empty toast, so the dialog is
		// opened a second time.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(page.getString(R.string.comment_is_empty), ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.comment_button_id).performClick();
		AlertDialog publish = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) publish.findViewById(R.id.replycontent)).setText("路过");
		press(publish, AlertDialog.BUTTON_POSITIVE);
		// A newly published message appears at the top of the list.
		waitFor(() -> comment(page, 0).equals("路过"));
		View more = page.findViewById(R.id.personal_info_btn_morecomment);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor(() -> count(page, R.id.comment_container) == 6);

		((LinearLayout) page.findViewById(R.id.comment_container)).getChildAt(1).findViewById(R.id.comment_layout).performClick();
		AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reply.findViewById(R.id.replycontent)).setText("好的");
		press(reply, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> comment(page, 0).equals("回复别人" + me + "：好的"));

		((LinearLayout) page.findViewById(R.id.comment_container)).getChildAt(0).findViewById(R.id.comment_layout).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.replycontent)).setText("改了");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "留言修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("改了", comment(page, 0));
	}

	@Test
	public void addingAndRemovingAFriendUpdatesTheButtonAndTheLists() throws Exception {
		people();
		PersonalInfoActivity page = page(other);
		// The friend button toggles. After adding, it reads del_friends and the friend count shows
		// 1.
		page.findViewById(R.id.personal_addfriend).performClick();
		waitFor(() -> text(page, R.id.personal_addfriend).equals(page.getString(R.string.del_friends)));
		assertEquals(page.getString(R.string.success_make_friend), ShadowToast.getTextOfLatestToast());
		assertEquals("好友1", text(page, R.id.personal_view_friends));

		// A new own page is built so the friend list is loaded from the server after the change.
		PersonalInfoActivity mine = page(null);
		mine.findViewById(R.id.personal_view_friends).performClick();
		waitFor(() -> count(mine, R.id.friend_container) == 1);

		page.findViewById(R.id.personal_addfriend).performClick();
		waitFor(() -> text(page, R.id.personal_addfriend).equals(page.getString(R.string.make_friends)));
		assertEquals(page.getString(R.string.success_cancel_friend), ShadowToast.getTextOfLatestToast());
		PersonalInfoActivity again = page(null);
		again.findViewById(R.id.personal_view_friends).performClick();
		// With no friends no row is added, so the test waits for the latest dialog to close before
		// counting zero.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, count(again, R.id.friend_container));
	}

	@Test
	public void settingsSendMoodGenderPositionAndPhotoAndThePageShowsThem() throws Exception {
		people();
		PersonalInfoActivity page = page(null);
		// On the owner's page this button starts the settings screen for a result; the test starts
		// that intent itself.
		page.findViewById(R.id.personal_addfriend).performClick();
		IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
		PersonalSettingActivity settings = (PersonalSettingActivity) start(open.intent);

		((EditText) settings.findViewById(R.id.personal_mood_submit)).setText("忙碌");
		((Spinner) settings.findViewById(R.id.personal_gender_submit)).setSelection(1);
		((Spinner) settings.findViewById(R.id.personal_public_position_submit)).setSelection(1);
		settings.findViewById(R.id.personal_image_submit).performClick();
		// Item 0 of the photo dialog starts a picker for a result. The test registers a jpeg
		// stream under the picked content uri so the settings screen can read it, then delivers
		// that uri as the result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/3");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(DetailTest.jpeg()));
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		settings.findViewById(R.id.personal_setting_submit).performClick();
		// The settings screen finishes once its submit has gone through.
		waitFor(() -> settings.isFinishing());

		// The settings screen's result code and intent are handed to the page by hand, standing
		// for the return to it.
		shadowOf(page).receiveResult(open.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(page.getString(R.string.success_set_personal_info), ShadowToast.getTextOfLatestToast());
		assertEquals("忙碌", text(page, R.id.personal_mood));
		ImageView photo = page.findViewById(R.id.personal_image);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

		// A new page reads the mood and gender drawable from the server, showing both were stored
		// and not just shown.
		PersonalInfoActivity again = page(null);
		assertEquals("忙碌", text(again, R.id.personal_mood));
		assertNotNull(((TextView) again.findViewById(R.id.personal_name)).getCompoundDrawables()[0]);
	}
}
