/*
 * Main screen after login, a tab host with home, around, personal and create tabs in that order,
 * whose positions refresh relies on. onCreate checks in the background for an earlier crash to
 * offer a log report, sets up global config, passes the current or corrected position to the
 * create tab, starts the push service and registers itself in SysConfig. Quitting by back key or
 * logging out through settings both call clean, which stops location updates and the push service,
 * closes the image and correction databases, and ends the statistics session. The options menu
 * opens friend search, search, refresh of the current tab or settings.
 */
package cc.dallano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import cc.dallano.appwidget.ZzAppWidgetProvider;
import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.ZzConstants;
import cc.dallano.constant.ZzItemType;
import cc.dallano.core.ImageManager;
import cc.dallano.map.MyLocationManager;
import cc.dallano.service.PushService;
import cc.dallano.util.CorrectManager;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.LogCollector;
import cc.dallano.util.ZzUtil;

import com.google.android.maps.GeoPoint;
import com.mappn.unify.bean.SDKInfomationStatictics;

public class ZzMain extends TabActivity implements DialogInterface.OnClickListener {
	private TabHost tabHost;
	private Menu menu;
	private LogCollector mLogCollector;

	/**
	 * Dialog id for the crash-report prompt shown by CheckForceCloseTask.
	 */
	protected static final int DIALOG_REPORT_FORCE_CLOSE = 100;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				mLogCollector.sendLog(
						getResources().getString(R.string.feedbackEmail),
						"Error Log",
						"User Id = " + SysConfig.getUserId(this.getApplicationContext()));
				break;
		}
		
		mLogCollector.saveLog();
		dialog.dismiss();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_REPORT_FORCE_CLOSE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getString(R.string.force_close))
					.setPositiveButton("发送", this)
					.setNegativeButton("取消", this);
				dialog = builder.create();
				break;
		}

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// check for Force Close report
		mLogCollector = new LogCollector(this);
		CheckForceCloseTask task = new CheckForceCloseTask();
		task.execute();
		
		tabHost = this.getTabHost();
		
		MyPreferenceSettings.getPreferenceSettings(this.getApplicationContext());
		SysConfig.setAssetManager(getAssets());
		SysConfig.setGlobalContext(this.getApplicationContext());
		
		Resources res = getResources();
		TabHost.TabSpec spec;
		Intent intent;
		ImageManager.getImgManager(this);

		// 首页
		intent = new Intent().setClass(this, HomeActivity.class);
		// Tabs are added in a fixed order, giving home index 0, around 1, personal 2 and create 3,
		// which refresh switches on.
		spec = tabHost
			.newTabSpec(res.getString(R.string.home))
			.setIndicator(res.getString(R.string.home),
					res.getDrawable(R.drawable.ic_tab_home)).setContent(intent);
		tabHost.addTab(spec);

		// 周边
		intent = new Intent().setClass(this, ZzClient.class);
		spec = tabHost
			.newTabSpec(res.getString(R.string.around))
			.setIndicator(res.getString(R.string.around),
					res.getDrawable(R.drawable.ic_tab_around)).setContent(intent);
		tabHost.addTab(spec);

		// 个人(我)
		intent = new Intent().setClass(this, PersonalInfoActivity.class);
		spec = tabHost
			.newTabSpec(res.getString(R.string.my))
			.setIndicator(res.getString(R.string.my),
					res.getDrawable(R.drawable.ic_tab_personal)).setContent(intent);
		tabHost.addTab(spec);

		// 创建
		intent = new Intent().setClass(this, CreateItemActivity.class);
		// The create tab receives a position taken once here: the current location converted to a
		// GeoPoint, replaced by the corrected point when getCorrectedPointSync returns one.
		Location location = MyLocationManager.getLocationManager(this).getLocation();
		GeoPoint pos = GeoUtils.getPoint(location.getLatitude(), location.getLongitude());
		GeoPoint temp = GeoUtils.getCorrectedPointSync(pos);
		GeoPoint mypos;
		if (temp != null) {
		    mypos = temp;
		} else {
		    mypos = pos;
		}
		String userid = SysConfig.getUserId(this.getApplicationContext());
		Bundle createbundle = new Bundle();
		// Coordinates are passed as integer microdegrees, e.g. latitude 39.9 becomes 39900000.
		createbundle.putInt("mypos_lat", mypos.getLatitudeE6());
		createbundle.putInt("mypos_lng", mypos.getLongitudeE6());
		createbundle.putString("userid", userid);
		createbundle.putInt("createItemType", ZzItemType.FP);
		createbundle.putString("url", SysConfig.getCreateFootPrintUrl());
		// The process id of this activity is passed to the create tab under "mainId".
		int pid=android.os.Process.myPid();
		Log.d("ZOZOU","main process id: " + pid);
		createbundle.putInt("mainId", pid);
		intent.putExtras(createbundle);
		spec = tabHost.newTabSpec(res.getString(R.string.create))
			.setIndicator(res.getString(R.string.create), res.getDrawable(R.drawable.ic_tab_create))
			.setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);
		
		// When the location manager holds only its default position, the user is offered the
		// settings screen, opened with "nologout" true.
		if(MyLocationManager.getLocationManager(this).isDefault()){
			(new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.default_map_center))
					.setPositiveButton("确认", new DialogInterface.OnClickListener(){						
						@Override
						public void onClick(DialogInterface dialog, int which) {							
							Intent intent=new Intent(ZzMain.this, ZzPreferencesActivity.class);    
							Bundle bundle = new Bundle();
							bundle.putBoolean("nologout", true);
							intent.putExtras(bundle);
							startActivity(intent);
						}			   
				   }).setNegativeButton("取消", null)).show();
		}
		
		MyLocationManager.getLocationManager(this).isFromHistory();
		
		startPushService();
		
		SysConfig.setMainActivity(this);

		// Statistics reporting is skipped when the SDK string is "3"; any exception it throws is
		// printed and ignored.
		if (!Build.VERSION.SDK.equals("3")) {
			try {
				SDKInfomationStatictics.init(getApplicationContext(), ZzMain.this,this.getString(R.string.GFanID));
				SDKInfomationStatictics.sendMoblieInfo();
				SDKInfomationStatictics.setAppStartTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	protected void onPause() {
		super.onPause();
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu=menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_items, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_friends:
			Intent intent1 = new Intent(ZzMain.this, NoHistoryBrowserActivity.class);				
			Bundle bundle = new Bundle();
			bundle.putString("url", SysConfig.getSearchFriendUrl());
			intent1.putExtras(bundle);
			ZzMain.this.startActivity(intent1);
			break;
		case R.id.menu_search:
			this.onSearchRequested();
			break;
		case R.id.menu_refresh:
			refresh();
			break;
		case R.id.menu_setting:
			Intent intent2 = new Intent(ZzMain.this, ZzPreferencesActivity.class);
			// Settings is opened for a result so a logout there comes back through
			// onActivityResult with the LOGGOUT request code.
			startActivityForResult(intent2, ZzConstants.LOGGOUT);
			break;
		default:
			return false;
		}
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case ZzConstants.LOGGOUT:
	    	// RESULT_OK from settings means logout: open the login screen, release resources,
	    	// close this screen and tell the widget provider via a broadcast flagged
	    	// BROADCAST_FROM_MAIN.
	    	if(resultCode == Activity.RESULT_OK){
				Intent intent = new Intent();   
		        intent.setClass(ZzMain.this, ZzLogin.class); 
		        startActivity(intent);
		        clean();
		        finish();
		        Intent widgetIntent = new Intent(ZzMain.this, ZzAppWidgetProvider.class);
		        widgetIntent.putExtra(ZzAppWidgetProvider.BROADCAST_FROM_MAIN, true);
				sendBroadcast(widgetIntent);
    		}
	    	break;	    	
	    }

	}
	

	/**
	 * Back is always consumed here and handled by the quit confirmation in processBackKey; other
	 * keys fall through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bIsNeedContinueBroadcast = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			processBackKey(keyCode, event);
			bIsNeedContinueBroadcast = true;
		} else {
			bIsNeedContinueBroadcast = super.onKeyDown(keyCode, event);
		}
		return bIsNeedContinueBroadcast;
	}

	/**
	 * Refreshes only the activity of the selected tab, checking its type first so a tab index and
	 * activity that do not match are left alone.
	 */
	public void refresh(){
		Activity activity = getCurrentActivity();
		int index = tabHost.getCurrentTab();
		switch (index) {
		case 0:
			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).refresh();
			}
			break;
		case 1:
			if (activity instanceof ZzClient) {
				((ZzClient) activity).refresh(true);
			}
			break;
		case 2:
			if (activity instanceof PersonalInfoActivity) {
				((PersonalInfoActivity) activity).refresh();
			}
			break;
		case 3:
			if (activity instanceof CreateItemActivity) {
				((CreateItemActivity) activity).refresh();
			}
			
			break;
		default:
			break;
		}
	}
	private void startPushService(){
		Intent i = new Intent(ZzMain.this, PushService.class);
		startService(i);
	}
	private void stopPushService(){
		Intent i = new Intent(ZzMain.this, PushService.class);
		stopService(i);
	}
	public boolean processBackKey(int keyCode, KeyEvent event) {
		boolean bIsNeedContinueBroadcast = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bIsNeedContinueBroadcast = false;

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.quit_zozou_prompt));
			dialog.setIcon(R.drawable.notification_icon);
			dialog.setTitle(getString(R.string.quit_zozou)); 
			dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					// A create screen registered in SysConfig.create is finished first so it does
					// not outlive the quit.
					if(SysConfig.create!=null) {
						SysConfig.create.finish();
					}
					// clean runs before finish and the process kill so the service, databases and
					// statistics are closed while the process is still alive.
					clean();
					finish();
					ZzUtil.killProcess(ZzMain.this);
					Log.d("ZOZOU","processBackKey");
				}
			});
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.show();
		} else {
			bIsNeedContinueBroadcast = true;
		}
		return bIsNeedContinueBroadcast;
	}
	/**
	 * Releases what onCreate started: location updates, the push service, both databases and the
	 * global state, then closes the statistics session except when the SDK string is "3".
	 */
	public void clean(){
		MyLocationManager.getLocationManager(this.getApplicationContext()).stopUpdateLocation();
		stopPushService();
		ImageManager.getImgManager(this).closeDatabase();
		CorrectManager.getCorrectManager(this).closeDatabase();
		ZzUtil.cleanGlobal();

		if(!Build.VERSION.SDK.equals("3")){
			try {
				SDKInfomationStatictics.setAppEndTime();
				SDKInfomationStatictics.sendAppInfo();
				SDKInfomationStatictics.destory();
			}catch(Exception exp) {
				exp.printStackTrace();	
			}
		}
		
		
		Log.d("ZOZOU","zzmain cleaned");
	}

	/**
	 * Checks for an earlier force close off the main thread; onPostExecute then runs on the UI
	 * thread, where showDialog is allowed.
	 */
	class CheckForceCloseTask extends AsyncTask<Void, Void, Boolean> {
		protected Boolean doInBackground(Void... params) {
			return mLogCollector.hasForceCloseHappened();
		}

		protected void onPostExecute(Boolean result) {
			// A true result shows the report dialog, whose buttons go to this activity's onClick.
			if (result) showDialog(DIALOG_REPORT_FORCE_CLOSE);
		}
	}

}
