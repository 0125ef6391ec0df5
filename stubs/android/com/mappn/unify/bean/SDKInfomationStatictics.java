/*
 * Stand-in for the statistics SDK class that ZzMain calls. It sends nothing: it only logs what a
 * session would report.
 */
package com.mappn.unify.bean;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class SDKInfomationStatictics {
	private static final String TAG = "SDKInfomationStatictics";

	public static void init(Context context, Activity activity, String appId) {
		Log.d(TAG, "init " + appId);
	}

	public static void sendMoblieInfo() {
		Log.d(TAG, "sendMoblieInfo");
	}

	public static void setAppStartTime() {
		Log.d(TAG, "setAppStartTime");
	}

	public static void setAppEndTime() {
		Log.d(TAG, "setAppEndTime");
	}

	public static void sendAppInfo() {
		Log.d(TAG, "sendAppInfo");
	}

	public static void destory() {
		Log.d(TAG, "destory");
	}
}
