/*
 * Stand-in for the Maps v1 add-on (com.google.android.maps), which the device's system supplies:
 * one item of an ItemizedOverlay.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
