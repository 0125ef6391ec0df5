/*
 * Runs one Android Geocoder lookup on its own thread and posts the result to a Handler. In one
 * mode a point becomes one address string; in the other, an address string becomes a map from
 * address text to GeoPoint. Each startGeocoding overload stores its input and the handler, sets
 * the mode, then calls start(). A Thread can be started only once, so each instance serves a
 * single lookup.
 */
package cc.dallano.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cc.dallano.R;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeocodingThread extends Thread {
	
	GeoPoint point;
	String addressStr;
	Handler finishHandler;
	Geocoder geocoder;
	Context context;
	/**
	 * True selects point-to-address; the string overload clears it before starting.
	 */
	boolean reverse = true;
	
	public GeocodingThread(Context context){
		this.context = context;
		geocoder=new Geocoder(this.context); 
	}
	
	
	public void startGeocoding(GeoPoint point,Handler finishHandler){
		this.point = point;
		this.finishHandler = finishHandler;

		// A second start() on the same instance throws IllegalThreadStateException.
		this.start();
	}
	
	public void startGeocoding(String addressStr,Handler finishHandler){
		this.addressStr = addressStr;
		this.finishHandler = finishHandler;
		this.reverse = false;
		
		this.start();
	}
	@Override
	public void run() {
		if(reverse){
			int count = 0;
			Message msg=new Message();
			// Up to five attempts, but only failed attempts repeat. An IOException is logged and
			// retried; a reverse lookup that finds no address also tries again.
			while(count<5){
				count++;
				// A null input ends the thread without sending any message to the handler.
				if(point==null)return;
				
				try {
					List<Address> addresses = geocoder.getFromLocation(point.getLatitudeE6()/1E6, point.getLongitudeE6()/1E6, 1); 
					StringBuilder sb=new StringBuilder();
					if(addresses.size()>0){
						Address address=addresses.get(0); 
						for(int i=1;i<=address.getMaxAddressLineIndex();i++){
							sb.append(address.getAddressLine(i));
						}	
						if(sb.length()>0){
							sb.append(" 附近");
							addressStr = sb.toString();
							msg.obj = addressStr;
						}else{
							addressStr=context.getString(R.string.fail_to_read_position);
							msg.obj = addressStr;
						}
						
						//finish
						finishHandler.sendMessage(msg);
						return;
					}	
				} catch (IOException e) {
					Log.e("ZOZOU", "Reverse Geocding Exception", e);
				}
			}

			// Reached only after five attempts without an answer; the handler still gets a
			// message.
			msg.obj = context.getString(R.string.fail_to_read_position);
			finishHandler.sendMessage(msg);
		}else{
			int count = 0;
			Message msg=new Message();
			while(count<5){
				count++;
				if(addressStr==null)return;
				try {
					List<Address> addresses = geocoder.getFromLocationName(addressStr, 10); 
					if(addresses.size()>0){
						Map<String, GeoPoint> adrs = new HashMap<String, GeoPoint>();
						
						for(int j=0;j<addresses.size();j++){
							Address address=addresses.get(j);
							StringBuilder sb=new StringBuilder();
							for(int i=1;i<=address.getMaxAddressLineIndex();i++){
								sb.append(address.getAddressLine(i));
							}
							// Identical joined text from two results keeps only the later GeoPoint
							// in the map. getPoint adds 0.000005 degrees before truncating to
							// microdegrees.
							adrs.put(sb.toString(), GeoUtils.getPoint(address.getLatitude(), address.getLongitude()));
						}
						
						msg.obj = adrs;
					}else{
						// An empty result list is final: it is reported at once, with no retry.
						msg.obj = context.getString(R.string.no_position_result);
					}
					
					finishHandler.sendMessage(msg);
					return;
					
				} catch (IOException e) {
					Log.e("ZOZOU", "Geocding Exception", e);
				}
			}

			msg.obj = context.getString(R.string.fail_to_read_position);
			finishHandler.sendMessage(msg);
		}
	}
	/**
	 * Takes effect only if called before run reads the handler field.
	 */
	public void setFinishHandler(Handler handler){
		this.finishHandler=handler;
	}	

}
