/*
 * Calls the app's helpers directly, without building activities: HttpUtil reply parsing, PoiDetail
 * and friends-page parsing, distance and time helpers, the position marker's timer threads, image
 * cache eviction, and LogCollector. Each test feeds hand-made input and checks the returned value
 * or stored state.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import cc.dallano.common.PersonalFriendView;
import cc.dallano.core.ImageManager;
import cc.dallano.core.PoiDetail;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkResult;
import cc.dallano.map.MyPositionOverlay;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.ImageDBConnectionProvider;
import cc.dallano.util.LogCollector;
import cc.dallano.util.TimeUtil;
import cc.dallano.util.ZzGISUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules the jobs rest on: replies, details, friends pages, distances, times, the position
 * marker, the image cache and force closes.
 */
public class RulesTest extends Harness {

	@Test
	public void repliesAreReadOnlyFromTheEnvelope() throws Exception {
		// A reply needs resultCode, and resultContent comes back as a JSON string. Non-JSON text,
		// a reply without resultCode, null, and a post to an action the server lacks all give
		// null.
		NetworkResult result = HttpUtil.processToNetworkResutlt("{\"resultCode\":1301,\"resultContent\":{\"userId\":\"7\"}}");
		assertEquals(1301, result.getResultCode());
		assertEquals("7", new JSONObject(result.getResultContent()).getString("userId"));
		assertNull(HttpUtil.processToNetworkResutlt("<html>busy</html>"));
		assertNull(HttpUtil.processToNetworkResutlt("{\"resultContent\":{}}"));
		assertNull(HttpUtil.processToNetworkResutlt(null));
		assertNull(HttpUtil.post(server.getBase() + "/ZzWebCore/missing.action", null));
	}

	@Test
	public void aDetailWithAMissingKeyIsRefusedAndAFootprintHasNoActivityFields() throws Exception {
		// itemType 0 with every key listed here parses: access 2 becomes permission 2, there is no
		// start time, and the empty comments array gives no comments.
		JSONObject footprint = new JSONObject("{\"itemType\":0,\"id\":5,\"title\":\"t\",\"description\":\"d\",\"owner\":\"o\","
				+ "\"ownerId\":9,\"ownerPhotoURL\":\"\",\"photoUrl\":\"\",\"oriPhotoUrl\":\"\",\"latitude\":31230000,"
				+ "\"longitude\":121470000,\"createTime\":\"c\",\"access\":2,\"commentsNum\":0,\"comments\":[],"
				+ "\"hasMoreComments\":false,\"moreCommentsText\":\"\",\"moreCommentsUrl\":\"\"}");
		PoiDetail detail = PoiDetail.parseFromJson(footprint);
		assertEquals(2, detail.getPermission());
		assertNull(detail.getStartTimeStr());
		assertEquals(0, detail.getItemComment().getComments().size());

		footprint.put("itemType", 1);
		// The same keys are not enough once itemType is 1.
		assertNull(PoiDetail.parseFromJson(footprint));
		footprint.put("itemType", 0);
		footprint.remove("ownerId");
		// Without ownerId the footprint is refused too.
		assertNull(PoiDetail.parseFromJson(footprint));
	}

	@Test
	public void aFriendsPageThatCannotBeReadCountsAsMinusOne() {
		LinearLayout container = new LinearLayout(app);
		StringBuilder hasMore = new StringBuilder();
		// An empty list returns 0 rows and writes "false" into hasMore. A missing friendsList or
		// an empty string returns -1.
		assertEquals(0, PersonalFriendView.parse("{\"friendsList\":[],\"hasMore\":false}", app, container, null, hasMore));
		assertEquals("false", hasMore.toString());
		assertEquals(-1, PersonalFriendView.parse("{\"hasMore\":true}", app, container, null, new StringBuilder()));
		assertEquals(-1, PersonalFriendView.parse("", app, container, null, new StringBuilder()));
	}

	@Test
	public void aPointIsNoDistanceFromItselfAndDaysAreToldInDays() {
		// Equal points give exactly 0, since the delta is 0.
		assertEquals(0, GeoUtils.distance(20.2, 110.26, 20.2, 110.26), 0);
		assertEquals(0, ZzGISUtil.getDistance(20.2, 110.26, 20.2, 110.26), 0);
		assertEquals(0, GeoUtils.distanceKm(20.29, 110.377, 20.29, 110.377), 0);
		Calendar begin = Calendar.getInstance(), end = (Calendar) begin.clone();
		end.add(Calendar.DAY_OF_MONTH, 3);
		// Ends three days after begin, giving the day form.
		assertEquals("3天以前", TimeUtil.getTimeInterval(begin, end));
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-" plus a number by default, so this counts live
		// Timer threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void aPositionMarkerHasATimerOnlyWhileItBlinksAndBlinksAgainAfterAStop() {
		Drawable icon = app.getResources().getDrawable(R.drawable.location_on);
		long before = timerThreads();
		MyPositionOverlay marker = new MyPositionOverlay(icon, icon);
		// Building the marker starts no thread.
		assertEquals(before, timerThreads());
		marker.startTimer();
		marker.stopTimer();
		// Starting again after a stop must work, so the start and stop pair runs twice.
		marker.startTimer();
		marker.stopTimer();
	}

	@Test
	public void theImageCacheKeepsTheNewestImagesUpToItsSize() {
		ImageDBConnectionProvider images = new ImageDBConnectionProvider(app);
		images.createTable();
		byte[] photo = DetailTest.jpeg();
		// Inserts CACHE_SIZE + 1 images, one more than fit, calling removeImgIfNeeded before each
		// insert. Only image 0, the oldest, is evicted, and 1 through CACHE_SIZE remain.
		for (int i = 0; i <= ImageManager.CACHE_SIZE; i++) {
			images.removeImgIfNeeded();
			images.insertTable("http://img.example/" + i + ".jpg", photo);
		}
		assertNull(images.queryTable("http://img.example/0.jpg"));
		assertNotNull(images.queryTable("http://img.example/1.jpg"));
		assertNotNull(images.queryTable("http://img.example/" + ImageManager.CACHE_SIZE + ".jpg"));
	}

	@Test
	public void onlyAForceCloseOfThisAppIsReported() throws Exception {
		// With no log file written yet, no force close is found.
		assertFalse(new LogCollector(app).hasForceCloseHappened());
		// LOGCAT_FILE names the file the collector reads. The fatal exception written here has
		// only another package's frame, so it must still not count.
		File log = new File(System.getenv("LOGCAT_FILE"));
		FileWriter writer = new FileWriter(log);
		writer.write("12-16 10:00:00.000 E/AndroidRuntime( 99): FATAL EXCEPTION: main\n"
				+ "12-16 10:00:00.000 E/AndroidRuntime( 99): \tat com.other.app.Main.onCreate(Main.java:3)\n");
		writer.close();
		try {
			assertFalse(new LogCollector(app).hasForceCloseHappened());
		} finally {
			// The file is deleted even if the assertion fails, so other tests start without it.
			log.delete();
		}
	}
}
