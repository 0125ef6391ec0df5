/*
 * Map screen where the user picks a position and returns it to the caller as a result. onCreate
 * reads the starting point, the user's own position, the zoom level and the item type from the
 * intent extras, centers the map on the starting point and adds two overlays: MyPositionOverlay
 * for the user's position and a ChoosePositionOverlay whose draggable marker holds the chosen
 * point. An address search geocodes text on a GeocodingThread and, after the user picks a match
 * from a dialog, moves the marker there. The set button reads the marker's point back and finishes
 * with RESULT_OK and its E6 latitude and longitude.
 */
package cc.dallano.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cc.dallano.R;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.ZzItemType;
import cc.dallano.util.GeocodingThread;
import cc.dallano.util.ZzUtil;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Iterator;
import java.util.Map;

public class ChoosePositionActivity extends MapActivity {
    private MapView map = null;
    ChoosePositionOverlay chooseOverlay ;
    GeoPoint lastMyLocation= new GeoPoint(0, 0);
    GeoPoint myPos;
    GeoPoint settedPoint;
    private MyPositionOverlay myPositionOverlay;
    private Button setPosotionButton;
    private EditText addressEdit;
    private Button addressSearch;
    /**
     * Extra keys shared with callers: LAT and LNG carry the chosen point both in and out as
     * integer E6 coordinates, while the other keys are read only in onCreate.
     */
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String MYLAT = "mylat";
    public static final String MYLNG = "mylng";
    public static final String ITEM_TYPE = "itemType";
    public static final String ZOOMLEVEL = "zoomlevel";
    Handler getImgHandler = new Handler();
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
    protected boolean isLocationDisplayed() {
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_position);
        Bundle bundle = this.getIntent().getExtras();
        int zoomlevel = SysConfig.defultZoomLevel;
        // Defaults used when the activity starts with no extras, in which case settedPoint and
        // myPos stay null; a bundle lacking one of the keys gives 0 for it, since Bundle.getInt
        // defaults to 0.
        int itemType = ZzItemType.FP;
        if(bundle!=null){
            // GeoPoint takes microdegree integers, so callers must pass latitude and longitude
            // multiplied by one million.
            this.settedPoint =new GeoPoint(bundle.getInt(LAT),bundle.getInt(LNG));
            this.myPos = new GeoPoint(bundle.getInt(MYLAT),bundle.getInt(MYLNG));
            zoomlevel =bundle.getInt(ZOOMLEVEL);
            itemType = bundle.getInt(ITEM_TYPE);
        }
        map = (MapView) findViewById(R.id.map);
        MapController mapController = map.getController();
        mapController.setZoom(zoomlevel);
        LinearLayout zoomlayout = (LinearLayout) findViewById(R.id.map_ctrls);
        zoomlayout.addView(map.getZoomControls());
        mapController.setCenter(settedPoint);
        map.setSatellite(false);
        map.setStreetView(true);
        
        Drawable bound = getResources().getDrawable(R.drawable.location_on);
        bound.setBounds(0, 0, bound.getIntrinsicWidth(), bound
                .getIntrinsicHeight());
        Drawable bound1 = getResources().getDrawable(R.drawable.location_off);
        bound1.setBounds(0, 0, bound1.getIntrinsicWidth(), bound1
                .getIntrinsicHeight());
        myPositionOverlay = new MyPositionOverlay(bound, bound1);
        myPositionOverlay.setLocation(myPos);
        myPositionOverlay.setCorrected(true);
        map.getOverlays().add(myPositionOverlay);
        
       
        Drawable marker;
        // Footprint items get the footprint marker; every other item type gets the activity
        // marker.
        if(itemType == ZzItemType.FP){
            marker = getResources().getDrawable(R.drawable.footprint_select); 
        }else{
            marker = getResources().getDrawable(R.drawable.activity_select);
        }
        // Bounds start at 0,0 so the overlay's own anchor offsets decide where the image sits
        // relative to the point.
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        chooseOverlay = new ChoosePositionOverlay(marker);
        chooseOverlay.setLocation(settedPoint);
        // Added after the position overlay, so the chosen marker is drawn over it.
        map.getOverlays().add(chooseOverlay);
        
