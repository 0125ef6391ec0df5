package cc.dallano.util;

/**
 * Spherical distance and display helpers; distances are in metres.
 */
public class ZzGISUtil {

	public static double getDistance(double lat1,double lng1,double lat2,double lng2) {  
	    double dist = 0;
	    // Out-of-range coordinates yield 0 rather than an error.
	    if((lng1 > 180.0) || (lng1 < -180.0) || (lng2 > 180.0) || (lng2 < -180.0)){
	    	return 0.0;
	    }
	    if((lat1 > 90.0) || (lat1 < -90.0) || (lat2 > 90.0) || (lat2 < -90.0)){
	    	return 0.0;
	    }
	    
	    // 0.017453292 converts degrees to radians; 6378137 is the Earth radius in metres. The cosine
	    // is kept at most 1, which rounding can pass for (nearly) equal points.
	    double radLat1 = 0.017453292 * lat1;  
	    double radLat2 = 0.017453292 * lat2;  
	    double u = Math.cos(radLat1) * Math.cos(radLat2)*Math.cos(0.017453292*(lng1-lng2));  
	    dist = 6378137 * Math.acos(Math.min(1, u + Math.sin(radLat1)*Math.sin(radLat2)));  
	    
	    // round down to whole hundreds of metres
	    dist = Math.floor(Math.floor(dist) / 100) * 100;
	    
	    return dist;
	}  
	
	public static String distanceToText(double dist){
		
		if(dist >= 0 && dist < 100){
			return "100米";
		}
		
		if(dist < 1000){
			return (int)(dist) + "米";
		}
		
		// Example: 1200 gives "1.2公里"; from 10000 up, whole kilometres.
		if(dist < 10000){
			double distdouble = dist / 1000;
			return distdouble + "公里";
		}
		
		int distInt = (int)Math.round((dist / 1000));
		
		return distInt + "公里";
	}
}
