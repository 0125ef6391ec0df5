/*
 * Stand-in for the Maps v1 add-on (com.google.android.maps), which the device's system supplies:
 * converts between points and the map view's pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