        setPosotionButton = ((Button) findViewById(R.id.set_position));
        setPosotionButton.setOnClickListener(setPosotionPositionListener);
        
        myPositionOverlay.setMap(map);
        // The timer started here is stopped in the set button's listener just before finish.
        myPositionOverlay.startTimer();
        
        addressEdit = (EditText) findViewById(R.id.address_search);
        addressSearch = (Button)findViewById(R.id.address_sumbit);
        addressSearch.setOnClickListener(searchAddressListener);
    }
    
    private View.OnClickListener searchAddressListener = new View.OnClickListener() {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the input is checked, so it closes even when the
            // address is rejected.
            imm.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
            String address = addressEdit.getText().toString();
            // An empty address only shows a toast; no geocoding thread is started.
            if(address == null || address.length() == 0){
                ZzUtil.toastSomthing(getApplicationContext(), "地址不能为空");
                return;
            }
            GeocodingThread thread = new GeocodingThread(ChoosePositionActivity.this);
            thread.startGeocoding(address, new Handler(){
                public void handleMessage(Message msg) {
                    try{
                        // The geocoder's reply is told apart by the type of obj: a Map of place
                        // name to point offers a choice, a String is shown as a message, and null
                        // means failure. Any exception here, including a failed cast, also shows
                        // the failure message.
                        if (msg.obj != null ) {
                          if(msg.obj instanceof Map){
                              Map<String, GeoPoint> adrs = (Map<String, GeoPoint>)msg.obj;
                              // names and gp are filled in the same loop, so index k of one
                              // matches index k of the other and the dialog's which index selects
                              // the right point; with two matches, picking the second item moves
                              // the map and the marker to gp[1].
                              final String names[] = new String[adrs.size()];
                              final GeoPoint gp[] = new  GeoPoint[adrs.size()];
                              int k = 0;
                              Iterator<Map.Entry<String, GeoPoint>> iter = adrs.entrySet().iterator();
                              while (iter.hasNext()) {
                                  Map.Entry<String, GeoPoint> entry = iter.next();
                                  names[k] = entry.getKey();
                                  gp[k] = entry.getValue();
                                  k++;
                              }
                              DialogInterface.OnClickListener adrsListener = new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                      map.getController().animateTo(gp[which]); 
                                      chooseOverlay.setLocation(gp[which]);
                                  }
                              };
                              ZzUtil.promptUserSelectDialog(ChoosePositionActivity.this,"选择地址" ,names, adrsListener);
                          }else if (msg.obj instanceof String) {
                              ZzUtil.toastSomthing(getApplicationContext(), (String)msg.obj);
                          }
                        }else{
                          ZzUtil.toastSomthing(getApplicationContext(), getString(R.string.fail_to_read_position));
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        ZzUtil.toastSomthing(getApplicationContext(), getString(R.string.fail_to_read_position));
                    }
                }
            });
            
        }
    };     
    /**
     * The marker may have been dragged or moved by a search, so its current location is read from
     * the overlay instead of the starting point.
     */
    private View.OnClickListener setPosotionPositionListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            ChoosePositionActivity.this.settedPoint = chooseOverlay.getLocation();
            Bundle bundle = new Bundle();
            // Returned as E6 integers under the same LAT and LNG keys the caller used to pass the
            // starting point in.
            bundle.putInt(LAT, settedPoint.getLatitudeE6());
            bundle.putInt(LNG, settedPoint.getLongitudeE6());
            intent.putExtras(bundle);
            Log.d("ZOZOU", "Has Choose Position");
            setResult(RESULT_OK, intent); 
            myPositionOverlay.stopTimer();
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZzUtil.killProcess(android.os.Process.myPid());
    }

}
