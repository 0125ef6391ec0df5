/*
 * Home page browser that loads the home URL and checks once whether the device has moved far from
 * where it was at startup. onCreate stores the manager's current location and registers this
 * activity as a listener under its class name. The first location update compares the two
 * positions and reloads the page if the move exceeds SysConfig.NEED_REFRESH_DISTANCE, then
 * unregisters. The back key walks browser history as in the other browser pages.
 */
package cc.dallano;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import cc.dallano.common.SysConfig;
import cc.dallano.map.MyLocationManager;
import cc.dallano.util.GeoUtils;

/**
 * 首页 
 *
 */
public class HomeActivity extends HistoryBrowserActivity implements LocationListener {
	
	/**
	 * Location at creation. Null means no comparison is pending, so later updates are ignored.
	 */
	private Location startupLocation = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = SysConfig.getHomeUrl();
		loadUrl(url);
		
		//如果距离超过NEED_REFRESH_DISTANCE则进行刷新
		startupLocation = MyLocationManager.getLocationManager(HomeActivity.this).getLocation();
		MyLocationManager.getLocationManager(HomeActivity.this).registerListner(this.getClass().getName(), this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		boolean bRet = false;
		
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if(browser.canGoBack()){
	    		//这里判断是否可回退
	    		browser.goBack();
	    		bRet = true;
	    	}
	    	else{  	
	    		// bRet默认为false，直接返回真正后退操作
	    	}   	
	    }	
	    else{
	    	bRet = super.onKeyDown(keyCode, event);
	    }

	    return bRet;
	}
	
	/**
	 * 页面刷新
	 */
	public void refresh(){
		//刷新后，本页面的历史淮情况才不会返回上一页
		browser.clearHistory();
		
		String url = SysConfig.getHomeUrl();		
		this.loadUrl(url);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		MyLocationManager.getLocationManager(HomeActivity.this).unregisterListner(this.getClass().getName());
	}


	@Override
	public void onLocationChanged(Location location) {
		if(startupLocation != null)
		{
			// 距离大于NEED_REFRESH_DISTANCE，则重新刷新页面
			if(GeoUtils.distanceKm(location.getLatitude(), location.getLongitude(), startupLocation.getLatitude(), startupLocation.getLongitude()) > SysConfig.NEED_REFRESH_DISTANCE)
			{
				refresh();
			}
			
			// Clearing it makes any update that arrives before unregistration do nothing. The
			// unregister is posted to the calling thread's looper, so it runs after this callback
			// returns rather than inside it.
			startupLocation = null;
			new Handler().post(new Runnable(){
				public void run() {
					MyLocationManager.getLocationManager(HomeActivity.this).unregisterListner(HomeActivity.this.getClass().getName());
					
				 }
			});
		}
		
	}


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
