/*
 * Stand-in for the Maps v1 add-on (com.google.android.maps), which the device's system supplies:
 * the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
