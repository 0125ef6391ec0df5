/*
 * Overlay that draws a single marker at a geographic point and lets the user drag it with a
 * finger. draw and onTouchEvent place the image with the same offsets, so the hit area matches
 * what is drawn. A press inside the image starts a drag, moves relocate the point, and a release
 * ends the drag. The activity reads the final point through getLocation.
 */
package cc.dallano.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class ChoosePositionOverlay extends Overlay {
    /** 标记锚点纵向偏移占图片高度的比例 */
    public static double heightRatio = 0.848;
    /** 标记锚点横向偏移占图片宽度的比例 */
    public static double widthRatio = 0.325;
    
    Drawable marker;
    GeoPoint position;
    boolean isMouseDown;
    /**
     * Vertical gap in pixels between the finger and the point while dragging, recomputed on each
     * move.
     */
    int SPACING = 0;
    public ChoosePositionOverlay(Drawable marker) {
        super();
        this.marker =marker;
    }
    
    public GeoPoint getLocation() {
        return position;
    }

    public void setLocation(GeoPoint location) {
        this.position = location;
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if(position != null){
            Point screenPts = new Point();
            Projection p = mapView.getProjection();
            GeoPoint pt = position;
            // The offsets put the marker's anchor on the point: for a 40 by 50 image x is
            // -floor(13.0) = -13 and y is -floor(42.4) = -42, so the image's pixel (13, 42) lands
            // on the geo point.
            int x = -(int) Math.floor( marker.getIntrinsicWidth()* widthRatio );
            int y = -(int) Math.floor( marker.getIntrinsicHeight()*heightRatio );
            
            p.toPixels(pt, screenPts);
            drawAt(canvas, marker, screenPts.x + x, screenPts.y + y, false);
        }
        super.draw(canvas, mapView, shadow);
    }
    
    
    public boolean onTouchEvent (MotionEvent e, MapView mapView){
        int x = (int)e.getX();
        int y = (int)e.getY();
        switch ( e.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (position == null)
                    break;
                int xOffset = -(int) Math.floor( marker.getIntrinsicWidth()* widthRatio );
                int yOffset = -(int) Math.floor( marker.getIntrinsicHeight()*heightRatio );
                Rect rect;
                
                Point ptScreenCoord = new Point();
                Projection p = mapView.getProjection();
                p.toPixels(position, ptScreenCoord);
                
                rect = new Rect(ptScreenCoord.x + xOffset, ptScreenCoord.y + yOffset,
                            ptScreenCoord.x + xOffset + marker.getIntrinsicWidth() ,ptScreenCoord.y + yOffset + marker.getIntrinsicHeight());
                  
                 // Only a press on the marker image starts a drag; presses elsewhere leave
                 // isMouseDown false and the event is not consumed.
                 if(rect.contains(x, y)){
                      isMouseDown = true;
                  }
            break;
            case MotionEvent.ACTION_MOVE:
                 if(isMouseDown){
                     // keep the marker above the finger while dragging
                     p = mapView.getProjection();
                     // For an 800 by 480 map SPACING is 800/8 = 100, so the point follows 100
                     // pixels above the touch.
                     SPACING =  Math.max( mapView.getWidth(),mapView.getHeight())/8;
                     position = p.fromPixels(x, y - SPACING);
                     // Returning true consumes the move so the map does not pan while the marker
                     // is dragged.
                     return true;
                 }
            break;
            case MotionEvent.ACTION_UP:
                // Any release ends the drag, including one that did not start on the marker.
                isMouseDown = false;
            break;
        }
        return false;
    }

}
