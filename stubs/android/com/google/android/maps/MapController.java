/*
 * Stand-in for the Maps v1 add-on (com.google.android.maps), which the device's system supplies:
 * moves and zooms a MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.postInvalidate();
	}

	/** Moves at once; the stand-in draws no frames in between. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		map.postInvalidate();
		return map.zoom;
	}

	public boolean zoomIn() {
		int old = map.zoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = map.zoom;
		return setZoom(old - 1) != old;
	}

	/** Picks the closest zoom whose visible spans hold the given spans. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		map.zoom = zoom;
		while (zoom > MapView.MIN_ZOOM && (map.getLatitudeSpan() < latSpanE6 || map.getLongitudeSpan() < lonSpanE6)) {
			map.zoom = --zoom;
		}
		map.postInvalidate();
	}
}
