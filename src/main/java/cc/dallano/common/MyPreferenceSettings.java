/*
 * Lazily creates and keeps one holder of the app's private SharedPreferences file. The first call
 * with a non-null Context creates it. A null Context, or the no-argument overload, falls back to
 * the SysConfig global context, which BaseBrowserActivity.loadUrl sets, and returns null when that
 * is missing too. clean drops the instance, so the next call builds a new one.
 */
package cc.dallano.common;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferenceSettings {
	Context context;
	SharedPreferences settings;
	public SharedPreferences getSettings() {
		return settings;
	}

	public void setSettings(SharedPreferences settings) {
		this.settings = settings;
	}

	private MyPreferenceSettings(Context context) {
		this.context = context;
		settings = context.getSharedPreferences("zozou.net",
				Context.MODE_PRIVATE);
	}

	private static MyPreferenceSettings sInstance = null;

	public static MyPreferenceSettings getPreferenceSettings(Context c) {
		if (sInstance == null) {
			if (c != null)
				sInstance = new MyPreferenceSettings(c);
			else
				sInstance = getPreferenceSettings();

		}
		return sInstance;
	}

	public static MyPreferenceSettings getPreferenceSettings() {
		if (sInstance == null) {
			if (SysConfig.getGlobalContext() != null)
				sInstance = new MyPreferenceSettings(SysConfig
						.getGlobalContext());
		}
		return sInstance;
	}

	public static void clean() {
		sInstance = null;
	}
}
