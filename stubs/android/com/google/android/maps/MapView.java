/*
 * Stand-in for the Maps v1 add-on (com.google.android.maps), which the device's system supplies.
 * It draws no tiles: it keeps a center and a zoom, projects points with Web Mercator, draws its
 * overlays, hands them touches and taps, and pans with a drag.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	/** A finger that moves less than this many pixels between down and up taps. */
	private static final int TAP_SLOP = 10;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX, downY, lastX, lastY;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/** No tiles are drawn, so there is no street view layer to show. */
	public void setStreetView(boolean on) {
	}

	/** The stand-in shows no built-in controls; getZoomControls gives controls to place. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public View getZoomControls() {
		ZoomControls controls = new ZoomControls(getContext());
		controls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				controller.zoomIn();
			}
		});
		controls.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				controller.zoomOut();
			}
		});
		return controls;
	}

	public int getLatitudeSpan() {
		double size = worldSize();
		double centerY = latToY(center.getLatitudeE6() / 1E6, size);
		double top = yToLat(centerY - viewHeight() / 2.0, size);
		double bottom = yToLat(centerY + viewHeight() / 2.0, size);
		return (int) Math.round((top - bottom) * 1E6);
	}

	public int getLongitudeSpan() {
		return (int) Math.round(viewWidth() * 360E6 / worldSize());
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double size = worldSize();
				out.x = (int) Math.round(lngToX(in.getLongitudeE6() / 1E6, size)
						- lngToX(center.getLongitudeE6() / 1E6, size) + viewWidth() / 2.0);
				out.y = (int) Math.round(latToY(in.getLatitudeE6() / 1E6, size)
						- latToY(center.getLatitudeE6() / 1E6, size) + viewHeight() / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double size = worldSize();
				double wx = lngToX(center.getLongitudeE6() / 1E6, size) + x - viewWidth() / 2.0;
				double wy = latToY(center.getLatitudeE6() / 1E6, size) + y - viewHeight() / 2.0;
				return new GeoPoint((int) Math.round(yToLat(wy, size) * 1E6),
						(int) Math.round((wx / size * 360 - 180) * 1E6));
			}
		};
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(ev, this)) {
				return true;
			}
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			center = getProjection().fromPixels((int) (viewWidth() / 2.0 + lastX - ev.getX()),
					(int) (viewHeight() / 2.0 + lastY - ev.getY()));
			lastX = ev.getX();
			lastY = ev.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(ev.getX() - downX) < TAP_SLOP && Math.abs(ev.getY() - downY) < TAP_SLOP) {
				GeoPoint p = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}

	/** Before the first layout the view is taken to fill the screen. */
	private int viewWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	private double worldSize() {
		return 256 * Math.pow(2, zoom);
	}

	private static double lngToX(double lng, double size) {
		return (lng + 180) / 360 * size;
	}

	private static double latToY(double lat, double size) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	private static double yToLat(double y, double size) {
		return 90 - Math.toDegrees(2 * Math.atan(Math.exp((y / size - 0.5) * 2 * Math.PI)));
	}
}
