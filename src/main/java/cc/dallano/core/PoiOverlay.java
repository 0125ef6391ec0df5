/*
 * Draws a vector of PoiItem objects as markers on a Google map and turns taps into selecting,
 * expanding and opening one of them. setPois replaces the list and clears focus. draw projects
 * each item to pixels, first moving it through GeoUtils.getCorrectedPoint unless isCorrected is
 * set, skips items off screen, then calls drawFocus to paint an inflated bubble over the focused
 * item. On ACTION_DOWN, onTouchEvent first tests the current bubble to open the detail screen,
 * otherwise defocuses that item and focuses the nearest marker under the finger. focusIndex (-1
 * for none) links these paths, and mapActivity must be set before a bubble is drawn or detail
 * opened.
 */
package cc.dallano.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dallano.PoiDetailActivity;
import cc.dallano.R;
import cc.dallano.common.SysConfig;
import cc.dallano.core.PoiItem.PoiItemType;
import cc.dallano.util.GeoUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.Vector;

public class PoiOverlay extends ItemizedOverlay<OverlayItem>{

	/**
	 * Default marker; its height also places the focus tap box and the bubble for every item type.
	 */
	private Drawable footprint_marker;
	private Drawable activity_marker;
	private Vector<PoiItem> pois;
	Activity mapActivity;
	FocusItemChangedListener itemChangeListner=null;
	/**
	 * When false, every projection in this class routes through GeoUtils.getCorrectedPoint; when
	 * true, item coordinates are used as they are.
	 */
	private boolean isCorrected=false;
	/**
	 * When false, onTouchEvent ignores all touches and ViewDetail returns at once.
	 */
	private boolean canViewDetail=true;
	
	public boolean isCorrected() {
		return isCorrected;
	}

	public void setCorrected(boolean isCorrected) {
		this.isCorrected = isCorrected;
	}

	/**
	 * Fired from onTouchEvent: defocusItem with the old index when a tap misses its bubble,
	 * focusItemChanged with the new index after focusItem has run.
	 */
	public static interface FocusItemChangedListener{
		public void defocusItem(int index);
		public void focusItemChanged(int index);
	}
	
	public void setItemChangeListner(FocusItemChangedListener itemChangeListner) {
		this.itemChangeListner = itemChangeListner;
	}

	public PoiOverlay(Drawable defaultMarker, Drawable secondMarker) {
		super(defaultMarker);
		this.footprint_marker = defaultMarker;
		this.activity_marker = secondMarker;
		// pois is still null here, so populate sees size() 0 and builds no items.
		this.populate();
	}
	
	public PoiOverlay(Drawable defaultMarker, Drawable secondMarker,boolean canViewDetail) {
		super(defaultMarker);
		this.footprint_marker = defaultMarker;
		this.activity_marker = secondMarker;
		this.canViewDetail=canViewDetail;
		this.populate();
	}
	
	/**
	 * Returning false leaves taps unconsumed; selection happens in onTouchEvent instead.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
       return false;
	}
	
	/**
	 * Index into pois of the expanded item, or -1 when nothing is focused.
	 */
	private int focusIndex=-1;
	public int getFocusIndex(){
		return focusIndex;
	}
	
	public void setMapActivty(Activity mapActivty) {
		this.mapActivity = mapActivty;
	}
	
	public void setPois(Vector<PoiItem> pois){
		this.pois=pois;
		// Both this index and ItemizedOverlay's last focused index are reset before populate, so
		// neither points into the new list with an old position.
		focusIndex=-1;
		setLastFocusedIndex(-1);
		this.populate();
	}
	
    /**
     * Returns null for an out-of-range index or a null entry. GeoPoint takes microdegrees, so
     * getLat/getLng must already be in E6 units.
     */
    protected OverlayItem createItem(int i) {
    	OverlayItem item=null;
        if (pois!=null && i >= 0 && i<pois.size() ) {
        	PoiItem item1=pois.get(i);
        	if (item1!=null){
        		item=new OverlayItem(new GeoPoint(item1.getLat(), item1.getLng()),  item1.getTitle(), null);
        	}
        }
        return item;
    }

	public int size() {
		// A null list counts as empty, so populate and the draw loops see zero items.
		if (pois==null)
			return 0;
		else
			return pois.size();
	}
	
