/*
 * Shows one point of interest on a map next to the user's own position, with an address line and
 * the distance and bearing between the two. onCreate reads the point's coordinates, its type and
 * the user's coordinates from intent extras. It computes the distance and bearing text, builds the
 * MapView in code, and stacks a position overlay under a one-item POI overlay. A geocoding thread
 * posts the address back through geocodeHandler, which redraws the info text. The "show me" button
 * frames both points, and the position overlay's timer runs from onCreate until onDestroy.
 */
package cc.dallano;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dallano.common.SysConfig;
import cc.dallano.core.PoiItem;
import cc.dallano.core.PoiItem.PoiItemType;
import cc.dallano.core.PoiOverlay;
import cc.dallano.map.MyPositionOverlay;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.GeocodingThread;
import cc.dallano.util.ZzUtil;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;
import java.util.Vector;

public class ShowPoiMapActivity extends MapActivity {

	private MapView map;
	
	/**
	 * Point coordinates in microdegrees, the integer form GeoPoint takes; lng is read from the
	 * "lon" extra.
	 */
	private int lat;
	private int lng;
	/**
	 * The user's position at launch only; the "show me" button reads the overlay's current
	 * location instead.
	 */
	private int mypos_lat;
	private int mypos_lng;
	
	/**
	 * These three strings are joined by updatePositionInfo; address holds a placeholder until the
	 * geocoding reply replaces it.
	 */
	String distance = "";
	String orientation = "";
	String address = "正在解析地址...";
	MyPositionOverlay myPositionOverlay;
	
	@Override
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
			// The launching intent must carry extras, because getExtras() is dereferenced with no
			// null check.
			lat = getIntent().getExtras().getInt("lat");
			lng = getIntent().getExtras().getInt("lon");
			PoiItemType type = (PoiItemType) getIntent().getExtras().get("type");
			mypos_lat = getIntent().getExtras().getInt("mypos_lat");
			mypos_lng = getIntent().getExtras().getInt("mypos_lng");
		
		setContentView(R.layout.poimap);
		
		ImageView poiimage = (ImageView) findViewById(R.id.poi_mapimage);
		
		GeoPoint poigp = new GeoPoint(lat, lng);
		GeoPoint mygp = new GeoPoint(mypos_lat, mypos_lng);
		
		// Distance is symmetric, but the bearing runs from the user to the point, so the text
		// gives the direction in which to walk to reach the point.
		distance = GeoUtils.distanceToText(GeoUtils.distance(poigp, mygp));
		orientation = GeoUtils.bearingToText(GeoUtils.bearing(mygp, poigp));
		
		// Shows the placeholder address at once; it has to run after setContentView so
		// findViewById can find the text view.
		updatePositionInfo();
		
		Button btn = (Button) findViewById(R.id.poi_mapshowme);
		btn.setOnClickListener(mClickShowMe);
		
		
		FrameLayout frame = (FrameLayout) findViewById(R.id.poi_mapframe);
		
		// The map is built in code with the API key from resources and then fills the frame.
		map = new MapView(this, getString(R.string.mapkey));
		frame.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		map.setBuiltInZoomControls(true);
		map.setSatellite(false);
		map.setStreetView(false);
		map.setClickable(true);
	
		MapController mapController = map.getController();
		mapController.setZoom(SysConfig.defultZoomLevel);
		mapController.setCenter(new GeoPoint(lat, lng));
		frame.setVisibility(View.VISIBLE);
		map.setEnabled(true);
		
		// The reply comes back through geocodeHandler, whose field initializer ran on the UI
		// thread, so handleMessage can touch views.
		GeocodingThread thread = new GeocodingThread(this);
		thread.startGeocoding(poigp, geocodeHandler);
		
		// Only the three types below pick icons; for any other type marker stays null and the
		// thumbnail keeps its layout image.
		Drawable marker = null;
		if (type == PoiItemType.Activity) {
			poiimage.setImageDrawable(this.getResources().getDrawable(R.drawable.flag_small));
			marker = this.getResources().getDrawable(R.drawable.flag_big);
			// Bounds are set to the intrinsic size so the marker has an area to draw into.
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		} else if (type == PoiItemType.Footprint) {
			poiimage.setImageDrawable(this.getResources().getDrawable(R.drawable.map_blue_small));
			marker = this.getResources().getDrawable(R.drawable.map_blue);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		} else if (type == PoiItemType.Status) {
			poiimage.setImageDrawable(this.getResources().getDrawable(R.drawable.status));
			marker = this.getResources().getDrawable(R.drawable.status);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		}
		
