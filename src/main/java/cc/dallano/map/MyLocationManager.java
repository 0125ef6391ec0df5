/*
 * Process-wide location source built on the GPS and network providers. The constructor seeds a
 * location from the last known GPS fix, then the network fix, then coordinates saved in
 * preferences, then a built-in default, recording through isFromHistory and isDefault which source
 * it used, and subscribes to both providers. Each accepted fix is passed to the named listeners
 * under a lock and saved to preferences. A GPS fix unsubscribes the network provider, and a
 * network fix is ignored while GPS is enabled and its last fix is under two minutes old. Callers
 * obtain the single instance through a getter and release it with stopUpdateLocation, which
 * unsubscribes once the count runs out.
 */
package cc.dallano.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.constant.PreferencesConstant;
import cc.dallano.util.CorrectManager;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.Latlng;

import com.google.android.maps.GeoPoint;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class MyLocationManager {
    Location location = null;
    /**
     * Raised once when the instance is created and on every call of the no-argument getter and of
     * the getter with an interval. stopUpdateLocation lowers it; once it reaches zero it drops both
     * provider subscriptions and the instance, so a later getter subscribes again.
     */
    static int refCount = 0;
    /**
     * Milliseconds, so 20 s, passed as the minimum time between updates together with a minimum
     * distance of 0.
     */
    static int DEFAULT_UPDATE_INTERVAL = 20*1000;
    private static MyLocationManager sInstance;
    boolean gpsEnabled = false;
    boolean gpsAvailable = true;
    String  gpsProvider = LocationManager.GPS_PROVIDER;
    boolean networkAvailable = true;
    String  networkProvider = LocationManager.NETWORK_PROVIDER;
    LocationManager locationManager;
    Context  context;
    /**
     * Guards locationListeners across threads; notify, register, unregister and stop all take it.
     */
    final ReentrantLock lock = new ReentrantLock();
    boolean isDefault;
    boolean isFromHistory;
    /**
     * Provider of the last accepted fix, and the provider whose last known location getLocation
     * asks for.
     */
    String provider; 
    /**
     * Time of the last GPS fix in milliseconds, set only by the GPS listener; it is 0 until one
     * arrives.
     */
    long time;
    Map<String,LocationListener> locationListeners = new HashMap<String, LocationListener>(); 
    private LocationListener gpsLocationListener = new LocationListener() {
        
        public void onStatusChanged(String provider, int status, Bundle extras) {
            gpsAvailable = status == LocationProvider.AVAILABLE;
        }
        
        public void onProviderEnabled(String provider) {
            gpsEnabled = true;
            // A provider that is switched back on is subscribed again at the default interval,
            // whatever interval the constructor used.
            locationManager.requestLocationUpdates(gpsProvider, DEFAULT_UPDATE_INTERVAL, 0,
                    gpsLocationListener);
        }
        
        public void onProviderDisabled(String provider) {
            gpsEnabled = false;
        }
        
        public void onLocationChanged(Location location) {
            gpsEnabled = true;
            isFromHistory = false;
            isDefault = false;
            time = System.currentTimeMillis();
            provider = gpsProvider;
            notifyLocationChanged(location);
            saveLocationToPreference(location);
            // After a GPS fix the network listener is unsubscribed; getLocation subscribes it
            // again once the GPS fix is more than two minutes old.
            locationManager.removeUpdates(networkLocationListener);
            Log.d("ZOZOU", "gps location changed");
        }
    };
    private LocationListener networkLocationListener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
            networkAvailable = status == LocationProvider.AVAILABLE;
        }

        public void onProviderEnabled(String provider) {
            locationManager.requestLocationUpdates(networkProvider, DEFAULT_UPDATE_INTERVAL, 0,
                    networkLocationListener);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            if(context!=null){
                // getCorrectParams runs for every network fix, including the ones dropped just
                // below.
                CorrectManager.getCorrectManager(context).getCorrectParams(new Latlng(location.getLatitude(), location.getLongitude()));
            }
            // a recent gps fix takes precedence over network positions
            if(gpsEnabled && (System.currentTimeMillis()-time)<=120000L){
                // With GPS enabled and a GPS fix at time t, a network fix at t+60 s is dropped and
                // one at t+130 s is accepted; before any GPS fix time is 0, so the check lets
                // network fixes through.
                return;
            }
            isFromHistory = false;
            isDefault = false;
            provider = networkProvider;
            notifyLocationChanged(location);
            saveLocationToPreference(location);
            Log.d("ZOZOU", "network location changed");
        }
    };
    private MyLocationManager(Context context ,int updateInterval) {
        this.context = context;
        locationManager = (LocationManager) this.context
        .getSystemService(Context.LOCATION_SERVICE);
        provider = gpsProvider;
        location = null;
        // Falls back in order: last GPS fix, last network fix, saved preference values, default
        // constants; provider stays on network when the saved values or the defaults are used.
        location =  locationManager.getLastKnownLocation(provider);
        if(location==null){
            provider = networkProvider;
            location = locationManager.getLastKnownLocation(provider);
        }
        if(location==null){
            SharedPreferences settings = context.getSharedPreferences("zozou.net",Context.MODE_PRIVATE);
            // The saved point is used only when both values differ from 1000, the value returned
            // for a missing key; otherwise the defaults apply.
            int lat = settings.getInt("last_lat", 1000);
            int lon = settings.getInt("last_lng", 1000);
            if(lat != 1000 && lon !=1000){
                isFromHistory = true;
                isDefault = false;
            }else{
                lat = PreferencesConstant.DEFAULT_LAT;
                lon = PreferencesConstant.DEFAULT_LNG;
                isDefault = true;
                isFromHistory = false;
            }
            location = new Location(provider);
            // The integers are divided by GeoUtils.MILLION, matching the E6 values that
            // saveLocationToPreference writes.
            location.setLatitude((double)lat/GeoUtils.MILLION);
            location.setLongitude((double)lon/GeoUtils.MILLION);
            Log.d("ZOZOU", "MyLocationManager Getted Position from History");
        }else{
            Log.d("ZOZOU", "MyLocationManager Getted Position from curr");
            isFromHistory = false;
            isDefault = false;
        }
        // gpsEnabled starts from the provider's current state, and the GPS listener keeps it
        // current afterwards.
        gpsEnabled = locationManager.isProviderEnabled(gpsProvider);
        locationManager.requestLocationUpdates(gpsProvider, updateInterval, 0, gpsLocationListener);
        locationManager.requestLocationUpdates(networkProvider, updateInterval, 0, networkLocationListener);
    }
    
    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        // While provider is GPS and no GPS fix came in the last two minutes, network updates are
        // requested again; right after construction time is 0, so the first call always does this
        // when provider is GPS.
        if(provider == gpsProvider && (System.currentTimeMillis()-time)>120000L){
            locationManager.requestLocationUpdates(networkProvider, DEFAULT_UPDATE_INTERVAL, 0,
                    networkLocationListener);
        }
        
        if(provider != null){
            // A last known fix from the current provider replaces the cached one; when there is
            // none, the cached or seeded location is returned.
            Location myLocation =  locationManager.getLastKnownLocation(provider);
            if(myLocation != null){
                location = myLocation;
                return myLocation;
            }
        }
        return location;
    }
    
    public static MyLocationManager getLocationManager(Context context){
        if(sInstance == null){
            sInstance = new MyLocationManager(context,DEFAULT_UPDATE_INTERVAL);
            refCount++;
        }
        return sInstance;
    }
    
    /**
     * updateInterval applies only when this call creates the instance. Each call holds a count,
     * which its stopUpdateLocation gives back.
     */
    public static MyLocationManager getLocationManager(Context context,int updateInterval){
        if(sInstance == null){
            sInstance = new MyLocationManager(context,updateInterval);
        }
        refCount++;
        return sInstance;
    }
   
    /**
     * Returns null when no instance exists, but raises the count all the same.
     */
    public static MyLocationManager getLocationManager(){
        refCount ++;
        return sInstance;
    }
    
    public boolean isGpsEnabled(){
        // Asks the system on each call, unlike the gpsEnabled field that the GPS listener
        // maintains.
        return locationManager.isProviderEnabled(gpsProvider);
    }
    
    public boolean isNetworkEnabled(){
        return locationManager.isProviderEnabled(networkProvider);
    }
    
    public boolean isGpsAvailable(){
       return gpsAvailable;
    }
    
    public boolean isNetworkAvailable(){
       return networkAvailable;
    }
    
    public GpsStatus getGpsStatus(){
       return locationManager.getGpsStatus(null);
    }
    
    public void notifyLocationChanged(Location location){
        // The cached location is set before the lock is taken, and listeners are then called on
        // the thread that delivered the fix, in the map's iteration order.
        this.location = location;
        lock.lock();
        try{
            if(locationListeners==null || locationListeners.size()<=0) return;
            Iterator<Map.Entry<String,LocationListener>> it = locationListeners.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String,LocationListener> idListenerPair = it.next();
                LocationListener listener = idListenerPair.getValue();
                listener.onLocationChanged(location);
            }
        }catch(ConcurrentModificationException exp){
            Log.d("ZOZOU",exp.toString());
        }finally{
            lock.unlock();
        }
                
    }
    
    public void saveLocationToPreference(Location location){
        MyPreferenceSettings mySetting = MyPreferenceSettings.getPreferenceSettings();
        if(mySetting != null){
            SharedPreferences settings = mySetting.getSettings();
            // Nothing is written when the settings singleton is missing or the location is null.
            if(location == null) return;
            Editor editor = settings.edit();
            // Stored as E6 integers under the last_lat and last_lng keys that the constructor
            // reads.
            GeoPoint pt = GeoUtils.getPoint(location.getLatitude(), location.getLongitude());
            editor.putInt("last_lat", pt.getLatitudeE6());
            editor.putInt("last_lng", pt.getLongitudeE6());
            editor.commit();
        }
    }
    
    public void registerListner(String name,LocationListener locationListener){
        lock.lock();
        try{
            // A second registration under the same name replaces the earlier listener.
            locationListeners.put(name, locationListener);
        }finally{
            lock.unlock();
        }
    }
    
    public void unregisterListner(String name){
        lock.lock();
        try{
            locationListeners.remove(name);
        }finally{
            lock.unlock();
        }
    }

    /**
     * Updates stop only when the count reaches zero. The instance goes with them, so the next
     * getter makes a new one that subscribes again.
     */
    public void stopUpdateLocation() {
        refCount --;
        if(refCount <= 0 ){
            isFromHistory = false;
            lock.lock();
            try{
                // Holding the lock keeps the unsubscribe from running while listeners are being
                // notified.
                locationManager.removeUpdates(gpsLocationListener);
                locationManager.removeUpdates(networkLocationListener);
            }finally{
                lock.unlock();
            }
            // Only the current singleton clears itself, so an older instance being stopped cannot
            // drop a newer one.
            if(sInstance == this){
                sInstance = null;
                refCount = 0;
            }
        }
    }

    public boolean isFromHistory() {
        return isFromHistory;
    }

    public boolean isDefault() {
        return isDefault;
    }

}
