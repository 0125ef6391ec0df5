/*
 * Runs Robolectric tests of the around tab of ZzClient against the stub server reached through
 * Harness. A test signs in, places the device at its own latitude, seeds items at offsets from
 * there, then opens the tab. It then checks the list rows, the map markers, the All/Me/Friend
 * filters, zooming and panning reloads, the list and map view switches, row focus and the detail
 * popup, the self-hiding type selector, and recentering after the device moves.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cc.dallano.common.ItemView;
import cc.dallano.common.LoadingView;
import cc.dallano.common.SysConfig;
import cc.dallano.core.PoiItem;
import cc.dallano.core.PoiManager;
import cc.dallano.core.PoiOverlay;
import cc.dallano.core.ZzMapView;
import cc.dallano.util.GeoUtils;

import com.google.android.maps.GeoPoint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

public class AroundTest extends Harness {
	/**
	 * The signed-in user's id, used as owner of seeded items.
	 */
	private long me;
	private ZzClient client;
	private ListView list;
	private ZzMapView map;

	/** Opens the tab and waits for its first load. */
	private void open() throws Exception {
		client = Robolectric.buildActivity(ZzClient.class).setup().get();
		list = client.findViewById(R.id.poilist);
		// The tab registers its map in SysConfig.map, which is also the map PoiItem.OnImageFinish
		// redraws.
		map = (ZzMapView) SysConfig.map;
		waitForLoad();
	}

	/** Each test gets its own place, away from the items other tests left on the stand-in. */
	private static int places;
	private int lat0, lng0;

	private void signInHere() throws Exception {
		me = signIn("around");
		// The first call gives 30200000, that is 30.2 degrees, and the next gives 30.4. This keeps
		// each test's items 0.2 degrees from every other test's, at a fixed longitude of 121.47.
		lat0 = 30000000 + 200000 * ++places;
		lng0 = 121470000;
		// locate takes degrees, so the micro-degree values are divided by 1E6.
		locate(lat0 / 1E6, lng0 / 1E6);
	}

	/** An item of the stand-in at an offset from this test's place, in micro-degrees. */
	private void add(long owner, int type, String title, int dLat, int dLng, int access) {
		server.addItem(owner, type, title, lat0 + dLat, lng0 + dLng, access);
	}

	private void waitForLoad() throws Exception {
		// Also stops on the error row, so tests that expect a failure do not wait for a load that
		// never finishes.
		waitFor(() -> !PoiManager.getInstance(app).isLoading() || loadingText().startsWith("发生错误"));
	}

	private PoiOverlay poiOverlay() {
		// Relies on the PoiOverlay being the second overlay of the map.
		return (PoiOverlay) map.getOverlays().get(1);
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PoiItem item = (PoiItem) list.getAdapter().getItem(i);
			// LoadMore rows are skipped, so the list holds only real item titles.
			if (item.getType() != PoiItem.PoiItemType.LoadMore) {
				titles.add(item.getTitle());
			}
		}
		return titles;
	}

	private String loadingText() {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof LoadingView) {
				// The LoadingView's second child is its message. The third child, index 2, is the
				// retry button clicked below.
				return ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
			}
		}
		return "";
	}

	@Test
	public void openingLoadsTheVisibleItemsIntoTheListAndOntoTheMap() throws Exception {
		signInHere();
		add(me, StubServer.FOOTPRINT, "外滩足迹", 1000, 1000, StubServer.ALL);
		add(me, StubServer.ACTIVITY, "外滩活动", -2000, -2000, StubServer.ALL);
		// This item sits at absolute 39.9, 116.4 degrees, far outside the view, so only the two
		// nearby items become rows and markers.
		server.addItem(me, StubServer.FOOTPRINT, "远处足迹", 39900000, 116400000, StubServer.ALL);
		open();
		waitFor(() -> rows().size() == 2);

		assertEquals(2, poiOverlay().size());
		Rect view = new Rect(0, 0, map.getWidth(), map.getHeight());
		for (int i = 0; i < 2; i++) {
			PoiItem row = (PoiItem) list.getAdapter().getItem(i);
			GeoPoint marker = poiOverlay().getItem(i).getPoint();
			// The marker stands at the row's stored position, and the pixel check below puts it
			// inside the map's bounds.
			assertEquals(new GeoPoint(row.getLat(), row.getLng()), marker);
			Point pixel = map.getProjection().toPixels(marker, null);
			assertTrue(view.contains(pixel.x, pixel.y));
		}
		assertTrue(rows().contains("外滩足迹") && rows().contains("外滩活动"));
	}

	@Test
	public void anEmptyAreaSaysSo() throws Exception {
		signIn("nowhere");
		// No test seeds items here, so the area is empty and the empty-range message shows instead
		// of rows.
		locate(-45.0, 170.0);
		open();
		assertTrue(rows().isEmpty());
		assertTrue(loadingText(), loadingText().startsWith("暂时没有适合当前范围的足迹或活动"));
	}

	@Test
	public void anErrorShowsTheRetryRowAndRetryReloads() throws Exception {
		signInHere();
		whileServerDown(() -> {
			open();
			assertTrue(loadingText(), loadingText().startsWith("发生错误"));
			return null;
		});
		// This item is added once the server is back, so only a reload after retry can show it.
		long other = server.addUser("again@test.example", "pass1234", "again");
		add(other, StubServer.FOOTPRINT, "重试之后", 500, 500, StubServer.ALL);
		LoadingView retryRow = (LoadingView) list.getAdapter().getView(0, null, list);
		retryRow.getChildAt(2).performClick();
		waitFor(() -> rows().contains("重试之后"));
	}

	@Test
	public void allMeAndFriendShowTheMatchingItems() throws Exception {
		signInHere();
		long friend = server.addUser("friend-around@test.example", "pass1234", "朋友");
		long stranger = server.addUser("stranger-around@test.example", "pass1234", "路人");
		server.addFriends(me, friend);
		add(me, StubServer.FOOTPRINT, "我的", 1000, 1000, StubServer.ALL);
		add(friend, StubServer.FOOTPRINT, "朋友的", -1000, -1000, StubServer.FRIENDS);
		add(stranger, StubServer.FOOTPRINT, "路人的", 0, 2000, StubServer.ALL);
		// A SELF item of a stranger must never show. The friend's FRIENDS item shows because me
		// and friend are friends.
		add(stranger, StubServer.FOOTPRINT, "路人自己看的", 0, -2000, StubServer.SELF);
		open();
		waitFor(() -> rows().size() == 3);

		client.findViewById(R.id.viewMe).performClick();
		waitFor(() -> rows().equals(List.of("我的")));
		client.findViewById(R.id.viewFriend).performClick();
		waitFor(() -> rows().equals(List.of("朋友的")));
		client.findViewById(R.id.viewAll).performClick();
		// All gives three rows: mine, the friend's, and the stranger's ALL item.
		waitFor(() -> rows().size() == 3 && !rows().contains("路人自己看的"));
	}

	@Test
	public void zoomingOutReloadsAndStopsAtTheMinimalLevel() throws Exception {
		signInHere();
		open();
		long other = server.addUser("later@test.example", "pass1234", "later");
		add(other, StubServer.FOOTPRINT, "后来的", 500, 500, StubServer.ALL);

		client.findViewById(R.id.zoom_in).performClick();
		// Zoom in moves exactly one level from the default.
		assertEquals(SysConfig.defultZoomLevel + 1, map.getZoomLevel());
		waitFor(() -> true);
		// Zooming in keeps the view inside the area already loaded, so the item added after the
		// first load is still absent.
		assertFalse(rows().contains("后来的"));

		View zoomOut = client.findViewById(R.id.zoom_out);
		zoomOut.performClick();
		// Two clicks end one level below the default, wider than the first load, which makes the
		// tab reload and find the new item.
		zoomOut.performClick();
		waitFor(() -> rows().contains("后来的"));
		while (map.getZoomLevel() > SysConfig.minimalZoomLevel) {
			zoomOut.performClick();
		}
		// At the minimal level zoom out is disabled, and one zoom in enables it again.
		assertFalse(zoomOut.isEnabled());
		client.findViewById(R.id.zoom_in).performClick();
		assertTrue(zoomOut.isEnabled());
	}

	@Test
	public void myPositionRecentersAndPanningPastTheBufferReloads() throws Exception {
		signInHere();
		open();
		GeoPoint home = map.getMapCenter();
		long other = server.addUser("pan@test.example", "pass1234", "pan");
		// 60000 micro-degrees is 0.06 degrees east of this test's place.
		add(other, StubServer.FOOTPRINT, "东边", 0, 60000, StubServer.ALL);

		// Dragging left by three map widths moves the view east, past the loaded area, so the tab
		// reloads.
		drag(0, 0, -3 * map.getWidth(), 0);
		waitFor(() -> rows().contains("东边"));
		assertTrue(map.getMapCenter().getLongitudeE6() > home.getLongitudeE6());

		add(other, StubServer.FOOTPRINT, "家门口", 200, 200, StubServer.ALL);
		// My position returns to the located point, home, and reloads there, bringing in the item
		// added after the pan.
		client.findViewById(R.id.myposition).performClick();
		waitFor(() -> rows().contains("家门口"));
		assertEquals(home, map.getMapCenter());
	}

	private void drag(int fromX, int fromY, int dx, int dy) {
		long now = SystemClock.uptimeMillis();
		int x = map.getWidth() / 2 + fromX, y = map.getHeight() / 2 + fromY;
		// All three events share one time, and a single move carries the whole offset.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void fullListFullMapAndShowMapSwitchTheViews() throws Exception {
		signInHere();
		open();
		View frame = client.findViewById(R.id.parentframe), showMap = client.findViewById(R.id.showmap);

		client.findViewById(R.id.fullmap).performClick();
		// Full map toggles the list: the first click hides it and the second shows it again.
		assertEquals(View.GONE, list.getVisibility());
		client.findViewById(R.id.fullmap).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());

		// Full list hides the map frame and shows the show-map button, which reverses both.
		client.findViewById(R.id.fulllist).performClick();
		assertEquals(View.GONE, frame.getVisibility());
		assertEquals(View.VISIBLE, showMap.getVisibility());
		showMap.performClick();
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertEquals(View.GONE, showMap.getVisibility());
	}

	@Test
	public void tappingARowFocusesItsMarkerAndItsPopupOpensTheDetail() throws Exception {
		signInHere();
		add(me, StubServer.FOOTPRINT, "要看的", 1000, 1000, StubServer.ALL);
		open();
		// Also waits for the row's view to exist, since the tap below needs the child view.
		waitFor(() -> rows().size() == 1 && list.getChildCount() == 1);

		View row = list.getChildAt(0);
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		PoiItem item = (PoiItem) list.getAdapter().getItem(0);
		assertTrue(((ItemView) row).isExpanded() && item.isExpanded());
		assertEquals(0, poiOverlay().getFocusIndex());

		// The marker is drawn at the corrected point. getCorrectedPoint can return null, in which
		// case the raw position is used.
		GeoPoint marker = GeoUtils.getCorrectedPoint(new GeoPoint(item.getLat(), item.getLng()), map);
		Point pixel = map.getProjection().toPixels(marker == null ? new GeoPoint(item.getLat(), item.getLng()) : marker, null);
		int markerHeight = client.getResources().getDrawable(R.drawable.map_blue).getIntrinsicHeight();
		long now = SystemClock.uptimeMillis();
		// The touch lands the marker's height plus 40 pixels above its point, where the focus
		// popup sits. This down event alone starts the detail activity.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.x, pixel.y - markerHeight - 40, 0));

		Intent detail = shadowOf(client).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail gets the item's URL in the "url" extra, the key BrowserActivity also reads.
		assertEquals(item.getUrl(), detail.getStringExtra("url"));
	}

	/** Runs the clock past the type selector's 4 s wait and draws, so its hiding animation ends. */
	private void letTheTypeSelectorHide() {
		// Five seconds covers the four-second wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		View root = client.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTypeSelectorHidesItselfAndShowsAgainWhenTheTabResumes() throws Exception {
		signInHere();
		ActivityController<ZzClient> tab = Robolectric.buildActivity(ZzClient.class).setup();
		client = tab.get();
		View types = client.findViewById(R.id.poi_type_container), show = client.findViewById(R.id.showpoitype);
		letTheTypeSelectorHide();
		assertEquals(View.GONE, types.getVisibility());
		assertEquals(View.VISIBLE, show.getVisibility());

		// Pausing and resuming shows the selector again and restarts its wait, so it hides a
		// second time.
		tab.pause().resume();
		assertEquals(View.VISIBLE, types.getVisibility());
		assertEquals(View.GONE, show.getVisibility());
		letTheTypeSelectorHide();
		assertEquals(View.VISIBLE, show.getVisibility());
	}

	@Test
	public void movingFarFromTheStartRecentersOnce() throws Exception {
		signInHere();
		open();
		GeoPoint start = map.getMapCenter();
		// Moves 0.07 degrees north of the start, far enough for the map to recenter.
		locate(lat0 / 1E6 + 0.07, lng0 / 1E6);
		waitFor(() -> !map.getMapCenter().equals(start));
		GeoPoint moved = map.getMapCenter();
		assertTrue(moved.getLatitudeE6() > start.getLatitudeE6());

		// This move is 0.17 degrees from the start but the center stays where the first recenter
		// put it.
		locate(lat0 / 1E6 + 0.17, lng0 / 1E6);
		waitFor(() -> true);
		assertEquals(moved, map.getMapCenter());
	}
}
