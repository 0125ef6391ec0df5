/*
 * Draws one marker for a stored map position and can make it blink. draw turns the position into
 * screen pixels and paints either the single marker or the off/on pair. Unless isCorrected is set,
 * the position first goes through GeoUtils.getCorrectedPoint. startTimer runs a TimerTask that
 * sends message 1 to a Handler, which flips isPosOn and asks the map to repaint only the marker's
 * rectangle. draw then shows or hides markerOn according to isPosOn. setMap must be called before
 * blinking does anything, because the handler skips every tick while map is null.
 */
package cc.dallano.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import cc.dallano.common.SysConfig;
import cc.dallano.util.GeoUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Timer;
import java.util.TimerTask;

public class MyPositionOverlay extends Overlay {
	
	private String address = null;
	/**
	 * When null, draw paints no marker.
	 */
	GeoPoint position;
	Drawable marker = null;
	Drawable markerOn = null;
	Drawable markerOff = null;
	/**
	 * While false, both draw and the blink handler pass position through
	 * GeoUtils.getCorrectedPoint before projecting it.
	 */
	private boolean isCorrected = false;
	/**
	 * Flipped on each blink tick; draw paints markerOn only while this is true.
	 */
	private boolean isPosOn = true;
	
	/**
	 * True from startTimer until stopTimer; the handler drops ticks while it is false.
	 */
	private boolean isTaskRun = false;
	
	
	private MapView map = null;
	
	//是否是用底部中央坐标
	private boolean fullYOffset = false;
	
	public MyPositionOverlay(Drawable marker){
		this.marker = marker;
	}
	
	/**
	 * markerOn is set to alpha 100 of 255, which changes the caller's drawable. It also becomes
	 * marker, so draw and the handler take their offsets from its size.
	 */
	public MyPositionOverlay(Drawable on, Drawable off){
		this.markerOn = on;
		this.marker = markerOn;
		this.markerOn.setAlpha(100);
		this.markerOff = off;
	}
	
	public void setMarker(Drawable marker){
		this.marker = marker;
	}
	
	public void setMap(MapView map){
		this.map = map;
	}
	
	public void setFullYOffset(boolean flag){
		fullYOffset = flag;
	}	
	
	public boolean isCorrected() {
		return isCorrected;
	}

