/*
 * Holds an immutable latitude and longitude pair in degrees.
 */
package cc.dallano.util;

/**
 * A latitude and longitude in degrees.
 */
public class Latlng {
	private final double lat;
	private final double lng;

	public Latlng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
