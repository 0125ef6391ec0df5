package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cc.dallano.appwidget.AppWidgetServie;
import cc.dallano.appwidget.WidgetCreateItem;
import cc.dallano.appwidget.ZzAppWidgetProvider;
import cc.dallano.common.SysConfig;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkResult;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends Harness {

	/** Sends the provider a broadcast and runs the service it starts; returns the widget's views. */
	private View update(Intent broadcast) throws Exception {
		new ZzAppWidgetProvider().onReceive(app, broadcast);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AppWidgetServie.class.getName(), started.getComponent().getClassName());
		AppWidgetServie service = Robolectric.buildService(AppWidgetServie.class, started).create().startCommand(0, 1).get();
		return service.updateViews(app).apply(app, new FrameLayout(app));
	}

	private String opens(View widget, int id) {
		widget.findViewById(id).performClick();
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theWidgetOpensQuickCreateWhenLoggedInAndLoginOtherwise() throws Exception {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 });
		signIn("小部件");
		View widget = update(update);
		assertEquals(WidgetCreateItem.class.getName(), opens(widget, R.id.app_widget_create_edit));
		assertEquals(ZzLogin.class.getName(), opens(widget, R.id.app_widget_logo));

		Intent fromMain = new Intent(app, ZzAppWidgetProvider.class).putExtra(ZzAppWidgetProvider.BROADCAST_FROM_MAIN, true);
		new ZzAppWidgetProvider().onReceive(app, fromMain);
		assertNull(shadowOf(app).getNextStartedService());
		prefs().edit().putString("userId", "").commit();
		widget = update(fromMain);
		assertEquals(ZzLogin.class.getName(), opens(widget, R.id.app_widget_create_edit));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void removingOneOfSeveralWidgetsKeepsTheServiceForTheOthers() throws Exception {
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(2, new ComponentName(app, ZzAppWidgetProvider.class));
		new ZzAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void quickCreateWaitsForAFixAndSendsTheFootprint() throws Exception {
		long me = signIn("随手记");
		prefs().edit().putInt("last_lat", 31230000).putInt("last_lng", 121470000).commit();
		WidgetCreateItem quick = Robolectric.buildActivity(WidgetCreateItem.class).setup().get();
		assertEquals("", text(quick, R.id.widget_address));
		locate(31.25, 121.49);
		waitFor(() -> text(quick, R.id.widget_address).equals(quick.getString(R.string.fail_to_read_position)));

		quick.findViewById(R.id.widget_create).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) quick.findViewById(R.id.widget_item_name_submit)).setText("街角");
		((EditText) quick.findViewById(R.id.widget_item_description_submit)).setText("路灯下");
		((Spinner) quick.findViewById(R.id.create_item_permission)).setSelection(3);
		quick.findViewById(R.id.widget_create_pic_photo).performClick();
		Intent pick = shadowOf(quick).getNextStartedActivity();
		Uri picked = Uri.parse("content://media/external/images/4");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(DetailTest.jpeg()));
		shadowOf(quick).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(View.VISIBLE, quick.findViewById(R.id.widget_photo_review).getVisibility());

		quick.findViewById(R.id.widget_create).performClick();
		waitFor(() -> quick.isFinishing());
		assertEquals(quick.getString(R.string.success_create_footprint), ShadowToast.getTextOfLatestToast());

		Map<String, String> p = new HashMap<String, String>();
		p.put("personalId", Long.toString(me));
		JSONObject listed = new JSONObject(reply(SysConfig.getViewPersonalAllItemsUrl(), p)).getJSONArray("myItemsList").getJSONObject(0);
		JSONObject item = new JSONObject(reply(SysConfig.getPoiDetailUrl(listed.getInt("itemId"), 0), null));
		assertEquals("街角", item.getString("title"));
		assertEquals("路灯下", item.getString("description"));
		assertEquals(3, item.getInt("access"));
		assertTrue(item.getString("photoUrl").length() > 0);
		assertEquals(31250005, item.getInt("latitude"), 2);
	}

	private static String reply(String url, Map<String, String> params) throws Exception {
		NetworkResult result = HttpUtil.processToNetworkResutlt(HttpUtil.convertByteToString(HttpUtil.post(url, params)));
		return result.getResultContent();
	}
}