	/**
	 * Always returns false so the MapView still pans and zooms; only ACTION_DOWN is handled.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView){
		if (size() > 0 && canViewDetail) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			Drawable marker=footprint_marker;
			
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//click on focus item
					if (focusIndex>=0){
						Point point = new Point();
						Projection p = mapView.getProjection();
						PoiItem item = pois.get(focusIndex);
						if (item != null) {
							GeoPoint itemgp=new GeoPoint(item.getLat(), item.getLng());
							if (!isCorrected){
								GeoPoint temp=GeoUtils.getCorrectedPoint(itemgp,mapView);
								if (temp!=null)
									itemgp=temp; 
							}
							p.toPixels(itemgp, point);
							// An 80x80 box centred on the item's x and ending at the marker's top:
							// marker height 30 at point (200,300) gives (160,190)-(240,270).
							Rect focusRect = new Rect(point.x-40,point.y-footprint_marker.getIntrinsicHeight()-80,point.x+40, point.y - footprint_marker.getIntrinsicHeight());
							if (focusRect.contains(x, y)) {
								ViewDetail(focusIndex);
								// Focus is kept, so the bubble stays when the user comes back from
								// detail.
								return false;
							} else {
								PoiItem mItem = pois.get(focusIndex);
								if (mItem != null) {
									mItem.isExpanded = false;
									// Dropping the bitmap makes focusItem fetch the photo again
									// next time.
									mItem.setBitmap(null);
									if (itemChangeListner!=null)
										itemChangeListner.defocusItem(focusIndex);
								}
							}
						}
					}
					// Cleared even if no new marker is hit, so tapping empty map closes the
					// bubble.
					focusIndex=-1;
					//click no focus item
					int mindist=100000;
						int minindex=-1;
						/**
						 * only show item in view port.
						 */
						Rect mapRect = new Rect(0,0,mapView.getWidth(),mapView.getHeight()+marker.getIntrinsicHeight());
						
