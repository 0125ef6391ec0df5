/*
 * Checks MyLocationManager and the coordinate correction against the fresh state Harness sets up.
 * The tests cover which position a new manager starts from and how named listeners get fixes that
 * are also saved. They show that closing the quick-create screen leaves updates running. They also
 * show that correction parameters are fetched, kept beyond their manager and applied.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import cc.dallano.appwidget.WidgetCreateItem;
import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.common.SysConfig;
import cc.dallano.map.MyLocationManager;
import cc.dallano.util.CorrectLatLng;
import cc.dallano.util.CorrectManager;
import cc.dallano.util.Latlng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationTest extends Harness {

	/**
	 * Drops only the singleton, not refCount, so the next getter builds a manager that reads the
	 * current preferences and last known fix.
	 */
	private MyLocationManager fresh() throws Exception {
		setStatic(MyLocationManager.class, "sInstance", null);
		return MyLocationManager.getLocationManager(app);
	}

	@Test
	public void theStartingPositionIsTheLastFixElseTheSavedOneElseTheDefault() throws Exception {
		MyLocationManager manager = fresh();
		assertTrue(manager.isDefault());
		assertEquals(39.91146, manager.getLocation().getLatitude(), 1e-9);
		assertEquals(116.390942, manager.getLocation().getLongitude(), 1e-9);

		// Saved positions are ints of degrees times 1e6: 31230000 reads back as 31.23.
		prefs().edit().putInt("last_lat", 31230000).putInt("last_lng", 121470000).commit();
		manager = fresh();
		assertTrue(manager.isFromHistory());
		assertFalse(manager.isDefault());
		assertEquals(31.23, manager.getLocation().getLatitude(), 1e-9);

		Location fix = locate(22.5, 114.1);
		manager = fresh();
		assertFalse(manager.isFromHistory() || manager.isDefault());
		assertEquals(fix.getLatitude(), manager.getLocation().getLatitude(), 1e-9);
	}

	/**
	 * Keeps every fix it receives, in order; the other callbacks do nothing.
	 */
	private static class Recorder implements LocationListener {
		final List<Location> fixes = new ArrayList<Location>();

		public void onLocationChanged(Location location) {
			fixes.add(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	@Test
	public void fixesReachTheListenersByNameAndAreSaved() throws Exception {
		MyPreferenceSettings.getPreferenceSettings(app);
		MyLocationManager manager = fresh();
		Recorder replaced = new Recorder(), first = new Recorder(), second = new Recorder();
		manager.registerListner("first", replaced);
		// Registering under a name already in use replaces the earlier listener, which the empty
		// replaced list proves.
		manager.registerListner("first", first);
		manager.registerListner("second", second);

		locate(22.5, 114.1);
		waitFor(() -> first.fixes.size() == 1);
		assertEquals(1, second.fixes.size());
		assertTrue(replaced.fixes.isEmpty());
		// Compared exactly as the stored int, not within a tolerance.
		assertEquals(22500005, prefs().getInt("last_lat", 0));

		manager.unregisterListner("second");
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(22.6);
		network.setLongitude(114.2);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(network);
		locate(22.7, 114.3);
		waitFor(() -> first.fixes.size() == 2);
		// Index 1 holding 22.7 shows the network-provider fix was not delivered as the second fix.
		assertEquals(22.7, first.fixes.get(1).getLatitude(), 1e-9);
		// Unregistered by name, second gets nothing after the first fix.
		assertEquals(1, second.fixes.size());
	}

	@Test
	public void closingQuickCreateLeavesTheAppsUpdatesAndALaterGetterSubscribesAgain() throws Exception {
		signIn("定位");
		Recorder main = new Recorder(), later = new Recorder();
		fresh().registerListner("main", main);
		// Created, set up and destroyed at once; main must still receive the next fix.
		Robolectric.buildActivity(WidgetCreateItem.class).setup().destroy();
		locate(22.5, 114.1);
		waitFor(() -> main.fixes.size() == 1);

		MyLocationManager.getLocationManager(app).stopUpdateLocation();
		// sInstance is not cleared here, so this is the same manager; registering after
		// stopUpdateLocation must subscribe to updates again.
		MyLocationManager.getLocationManager(app).registerListner("later", later);
		locate(22.6, 114.2);
		waitFor(() -> later.fixes.size() == 1);
	}

	@Test
	public void correctionParametersAreFetchedOnceKeptAndApplied() throws Exception {
		SysConfig.setGlobalContext(app);
		Latlng bund = new Latlng(31.23, 121.47);
		// Before any fetch the plain call returns null; correctToGoogleSync fetches the parameters
		// first.
		assertNull(CorrectLatLng.correctToGoogle(bund));

		Latlng google = CorrectLatLng.correctToGoogleSync(bund);
		assertTrue(Math.abs(google.getLat() - bund.getLat()) > 1e-4 && Math.abs(google.getLng() - bund.getLng()) > 1e-4);
		Latlng back = CorrectLatLng.correctToWgs84(google);
		assertEquals(bund.getLat(), back.getLat(), 1e-9);
		assertEquals(bund.getLng(), back.getLng(), 1e-9);

		setStatic(CorrectManager.class, "sInstance", null);
		// With the manager dropped, one stored record remains and the cached lookup gives the same
		// latitude, so the parameters outlived the instance.
		assertEquals(1, CorrectLatLng.getRecords());
		assertEquals(google.getLat(), CorrectLatLng.correctToGoogle(bund).getLat(), 1e-12);

		Latlng london = new Latlng(51.5, -0.12);
		// For this point the synchronous call keeps the longitude unchanged.
		assertEquals(london.getLng(), CorrectLatLng.correctToGoogleSync(london).getLng(), 1e-12);

		Latlng shenzhen = new Latlng(22.54, 114.05);
		CorrectManager.getCorrectManager(app).getCorrectParams(shenzhen);
		// The fetch completes later, so the cache-only call is polled until it finds the stored
		// parameters.
		waitFor(() -> CorrectLatLng.correctToGoogle(shenzhen) != null);
		assertNotNull(CorrectLatLng.correctToWgs84(shenzhen));
	}
}
