/*
 * Hosts a full-screen WebView for server and bundled pages and gives page script a few native
 * actions. onCreate builds the view, a client that checks connectivity before each navigation and
 * falls back to the bundled error page, and a progress dialog that is shown when a page starts and
 * dismissed when it finishes. loadUrl adds location, user, screen and client parameters to server
 * URLs and can send the query as a POST body. The URL recorded in onPageStarted is shared with the
 * JsObject bridge, whose methods act only when isAppPage accepts that URL. Subclasses must call
 * loadUrl only after onCreate, since browser is created there.
 */
package cc.dallano.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cc.dallano.PersonalInfoActivity;
import cc.dallano.PoiDetailActivity;
import cc.dallano.R;
import cc.dallano.constant.ZzConstants;
import cc.dallano.map.MyLocationManager;
import cc.dallano.network.NetWorkTools;
import cc.dallano.util.ZzUtil;

import java.util.List;

public class BaseBrowserActivity extends Activity {

	protected WebView browser;
	/**
	 * Written on the UI thread by onPageStarted and read by bridge methods, which WebView calls on
	 * another thread, so volatile makes the latest page URL visible to them.
	 */
	private volatile String mPageUrl;
	public static final String TYPE = "type";
	public static final String GET = "get";
	public static final String POST = "post";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		browser = new WebView(this);
		addContentView(browser, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		browser.setWebViewClient(new WebViewClient() {
			// Returning true means this client has handled the navigation itself; links followed
			// here load as they are, without the parameters loadUrl(String, boolean) adds.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				NetworkInfo info = NetWorkTools.getNetworkInfo(BaseBrowserActivity.this);
				if(info != null && info.isAvailable()) {
					view.loadUrl(url);
				} else {
					 view.loadUrl("file:///android_asset/error.html");
				}
				return true;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The toast appends the WebView's error description to the localized prefix, and
				// then the bundled error page replaces the failed one.
				Toast.makeText(
						BaseBrowserActivity.this,
						BaseBrowserActivity.this
								.getString(R.string.browser_network_error)
								+ description, Toast.LENGTH_LONG).show();
				view.loadUrl("file:///android_asset/error.html");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// dismissDialog throws IllegalArgumentException when no dialog with that id was
				// ever shown, so a finish without a matching start is logged instead of crashing.
				try {
					BaseBrowserActivity.this.dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The URL is stored before any script on the new page can run, so the bridge
				// checks apply to the page now loading.
				mPageUrl = url;
				BaseBrowserActivity.this.showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
			}
		});

		// 获得WebSettings对象
		WebSettings webSettings = browser.getSettings();
		// 设置保存密码和表单数据
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// 设置是否支持JavaScript
		webSettings.setJavaScriptEnabled(true);
		// 设置是否支持缩放
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(false);
		// 设置是否自动弹出窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Page script reaches the bridge under the name "JsObject"; every bridge method first
		// checks that the current page is an app page.
		browser.addJavascriptInterface(new JsObject(this), "JsObject");

		browser.setWebChromeClient(new MyWebChromeClient());

		// 设置滚动条样式
		browser.setVerticalScrollbarOverlay(true);

	}
	
	public void loadUrl(String url) {
		// Plain loads use GET.
		loadUrl(url, false);
	}

	/**
	 * With post true, the query of the url (with the added parameters) is sent as a form body.
	 */
	public void loadUrl(String url, boolean post) {
		NetworkInfo info = NetWorkTools.getNetworkInfo(BaseBrowserActivity.this);
		// With no available network nothing is requested, and the bundled error page is shown
		// instead.
		if (info != null && info.isAvailable()) {// 有网络连接的情况下
			// Only URLs that contain the configured host and ".action" or ".jsp" anywhere get the
			// extra parameters; every other URL loads as given.
			if (url.contains(SysConfig.getHost())
					&& (url.contains(".action") || url.contains(".jsp"))) {
				StringBuilder param = new StringBuilder();
				MyLocationManager l = MyLocationManager.getLocationManager(this);
				Location loc = l.getLocation();
				// Location is added only when a fix exists and the URL contains neither "lat" nor
				// "lon" anywhere. Without it, param begins with "&userId=", so the URL ends up
				// with "?&userId=...".
				if (loc != null && !url.contains("lat") && !url.contains("lon")) {
					param.append("lat=" + loc.getLatitude() + "&lon="
							+ loc.getLongitude());
				}
				if (!url.contains("userId"))
					param.append("&userId=" + SysConfig.getUserId(this.getApplicationContext()));
				// Stores the application context for later callers such as the no-argument
				// MyPreferenceSettings.getPreferenceSettings.
				if (SysConfig.getGlobalContext() == null) {
					// 全局使用的content
					SysConfig.setGlobalContext(this.getApplicationContext());
				}
				param.append("&lcdwidth=" + SysConfig.getLcdWidth());
				param.append("&lcdheight=" + SysConfig.getLcdHeight());

				param.append("&clientType=" + Integer.toString(0));
				param.append("&clientversion=" + cc.dallano.common.SysConfig.getVersionCode());
				param.append("&channel=" + SysConfig.getChannel());// 推广渠道
				param.append("&sdkVersion=" + Build.VERSION.SDK);
				if (!url.contains("?"))
					url = url + "?";
				else
					url = url + "&";
				url = url + param.toString();
			}

			int query = url.indexOf('?');
			if (post && query > 0) {
				browser.postUrl(url.substring(0, query), url.substring(query + 1).getBytes());
			} else {
				browser.loadUrl(url);
			}
		} else {
			browser.loadUrl("file:///android_asset/error.html");
		}
	}