	public void setCorrected(boolean isCorrected) {
		this.isCorrected = isCorrected;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public GeoPoint getLocation(){
		return position;
	}
	
	public void setLocation(GeoPoint location){
		position = location;
	}
	
	@Override
	public boolean onTap(GeoPoint point, MapView mapView){
		// Returning false leaves the tap unconsumed, so other overlays can still receive it.
		return false;
	}
	
	@Override
	public void draw(Canvas canvas,
                    MapView mapView,
                    boolean shadow){
		if (position == null){
			super.draw(canvas, mapView, shadow);
			return;
		}		
		//处理坐标偏转
		Point point = new Point();
		Projection p = mapView.getProjection();	
		
		GeoPoint pt = null;
		 
		// If correction returns null, draw falls back to the raw position, whereas the blink
		// handler skips that tick.
		if(!this.isCorrected){
			GeoPoint temp = GeoUtils.getCorrectedPoint(position,mapView);
			if(temp != null)
				pt = temp;
			else
				pt = position;
		}else 
			pt = position;
				
		//默认是中心点
		int xOffset = -marker.getIntrinsicWidth() / 2;
		// By default the icon is centred on the point. For example, a 32x48 icon is drawn from
		// (x-16, y-24).
		int yOffset = -marker.getIntrinsicHeight() / 2;		
			
		// Bottom-anchored mode puts the icon's bottom edge on the point and shifts it left by
		// floor(width * SysConfig.iconRatio). With width 32 and a ratio of 0.5, the shift is 16.
		if(fullYOffset){
			xOffset = -(int)Math.floor(marker.getIntrinsicWidth() * SysConfig.iconRatio);
			yOffset = -marker.getIntrinsicHeight();
		}	
		
		p.toPixels(pt, point);
		// Without an off drawable, only marker is drawn. With one, the off drawable is always
		// drawn and markerOn is layered above it while isPosOn is true, so ticks alternate between
		// the two looks.
		if(marker != null && markerOff == null)
			drawAt(canvas, marker, (point.x+xOffset), (point.y+yOffset), false);
		if(markerOff != null)
			drawAt(canvas, markerOff, (point.x+xOffset), (point.y+yOffset), false);
		if(isPosOn && markerOn != null)
			drawAt(canvas, markerOn, (point.x+xOffset), (point.y+yOffset), false);
		super.draw(canvas, mapView, shadow);
	}

	public void setPosOn(boolean isPosOn) {
		this.isPosOn = isPosOn;
	}

	public boolean isPosOn() {
		return isPosOn;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// 获取位置闪动效果
	// Made by startTimer, so an overlay that never blinks holds no timer thread.
	Timer timer;
	
	/**
	 * Created with the no-argument constructor, so it runs on the thread that built the overlay,
	 * and timer ticks reach that thread instead of the Timer thread.
	 */
	Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:

            	if (!isTaskRun || map == null)
					break;

				if (isPosOn()) {
					setPosOn(false);
				} else {
					setPosOn(true);
				}

				//处理坐标偏转
				GeoPoint point = null;
				
				// If the point cannot be corrected, the tick ends without a repaint, but isPosOn
				// has already been flipped.
				if (!isCorrected) {
					GeoPoint temp = GeoUtils.getCorrectedPoint(position, map);
					if(temp != null)
						point = temp;	
					else
						break;
				} else {
					point = position;
				}

				// 图标一半的宽高
				int xOffset = marker.getIntrinsicWidth() / 2;
				// Half the icon size pads the visible area, so a marker centred just off screen
				// still counts. For a 480x800 map and a 32x48 icon, the rectangle is (-16,-24) to
				// (496,824).
				int yOffset = marker.getIntrinsicHeight() / 2;

				// 当前地图可见范围
				Rect mapRect = new Rect(-xOffset, -yOffset, map.getWidth()	+ xOffset, map.getHeight() + yOffset);

				Projection p = map.getProjection();
				Point pixel = new Point();
				p.toPixels(point, pixel);

				if (mapRect.contains(pixel.x, pixel.y)) {

					// The rectangle draw uses: bottom-anchored mode puts the icon above the point.
					int left = pixel.x - xOffset, top = pixel.y - yOffset;
					if (fullYOffset) {
						left = pixel.x - (int)Math.floor(marker.getIntrinsicWidth() * SysConfig.iconRatio);
						top = pixel.y - marker.getIntrinsicHeight();
					}
					// Only the icon's rectangle is invalidated, placed the same way draw places
					// it, so the rest of the map is not repainted on each tick.
					map.postInvalidate(left, top, left + marker.getIntrinsicWidth(), top + marker.getIntrinsicHeight());

				}  

            }
            super.handleMessage(msg);
        }
    };

	
	TimerTask task;

	/**
	 * First tick comes after 1000 ms, then one every 750 ms. The flag keeps the task from being
	 * scheduled twice. A cancelled Timer and its task take no further schedule calls, so each
	 * start makes new ones.
	 */
	public void startTimer(){
		if(!isTaskRun){
			isTaskRun = true;
			timer = new Timer();
			task = new TimerTask() {
		        public void run() {
		            Message message = new Message();
		            message.what = 1;
		            handler.sendMessage(message);
		        }
		    };
			timer.schedule(task, 1000, 750);
		}		
	}
	
    /**
     * Ends blinking until startTimer is called again.
     */
    public void stopTimer(){
    	if(isTaskRun){
    		isTaskRun = false;
    		// Cancelling stops future ticks. A message already queued is ignored, because
    		// isTaskRun is now false.
    		timer.cancel();
    	}   	
    }
}
