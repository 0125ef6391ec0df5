/*
 * A background service that polls for news and shows it as a status-bar notification. onCreate
 * starts a low-priority PushThread that sleeps for SysConfig.PUSH_TIME_INTERVAL and then requests
 * the fresh-news URL with the last request time. The reply is parsed into a ZzNotification, and
 * when it has news, showNotification is posted to the service's handler. That notification uses
 * the fixed ID ZZ_NOTIFY_ID and opens PushServiceBrowserActivity. onDestroy sets the finish flag
 * and clears all notifications; the loop exits only after its current sleep.
 */
package cc.dallano.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cc.dallano.PushServiceBrowserActivity;
import cc.dallano.R;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.RespCodes;
import cc.dallano.core.ZzNotification;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;

import java.util.HashMap;
import java.util.Map;

/**
 * PushService： 消息接收服务 开启后台线程，不断请求新消息. 若有新消息则显示在 notifaction 中.
 */

public class PushService extends Service {

	@Override
	public void onCreate() {
		notifyManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A ZzNotification with null fields is the starting state; its getReqTime value is sent as
		// lastReqTimeStr on the first request.
		pushThread = new PushThread(this, m_Handler, new ZzNotification(null,
				null, null));
		pushThread.setPriority(Thread.MIN_PRIORITY);
		pushThread.start();
	}

	@Override
	public void onDestroy() {
		// The thread is not interrupted, so it sees the flag only after waking, up to one interval
		// later.
		pushThread.setFinish(true);
		notifyManager.cancelAll();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * getService is package-private, so only code in this package can get the service from the
	 * binder.
	 */
	public class LocalBinder extends Binder {
		PushService getService() {
			return PushService.this;
		}
	}

	private void showNotification(ZzNotification notifications) {
		if (notifications == null) {
			return;
		}

		int icon = R.drawable.notification_icon;
		CharSequence tickerText = this.getString(R.string.zozou);
		long when = System.currentTimeMillis();

		Context context = getApplicationContext();
		CharSequence contentTitle = notifications.getTiltle();
		CharSequence contentText = notifications.getDecription();
		Intent notificationIntent = null;

		// The first notification shown is kept in SysConfig.notification, and each later one takes
		// its URL from it.
		if (SysConfig.notification != null) {
			notifications.setUrl(SysConfig.notification.getUrl());
		} else {
			SysConfig.notification = notifications;
		}

		notificationIntent = new Intent(this,
				PushServiceBrowserActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Notification notification = new Notification(icon, tickerText, when);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.defaults |= Notification.DEFAULT_SOUND; // 默认声音
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 默认震动
		notification.defaults |= Notification.DEFAULT_LIGHTS; // 默认闪灯

		// Each notification reuses the same ID, so a new one replaces the previous one instead of
		// stacking.
		notifyManager.notify(ZZ_NOTIFY_ID, notification);
	}

	public class PushThread extends Thread implements NetWorkListener {
		Handler handler;
		ZzNotification notification;
		Context context;
		NetWork network;
		String pushedTime = null;
		int PUSH_ELAPSE = SysConfig.PUSH_TIME_INTERVAL; // 推送间隔
		/**
		 * Written from the service's thread in onDestroy and read by the loop; volatile makes the
		 * write visible to the loop.
		 */
		volatile boolean isFinish = false;

		public PushThread(Context context, Handler handler,
				ZzNotification notification) {
			this.context = context;
			this.handler = handler;
			this.notification = notification;
			// NetWork builds its Handler in the thread that runs this constructor, which is
			// onCreate's thread here. OnNetFinish therefore runs there, not on PushThread.
			network = new NetWork(getApplicationContext());
			network.setListener(this);
		}

		public boolean isFinish() {
			return isFinish;
		}

		public void setFinish(boolean isFinish) {
			this.isFinish = isFinish;
		}

		@Override
		public void run() {
			for (;;) {
				try {
					// Sleeping first means the first request comes one full interval after start.
					// An interrupt is only logged, and the loop carries on.
					sleep(PUSH_ELAPSE);
					if (isFinish) {
						break;
					}
					final Map<String, String> params = new HashMap<String, String>();
					// The request time comes from the most recently parsed notification, since
					// OnNetFinish replaces the notification field after each successful check.
					params.put("lastReqTimeStr", notification.getReqTime());
					// Each cycle starts a new request without waiting for the previous one to
					// finish.
					network.startNetWork(SysConfig.getPushFreshUrl(), params);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("ZOZOU", "PushThread finished");
		}

		public void OnNetFinish(int errCode, Object param) {
			if (errCode == NetWorkErrCode.NETWORK_ERRCODE_NONE) {
				NetworkObj obj = (NetworkObj) param;
				byte[] httpbyte = obj.getData();
				String httpstr = HttpUtil.convertByteToString(httpbyte);
				NetworkResult result = HttpUtil
						.processToNetworkResutlt(httpstr);
				if (result != null) {
					if (result.getResultCode() == RespCodes.CHECK_MY_FRESH_NEWS_UPDATE_SUC) {
						// The field is replaced even when the reply reports no news, so the next
						// poll sends the new request time.
						notification = ZzNotification.parseFromJson(result
								.getResultContent());
						if (notification.isHasNews()) {
							// 通过服务的 Handler 显示通知
							m_Handler.post(new Runnable() {
								@Override
								public void run() {
									showNotification(notification);
								}
							});
						}
					}
				} else {
					Log.d("ZOZOU",
							"PushService Request FreshNews Failed!");
				}
			} else {
				Log.d("ZOZOU",
						"PushService Request FreshNews Failed!");
			}
		}

		public void OnNetStart(int errCode, Object param) {

		}
	}

	public static final int ZZ_NOTIFY_ID = 2626;
	public static final String PUSH_SERVICE_ACTION = "net.zozou.service.PushService";

	// 调用设备的通知服务
	private NotificationManager notifyManager;

	private final IBinder mBinder = new LocalBinder();

	PushThread pushThread;
	Handler m_Handler = new Handler();

}
