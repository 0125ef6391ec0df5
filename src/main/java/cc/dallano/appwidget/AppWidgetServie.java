/*
 * Builds the home-screen widget's views and applies them to every instance of ZzAppWidgetProvider
 * each time the service is started. onStart calls updateViews, then hands the result to
 * AppWidgetManager. The create area opens WidgetCreateItem or ZzLogin, depending on the login
 * state at build time, and the logo always opens ZzLogin.
 */
package cc.dallano.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import cc.dallano.R;
import cc.dallano.ZzLogin;
import cc.dallano.util.ZzUtil;

public class AppWidgetServie extends Service {

	@Override
	public void onStart(Intent intent, int startId) {
		RemoteViews views = updateViews(this);

		ComponentName thisWidget = new ComponentName(this,
				ZzAppWidgetProvider.class);

		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Updating by ComponentName applies the same RemoteViews to all placed widgets of this
		// provider, replacing their previous layout.
		manager.updateAppWidget(thisWidget, views);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the provider drives this service with startService and
		// stopService.
		return null;
	}

	public RemoteViews updateViews(Context context) {

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.appwidget);

		PendingIntent pendingIntent = null;
		// Login state is read only when the views are built, so the click target stays the same
		// until the service is started again.
		if (ZzUtil.isUserLogged(context)) {
			Intent submitIntent = new Intent();
			submitIntent.setClass(context, WidgetCreateItem.class);

			pendingIntent = PendingIntent.getActivity(context, 0, submitIntent,
					0);

			views.setOnClickPendingIntent(R.id.app_widget_create_edit,
					pendingIntent);
			Log.d("ZOZOU", "setOnClickPendingIntent");
		} else {
			Intent loginIntent = new Intent();
			loginIntent.setClass(context, ZzLogin.class);

			PendingIntent loginPendingIntent = PendingIntent.getActivity(
					context, 0, loginIntent, 0);

			views.setOnClickPendingIntent(R.id.app_widget_create_edit,
					loginPendingIntent);
			Log.d("ZOZOU", "setOnClickPendingIntent To Login");
		}

		// The logo target does not depend on login state.
		Intent zzLoginIntent = new Intent();
		zzLoginIntent.setClass(context, ZzLogin.class);

		pendingIntent = PendingIntent
				.getActivity(context, 0, zzLoginIntent, 0);
		views.setOnClickPendingIntent(R.id.app_widget_logo, pendingIntent);

		return views;
	}
}
