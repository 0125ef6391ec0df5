/*
 * Returns the active network's info, or null when the connectivity service is unavailable.
 * getActiveNetworkInfo can also return null when no network is active, so callers must check for
 * null either way.
 */
package cc.dallano.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * 用于判断手机网络连接状态的类
 */
public class NetWorkTools {
	public static NetworkInfo getNetworkInfo(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return null;
		} else {
			return connectivityManager.getActiveNetworkInfo();
		}
	}
}
