/*
 * Talks to the Weibo API for one account. The constructor builds the Basic Authorization header
 * once. Each request creates its own NetWork with this object as listener and sends the header
 * with it. OnNetFinish reduces the outcome to success or failure for the listener stored by
 * verifyCredentials.
 */
package cc.dallano.sinaweibo;

import android.content.Context;
import android.util.Base64;

import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;

/**
 * One Weibo account, signed in with HTTP basic auth. Requests run through NetWork, so results
 * come back on the thread that made this object. The API base can be pointed elsewhere with the
 * system property "weibo.api".
 */
public class Weibo implements NetWorkListener {
	/**
	 * Read once when the class loads, so changing the property afterwards has no effect.
	 */
	private static final String API = System.getProperty("weibo.api", "http://api.t.sina.com.cn");

	private final Context context;
	private final String auth;
	private verifyCredentialsListener listener;

	public Weibo(String user, String password, Context context) {
		this.context = context;
		// For example, "u:p" becomes "Basic dTpw". NO_WRAP keeps the header on one line.
		// getBytes() uses the platform charset.
		this.auth = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	/** The answer goes to listener: true when the service accepts the account. */
	public void verifyCredentials(verifyCredentialsListener listener) {
		this.listener = listener;
		// Called synchronously, before the request starts.
		listener.onVerifyStart();
		// The empty parameter array sends an empty form body.
		start(API + "/account/verify_credentials.json", new PostParameter[0]);
	}

	/** Posts the status at the given position, in degrees; its outcome is not reported. */
	public void updateStatus(String status, double lat, double lng) {
		start(API + "/statuses/update.json", new PostParameter[] { new PostParameter("status", status),
				new PostParameter("lat", Double.toString(lat)), new PostParameter("long", Double.toString(lng)) });
	}

	private void start(String url, PostParameter[] params) {
		NetWork network = new NetWork(context);
		network.setListener(this);
		network.startNetWork(url, params, auth);
	}

	public void OnNetStart(int errCode, Object param) {
	}

	public void OnNetFinish(int errCode, Object param) {
		if (listener != null) {
			// Only NETWORK_ERRCODE_NONE counts as accepted. Every other code reports false.
			listener.onVerifyResult(errCode == NetWorkErrCode.NETWORK_ERRCODE_NONE);
		}
	}
}
