/*
 * Tests PushService polling. start() signs in a user, creates a second user who writes notes, sets
 * SysConfig.PUSH_TIME_INTERVAL and creates the service, which then polls on its own. leaveNote()
 * posts to the user's guestbook, and the tests watch the NotificationManager for one notification
 * per new note, for its content intent, and for what destroying the service does.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cc.dallano.common.SysConfig;
import cc.dallano.http.HttpUtil;
import cc.dallano.service.PushService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PushTest extends Harness {
	private long me, friend;

	private ServiceController<PushService> start() throws Exception {
		me = signIn("收消息");
		friend = server.addUser("pen" + me + "@test.example", "pass1234", "笔友" + me);
		// PUSH_TIME_INTERVAL is a static field, so the value stays set for any later test in the
		// same run.
		SysConfig.PUSH_TIME_INTERVAL = 100;
		return Robolectric.buildService(PushService.class).create();
	}

	private void leaveNote(String text) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("id", Long.toString(me));
		p.put("type", "2");
		p.put("publisherId", Long.toString(friend));
		p.put("commentContent", text);
		HttpUtil.post(SysConfig.getPublishCommentUrl(), p);
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static void pause(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Waits on the wall clock through waitFor, so a pause passes as real time.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void newsSinceTheLastPollIsNotifiedAndNothingNewIsNot() throws Exception {
		ServiceController<PushService> service = start();
		pause(500);
		// No note exists yet, so polling must show nothing.
		assertTrue(shown().isEmpty());

		leaveNote("周末见");
		waitFor(() -> shown().size() == 1);
		Notification first = shown().get(0);
		// One new note gives a count of 1 in the title and the note's text at the end of the body.
		assertEquals("您有1条新消息", shadowOf(first).getContentTitle().toString());
		assertTrue(shadowOf(first).getContentText().toString().endsWith("周末见"));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// After the notifications are cancelled, polls with nothing new must not bring the first
		// note back. The second note then counts as 1, not 2.
		pause(500);
		assertTrue(shown().isEmpty());
		leaveNote("别迟到");
		waitFor(() -> shown().size() == 1);
		assertEquals("您有1条新消息", shadowOf(shown().get(0)).getContentTitle().toString());
		service.destroy();
	}

	@Test
	public void theNotificationOpensItsPage() throws Exception {
		ServiceController<PushService> service = start();
		leaveNote("看看这个");
		waitFor(() -> shown().size() == 1);
		// The notification's PendingIntent keeps the intent it will start, and that intent targets
		// PushServiceBrowserActivity.
		Intent open = shadowOf(shown().get(0).contentIntent).getSavedIntent();
		assertEquals(PushServiceBrowserActivity.class.getName(), open.getComponent().getClassName());

		// Starting that activity loads freshNews.action on the test server's base.
		String url = shadowOf(webView(start(open))).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.getBase() + "/ZzWebCore/freshNews.action?"));
		service.destroy();
	}

	@Test
	public void stoppingTheServiceEndsPollingAndClearsItsNotification() throws Exception {
		ServiceController<PushService> service = start();
		leaveNote("第一条");
		waitFor(() -> shown().size() == 1);
		// Destroying the service removes its notification at once. A later note stays unseen
		// through the pause because polling has ended.
		service.destroy();
		assertTrue(shown().isEmpty());

		leaveNote("第二条");
		pause(500);
		assertTrue(shown().isEmpty());
	}
}
