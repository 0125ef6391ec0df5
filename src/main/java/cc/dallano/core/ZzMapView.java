/*
 * MapView that keeps a lat/lng buffer rectangle in E6 units and calls mapViewMoveListener for
 * fresh data when the visible area, a new user location or a zoom change leaves that buffer.
 * refresh rebuilds the buffer around a point and notifies the listener; onMapMove, setUserLocation
 * and ZoomLevelChanged decide when to call it. save and restore keep zoom and centre in fields
 * between uses.
 */
package cc.dallano.core;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;

import cc.dallano.common.SysConfig;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.Latlng;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class ZzMapView extends MapView{
	private int zoom = SysConfig.defultZoomLevel;
	private GeoPoint center = null;
	private mapViewMoveListener moveListener = null;

	/**
	 * Rect reused for geographic bounds: top is the north latitude and is larger than bottom,
	 * unlike screen rects, so Rect helpers that assume top < bottom do not fit it. While it is all
	 * zero, onMapMove always finds it exceeded.
	 */
	private Rect bufferRange = new Rect(0,0,0,0);

	public Rect getBufferRange() {
		return bufferRange;
	}

	public void setBufferRange(Rect bufferRange) {
		this.bufferRange = bufferRange;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}
	
	public static interface mapViewMoveListener {
		public void mapViewMoved();
	}

	public mapViewMoveListener getMoveListener() {
		return moveListener;
	}

	public void setMoveListener(mapViewMoveListener moveListener) {
		this.moveListener = moveListener;
	}

	public ZzMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public boolean onTouchEvent(MotionEvent ev){
		// Checked on finger lift, before the event reaches the map, and only when a listener is
		// set.
		if (ev.getAction() == MotionEvent.ACTION_UP && moveListener != null) {
			onMapMove();		
		}
		
		return super.onTouchEvent(ev);
	}

	/**
	 * Compares visible edges with the buffer: centre lat 30,000,000 and span 2,000,000 give
	 * 29,000,000..31,000,000 inside a buffer of 27,000,000..33,000,000, so panning by one full
	 * span touches an edge and refreshes.
	 */
	public void onMapMove() {
		int latHalfSpan = getLatitudeSpan() / 2;
		int lonHalfSpan = getLongitudeSpan() / 2;
		int centerLat = getMapCenter().getLatitudeE6();
		int centerLon = getMapCenter().getLongitudeE6();
		if (centerLat - latHalfSpan <= bufferRange.bottom
				|| centerLat + latHalfSpan >= bufferRange.top
				|| centerLon - lonHalfSpan <= bufferRange.left
				|| centerLon + lonHalfSpan >= bufferRange.right) {
			// call for data
			Log.d("ZOZOU", "Map out of buffer range");
			refresh(null);
		}
	}

	/**
	 * Spans 1.5 view spans from the centre on each side, three views in all; gp, when given,
	 * replaces the current map centre.
	 */
	public void createBufferRange(GeoPoint gp) {
		int latSpan = getLatitudeSpan();
		int lonSpan = getLongitudeSpan();
		int centerLat = getMapCenter().getLatitudeE6();
		int centerLon = getMapCenter().getLongitudeE6();
		if (gp != null) {
			centerLat = gp.getLatitudeE6();
			centerLon = gp.getLongitudeE6();
		}
		bufferRange.left = centerLon - 3 * lonSpan / 2;
		bufferRange.top = 3 * latSpan / 2 + centerLat;
		bufferRange.right = 3 * lonSpan / 2 + centerLon;
		bufferRange.bottom = centerLat - 3 * latSpan / 2;

	}
	
	/**
	 * moveListener must be set first; only onTouchEvent checks it.
	 */
	public void refresh(GeoPoint gp) {
		createBufferRange(gp);
		moveListener.mapViewMoved();
	}

	public void setUserLocation(Location location) {
		GeoPoint gp = GeoUtils.getPoint( location.getLatitude(),
					location.getLongitude());
		setUserLocation(gp);
	}

	public void setUserLocation(GeoPoint gplocation) {
		GeoPoint gp=gplocation;
		GeoPoint temp=GeoUtils.getCorrectedPoint(gplocation, this);
		if (temp!=null)
			gp=temp;
			
		// The buffer test below uses the corrected point, and refresh centres the new buffer on
		// it.
		getController().animateTo(gp);

		if (gp.getLatitudeE6() <= bufferRange.bottom
				|| gp.getLatitudeE6() >= bufferRange.top
				|| gp.getLongitudeE6() <= bufferRange.left
				|| gp.getLongitudeE6() >= bufferRange.right) {
			// call for data
			Log.d("ZOZOU", "Map out of buffer range");
			refresh(gp);
		}
	}

	public void ZoomLevelChanged() {
		// Acts only when the zoom differs from the cached value, and updates that cache.
		if (this.getZoomLevel() != zoom) {
			Log.d("ZOZOU", "Map Zoom Level was Changed");
			zoom = this.getZoomLevel();
			// Outside PoiManager's zoom range the data must be reloaded; inside it, a buffer check
			// as for a pan is enough.
			if (zoom < PoiManager.getInstance(this.getContext()).getMinZL()) {
				Log.d("ZOZOU", "map's zoomlevel is smaller than pois'");
				// call for data
				refresh(null);
			} else if (zoom > PoiManager.getInstance(this.getContext()).getMaxZL()) {
				// call for data
				Log.d("ZOZOU", "map's zoomlevel is larger than pois'");
				refresh(null);
			} else {
				onMapMove();
			}
		}	
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return super.onTrackballEvent(event);
	}


	public void setBufferRange(Latlng tl, Latlng br) {
		// Degrees become E6 through MILLION; tl supplies left and top, br right and bottom, and
		// the cast truncates toward zero.
		bufferRange.left=(int) (tl.getLng()*GeoUtils.MILLION);
		bufferRange.top=(int) (tl.getLat()*GeoUtils.MILLION);
		bufferRange.right=(int) (br.getLng()*GeoUtils.MILLION);
		bufferRange.bottom=(int) (br.getLat()*GeoUtils.MILLION);
	}

	public Latlng getBufferRangeTopLeft(){
		return new Latlng((float)bufferRange.top/GeoUtils.MILLION,(float)bufferRange.left/GeoUtils.MILLION);
	}
	
	public Latlng getBufferRangeBottomRight(){
		return new Latlng((float)bufferRange.bottom/GeoUtils.MILLION,(float)bufferRange.right/GeoUtils.MILLION);
	}
	
	/**
	 * Pairs with save; the centre is only restored once save has stored one.
	 */
	public void restore() {
		if (center != null)
			this.getController().setCenter(center);
		this.getController().setZoom(zoom);
	}

	public void save() {
		zoom = this.getZoomLevel();
		center = this.getMapCenter();
	}
}