						//find the nearest item
						for (int i=0;i<size();i++){
							PoiItem mItem = pois.get(i);
							if (mItem != null) {
								Point point = new Point();
								Projection p = mapView.getProjection();
								GeoPoint itemgp=new GeoPoint(mItem.getLat(), mItem.getLng());
								if (!isCorrected){
									GeoPoint temp=GeoUtils.getCorrectedPoint(itemgp,mapView);
									if (temp!=null)
										itemgp=temp;
								}
								
								p.toPixels(itemgp, point);
								if (!mapRect.contains(point.x, point.y)) {
									continue;
								}
								
								int xOffset,yOffset;
								// Items of other types reuse whichever marker the previous item
								// set, starting from footprint_marker.
								if (mItem.getType()==PoiItemType.Footprint)
									marker=footprint_marker;
								else if (mItem.getType()==PoiItemType.Activity)
									marker=activity_marker;
								// Shifts the marker left by width times SysConfig.iconRatio; with
								// a ratio of 0.5, a 40 px marker gets -20.
								xOffset = -(int) Math.floor(marker.getIntrinsicWidth()*SysConfig.iconRatio);
								yOffset = -marker.getIntrinsicHeight();
						
								Rect rect = new Rect(point.x + xOffset, point.y + yOffset,point.x + xOffset + marker.getIntrinsicWidth(), point.y + yOffset + marker.getIntrinsicHeight());
								if (rect.contains(x, y)) {
									// Horizontal distance is taken from the anchor x and vertical
									// distance from the marker's centre y, so among overlapping
									// markers the one whose body is nearest wins.
									int dist=(x-point.x)*(x-point.x)+(y-rect.centerY())*(y-rect.centerY());
									if (dist<mindist){
										mindist=dist;
										minindex=i;
									}
								}
							}
						}
						//if find item do something
						if (minindex!=-1){
							// focusItem runs before the listener, so getFocusIndex already returns
							// the new index inside focusItemChanged.
							focusItem(minindex);
							if (itemChangeListner!=null)
								itemChangeListner.focusItemChanged(minindex);
						}
				}
		}
		return false;
	}

	public void drawFocus(Canvas canvas,MapView mapView){
		
		if (focusIndex>=0){
			
			Point point = new Point();
			Projection p = mapView.getProjection();
			Paint paint=new Paint();
			
			PoiItem item;
			// A null list or a focusIndex past the end throws here, and then no bubble is drawn.
			try{
				item = pois.get(focusIndex);
				if (item==null)
					return;
			}catch (Exception e) {
				e.printStackTrace();
				return;
			}
			paint.setTextSize(16f);
			
			GeoPoint itemgp=new GeoPoint(item.getLat(), item.getLng());
			if (!isCorrected){
				GeoPoint temp=GeoUtils.getCorrectedPoint(itemgp,mapView);
				if (temp!=null)
					itemgp=temp; 
			}
			p.toPixels(itemgp, point);
			
			View focusView=null;
			
			int YOffset=0;
			
			// Bubble width is capped at four fifths of the map: a 480 px map allows 384 px.
			int maxWidth=mapView.getWidth()-mapView.getWidth()/5;
			
			//set YOffset and generate focusView
			LayoutInflater myInflater = (LayoutInflater) mapActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				
				if (item.getType()==PoiItemType.Footprint||item.getType()==PoiItemType.Activity){ 
					focusView=myInflater.inflate(R.layout.focus_map_item, null);
					ImageView imageview=(ImageView)focusView.findViewById(R.id.image);
					// A fetched bitmap is shown if present, a loading image while the fetch is
					// pending, and no_photo when there is no URL.
					if (item.getPhotoUrl() != null && item.getPhotoUrl().length() > 0) { // has photo
						if (item.getBitmap() != null) 
							imageview.setImageBitmap(item.getBitmap());
						 else {
							Drawable loading=mapActivity.getResources().getDrawable(R.drawable.loading);
							imageview.setImageDrawable(loading);
						}
					} else {
						imageview.setImageDrawable(mapActivity.getResources().getDrawable(R.drawable.no_photo));
					}
					// A height spec of 0 is UNSPECIFIED, so the bubble takes its natural height.
					focusView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), 0);
					// The bubble bottom sits half a marker height above the point; Status bubbles
					// sit a full marker height above it.
					YOffset=-focusView.getMeasuredHeight()-footprint_marker.getIntrinsicHeight()/2;
				}
				else if (item.getType()==PoiItemType.Status){
					LayoutInflater myInflater1 = (LayoutInflater) mapActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					focusView=myInflater1.inflate(R.layout.map_status, null);
					TextView tv=(TextView)focusView.findViewById(R.id.personal_mood);
					tv.setText(item.getTitle());
					focusView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), 0);
					YOffset=-focusView.getMeasuredHeight()-footprint_marker.getIntrinsicHeight();
				}
				//set XOffset
			int XOffset=-Math.round(focusView.getMeasuredWidth() / 2);
			int maxHeight=focusView.getMeasuredHeight();
			Rect destRect=new Rect(point.x+XOffset,point.y+YOffset,point.x+XOffset+focusView.getMeasuredWidth(),point.y+YOffset+maxHeight);
		
			// The inflated view is not attached to a window, so it must be laid out by hand before
			// draw.
			focusView.layout(0, 0, focusView.getMeasuredWidth(),	focusView.getMeasuredHeight());
			canvas.translate(destRect.left,destRect.top);
			focusView.draw(canvas);
			// Undoing the translate leaves the canvas unchanged for later drawing.
			canvas.translate(-destRect.left, -destRect.top);
		}
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (pois == null)
			return;
		Point point = new Point();
		Projection p = mapView.getProjection();
		Drawable marker = footprint_marker;
		int xOffset=-marker.getIntrinsicWidth()/2;
		int yOffset=-marker.getIntrinsicHeight();

		// The viewport is padded by half a marker width on each side and one marker height below:
		// a 30x40 marker on a 480x800 map gives (-15,0)-(495,840).
		Rect mapRect = new Rect(xOffset,0,mapView.getWidth()-xOffset,mapView.getHeight()
				-yOffset);

		for (int i = 0; i < size(); i++) {
			PoiItem item = pois.get(i);
			if (item == null) {
				continue;
			}
		
			GeoPoint itemgp=new GeoPoint(item.getLat(), item.getLng());
			if (!isCorrected){
				GeoPoint temp=GeoUtils.getCorrectedPoint(itemgp,mapView);
				if (temp!=null)
					itemgp=temp;
			}
			p.toPixels(itemgp, point);
			if (!mapRect.contains(point.x, point.y)) {
				continue;
			}
			
			if (item.getType()==PoiItemType.Footprint)
				marker=footprint_marker;
			else if (item.getType()==PoiItemType.Activity)
				marker=activity_marker;
			
			xOffset = -(int) Math.floor(marker.getIntrinsicWidth()*SysConfig.iconRatio);
			yOffset = -marker.getIntrinsicHeight();
			
			drawAt(canvas, marker, point.x + xOffset, point.y + yOffset,false);
		}
		
		// The bubble is drawn after every marker so it sits on top.
		drawFocus(canvas,mapView);
	}

	/**
	 * Collapses every item so only one stays expanded, asks ImageManager for a missing photo, then
	 * sets ItemizedOverlay focus; pois must be non-null and the index in range, or get throws.
	 */
	public void focusItem(int focusIndex) {
		PoiItem item=null;
		for (int i=0;i<pois.size();i++){
			item = pois.get(i);
			if (item != null) {
				item.isExpanded=false;
			}
		}
		this.focusIndex = focusIndex;
		item = pois.get(focusIndex);
		if (item != null) {
			item.isExpanded=true;
			//load photo
			if ((item.getType()==PoiItemType.Footprint ||item.getType()==PoiItemType.Activity ) && item.getBitmap()==null){
				if (item.getPhotoUrl()!=null && item.getPhotoUrl().length()>0){
					ImageManager.getImgManager(null).GetBitmap(item, item.getPhotoUrl());
				}
			}
			OverlayItem oitem = getItem(focusIndex);
			if (oitem != null)
				setFocus(oitem);
		}
	}
/**
 * defocus Item
 * @param focusIndex
 */
	public void defocusItem(int focusIndex) {
		PoiItem item=null;
		this.focusIndex = -1;
		item = pois.get(focusIndex);
		if (item != null){
			item.isExpanded=false;
			item.setBitmap(null);
		}
	}
	
	//view the poi's detail
	public void ViewDetail(int focusIndex){
		if (!canViewDetail)
			return;
		PoiItem item = pois.get(focusIndex);
		if (item != null) {
			Intent i=new Intent(mapActivity,PoiDetailActivity.class);
			i.putExtra("url", item.getUrl());
			mapActivity.startActivity(i);
		}
	}
}
