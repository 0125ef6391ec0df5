/*
 * Gives every test class a common base, so each test sees the app as a new process would. Before
 * each test it starts the stub servers once, names their addresses in system properties, and
 * empties the app's static singletons and SysConfig fields. After each test it drains the main
 * looper. The helpers sign a user in, drive dialogs and activities, feed GPS fixes and poll. All
 * of them work on Robolectric's paused main looper, which runs posted work only when a helper
 * idles it.
 */
package cc.dallano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.common.SysConfig;
import cc.dallano.core.ImageManager;
import cc.dallano.core.PoiManager;
import cc.dallano.http.HttpUtil;
import cc.dallano.map.MyLocationManager;
import cc.dallano.util.CorrectManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import server.StubServer;
import server.WeiboStub;

/**
 * Starts the server stand-in once per sandbox and points the app at it, and clears the app's
 * process-wide singletons before each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * Static, so the stubs and their accounts are shared by every test in the sandbox; only
	 * startFresh creates them and whileServerDown replaces server.
	 */
	protected static StubServer server;
	protected static WeiboStub weibo;
	/**
	 * Counts signIn calls for the sandbox's whole life and is never reset, so each generated email
	 * is new to the shared server.
	 */
	private static int users;

	protected Application app;

	@Before
	public void startFresh() throws Exception {
		if (server == null) {
			server = new StubServer(0);
			System.setProperty("server.host", server.getBase());
			weibo = new WeiboStub(0);
			System.setProperty("weibo.api", weibo.getBase());
		}
		// Screens that close their own process kill this pid: one that no process can have.
		ShadowProcess.setPid(4194305);
		app = RuntimeEnvironment.getApplication();
		for (String field : new String[] { "userId", "globalContext", "map", "mainActivity", "create", "myInfo",
				"notification", "assets", "CHANNEl" }) {
			// These statics outlive the per-test Application, so without these resets a previous
			// test's user, context or activity would leak into this one.
			setStatic(SysConfig.class, field, null);
		}
		// A number rather than null: 1000 * 60 * 2 = 120000 ms, two minutes.
		setStatic(SysConfig.class, "PUSH_TIME_INTERVAL", 1000 * 60 * 2);
		MyPreferenceSettings.clean();
		setStatic(MyLocationManager.class, "sInstance", null);
		// Zeroed together with sInstance so the next manager does not start from an earlier test's
		// count.
		setStatic(MyLocationManager.class, "refCount", 0);
		setStatic(ImageManager.class, "sInstance", null);
		setStatic(PoiManager.class, "sInstance", null);
		setStatic(CorrectManager.class, "sInstance", null);
	}

	/** Lets replies still on their way reach this test's activities, not the next test's. */
	@After
	public void settle() throws Exception {
		// Ten rounds, about 200 ms in all: each sleep gives request threads time to post, and each
		// idle runs what they posted.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The null target means the field is static, and setAccessible lets private fields be set; a
	 * renamed field throws NoSuchFieldException and fails every test.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * A new user of the stand-in, signed in as the app does it: the login screen's global context,
	 * the session and the stored user.
	 */
	protected long signIn(String nick) throws Exception {
		SysConfig.setGlobalContext(app);
		String email = "user" + (++users) + "@test.example";
		long id = server.addUser(email, "pass1234", nick);
		Map<String, String> params = new HashMap<String, String>();
		params.put("userName", email);
		params.put("password", "pass1234");
		// Posted through the app's own HttpUtil, so the login reaches the stub server as any app
		// login would.
		HttpUtil.post(SysConfig.getLoginUrl(), params);
		// commit writes synchronously, so the app sees the stored user at once.
		prefs().edit().putString("userId", Long.toString(id)).putString("userName", email).putString("userPw", "pass1234").commit();
		return id;
	}

	/** Runs the steps while the server stand-in is down, then starts it again on its port. */
	protected static void whileServerDown(Callable<Void> steps) throws Exception {
		// The port is the text after the last colon, so getBase must end with the port number: a
		// base ending in :45123 gives 45123.
		int port = Integer.parseInt(server.getBase().substring(server.getBase().lastIndexOf(':') + 1));
		server.stop();
		try {
			steps.call();
		} finally {
			// In finally, so a failing step still leaves a server on the same port, which the
			// server.host property already names.
			server = new StubServer(port);
		}
	}

	/** Presses a button of a dialog; its listener runs from the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity an intent names, as the system would for a started intent. */
	static Activity start(Intent intent) throws Exception {
		// Needs an explicit component; asSubclass throws ClassCastException if the named class is
		// not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The first WebView in a view tree, as the browser activities add it. */
	static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Depth-first in child order; the instanceof test in the condition ends the loop at once
		// for a leaf that is not a group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static WebView webView(Activity activity) {
		return webView(activity.getWindow().getDecorView());
	}

	/**
	 * Gives the device a fresh GPS fix, as the last known location and to the listeners. The clock
	 * first moves past the listeners' 20 s update interval, so each fix is delivered.
	 */
	protected Location locate(double lat, double lng) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Stamped with the clock after the 21 s move, so each fix is newer than the one before it.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		return fix;
	}

	protected SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; tests seed and check stored users and positions through
		// this file.
		return app.getSharedPreferences("zozou.net", 0);
	}

	/**
	 * Runs the main looper until the condition holds, as replies arrive from request threads; its
	 * clock moves with the time waited.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds: each idles 20 ms of looper time, checks, then sleeps 20 ms of real
		// time, so it gives up after about 10 s of each.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
