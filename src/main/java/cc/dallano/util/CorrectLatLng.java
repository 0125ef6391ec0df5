/*
 * Converts a point between WGS-84 and the map's frame by adding or subtracting its cell's {dLat,
 * dLng}. For example, with {0.002, -0.005}, (31.0, 121.0) maps to (31.002, 120.995), and
 * correctToWgs84 subtracts the same pair. The reverse looks up the cell of the point it is given,
 * so near a cell edge it may use another cell's pair.
 */
package cc.dallano.util;

import cc.dallano.common.SysConfig;

/**
 * Converts between WGS-84 and the map's frame with the parameters CorrectManager keeps. The
 * plain forms give null while the parameters of the point's cell are unknown; the Sync forms
 * fetch them first and give the point unchanged only when they cannot be had.
 */
public class CorrectLatLng {

	public static Latlng correctToGoogle(Latlng latlng) {
		return shift(latlng, params(latlng, false), 1);
	}

	public static Latlng correctToGoogleSync(Latlng latlng) {
		Latlng corrected = shift(latlng, params(latlng, true), 1);
		return corrected != null ? corrected : latlng;
	}

	public static Latlng correctToWgs84(Latlng latlng) {
		return shift(latlng, params(latlng, false), -1);
	}

	public static Latlng correctToWgs84Sync(Latlng latlng) {
		Latlng corrected = shift(latlng, params(latlng, true), -1);
		return corrected != null ? corrected : latlng;
	}

	/** Loads the stored parameters; returns how many cells are known. */
	public static int getRecords() {
		// Uses the global context. Without a manager the count is 0.
		CorrectManager manager = CorrectManager.getCorrectManager(SysConfig.getGlobalContext());
		return manager == null ? 0 : manager.loadRecords();
	}

	private static double[] params(Latlng latlng, boolean wait) {
		CorrectManager manager = CorrectManager.getCorrectManager(SysConfig.getGlobalContext());
		// wait = true makes getParams fetch over HTTP on the calling thread, so the Sync forms
		// block.
		return manager == null ? null : manager.getParams(latlng, wait);
	}

	private static Latlng shift(Latlng latlng, double[] params, int sign) {
		// sign is 1 toward the map's frame and -1 back, applied to both axes.
		return params == null ? null : new Latlng(latlng.getLat() + sign * params[0], latlng.getLng() + sign * params[1]);
	}
}