	private static boolean isAppPage(String url) {
		if (url == null)
			return false;
		if (url.startsWith("file:///android_asset/"))
			return true;
		String host = Uri.parse(url).getHost();
		String appHost = SysConfig.getHost();
		if (host == null || appHost == null || appHost.length() == 0)
			return false;
		String base = appHost.contains("://") ? Uri.parse(appHost).getHost()
				: Uri.parse("http://" + appHost).getHost();
		return base != null && host.equalsIgnoreCase(base);
	}

	/**
	 * Methods called from page script; each one returns without effect unless mPageUrl is an app
	 * page.
	 */
	public class JsObject {

		Activity owenerActivty;

		public JsObject(Activity a) {
			owenerActivty = a;

		}

		/*
		 * String type , 0=活动，1=足迹，2=个人信息 
		 */
		@JavascriptInterface
		public void viewItem(String url, int type) {
			// Types 0 and 1 open PoiDetailActivity with the argument under "url"; type 2 opens
			// PersonalInfoActivity with it under "id"; any other type does nothing.
			if (!isAppPage(mPageUrl))
				return;
			switch (type) {
			case 0:
			case 1:// 获取活动或足迹详细
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				intent.putExtras(bundle);
				intent.setClass(owenerActivty, PoiDetailActivity.class);
				owenerActivty.startActivity(intent);
				break;
			case 2:
				Intent intent2 = new Intent();
				Bundle bundle2 = new Bundle();
				bundle2.putString("id", url);
				intent2.putExtras(bundle2);
				intent2.setClass(owenerActivty, PersonalInfoActivity.class);
				owenerActivty.startActivity(intent2);
				break;
			default:
				break;
			}

		}

		/**
		 * 打电话
		 */
		@JavascriptInterface
		public void callPhone(String phoneNum) {
			if (!isAppPage(mPageUrl))
				return;
			String telData = "tel:" + phoneNum;
			// ACTION_CALL places the call directly instead of opening the dialer, which requires
			// the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(telData));
			BaseBrowserActivity.this.startActivity(intent);
		}

		/**
		 * To send an sms.
		 * 
		 * 参数均为String
		 * toSmsNum:收件人的电话号码
		 * smsBody:短信正文
		 */
		@JavascriptInterface
		public void sendSms(String toSmsNum, String smsBody) {
			if (!isAppPage(mPageUrl))
				return;
			// The number is trimmed, and divideMessage splits the body into parts that each fit
			// one SMS. Each part is sent without sent or delivery intents, so the toast after the
			// loop does not reflect the outcome.
			if (toSmsNum == null || smsBody == null)
				return;
			// 发送的手机号码
			toSmsNum = toSmsNum.trim();
			SmsManager smsMgr = SmsManager.getDefault();
			List<String> msgs = smsMgr.divideMessage(smsBody);
			for (String msg : msgs) {
				smsMgr.sendTextMessage(toSmsNum, null, msg, null,
						null);
			}
			Toast.makeText(BaseBrowserActivity.this,
					getString(R.string.your_msg_has_sent), Toast.LENGTH_SHORT)
					.show();
		}
		
		/*
		* String type , 0=活动，1=足迹，2=个人信息 
		*/
		@JavascriptInterface
		public void createItem(int type) {
			if (!isAppPage(mPageUrl))
				return;
			// Only types 0 and 1 are passed on; every other value is ignored.
			if(type == 0 || type == 1)  {
				ZzUtil.doCreateItem(BaseBrowserActivity.this,type);
			}
		}
		
		/**
		 * 处理深层意图
		 */
		@JavascriptInterface
		public void doIntentUri(String uripath) {
			if (!isAppPage(mPageUrl))
				return;
			// Any URI string from the page is opened with ACTION_VIEW by whichever app handles it.
			Uri uri = Uri.parse(uripath);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			BaseBrowserActivity.this.startActivity(intent);
		}
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// The alert text is logged and the result is confirmed, so the page script continues
			// as if the alert had been dismissed.
			Log.d("ZOZOU", message);
			result.confirm();
			return super.onJsAlert(view, url, message, result);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		// Only the progress dialog id is built here; other ids return null. The dialog is
		// cancelable, so Back can close it while a page is still loading.
		case ZzConstants.PROGRESS_DIALOG_KEY:
			ProgressDialog mProgressDialog = new ProgressDialog(this);
			mProgressDialog
					.setMessage(getString(R.string.request_please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			dialog = mProgressDialog;
			break;
		}
		return dialog;
	}
}
