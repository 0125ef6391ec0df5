/*
 * Runs a screen with a map above a list of points of interest and keeps the two in step. onCreate
 * builds both overlays, then the map, then the list adapter, and posts a polling task that waits
 * for a usable map span before sending message 1 to mapHandler. That message selects the "all"
 * filter and clicks the my-position button, which re-centres the map on the user. Each map move
 * calls mapViewMoved, which cancels any pending request and starts a rectangle query through
 * NetWork, a LoadingView and the adapter. The adapter's POI manager then notifies
 * MyDataSetObserver, which copies the POIs into the overlay. Focus moves both ways between the
 * overlay and the list rows.
 */
package cc.dallano;

import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.dallano.common.ItemView;
import cc.dallano.common.LoadingView;
import cc.dallano.common.SysConfig;
import cc.dallano.core.PoiOverlay;
import cc.dallano.core.ZzMapView;
import cc.dallano.map.MyLocationManager;
import cc.dallano.map.MyPositionOverlay;
import cc.dallano.network.NetWork;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.Latlng;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener for overlay focus, list clicks, overlay item changes, map moves and
 * location updates.
 */
public class ZzClient extends MapActivity implements ItemizedOverlay.OnFocusChangeListener,
		AdapterView.OnItemClickListener, PoiOverlay.FocusItemChangedListener,
		ZzMapView.mapViewMoveListener, LocationListener {

	public static final String USER_ID = "userId";
	
	/**
	 * Only ordinal() is sent in requests, and it equals each constant's constructor value only
	 * while the declared order stays All, Me, Friend.
	 */
	public enum PoiRequireType {
		All(0), Me(1), Friend(2);
		private int type = 0;

		PoiRequireType(int type) {
			this.type = type;
		}
	}
	
	/**
	 * Sent as the "type" parameter of every rectangle request and changed by the three filter
	 * labels.
	 */
	private PoiRequireType poiRequireType = PoiRequireType.All;

	private ZzMapView map = null;
	private MyPositionOverlay myPositionOverlay;
	private PoiOverlay poiOverlay;
	MapController mapController;
	private ListView list;

	/**
	 * Registered on the adapter's POI manager in onCreate, before the first request can finish.
	 */
	private MyDataSetObserver mObserver = new MyDataSetObserver();
	
	/**
	 * Location at map creation. onLocationChanged clears it after the first large move, so that
	 * automatic re-centre happens at most once.
	 */
	private Location startupLocation = null;

	private PoiListAdapter listAdapter;
	/**
	 * The request currently in flight. createLoadingItem stops and detaches it before replacing
	 * it.
	 */
	private LoadingView mLoadingView;

	Button fulllist;
	Button fullmap;
	Button showmap;
	Button showPoiType;
	LinearLayout poiTypeContainer;
	Button myposition;
	Button zoomIn;
	Button zoomOut;
	Animation animation;
	TextView viewAll;
	TextView viewFriend;
	TextView viewMe;

	/**
	 * onCreate must build poiOverlay and myPositionOverlay before calling this, because their
	 * current field values are added to the map's overlay list at the end.
	 */
	public void createMap() {
		FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
		map = new ZzMapView(this, getString(R.string.mapkey));
		map.setMoveListener(this);

		// Stores the map in a static SysConfig field, where any code with access to SysConfig can
		// reach this view.
		SysConfig.map = map;
		frame.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		mapController = map.getController();

		map.setEnabled(true);
		map.setClickable(true);
		map.setBuiltInZoomControls(false);
		map.setSatellite(false);
		map.setStreetView(false);
		mapController.setZoom(SysConfig.defultZoomLevel);
		Location centerLocation = MyLocationManager.getLocationManager(
				getApplicationContext()).getLocation();
		startupLocation = centerLocation;
		GeoPoint pos = GeoUtils.getPoint(centerLocation.getLatitude(),
				centerLocation.getLongitude());
		// If the correction returns null, the raw location point is used as the centre.
		GeoPoint temp = GeoUtils.getCorrectedPoint(pos, map);
		if (temp != null) {
			pos = temp;
		}
		map.getController().setCenter(pos);
		// Overlays draw in list order, so POI markers are painted over the position marker.
		map.getOverlays().add(this.myPositionOverlay);
		map.getOverlays().add(this.poiOverlay);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.around);
		Log.d("ZOZOU", "start ZzClient");
		// Keyed by class name, and onDestroy unregisters with the same key.
		MyLocationManager
				.getLocationManager(this)
				.registerListner(this.getClass().getName(), this);
		list = (ListView) findViewById(R.id.poilist);

		Drawable marker = this.getResources().getDrawable(R.drawable.map_blue);
		// A Drawable's bounds start empty, so each marker gets its intrinsic size or it would draw
		// nothing.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		Drawable flagMarker = this.getResources().getDrawable(R.drawable.flag_big);
		flagMarker.setBounds(0, 0, flagMarker.getIntrinsicWidth(),
				flagMarker.getIntrinsicHeight());
		
		poiOverlay = new PoiOverlay(marker, flagMarker);
		poiOverlay.setMapActivty(this);
		poiOverlay.setOnFocusChangeListener(this);
		poiOverlay.setItemChangeListner(this);

		Drawable posOnIcon = this.getResources().getDrawable(R.drawable.location_on);
		posOnIcon.setBounds(0, 0, posOnIcon.getIntrinsicWidth(),
				posOnIcon.getIntrinsicHeight());
		Drawable posOffIcon = this.getResources().getDrawable(R.drawable.location_off);
		posOffIcon.setBounds(0, 0, posOffIcon.getIntrinsicWidth(),
				posOffIcon.getIntrinsicHeight());
		myPositionOverlay = new MyPositionOverlay(posOnIcon, posOffIcon);
		Location myLoc = MyLocationManager.getLocationManager(this)
				.getLocation();
		myPositionOverlay.setLocation(GeoUtils.getPoint(myLoc.getLatitude(),
				myLoc.getLongitude()));

		createMap();
		myPositionOverlay.setMap(map);
		// The timer is stopped in onDestroy.
		myPositionOverlay.startTimer();

		listAdapter = new PoiListAdapter(this);
		list.setAdapter(listAdapter);
		listAdapter.clearAllItem();
		listAdapter.getPoiManager().addObserver(mObserver);
		// With true this only posts the span-polling task. No request is sent until the map
		// centres on the user.
		createLoadingItem(true);

		list.setOnItemClickListener(this);

		fulllist = (Button) findViewById(R.id.fulllist);
		fulllist.setOnClickListener(mClickFullList);

		fullmap = (Button) findViewById(R.id.fullmap);
		fullmap.setOnClickListener(mClickFullMap);

		showmap = (Button) findViewById(R.id.showmap);
		showmap.setOnClickListener(mClickShowMap);

		myposition = (Button) findViewById(R.id.myposition);
		myposition.setOnClickListener(mClickToUserLocation);

		zoomIn = (Button) findViewById(R.id.zoom_in);
		zoomOut = (Button) findViewById(R.id.zoom_out);

		zoomIn.setOnClickListener(mClickZoomIn);
		zoomOut.setOnClickListener(mClickZoomOut);
		
		poiTypeContainer = (LinearLayout) findViewById(R.id.poi_type_container);
		// When the animation ends it hides the filter panel and shows the button that reopens it.
		animation = AnimationUtils.loadAnimation(this, R.anim.translate_action);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				ZzClient.this.poiTypeContainer.setVisibility(View.GONE);
				showPoiType.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
			
		});
		showPoiType = (Button)findViewById(R.id.showpoitype);
		showPoiType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				poiTypeContainer.setVisibility(View.VISIBLE);
				// The start time is pushed 4000 ms ahead, so the panel stays visible for four
				// seconds before sliding away.
				animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 4000);
				poiTypeContainer.setAnimation(animation);
			}
			
		});
		
		viewAll = (TextView)findViewById(R.id.viewAll);
		viewFriend = (TextView)findViewById(R.id.viewFriend);
		viewMe = (TextView)findViewById(R.id.viewMe);
		viewAll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clearing and re-setting the animation restarts the four-second countdown on
				// every tap. A new request is sent only when the filter actually changes.
				poiTypeContainer.clearAnimation();
				animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 4000);
				poiTypeContainer.setAnimation(animation);
				if (!viewAll.isSelected()) {
					viewAll.setSelected(true);
					viewFriend.setSelected(false);
					viewMe.setSelected(false);
					poiRequireType = PoiRequireType.All;
					refresh(false);
				}
			}
			
		});
		viewFriend.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				poiTypeContainer.clearAnimation();
				animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 4000);
				poiTypeContainer.setAnimation(animation);
				if (!viewFriend.isSelected()) {
					viewFriend.setSelected(true);
					viewAll.setSelected(false);
					viewMe.setSelected(false);
					poiRequireType = PoiRequireType.Friend;
					refresh(false);
				}
			}
			
		});
		viewMe.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				poiTypeContainer.clearAnimation();
				animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 4000);
				poiTypeContainer.setAnimation(animation);
				if (!viewMe.isSelected()) {
					viewMe.setSelected(true);
					viewFriend.setSelected(false);
					viewAll.setSelected(false);
					poiRequireType = PoiRequireType.Me;
					refresh(false);
				}
			}
			
		});
		
	}

	/**
	 * With true, waits on the UI thread for a sane map span and then triggers the first centring.
	 * With false, builds and starts a POI request for the map's buffered rectangle.
	 */
	public void createLoadingItem(boolean oncreate) {
		if (oncreate) {
			mapHandler.post(new Runnable() {

				public void run() {
					int lonSpan = map.getLongitudeSpan();
					int latSpan = map.getLatitudeSpan();
					// wait until the map reports a sane visible span
					// Map spans are in microdegrees, so this waits until both spans are above 0
					// and at most 0.1 degree. It looks again 100 ms later, leaving the UI thread
					// free to lay the map out.
					if (!(lonSpan > 0 && latSpan > 0
							&& lonSpan <= 100000 && latSpan <= 100000)) {
						// Retries every 100 ms until the span check passes. onDestroy removes the
						// pending task.
						mapHandler.postDelayed(this, 100);
						return;
					}

					// Message 1 is the only code mapHandler reacts to.
					Message msg = new Message();
					msg.what = 1;
					mapHandler.sendMessage(msg);
				}
			});
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// Each buffer corner is converted back to WGS84 when the conversion gives a result,
			// and kept as-is when it returns null.
			Latlng tl = map.getBufferRangeTopLeft();
			Latlng temp = GeoUtils.correctToWgs84(tl);
			if (temp != null) {
				tl = temp;
			}
			Latlng br = map.getBufferRangeBottomRight();
			temp = GeoUtils.correctToWgs84(br);
			if (temp != null) {
				br = temp;
			}
			// lon1/lat1 carry the bottom-right corner and lon2/lat2 the top-left.
			params.put("lon1", Double.toString(br.getLng()));
			params.put("lat1", Double.toString(br.getLat()));
			params.put("lon2", Double.toString(tl.getLng()));
			params.put("lat2", Double.toString(tl.getLat()));
			params.put("zoomLevel", Integer.toString(map.getZoomLevel()));
			Location userLocation = MyLocationManager.getLocationManager(this).getLocation();
			params.put("userLon", Double.toString(userLocation.getLongitude()));
			params.put("userLat", Double.toString(userLocation.getLatitude()));
			// For example, the Friend filter has ordinal 2, so "type" is sent as "2".
			params.put("type", Integer.toString(this.poiRequireType.ordinal()));

			// The previous request is stopped and detached from the adapter before being dropped,
			// so only one LoadingView feeds the list at a time.
			if (this.mLoadingView != null) {
				this.mLoadingView.stopNetwork();
				this.mLoadingView.setListener(null);
				this.mLoadingView = null;
			}
			this.listAdapter.getPoiManager().setLoading(true);

			NetWork network = new NetWork(this);
			network.setUrl(SysConfig.getInARectangle(), params);
			
			// Results flow from NetWork to the LoadingView and on to listAdapter, so all links are
			// wired before the network starts.
			this.mLoadingView = new LoadingView(this);
			network.setListener(this.mLoadingView);
			this.mLoadingView.setNetwork(network);
			this.mLoadingView.setListener(this.listAdapter);
			this.listAdapter.addLoadingItem(this.mLoadingView);
			if (!oncreate) {
				Log.d("ZOZOU", "Start new network of asking poi");
				this.list.setSelection(0);
			}
			this.mLoadingView.startNetwork();
		}
	}

	/**
	 * Every reported map move starts a fresh rectangle query and cancels the one still running.
	 */
	public void mapViewMoved() {
		this.createLoadingItem(false);
	}
	
	/**
	 * Created in a field initializer, so it posts to the thread that constructs the activity.
	 * Message 1 marks "all" as selected and clicks my-position, which runs refresh(true).
	 */
	private Handler mapHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				viewAll.clearFocus();
				viewAll.setSelected(true);
				myposition.performClick();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		MyLocationManager.getLocationManager(this).unregisterListner(this.getClass().getName());
		myPositionOverlay.stopTimer();
		// Drops the polling task and any queued message so they cannot touch views after
		// destruction.
		mapHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	protected boolean isLocationDisplayed() {
		return true;
	}

	/**
	 * A failed zoom is logged, and an OutOfMemoryError also requests a GC. ZoomLevelChanged still
	 * runs in either case, and zoom-out is re-enabled once the level is at least one above the
	 * minimum.
	 */
	private View.OnClickListener mClickZoomIn = new View.OnClickListener() {
		public void onClick(View v) {
			if (map != null) {
				try {
					map.getController().zoomIn();
				} catch (java.lang.OutOfMemoryError e) {
					e.printStackTrace();
					Log.e("ZOZOU", e.toString());
					System.gc();
				} catch (Exception e) {
					Log.w("ZOZOU", e.toString());
				}
				map.ZoomLevelChanged();
				// re-enable zoom out once above the minimal level
				if (map.getZoomLevel() >= SysConfig.minimalZoomLevel + 1) {
					((Button) findViewById(R.id.zoom_out))
							.setEnabled(true);
				}
			}
		}
	};

	/**
	 * Zoom-out is disabled when the level reaches SysConfig.minimalZoomLevel or below. Zoom-in
	 * never disables a button.
	 */
	private View.OnClickListener mClickZoomOut = new View.OnClickListener() {
		public void onClick(View v) {
			if (map != null) {
				try {
					map.getController().zoomOut();
				} catch (java.lang.OutOfMemoryError e) {
					e.printStackTrace();
					Log.e("ZOZOU", e.toString());
					System.gc();
				} catch (Exception e) {
					Log.w("ZOZOU", e.toString());
				}
				map.ZoomLevelChanged();
				// disable zoom out at the minimal level
				if (map.getZoomLevel() <= SysConfig.minimalZoomLevel) {
					((Button) findViewById(R.id.zoom_out))
							.setEnabled(false);
				}
				Log.d("ZOZOU", "ZoomLevel is " + map.getZoomLevel());
			}
		}
	};

	private View.OnClickListener mClickToUserLocation = new View.OnClickListener() {

		public void onClick(View v) {
			refresh(true);
		}
	};

	/**
	 * If the list is hidden, it only shows it again. Otherwise it hides the map frame, shows the
	 * show-map button and lets the list fill the parent.
	 */
	private View.OnClickListener mClickFullList = new View.OnClickListener() {

		public void onClick(View v) {
			if (list.getVisibility() == View.GONE) {
				list.setVisibility(View.VISIBLE);
			} else {
				FrameLayout frame = (FrameLayout) findViewById(R.id.parentframe);
				frame.setVisibility(View.GONE);

				Button btn = (Button) findViewById(R.id.showmap);
				btn.setVisibility(View.VISIBLE);
				btn.getHeight();
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				list.setLayoutParams(par);
			}
		}
	};

	/**
	 * Toggles the list, and the button image shows which mode a tap will switch to.
	 */
	private View.OnClickListener mClickFullMap = new View.OnClickListener() {

		public void onClick(View v) {
			Button btn = (Button) findViewById(R.id.fullmap);
			int visibility = list.getVisibility();
			if (visibility == View.VISIBLE) {
				list.setVisibility(View.GONE);
				btn.setBackgroundResource(R.drawable.half_screen);
			} else {
				list.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.full_screen);
			}
		}
	};

	/**
	 * Restores the split view with a zero height and weight 2 for the list. The row sync is posted
	 * so it runs after this layout pass.
	 */
	private View.OnClickListener mClickShowMap = new View.OnClickListener() {

		public void onClick(View v) {
			Button btn = (Button) findViewById(R.id.showmap);
			btn.setVisibility(View.GONE);

			LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0);
			par.weight = 2;
			list.setLayoutParams(par);
			list.setVisibility(View.VISIBLE);

			FrameLayout frame = (FrameLayout) findViewById(R.id.parentframe);
			frame.setVisibility(View.VISIBLE);
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {

				public void run() {
					int focusIndex = poiOverlay.getFocusIndex();
					// -1 means the overlay has no focused item, and then the list position is left
					// unchanged.
					if (focusIndex != -1) {
						list.setSelectionFromTop(focusIndex, 0);
					}
				}
			});
		}
	};

	/**
	 * Centres the map 40 pixels above the focused marker. For example, a marker at pixel (200,
	 * 300) gives a target at (200, 260), leaving the marker 40 px below the centre. A null focus
	 * does nothing.
	 */
	public void onFocusChanged(ItemizedOverlay overlay,
			final OverlayItem newFocus) {
		if (newFocus != null) {
			Point p = new Point(0, 0);
			map.getProjection().toPixels(newFocus.getPoint(), p);
			p.y -= 40;
			GeoPoint pos = map.getProjection().fromPixels(p.x, p.y);
			GeoPoint temp = GeoUtils.getCorrectedPoint(pos, map);
			if (temp != null) {
				pos = temp;
			}
			mapController.animateTo(pos);
		}
	}

	/**
	 * position - top maps the adapter position to a child index. With 5 rows scrolled off and
	 * position 7, child 2 is the clicked row. Other expanded rows collapse, and after setHilite
	 * the clicked row's expanded state decides whether the overlay focuses or defocuses that item.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("ZOZOU", "in performClick");
		int top = list.getFirstVisiblePosition();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (!(child instanceof ItemView)) {
				continue;
			}
			ItemView item = (ItemView) child;
			if (i != position - top) {
				if (item.isExpanded()) {
					item.setExpanded(false);
				}
				continue;
			}
			item.setHilite();
			if (item.isExpanded()) {
				this.poiOverlay.focusItem(position);
			} else {
				this.poiOverlay.defocusItem(position);
			}
		}
	}

	/**
	 * Called by the overlay with an adapter position. Expands the matching visible row, collapses
	 * the others, skips children that are not ItemView, and scrolls the focused row to the top.
	 */
	public void focusItemChanged(int focusIndex) {
		int top = list.getFirstVisiblePosition();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (i >= list.getChildCount()) {
				return;
			}
			View view = list.getChildAt(i);
			ItemView item = null;
			if (view == null) {
				continue;
			} else {
				try {
					item = (ItemView) view;
				} catch (ClassCastException e) {
					continue;
				}
			}

			if (focusIndex - top == i) {
				item.setExpanded(true);
			} else {
				item.setExpanded(false);
			}
		}
		list.setSelectionFromTop(focusIndex, 0);
	}

	/**
	 * Acts only when the row is on screen. getChildAt returns null for an off-screen index, and
	 * null fails the instanceof check.
	 */
	public void defocusItem(int focusIndex) {
		int top = list.getFirstVisiblePosition();
		View view = list.getChildAt(focusIndex - top);
		ItemView item = null;
		if (view instanceof ItemView) {
			item = (ItemView) view;
			if (item != null) {
				item.setExpanded(false);
			}
		}
	}

	/**
	 * Runs on every adapter data change, pushing the full POI list to the overlay and redrawing
	 * the map.
	 */
	private class MyDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			poiOverlay.setPois(listAdapter.getPoiManager().getPois());
			map.refreshDrawableState();
		}
	}

	/**
	 * Back is reported as unhandled without reaching the superclass, so the activity's default
	 * back handling in onKeyDown does not run. All other keys go to the default.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * true re-reads the last known location and moves both the marker and the map's user position.
	 * false asks the map to refresh in place. Nothing happens before the map exists. The Boolean
	 * is unboxed, so it must not be null.
	 */
	public void refresh(Boolean toMyLocation) {
		if (map != null) {
			if (toMyLocation) {
				Location location = MyLocationManager.getLocationManager(
						getApplicationContext()).getLocation();
				GeoPoint gp = GeoUtils.getPoint(location.getLatitude(),
						location.getLongitude());
				myPositionOverlay.setLocation(gp);
				map.setUserLocation(gp);
			} else {
				map.refresh(null);
			}
		}
	}

	/**
	 * Restores the saved map state and reopens the filter panel with a fresh four-second
	 * countdown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		map.requestLayout();
		map.restore();
		showPoiType.setVisibility(View.GONE);
		poiTypeContainer.setVisibility(View.VISIBLE);
		animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 4000);
		poiTypeContainer.setAnimation(animation);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with map.restore in onResume.
		map.save();
	}

	/**
	 * Always moves the position marker. Only while startupLocation is set, a distance in
	 * kilometres above SysConfig.NEED_REFRESH_DISTANCE re-centres the map once.
	 */
	@Override
	public void onLocationChanged(Location location) {
		myPositionOverlay.setLocation(GeoUtils.getPoint(location.getLatitude(),
				location.getLongitude()));
		map.invalidate();
		if (startupLocation != null) {
			double dist = GeoUtils.distanceKm(location.getLatitude(), location.getLongitude(), 
					startupLocation.getLatitude(), startupLocation.getLongitude());
			if (dist > SysConfig.NEED_REFRESH_DISTANCE) {
				refresh(true);
				startupLocation = null;
			}
		}
	}

	/**
	 * Provider and status changes are ignored. Only location updates matter here.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