		PoiOverlay poiOverlay = new PoiOverlay(marker, marker, false);
		
		poiOverlay.setCorrected(true);
		poiOverlay.setMapActivty(this);		
		Vector<PoiItem> pois = new Vector<PoiItem>();
		// The item carries only coordinates and type; a status item also takes its title from the
		// "status" extra and is focused at once.
		PoiItem item = new PoiItem(0, null, null, 0, null, null, lat, lng, null, null, type);
		if (type == PoiItemType.Status) {
			item.setTitle(getIntent().getExtras().getString("status"));
		}
		pois.add(item);
		poiOverlay.setPois(pois);
		if (type == PoiItemType.Status) {
			poiOverlay.focusItem(0);
		}
		
		List<Overlay> overlays = map.getOverlays();
		
		Drawable posOnIcon	= getResources().getDrawable(R.drawable.location_on);
		posOnIcon.setBounds(0, 0, posOnIcon.getIntrinsicWidth(), posOnIcon.getIntrinsicHeight());
		Drawable posOffIcon	= getResources().getDrawable(R.drawable.location_off);
		posOffIcon.setBounds(0, 0, posOffIcon.getIntrinsicWidth(), posOffIcon.getIntrinsicHeight());
		
		myPositionOverlay	= new MyPositionOverlay(posOnIcon, posOffIcon);
		myPositionOverlay.setCorrected(true);
		myPositionOverlay.setLocation(mygp);
		// Overlays draw in list order, so the POI marker is painted over the position marker.
		overlays.add(myPositionOverlay); 
		overlays.add(poiOverlay);
		myPositionOverlay.setMap(map);
		myPositionOverlay.startTimer();
	}	

	@Override
	protected void onDestroy() {
		// The timer started in onCreate is stopped before the activity is torn down.
		myPositionOverlay.stopTimer();
		super.onDestroy();
        ZzUtil.killProcess(android.os.Process.myPid());
	}

	/**
	 * No route is ever drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	protected boolean isLocationDisplayed() {
		return true;
	}
	
	private View.OnClickListener mClickShowMe = new View.OnClickListener() {

		public void onClick(View v) {
			GeoPoint mygp = myPositionOverlay.getLocation();
			if (mygp != null) {
				GeoPoint poigp = new GeoPoint(lat, lng);
				
				// Midpoint of the two points, e.g. latitudes 39,900,000 and 39,800,000 give
				// 39,850,000; the sums stay far below the int limit.
				GeoPoint center = new GeoPoint((poigp.getLatitudeE6() + mygp.getLatitudeE6()) / 2,
						(poigp.getLongitudeE6() + mygp.getLongitudeE6()) / 2);
				
				map.getController().animateTo(center);
				
				Point p1 = new Point(0, 0);
				Point p2 = new Point(0, 0);
				
				// animateTo runs as an animation, so these pixel positions come from the view as
				// it was before the move.
				map.getProjection().toPixels(mygp, p1);
				map.getProjection().toPixels(poigp, p2);
				
				Rect rect = new Rect(0, 0, map.getWidth(), map.getHeight());
				
				// Zooms only when either point is off screen, e.g. a latitude gap of 100,000 and a
				// longitude gap of 40,000 give spans of 200,000 and 60,000.
				if (!rect.contains(p1.x, p1.y) || !rect.contains(p2.x, p2.y)) {
					map.getController().zoomToSpan(Math.abs(poigp.getLatitudeE6() - mygp.getLatitudeE6())*2, 
												   Math.abs(poigp.getLongitudeE6() - mygp.getLongitudeE6())*3/2);
				}
			}
		}
		
	};
	
	Handler geocodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be the address String.
			address = (String) msg.obj;
			updatePositionInfo();
			Log.d("ZOZOU", "In handleMessage");
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	private void updatePositionInfo() {
		TextView tv = (TextView) findViewById(R.id.poi_maplocation);
		
		// Address on the first line, then the distance and direction computed in onCreate.
		tv.setText(address + "\n" + "距离当前" + distance + ", " + orientation);
	}

}
