/*
 * Drives the app's web-page screens under Robolectric for a signed-in user. It checks the query
 * string appended to each loaded page, the fallback to bundled asset pages, and back-key handling
 * through WebView history. It also checks the JavaScript bridge that pages call to open native
 * screens. Each bridge test first reports a page start through the WebView's client, because the
 * bridge decides from that URL whether to act. It then reads the started intents in order from the
 * activity's shadow.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import cc.dallano.common.BaseBrowserActivity;
import cc.dallano.common.SysConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends Harness {

	/**
	 * One shared key-down event for the back key, passed with its key code to onKeyDown as the
	 * framework would.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void pagesLoadWithTheDeviceParameters() throws Exception {
		long id = signIn("reader");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		String url = shadowOf(webView(home)).getLastLoadedUrl();
		// The home URL gets a query that starts with the latitude and also carries the id returned
		// by signIn and the screen width and height.
		assertTrue(url, url.startsWith(SysConfig.getHomeUrl() + "?lat="));
		assertTrue(url, url.contains("&userId=" + id + "&lcdwidth=") && url.contains("&lcdheight="));
		assertTrue(url, url.contains("&clientType=0&clientversion=1&channel=010000000000&sdkVersion="));

		// The same parameters are appended to a page passed in the url extra, not only to a
		// screen's fixed page.
		Intent friends = new Intent(app, NoHistoryBrowserActivity.class).putExtra("url", SysConfig.getSearchFriendUrl());
		url = shadowOf(webView(start(friends))).getLastLoadedUrl();
		assertTrue(url, url.startsWith(SysConfig.getSearchFriendUrl() + "?lat=") && url.contains("&userId=" + id));
	}

	@Test
	public void withoutANetworkThePagesShowTheErrorPage() throws Exception {
		signIn("offline");
		// With no active network the activity loads the bundled error asset instead of the remote
		// page.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FreshNewsActivity news = Robolectric.buildActivity(FreshNewsActivity.class).setup().get();
		assertEquals("file:///android_asset/error.html", shadowOf(webView(news)).getLastLoadedUrl());
	}

	@Test
	public void homeAndFreshNewsStepBackThroughTheirHistory() throws Exception {
		signIn("walker");
		for (HistoryBrowserActivity page : new HistoryBrowserActivity[] {
				Robolectric.buildActivity(HomeActivity.class).setup().get(),
				Robolectric.buildActivity(FreshNewsActivity.class).setup().get() }) {
			ShadowWebView browser = shadowOf(webView(page));
			// With history available, back is consumed (true) and goBack runs once. Without
			// history, onKeyDown returns false so the key falls through, and the count stays at
			// one.
			browser.setCanGoBack(true);
			assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
			assertEquals(1, browser.getGoBackInvocations());
			browser.setCanGoBack(false);
			assertFalse(page.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
			assertEquals(1, browser.getGoBackInvocations());
		}
	}

	@Test
	public void aboutShowsTheBundledPage() throws Exception {
		Intent about = new Intent(app, BrowserActivity.class).putExtra("url", SysConfig.getAboutUrl());
		assertEquals("file:///android_asset/about.html", shadowOf(webView(start(about))).getLastLoadedUrl());
	}

	private BaseBrowserActivity.JsObject bridge(WebView view) {
		// The bridge is looked up under the JavaScript name it was registered with and cast back
		// to the activity's nested type.
		return (BaseBrowserActivity.JsObject) shadowOf(view).getJavascriptInterface("JsObject");
	}

	@Test
	public void pagesOpenItemsPeopleAndTheCreateScreenThroughTheBridge() throws Exception {
		signIn("bridge");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		WebView view = webView(home);
		BaseBrowserActivity.JsObject bridge = bridge(view);
		// Reporting a page start on the app's own home URL marks the current page as one the
		// bridge serves; without it the calls below would start nothing.
		shadowOf(view).getWebViewClient().onPageStarted(view, SysConfig.getHomeUrl(), null);

		String detail = SysConfig.getPoiDetailUrl(7, 1);
		bridge.viewItem(detail, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(detail, started.getStringExtra("url"));

		// Type 2 treats the first argument as a user id and opens the person screen instead of the
		// detail screen.
		bridge.viewItem("42", 2);
		started = shadowOf(home).getNextStartedActivity();
		assertEquals(PersonalInfoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("42", started.getStringExtra("id"));

		bridge.createItem(1);
		started = shadowOf(home).getNextStartedActivity();
		assertEquals(CreateItemActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("createItemType", -1));
		assertEquals(SysConfig.getCreateActivityUrl(), started.getStringExtra("url"));
		// Type 0 selects the footprint creation URL, while type 1 selected the activity one.
		bridge.createItem(0);
		assertEquals(SysConfig.getCreateFootPrintUrl(), shadowOf(home).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void theBridgeActsOnlyForTheAppsOwnPages() throws Exception {
		signIn("caller");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		WebView view = webView(home);
		BaseBrowserActivity.JsObject bridge = bridge(view);

		// On a page from a foreign host every bridge call below must be ignored, so neither an
		// activity nor a text message results.
		shadowOf(view).getWebViewClient().onPageStarted(view, "http://elsewhere.example/page", null);
		bridge.callPhone("10086");
		bridge.sendSms("10086", "hi");
		bridge.doIntentUri("geo:0,0");
		bridge.viewItem(SysConfig.getPoiDetailUrl(7, 1), 1);
		bridge.createItem(0);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// Once the current page is the app's own, the same calls go through and start the call and
		// view intents.
		shadowOf(view).getWebViewClient().onPageStarted(view, SysConfig.getHomeUrl(), null);
		bridge.callPhone("10086");
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		bridge.doIntentUri("geo:0,0");
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
	}
}
