/*
 * Exercises the item detail screen and the screens it opens against the test server. Items,
 * comments and joins are set up directly through the app's HttpUtil rather than the UI.
 * PoiDetailActivity is then built from the item's detail URL, and the test waits for its views to
 * appear. Each test calls people first, which signs in a viewer and adds a separate owner, so
 * ownership-dependent behaviour is seen from the viewer's side. Asynchronous loads are observed by
 * polling view state or the latest toast. A standalone HttpServer covers a photo fetch that must
 * fail once and then succeed.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dallano.common.SysConfig;
import cc.dallano.core.PoiItem;
import cc.dallano.http.FormFile;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkResult;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends Harness {
	/**
	 * Ids of the signed-in viewer and of the other user who owns most items; both are set by
	 * people.
	 */
	private long me, owner;

	/** Creates an item as its owner through the app's HttpUtil; returns its detail JSON. */
	private JSONObject create(long who, int type, String title, boolean photo) throws Exception {
		// The fields mirror the create form: the position goes as decimal degrees, and the times
		// go in a dash-separated form that the detail screen later shows as month-day hour:minute.
		Map<String, String> p = new HashMap<String, String>();
		p.put("userId", Long.toString(who));
		p.put("title", title);
		p.put("description", title + "的描述");
		p.put("access", "0");
		p.put("itemLat", "31.24");
		p.put("itemLon", "121.48");
		p.put("startTimeStr", "2027-01-02T18-30-00-000");
		p.put("endTimeStr", "2027-01-02T21-00-00-000");
		String url = type == 0 ? SysConfig.getCreateFootPrintUrl() : SysConfig.getCreateActivityUrl();
		// A photo goes as one multipart part named uploadFile; without one, an empty array still
		// posts the form.
		FormFile[] files = photo ? new FormFile[] { new FormFile("myfile.jpg", jpeg(), "uploadFile", "image/jpeg") } : new FormFile[0];
		// The raw response is turned into text and unwrapped by the app's own parser, whose result
		// content is the new item's detail JSON.
		NetworkResult r = HttpUtil.processToNetworkResutlt(HttpUtil.convertByteToString(HttpUtil.post(url, p, files)));
		return new JSONObject(r.getResultContent());
	}

	/**
	 * A 40 by 30 bitmap compressed to JPEG at quality 90; the width 40 is what the photo tests
	 * check after decoding.
	 */
	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Posts a comment as who on the given item; type 0 means a footprint, as in create.
	 */
	private void comment(long who, long itemId, int type, String text) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("id", Long.toString(itemId));
		p.put("type", Integer.toString(type));
		p.put("publisherId", Long.toString(who));
		p.put("commentContent", text);
		HttpUtil.post(SysConfig.getPublishCommentUrl(), p);
	}

	private PoiDetailActivity open(JSONObject item) throws Exception {
		Intent intent = new Intent(app, PoiDetailActivity.class).putExtra("url",
				SysConfig.getPoiDetailUrl(item.getInt("id"), item.getInt("itemType")));
		PoiDetailActivity detail = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();
		// The detail views exist only after the item has loaded, so poll for the name view.
		waitFor(() -> detail.findViewById(R.id.poi_name) != null);
		return detail;
	}

	private void people() throws Exception {
		me = signIn("看客");
		// The owner's email and name are derived from the viewer's id so they stay distinct across
		// tests; the name is what the detail screen shows as author.
		owner = server.addUser("owner" + me + "@test.example", "pass1234", "主人" + me);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int rows(android.app.Activity a) {
		return ((LinearLayout) a.findViewById(R.id.poi_layout_comment)).getChildCount();
	}

	private static String row(android.app.Activity a, int i) {
		View row = ((LinearLayout) a.findViewById(R.id.poi_layout_comment)).getChildAt(i);
		return ((TextView) row.findViewById(R.id.comment_texts)).getText().toString();
	}

	@Test
	public void aFootprintShowsItsTitleDescriptionOwnerTimePhotoAndComments() throws Exception {
		people();
		JSONObject item = create(owner, 0, "湖边", true);
		comment(me, item.getLong("id"), 0, "真美");
		PoiDetailActivity detail = open(item);

		assertEquals("湖边", text(detail, R.id.poi_name));
		assertEquals("湖边的描述", text(detail, R.id.poi_description));
		assertEquals("主人" + me, text(detail, R.id.poi_author_name));
		assertFalse(text(detail, R.id.poi_time).isEmpty());
		ImageView photo = detail.findViewById(R.id.poi_photo);
		assertEquals(View.VISIBLE, photo.getVisibility());
		// The photo view is visible at once, but its bitmap arrives later.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(1, rows(detail));
		assertEquals("真美", row(detail, 0));
		// The start-time line is hidden for footprints.
		assertEquals(View.GONE, detail.findViewById(R.id.poi_starttime).getVisibility());
	}

	@Test
	public void anActivityShowsItsTimesAndJoining() throws Exception {
		people();
		PoiDetailActivity detail = open(create(owner, 1, "读书会", false));
		// The two times sent by create are shown as month-day hour:minute around a separator. A
		// new activity has no joiners and offers the signup label.
		assertEquals("01-02 18:30 至 01-02 21:00", text(detail, R.id.poi_starttime));
		assertEquals("0人", text(detail, R.id.poi_btn_joiners));
		assertEquals(detail.getString(R.string.signup), text(detail, R.id.poi_btn_signup));
		assertEquals(View.GONE, detail.findViewById(R.id.poi_photo).getVisibility());
	}

	@Test
	public void anUnknownItemShowsTheServersError() throws Exception {
		people();
		Intent intent = new Intent(app, PoiDetailActivity.class).putExtra("url", SysConfig.getPoiDetailUrl(99999, 0));
		Robolectric.buildActivity(PoiDetailActivity.class, intent).setup();
		// The server's message for a missing item is shown as a toast.
		waitFor(() -> "该足迹不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unreadablePassedDataSaysSoAndOkClosesThePage() throws Exception {
		people();
		// An empty JSON object lacks every item field, so the screen reports the error in a dialog
		// instead of rendering.
		Intent intent = new Intent(app, PoiDetailActivity.class).putExtra("jsonobject", "{}");
		PoiDetailActivity detail = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("参数错误", shadowOf(error).getMessage().toString());
		locate(31.3, 121.5);
		press(error, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void theJoinersPageClosesWhenItHasNothingToShow() throws Exception {
		people();
		// Without an id extra the joiners page shows a dialog whose neutral button finishes it
		// with RESULT_CANCELED.
		ViewJoinerActivity noId = Robolectric.buildActivity(ViewJoinerActivity.class).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(noId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

		whileServerDown(() -> {
			Intent intent = new Intent(app, ViewJoinerActivity.class).putExtra("id", "1");
			ViewJoinerActivity offline = Robolectric.buildActivity(ViewJoinerActivity.class, intent).setup().get();
			// A progress dialog shows first, so the wait skips it until the error dialog replaces
			// it and is showing.
			waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
			assertTrue(offline.isFinishing());
			return null;
		});
	}

	@Test
	public void moreCommentsAppendsTheNextPage() throws Exception {
		people();
		JSONObject item = create(owner, 0, "热闹", false);
		for (int i = 1; i <= 7; i++) {
			comment(owner, item.getLong("id"), 0, "第" + i + "条");
		}
		PoiDetailActivity detail = open(item);
		// The first page holds five comments, newest first, so the seventh one posted leads.
		assertEquals(5, rows(detail));
		assertEquals("第7条", row(detail, 0));
		View more = detail.findViewById(R.id.poi_btn_morecomment);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// More fetches the next page and appends it below; with all seven shown, the oldest is
		// last and the button hides.
		waitFor(() -> rows(detail) == 7);
		assertEquals("第1条", row(detail, 6));
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void commentsArePublishedRepliedToAndEdited() throws Exception {
		people();
		JSONObject item = create(owner, 0, "讨论", false);
		comment(owner, item.getLong("id"), 0, "欢迎");
		PoiDetailActivity detail = open(item);

		detail.findViewById(R.id.poi_btn_comment).performClick();
		// An empty comment is refused with a toast before any request.
		assertEquals(detail.getString(R.string.comment_is_empty), ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.poi_comment_edit)).setText("来了");
		detail.findViewById(R.id.poi_btn_comment).performClick();
		waitFor(() -> rows(detail) == 2);
		assertEquals("来了", row(detail, 0));

		// Row 1 is the owner's comment, so clicking it opens a reply dialog, and the reply is
		// stored with a prefix naming the person replied to.
		clickComment(detail, 1);
		AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reply.findViewById(R.id.replycontent)).setText("谢谢");
		press(reply, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> rows(detail) == 3);
		assertEquals("回复主人" + me + "：谢谢", row(detail, 0));

		// Row 0 is the viewer's own reply, so the click opens an edit dialog prefilled with its
		// text.
		clickComment(detail, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText content = edit.findViewById(R.id.replycontent);
		assertEquals("回复主人" + me + "：谢谢", content.getText().toString());
		content.setText("改过了");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "留言修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("改过了", row(detail, 0));
		// Reopening the item shows the edit was stored on the server, not only changed in the row.
		PoiDetailActivity again = open(item);
		assertEquals("改过了", row(again, 0));
	}

	private static void clickComment(android.app.Activity a, int i) {
		((LinearLayout) a.findViewById(R.id.poi_layout_comment)).getChildAt(i).findViewById(R.id.comment_layout).performClick();
	}

	@Test
	public void joiningAndQuittingUpdateTheCountAndTheButton() throws Exception {
		people();
		PoiDetailActivity detail = open(create(owner, 1, "爬山", false));
		detail.findViewById(R.id.poi_btn_signup).performClick();
		// Joining raises the count on the joiners button and turns signup into signout; pressing
		// again quits and reverses both.
		waitFor(() -> text(detail, R.id.poi_btn_joiners).equals("1人"));
		assertEquals(detail.getString(R.string.signout), text(detail, R.id.poi_btn_signup));
		assertEquals(detail.getString(R.string.success_join_activity), ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.poi_btn_signup).performClick();
		waitFor(() -> text(detail, R.id.poi_btn_joiners).equals("0人"));
		assertEquals(detail.getString(R.string.signup), text(detail, R.id.poi_btn_signup));
	}

	@Test
	public void theJoinersListPagesAndJoinsFromThere() throws Exception {
		people();
		JSONObject item = create(owner, 1, "大合唱", false);
		for (int i = 0; i < 12; i++) {
			Map<String, String> p = new HashMap<String, String>();
			// Twelve new users each join through the join URL, giving more joiners than fit on one
			// page.
			p.put("userId", Long.toString(server.addUser("singer" + i + "-" + me + "@test.example", "pass1234", "歌手" + i + "-" + me)));
			p.put("activityId", item.getString("id"));
			p.put("type", "1");
			HttpUtil.post(SysConfig.getJoinActivityUrl(), p);
		}
		PoiDetailActivity detail = open(item);
		detail.findViewById(R.id.poi_btn_joiners).performClick();
		// The joiners button starts its page for a result, and the recorded intent is replayed
		// into a separately built activity.
		Intent joinersIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		ViewJoinerActivity joiners = Robolectric.buildActivity(ViewJoinerActivity.class, joinersIntent).setup().get();
		waitFor(() -> joiners.findViewById(R.id.joiner_list) != null);
		LinearLayout list = joiners.findViewById(R.id.joiner_list);
		// The list shows ten per page while the header counts all twelve; more loads the remaining
		// two and hides the button as INVISIBLE.
		assertEquals(10, list.getChildCount());
		assertEquals("关注人数: 12人", text(joiners, R.id.joiner_num));

		joiners.findViewById(R.id.joiner_more).performClick();
		waitFor(() -> list.getChildCount() == 12);
		assertEquals(View.INVISIBLE, joiners.findViewById(R.id.joiner_more).getVisibility());

		// Joining from this page counts the viewer as the thirteenth and flips the button;
		// pressing again quits.
		joiners.findViewById(R.id.joiner_join).performClick();
		waitFor(() -> text(joiners, R.id.joiner_num).equals("关注人数: 13人"));
		assertEquals(joiners.getString(R.string.signout), text(joiners, R.id.joiner_join));
		joiners.findViewById(R.id.joiner_join).performClick();
		waitFor(() -> text(joiners, R.id.joiner_num).equals("关注人数: 12人"));
		assertEquals(joiners.getString(R.string.signup), text(joiners, R.id.joiner_join));
	}

	@Test
	public void thePhotoOpensAtFullSizeAndComesFromTheCacheAfterwards() throws Exception {
		people();
		PoiDetailActivity detail = open(create(owner, 0, "日落", true));
		detail.findViewById(R.id.poi_photo).performClick();
		Intent photoIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ViewPoiPhoto.class.getName(), photoIntent.getComponent().getClassName());

		ViewPoiPhoto photo = (ViewPoiPhoto) start(photoIntent);
		ImageView image = photo.findViewById(R.id.oripoiphoto);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		// Only create runs on the second instance, and it already has the bitmap, so the photo
		// came from the cache filled by the first load.
		ViewPoiPhoto again = Robolectric.buildActivity(ViewPoiPhoto.class, photoIntent).create().get();
		assertTrue(((ImageView) again.findViewById(R.id.oripoiphoto)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aPhotoThatFailedToLoadIsFetchedAgainWhenOpenedAgain() throws Exception {
		// A one-element array lets the handler lambda count requests.
		int[] asked = { 0 };
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		photos.createContext("/", ex -> {
			// The first request gets a 404 with no body (length -1); every later one gets the
			// 40-pixel-wide JPEG.
			byte[] body = asked[0]++ == 0 ? new byte[0] : jpeg();
			ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		photos.start();
		try {
			Intent intent = new Intent(app, ViewPoiPhoto.class).putExtra("url", "http://127.0.0.1:" + photos.getAddress().getPort() + "/p.jpg");
			start(intent);
			// Wait until the failing fetch has been made and handled before opening the page
			// again.
			waitFor(() -> asked[0] == 1);
			settle();
			ImageView image = start(intent).findViewById(R.id.oripoiphoto);
			// A width of 40 proves the second opening fetched the photo again instead of keeping
			// the failed result.
			waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);
		} finally {
			// Stops the server with no delay even when an assertion fails.
			photos.stop(0);
		}
	}

	@Test
	public void theMapButtonShowsTheItemOnTheMap() throws Exception {
		people();
		PoiDetailActivity detail = open(create(owner, 1, "集合点", false));
		detail.findViewById(R.id.poi_btn_map).performClick();
		Intent mapIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowPoiMapActivity.class.getName(), mapIntent.getComponent().getClassName());
		// The map screen learns the item kind from the type extra, here an activity.
		assertEquals(PoiItem.PoiItemType.Activity, mapIntent.getSerializableExtra("type"));

		ShowPoiMapActivity map = (ShowPoiMapActivity) start(mapIntent);
		// The location line carries a distance phrase and the map frame is visible.
		assertTrue(text(map, R.id.poi_maplocation).contains("距离当前"));
		assertEquals(View.VISIBLE, map.findViewById(R.id.poi_mapframe).getVisibility());
	}

	@Test
	public void theOwnersAvatarOpensTheirPageAndOnlyTheOwnerCanEdit() throws Exception {
		people();
		JSONObject item = create(owner, 0, "我的小店", false);
		PoiDetailActivity detail = open(item);
		// The edit button is hidden on items the viewer does not own.
		assertEquals(View.GONE, detail.findViewById(R.id.poi_btn_edit).getVisibility());
		detail.findViewById(R.id.poi_ownerphoto).performClick();
		Intent page = shadowOf(detail).getNextStartedActivity();
		assertEquals(PersonalInfoActivity.class.getName(), page.getComponent().getClassName());
		// The owner's id is passed as a string extra.
		assertEquals(Long.toString(owner), page.getStringExtra("id"));

		JSONObject mine = create(me, 0, "我自己的", false);
		PoiDetailActivity own = open(mine);
		View edit = own.findViewById(R.id.poi_btn_edit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		Intent editing = shadowOf(own).getNextStartedActivityForResult().intent;
		assertEquals(CreateItemActivity.class.getName(), editing.getComponent().getClassName());
		// Editing reuses CreateItemActivity, flagged with poi_edit and given the item's id and
		// current title as extras.
		assertTrue(editing.getBooleanExtra("poi_edit", false));
		assertEquals(mine.getLong("id"), editing.getLongExtra("poi_id", 0));
		assertNotNull(editing.getStringExtra("poi_title"));
	}
}
