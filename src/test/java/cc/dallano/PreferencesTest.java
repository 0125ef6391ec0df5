/*
 * Drives ZzPreferencesActivity after a sign-in. open() builds it, optionally with the "nologout"
 * extra. item() finds a preference by its string-resource key, and click() passes that preference
 * to onPreferenceTreeClick as a tap would. The tests check the cache summary and clearing, logout,
 * the location summary and settings link, Weibo verification against the fake account store, and
 * the feedback and about items.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.EditText;

import cc.dallano.common.SysConfig;
import cc.dallano.util.ImageDBConnectionProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PreferencesTest extends Harness {

	private ZzPreferencesActivity open(boolean nologout) throws Exception {
		// The sign-in comes first so there is a user for logout to clear.
		signIn("设置");
		Intent intent = new Intent(app, ZzPreferencesActivity.class);
		if (nologout) {
			intent.putExtra("nologout", true);
		}
		return Robolectric.buildActivity(ZzPreferencesActivity.class, intent).setup().get();
	}

	private static Preference item(ZzPreferencesActivity prefs, int key) {
		// Preference keys are string resources, so the key is resolved with getString before the
		// lookup.
		return prefs.getPreferenceManager().findPreference(prefs.getString(key));
	}

	private static void click(ZzPreferencesActivity prefs, int key) {
		prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), item(prefs, key));
	}

	@Test
	public void theCacheShowsItsSizeAndClearingEmptiesTheImageDatabase() throws Exception {
		ImageDBConnectionProvider images = new ImageDBConnectionProvider(app);
		images.createTable();
		// 60 × 1024 = 61440 bytes, about 0.06MB, which fits the 0\.[0-9][0-9]MB pattern below
		// whatever small overhead the database adds.
		images.insertTable("http://img.example/big.jpg", new byte[60 * 1024]);
		ZzPreferencesActivity prefs = open(false);
		Preference cache = item(prefs, R.string.cache);
		// The summary is also the failure message, so a mismatch shows the actual text.
		assertTrue(cache.getSummary().toString(), cache.getSummary().toString().matches("缓存大小：\\s*0\\.[0-9][0-9]MB"));
		assertTrue(cache.isEnabled());

		click(prefs, R.string.cache);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Clearing disables the item and drops the summary to 0.00MB, and the stored image is gone
		// from the database.
		waitFor(() -> !cache.isEnabled() && cache.getSummary().toString().endsWith("0.00MB"));
		assertNull(images.queryTable("http://img.example/big.jpg"));
	}

	@Test
	public void logoutClearsTheUserAfterThePromptUnlessItIsDisabled() throws Exception {
		ZzPreferencesActivity prefs = open(false);
		click(prefs, R.string.logout);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Logout writes an empty userId rather than removing it: the default null passed here is
		// not what comes back.
		assertEquals("", prefs().getString("userId", null));
		assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
		assertTrue(prefs.isFinishing());

		// With nologout set, the logout item is disabled.
		assertFalse(item(open(true), R.string.logout).isEnabled());
	}

	@Test
	public void theLocationItemTellsTheProvidersAndOpensTheirSettings() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ZzPreferencesActivity prefs = open(false);
		// GPS off and network on give two lines, GPS first.
		assertEquals("GPS已关闭\n网络定位已打开", item(prefs, R.string.configpos).getSummary().toString());

		click(prefs, R.string.configpos);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(prefs).getNextStartedActivity().getAction());
	}

	/**
	 * Fills the Weibo dialog and confirms it, then waits for the item to be enabled again, which
	 * the tests take as the end of the check.
	 */
	private void verify(ZzPreferencesActivity prefs, String user, String password) throws Exception {
		click(prefs, R.string.weibo);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.weiboun)).setText(user);
		((EditText) dialog.findViewById(R.id.weibopw)).setText(password);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> item(prefs, R.string.weibo).isEnabled());
	}

	@Test
	public void aWeiboAccountIsVerifiedAndStoredOrRefused() throws Exception {
		ZzPreferencesActivity prefs = open(false);
		weibo.addAccount("wb-pref", "right");
		verify(prefs, "wb-pref", "wrong");
		assertEquals(prefs.getString(R.string.weibo_verify_fail), item(prefs, R.string.weibo).getSummary().toString());
		// A refused password stores an empty sinaId.
		assertEquals("", prefs().getString("sinaId", null));

		verify(prefs, "wb-pref", "right");
		assertTrue(item(prefs, R.string.weibo).getSummary().toString().startsWith(prefs.getString(R.string.weibo_verify_suc)));
		assertEquals("wb-pref", prefs().getString("sinaId", null));
		// A verified account stores both the id and the password.
		assertEquals("right", prefs().getString("sinaPw", null));
	}

	@Test
	public void feedbackMailsTheTeamAndAboutShowsTheAboutPage() throws Exception {
		ZzPreferencesActivity prefs = open(false);
		click(prefs, R.string.feedback_advise);
		Intent mail = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The first recipient is the feedbackEmail resource.
		assertEquals(prefs.getString(R.string.feedbackEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		click(prefs, R.string.about);
		Intent about = shadowOf(prefs).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), about.getComponent().getClassName());
		assertEquals(SysConfig.getAboutUrl(), about.getStringExtra("url"));
	}
}
