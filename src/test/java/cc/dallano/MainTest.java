/*
 * Exercises ZzMain after a Harness signIn. It covers the tabs and menu items, and the search flow
 * from SearchableActivity into a posting browser. It also covers the logout result from settings
 * and the back and default-position prompts. Further tests cover mailing a force close found in
 * the device log, and the service and statistics started on launch. Most tests open with a saved
 * position, so the default-position dialog stays away.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabHost;

import cc.dallano.appwidget.ZzAppWidgetProvider;
import cc.dallano.common.SysConfig;
import cc.dallano.search.SearchableActivity;
import cc.dallano.service.PushService;
import cc.dallano.util.LogCollector;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class MainTest extends Harness {

	/** Records what a WebView posts, which Robolectric's WebView drops. */
	@Implements(android.webkit.WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static so the test can read what the activity posted; they hold the last post and are
		 * never cleared.
		 */
		static String url;
		static byte[] body;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			PostingWebView.url = url;
			PostingWebView.body = body;
		}
	}

	/**
	 * The saved position lets the location manager start from history rather than the default,
	 * which would raise the default-position dialog at launch.
	 */
	private ZzMain open(boolean knownPosition) throws Exception {
		signIn("main");
		if (knownPosition) {
			prefs().edit().putInt("last_lat", 31230000).putInt("last_lng", 121470000).commit();
		}
		return Robolectric.buildActivity(ZzMain.class).setup().get();
	}

	private TabHost.TabSpec tab(ZzMain main, int name) {
		// Tab tags are the strings of the name resources.
		return shadowOf(main.getTabHost()).getSpecByTag(main.getString(name));
	}

	private Activity startTab(ZzMain main, int name) throws Exception {
		return start(shadowOf(tab(main, name)).getContentAsIntent());
	}

	@Test
	public void tabsOpenHomeAroundMeAndCreate() throws Exception {
		ZzMain main = open(true);
		assertTrue(startTab(main, R.string.home) instanceof HomeActivity);
		assertTrue(startTab(main, R.string.around) instanceof ZzClient);
		assertTrue(startTab(main, R.string.my) instanceof PersonalInfoActivity);
		// The create tab is checked through its intent, which carries the footprint page as its
		// url extra, before it is started.
		Intent create = shadowOf(tab(main, R.string.create)).getContentAsIntent();
		assertEquals(CreateItemActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(SysConfig.getCreateFootPrintUrl(), create.getStringExtra("url"));
		assertNotNull(startTab(main, R.string.create));
	}

	@Test
	public void addFriendsOpensTheFriendSearchPage() throws Exception {
		ZzMain main = open(true);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_friends));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NoHistoryBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(SysConfig.getSearchFriendUrl(), started.getStringExtra("url"));
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void searchPostsTheQueryToTheItemSearchPage() throws Exception {
		ZzMain main = open(true);
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search)));

		// The query holds a space, so the decoding of the body is checked too.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "咖啡 馆");
		SearchableActivity searchable = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
		Intent started = shadowOf(searchable).getNextStartedActivity();
		assertEquals(NoHistoryBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(searchable.isFinishing());

		// Starting the browser from that intent is what makes its WebView post, which
		// PostingWebView records.
		start(started);
		assertEquals(SysConfig.getSearchItemUrl(), PostingWebView.url);
		// URLDecoder turns %-escapes and + back into characters; the body must start with the
		// query and also carry the signed-in userId.
		String body = URLDecoder.decode(new String(PostingWebView.body), "UTF-8");
		assertTrue(body, body.startsWith("query=咖啡 馆&") && body.contains("&userId=" + SysConfig.getUserId()));
	}

	@Test
	public void refreshReloadsTheCurrentTab() throws Exception {
		ZzMain main = open(true);
		Activity home = startTab(main, R.string.home);
		// Makes home the current child, so the refresh acts on its WebView.
		shadowOf(main).setCurrentActivity(home);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertTrue(shadowOf(webView(home)).wasClearHistoryCalled());
	}

	@Test
	public void logoutInTheSettingsReturnsToLoginAndTellsTheWidget() throws Exception {
		ZzMain main = open(true);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
		IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ZzPreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());

		// RESULT_OK with no data from settings is the logout path: main starts ZzLogin, finishes
		// and broadcasts to the widget provider.
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(ZzLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(ZzAppWidgetProvider.class.getName(), broadcast.getComponent().getClassName());
		assertTrue(broadcast.getBooleanExtra(ZzAppWidgetProvider.BROADCAST_FROM_MAIN, false));
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		ZzMain main = open(true);
		// Back only raises the quit prompt; main keeps running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quit_zozou_prompt), shadowOf(dialog).getMessage().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aDefaultPositionOffersTheSettingsWithoutLogout() throws Exception {
		ZzMain main = open(false);
		// Without a saved position the prompt shows on launch, with no user action.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.default_map_center), shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ZzPreferencesActivity.class.getName(), started.getComponent().getClassName());
		// The nologout extra is true, so settings opened from here offer no logout.
		assertTrue(started.getBooleanExtra("nologout", false));
	}

	@Test
	public void aForceCloseInTheDeviceLogIsMailedOnceAndMarkedHandled() throws Exception {
		// The test needs the LOGCAT_FILE environment variable; if it is unset, new File(null)
		// throws a NullPointerException.
		File log = new File(System.getenv("LOGCAT_FILE"));
		FileWriter writer = new FileWriter(log);
		// Three AndroidRuntime error lines forming a fatal exception trace, written before ZzMain
		// opens so its launch check finds them.
		writer.write("12-16 10:00:00.000 E/AndroidRuntime( 321): FATAL EXCEPTION: main\n"
				+ "12-16 10:00:00.000 E/AndroidRuntime( 321): java.lang.NullPointerException\n"
				+ "12-16 10:00:00.000 E/AndroidRuntime( 321): \tat cc.dallano.ZzClient.onResume(ZzClient.java:1)\n");
		writer.close();
		try {
			ZzMain main = open(true);
			// The force-close dialog comes up after setup returns, so it is polled for.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.force_close), shadowOf(dialog).getMessage().toString());
			press(dialog, AlertDialog.BUTTON_POSITIVE);

			Intent mail = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals(main.getString(R.string.feedbackEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("at cc.dallano.ZzClient.onResume"));
			// A new LogCollector no longer reports the force close once it has been mailed.
			assertFalse(new LogCollector(main).hasForceCloseHappened());
		} finally {
			// Deleted even on failure, so later tests find no force close.
			log.delete();
		}
	}

	@Test
	public void startsThePushServiceAndTheStatistics() throws Exception {
		ZzMain main = open(true);
		assertEquals(PushService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		// The first message under this tag, spelled as the code spells it, is init followed by the
		// GFanID string.
		assertEquals("init " + main.getString(R.string.GFanID), ShadowLog.getLogsForTag("SDKInfomationStatictics").get(0).msg);
	}
}
