/*
 * Refreshes the widget by starting AppWidgetServie, which rebuilds and applies the views. Updates
 * and enabling both start the service, and disabling stops it. Removing the last widget instance
 * stops the service and kills the process. onReceive handles broadcasts flagged fromMain while
 * logged out itself; everything else goes to the default dispatch.
 */
package cc.dallano.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cc.dallano.util.ZzUtil;

/**
 * 小部件实现实现
 */
public class ZzAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Boolean extra key; when it is true on a broadcast received while logged out, the widget
	 * refreshes.
	 */
	public static String BROADCAST_FROM_MAIN = "fromMain";
	public boolean isEnable = false;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		update(context);
		Log.d("ZOZOU", "Start AppWidgetServie");		
	}

	@Override
	public void onDisabled(Context context) {
		Intent intent = new Intent(context, AppWidgetServie.class);
		context.stopService(intent);
	}

	@Override
	public void onEnabled(Context context) {
		Log.d("ZOZOU", "Start AppWidgetServie In onEnabled");
		update(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Called on each widget removal, not only the last one: the others still need the service.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, ZzAppWidgetProvider.class)).length > 0)
			return;
		Intent intent = new Intent(context, AppWidgetServie.class);
		context.stopService(intent);
		// Runs only when no widget instance remains, after the service has been stopped.
		ZzUtil.killProcess(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to false when the extra is absent, so ordinary widget broadcasts fall through
		// to super.
		boolean from = intent.getBooleanExtra(BROADCAST_FROM_MAIN, false);

		if (from && !ZzUtil.isUserLogged(context)) {
			update(context);
			Log.d("ZOZOU", "Start AppWidgetServie onReceive from Main");
		} else {
			// A fromMain broadcast received while logged in also reaches the default dispatch,
			// which routes by action to onUpdate, onDeleted and the other callbacks.
			super.onReceive(context, intent);
		}
	}

	private void update(Context context) {
		Intent intent = new Intent(context, AppWidgetServie.class);
		context.startService(intent);
	}
}
