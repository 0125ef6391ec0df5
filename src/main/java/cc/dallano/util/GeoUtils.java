package cc.dallano.util;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class GeoUtils {

	private static int	EARTH_RADIUS_KM	= 6371;

	/**getPoint中加到经纬度上的偏移量*/
	static double endBit = 0.000005D;
	
	public static int MILLION = 1000000;
	
	/**
	 * Returns metres rounded down to a multiple of 100, or 0 when any coordinate is out of range.
	 * Example: a raw 1234.7 m gives 1234, then 1200.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {

		if(lon1>180||lon1<-180||lon2>180||lon2<-180||lat1>90||lat1<-90||lat2>90||lat2<-90)return 0.0D;
		// Spherical law of cosines; 0.017453292 converts degrees to radians, and 6378137 is the
		// WGS84 equatorial radius in metres. Rounding can put the cosine of (nearly) equal points
		// above 1, where acos has no value, so it is kept at most 1.
		double c =
				Math.cos(lat1 * 0.017453292D) * Math.cos(lat2 * 0.017453292D)
						* Math.cos((lon1 - lon2) * 0.017453292D) + Math.sin(lat1 * 0.017453292D)
						* Math.sin(lat2 * 0.017453292D);
		double a = 6378137D * Math.acos(Math.min(1, c));
	    a = Math.floor(a);
		double result =Math.floor(a/100)*100;
		return result;

	}
	
	/**
	 * Calculate distance 
	 * @param lat1 lat of the point 1
	 * @param lng1 lng of the point 1
	 * @param lat2 lat of the point 2
	 * @param lng2 lng of the point 2
	 * @return valueInKilometer
	 */
	public static double distanceKm(double lat1, double lng1, double lat2,
			double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double deltaLng = Math.toRadians(lng2 - lng1);
		// Same formula as distance(double...), but with the 6371 km mean radius, no range check
		// and no rounding.
		double s = Math.acos(Math.min(1, Math.cos(deltaLng) * (Math.cos(radLat2) * Math.cos(radLat1))
				+ Math.sin(radLat1) * Math.sin(radLat2)));
		s = s * EARTH_RADIUS_KM;
		return s;
	}

	public static double distance(GeoPoint point1,GeoPoint point2){
		// The cast to double before dividing keeps the fraction. Example: 39904200 becomes 39.9042
		// degrees.
		double lat1 = (double)point1.getLatitudeE6()/MILLION;
		double lng1 = (double)point1.getLongitudeE6()/MILLION;
		double lat2 = (double)point2.getLatitudeE6()/MILLION;
		double lng2 = (double)point2.getLongitudeE6()/MILLION;
		
		return distance(lat1,lng1,lat2,lng2);
	}

	public static double distanceKm(GeoPoint point1,GeoPoint point2){
		double lat1 = (double)point1.getLatitudeE6()/MILLION;
		double lng1 = (double)point1.getLongitudeE6()/MILLION;
		double lat2 = (double)point2.getLatitudeE6()/MILLION;
		double lng2 = (double)point2.getLongitudeE6()/MILLION;
		
		return distanceKm(lat1,lng1,lat2,lng2);
	}

	public static double bearing(GeoPoint from, GeoPoint to) {
		double lat1 = (double)from.getLatitudeE6()/MILLION;
		double lng1 = (double)from.getLongitudeE6()/MILLION;
		double lat2 = (double)to.getLatitudeE6()/MILLION;
		double lng2 = (double)to.getLongitudeE6()/MILLION;
		
		return bearing(lat1,lng1,lat2,lng2);
	}

	/**
	 * Calculate bearing degree 
	 * @param lat1 lat of the origin point
	 * @param lng1 lng of the origin point
	 * @param lat2 lat of the dest point
	 * @param lng2 lng of the dest point
	 * @return valueInDegree
	 */
	public static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double deltaLng = Math.toRadians(lng2 - lng1);
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		
		// Initial great-circle bearing from the origin toward the destination. atan2 gives radians
		// in (-π, π], which radToBearing maps to 0–360.
		double y = Math.sin(deltaLng) * Math.cos(lat2);
		double x = Math.cos(lat1) *Math.sin(lat2) -
		        Math.cos(deltaLng)*(Math.sin(lat1)*Math.cos(lat2));
		return radToBearing(Math.atan2(y, x));
	}

    public static double radToBearing(double rad) {
        // Adding 360 before % moves negative angles into range. Example: -90° gives 270, and 90°
        // gives 450 % 360 = 90.
        return (Math.toDegrees(rad) + 360) % 360;
    }
    
	/**
	 * coordinate correct to google
	 */
	public static Latlng correctToGoogle(Latlng latlng){
		return CorrectLatLng.correctToGoogle(latlng);
	}	

	/**
	 * coordinate correct to google
	 */
	public static Latlng correctToGoogleSync(Latlng latlng){
		return CorrectLatLng.correctToGoogleSync(latlng);
	}	
	/**
	 * coordinate correct to wgs84
	 */
	public static Latlng correctToWgs84(Latlng latlng){
		return CorrectLatLng.correctToWgs84(latlng);
	}	

	/**
	 * coordinate correct to wgs84
	 */
	public static Latlng correctToWgs84Sync(Latlng latlng){
		return CorrectLatLng.correctToWgs84Sync(latlng);
	}	
	
	/**
	 * correct point
	 * @param srcPoint
	 * @return corrected GeoPoint
	 */
	public static GeoPoint getCorrectedPoint(GeoPoint srcPoint){
		double lat=(double)srcPoint.getLatitudeE6()/MILLION; 			
		double lng=(double)srcPoint.getLongitudeE6()/MILLION; 
		// A null from the correction is passed on as a null GeoPoint.
		Latlng newLatlng = correctToGoogle(new Latlng(lat,lng));
		GeoPoint point;
		if(newLatlng==null){
			point=null;
		}
		else{		
			// The int cast truncates toward zero, so up to one E6 unit is lost.
			point=new GeoPoint((int)(newLatlng.getLat()*MILLION),(int)(newLatlng.getLng()*MILLION));
		}
		return point;
	}

	/**
	 * correct point
	 * @param srcPoint
	 * @return corrected GeoPoint
	 */
	public static GeoPoint getCorrectedPointSync(GeoPoint srcPoint){
		double lat=(double)srcPoint.getLatitudeE6()/MILLION; 			
		double lng=(double)srcPoint.getLongitudeE6()/MILLION; 
		Latlng newLatlng = correctToGoogleSync(new Latlng(lat,lng));
		GeoPoint point;
		if(newLatlng==null){
			point=null;
		}
		else{		
			point=new GeoPoint((int)(newLatlng.getLat()*MILLION),(int)(newLatlng.getLng()*MILLION));
		}
		return point;
	}
	
	
	/**
	 * only correct when the map is not satellite view
	 */
	public static GeoPoint getCorrectedPoint(GeoPoint srcPoint,MapView mapView){
		// Satellite view takes no correction, so the same instance is returned.
		if(mapView.isSatellite()){
			return srcPoint;
		}else{
			return getCorrectedPoint(srcPoint);
		}
	}
	
	/**
	 * correct point to wgs84, only when the map is not satellite view
	 * @param srcPoint
	 * @return corrected GeoPoint
	 */
	public static GeoPoint getCorrectedWgsPoint(GeoPoint srcPoint,MapView mapView){
		GeoPoint point;
		if(mapView.isSatellite()){
			point = srcPoint;
		}else{
			double lat=(double)srcPoint.getLatitudeE6()/MILLION; 			
			double lng=(double)srcPoint.getLongitudeE6()/MILLION; 
			Latlng newLatlng = correctToWgs84(new Latlng(lat,lng));
			
			if(newLatlng==null){
				point=null;
			}
			else{		
				point=new GeoPoint((int)(newLatlng.getLat()*MILLION),(int)(newLatlng.getLng()*MILLION));
			}
		}
		
		return point;
	}

	
	public static GeoPoint getPoint(double lat, double lon) {
		// endBit is added before truncation, which shifts the value by 5 E6 units. Example: lat
		// 39.9 gives 39900005.
		return new GeoPoint((int)((endBit+lat)*MILLION),(int)((endBit+lon)*MILLION));
	}

	public static Latlng toLatlng(GeoPoint geoPoint) {
		return new Latlng((double)geoPoint.getLatitudeE6()/MILLION,(double)geoPoint.getLongitudeE6()/MILLION);
	}

	/**
	 * Lengths in metres. Below 100 the text is always "100米". From 1000 up to 100000 km is printed
	 * as a double, e.g. 1500 gives "1.5公里". Above that, km are truncated.
	 */
	public static String distanceToText(double length){
		if(length>=0&&length<100){
			return "100米";
		}else if(length>=100&&length<1000){
			return (int)length+"米";
		}else if(length>=1000&&length<100000){
			return length/1000+"公里";
		}else{
			return (int)(length/1000)+"公里";
		}
	}

	public static String bearingToText(double bearing){
		
		String selected="";
		// Cardinal sectors span 30° (±15°) and diagonal sectors 60°. The values 15, 75, 105 and so
		// on go to the diagonal. A value outside every range leaves only "方向".
		if (bearing >= 0 && bearing < 15 || bearing > 345) {
			selected = "北";
		} else if (bearing >= 15 && bearing <= 75) {
			selected = "东北";
		} else if (bearing > 75 && bearing < 105) {
			selected = "东";
		} else if (bearing >= 105 && bearing <= 165) {
			selected = "东南";
		} else if (bearing > 165 && bearing < 195) {
			selected = "南";
		} else if (bearing >= 195 && bearing <= 255) {
			selected = "西南";
		} else if (bearing > 255 && bearing < 285) {
			selected = "西";
		} else if (bearing >= 285 && bearing <= 345) {
			selected = "西北";
		}
		return selected+"方向";
	}
	
}
