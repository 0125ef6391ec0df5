/*
 * Builds the settings screen from a preference XML and keeps each entry's summary in line with
 * live state: the combined size of the image database and the app cache directory, GPS and network
 * location status, and whether Sina Weibo credentials are stored. onPreferenceTreeClick routes
 * each click by preference key to its own action. Weibo verification goes through ZzUtil and comes
 * back through onVerifyStart and then onVerifyResult, which saves the credentials. Cache clearing
 * is posted to cacheHandler, which gets the outcome as message what 1 (success) or 0 (failure).
 * When started with the nologout extra, logout is disabled and a finished verification closes the
 * screen with RESULT_OK.
 */
package cc.dallano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.common.SysConfig;
import cc.dallano.core.ImageManager;
import cc.dallano.map.MyLocationManager;
import cc.dallano.sinaweibo.verifyCredentialsListener;
import cc.dallano.util.ZzUtil;

public class ZzPreferencesActivity extends PreferenceActivity implements verifyCredentialsListener {
	/**
	 * updateImageDBDescription(false) records these raw sizes, and clearcache reads them to choose
	 * which stores to clear. They reflect the last measurement, not the current state.
	 */
	private double imgDBSize = 0;
	private double cacheSize = 0;
	/**
	 * Loaded from settings by getWeiboInfo and replaced by the dialog input. onVerifyResult resets
	 * them to empty on failure, and then writes them back.
	 */
	private String weibo_un = "";
	private String weibo_pw = "";
	/**
	 * Read from the launching intent; while true, logout is disabled and any verification result
	 * closes the activity.
	 */
	Boolean nologout = false;


	/**
	 * what 1 means clearing succeeded, so the summary is redrawn as zero without measuring again.
	 * Any other value leaves the entry disabled and shows the failure text.
	 */
	private Handler cacheHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				updateImageDBDescription(true);
			} else {
				Preference pf = getPreferenceManager().findPreference(
						getString(R.string.cache));
				pf.setSummary(getString(R.string.cache_failtoremove));

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		try {
			// getExtras() returns null when the intent has no extras. The NullPointerException is
			// then caught and nologout stays false.
			nologout = getIntent().getExtras().getBoolean("nologout");

			if (nologout) {
				// disable logout from here
				Preference pf = getPreferenceManager().findPreference(
						getString(R.string.logout));
				pf.setEnabled(false);
				pf.setSelectable(false);
			}
		} catch (NullPointerException exp) {
			exp.printStackTrace();
		}

		// false makes the method measure both stores now instead of showing zero.
		updateImageDBDescription(false);
		getWeiboInfo();

	}
	
	@Override 
	protected void onResume() {		
		super.onResume();
		// Runs on every resume, so coming back from the system location settings opened by
		// configPos shows the new GPS and network state.
		updateLocationInfo();
	}
	
	public void updateLocationInfo()
	{
		Preference pf = getPreferenceManager().findPreference(
				getString(R.string.configpos));
		
		MyLocationManager locationManager = MyLocationManager.getLocationManager(this);		
		StringBuilder locaionSummary= new StringBuilder("");
		// If no location manager is returned, the summary keeps its previous text.
		if(locationManager!=null)
		{
			if (!locationManager.isGpsEnabled()) 
			{
				
				locaionSummary.append("GPS已关闭\n");
			}
			else
			{
				locaionSummary.append("GPS已打开");
				if(!locationManager.isGpsAvailable())
				{
					locaionSummary.append(",但可能由于信号较弱暂时无法定位");
				}
				locaionSummary.append("\n");
				
			}
			if (!locationManager.isNetworkEnabled()) 
			{
				locaionSummary.append("网络定位已关闭");				
			}
			else
			{
				locaionSummary.append("网络定位已打开");
				if(!locationManager.isNetworkAvailable())
				{
					locaionSummary.append("但暂时无法定位\n");
				}				
			}
			pf.setSummary(locaionSummary.toString());
			
		}
	}

	private void getWeiboInfo() {
		try {
			SharedPreferences settings = MyPreferenceSettings
					.getPreferenceSettings().getSettings();

			if (settings != null) {
				weibo_un = settings.getString("sinaId", "");
				weibo_pw = settings.getString("sinaPw", "");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		// Only when both values are non-empty is the verified text shown; otherwise the summary
		// from the XML stays.
		if (!weibo_un.equals("") && !weibo_pw.equals("")) {
			Preference pf = getPreferenceManager().findPreference(
					getString(R.string.weibo));
			pf.setSummary(getString(R.string.weibo_verified) + "\n"
					+ getString(R.string.weibo_description));

		}

	}

	/**
	 * With empty true, nothing is measured and size stays 0, giving "0.00MB" and a disabled entry;
	 * the cache handler uses this after clearing. An imgDBSize of -1 leaves the database out, so
	 * only the cache directory counts. Example: 3,145,728 + 1,048,576 bytes = 4,194,304 / 1024 /
	 * 1024 = 4.00MB.
	 */
	private void updateImageDBDescription(boolean empty) {
		Preference pf = getPreferenceManager().findPreference(
				getString(R.string.cache));

		double size = 0;

		if (!empty) {
			imgDBSize = ImageManager.getImgManager(this).getImageDBSize();
			cacheSize = ZzUtil.getFileSize(getApplicationContext().getCacheDir());

			if (imgDBSize == -1) {
				size = cacheSize / 1024 / 1024;
			} else {
				size = (imgDBSize + cacheSize) / 1024 / 1024;
			}
		}
		
		String summary = String.format("%s%3.2fMB", getString(R.string.cache_description), size);
		
		// Anything up to 0.01MB (about 10 KB) counts as empty, so the entry cannot be clicked to
		// clear it.
		if (size<=0.01)
		{
			pf.setEnabled(false);
			pf.setSelectable(false);
		}
		else
		{
			pf.setEnabled(true);
			pf.setSelectable(true);
		}
		
		pf.setSummary(summary);

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Only the keys listed below return true. Other keys return false and get the default
		// PreferenceActivity handling.
		boolean handled = false;
		final String key = preference.getKey();
		if (key.equals(getString(R.string.logout))) {
			logout();
			handled = true;
		}

		else if (key.equals(getString(R.string.feedback_advise))) {
			sendFeadback();

			handled = true;
		}
		else if(key.equals(getString(R.string.about))) {
			about();	
			handled = true;
		}

		else if (key.equals(getString(R.string.cache))) {
			clearcache();

			handled = true;
		}

		else if (key.equals(getString(R.string.weibo))) {
			virefyWeibo();
			handled = true;
		}
		else if (key.equals(getString(R.string.configpos))) {
			configPos();
			handled = true;
		}

		return handled;
	}

	private void logout() {

		// Runs only after confirmation: blanks the stored user fields, clears the user id in
		// SysConfig and returns RESULT_OK so the caller can react to the logout.
		ZzUtil.promptConfirmDialog(this, getString(R.string.logout),
				getString(R.string.logout_confirm_prompt),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = getSharedPreferences(
								"zozou.net", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("userId", "");
						editor.putString("userName", "");
						editor.putString("userPw", "");
						editor.commit();
						SysConfig.setUserId(null);
						setResult(RESULT_OK);

						finish();
					}
				});
	}

	private void about() {
		Intent intent = new Intent(this, BrowserActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", SysConfig.getAboutUrl());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void sendFeadback() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		String[] emailReceiver = new String[]{getResources().getString(R.string.feedbackEmail)};
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailReceiver);

		
		startActivity(intent);
	}

	private void virefyWeibo() {
		LayoutInflater factory = LayoutInflater.from(this);
		// The dialog is prefilled with the current credentials, and both buttons hide the soft
		// keyboard for both fields.
		final View weiboView = factory.inflate(R.layout.weibodlg, null);
		final EditText un = (EditText) weiboView.findViewById(R.id.weiboun);
		final EditText pw = (EditText) weiboView.findViewById(R.id.weibopw);

		un.setText(weibo_un);
		pw.setText(weibo_pw);

		new AlertDialog.Builder(this)
				.setView(weiboView)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(un.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(pw.getWindowToken(), 0);

								/* User clicked OK */
								weibo_un = un.getText().toString().trim();
								weibo_pw = pw.getText().toString().trim();

								// This activity is both the context and the listener, so the
								// outcome arrives through onVerifyStart and onVerifyResult.
								ZzUtil.verifySinaWeiboAccount(ZzPreferencesActivity.this, weibo_un, weibo_pw,ZzPreferencesActivity.this);


							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(un.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(pw.getWindowToken(), 0);

							}
						}).show();
	}

	/**
	 * On failure the fields are blanked before saving, so empty strings overwrite any stored
	 * credentials; on success the entered values are saved. The entry that onVerifyStart disabled
	 * is enabled again either way.
	 */
	public void onVerifyResult(boolean result) {
		Preference pf = getPreferenceManager().findPreference(
				getString(R.string.weibo));

		if (!result) {

			pf.setSummary(getString(R.string.weibo_verify_fail));

			weibo_pw = "";
			weibo_un = "";
		} else {

			pf.setSummary(getString(R.string.weibo_verify_suc) + "\n"
					+ getString(R.string.weibo_description));
		}

		try {
			SharedPreferences settings = MyPreferenceSettings
					.getPreferenceSettings().getSettings();

			if (settings != null) {

				SharedPreferences.Editor editor = settings.edit();
				editor.putString("sinaId", weibo_un);
				editor.putString("sinaPw", weibo_pw);

				editor.commit();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}


		pf.setEnabled(true);
		pf.setSelectable(true);
		
		// With nologout the screen closes after any result, success or failure.
		if (nologout)
		{
			setResult(RESULT_OK);
			finish();
			
		}
	}

	public void onVerifyStart() {
		Preference pf = getPreferenceManager().findPreference(
				getString(R.string.weibo));
		pf.setSummary(getString(R.string.weibo_verify));
		// Disabled while verification is pending, so a second verification cannot start until
		// onVerifyResult enables it.
		pf.setEnabled(false);
		pf.setSelectable(false);

	}

	private void clearcache() {
		ZzUtil.promptConfirmDialog(this, getString(R.string.cache),
				getString(R.string.cache_prompt),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Preference pf = getPreferenceManager().findPreference(
								getString(R.string.cache));
						pf.setSummary(getString(R.string.cache_wait));
						pf.setEnabled(false);
						pf.setSelectable(false);

						// The runnable runs on the handler's thread after this click returns, so
						// the wait summary is shown first. Only stores whose last measured size
						// was positive are cleared.
						cacheHandler.post(new Runnable() {

							@Override
							public void run() {
								Message msg = new Message();

								try {
									// delete cached image
									if (imgDBSize > 0) {
										ImageManager.getImgManager(ZzPreferencesActivity.this).clearImageDB();
									}
									
									// clear web view cache
									if (cacheSize> 0) {

										// A temporary WebView is created only to call
										// clearCache(true), which also removes the WebView cache
										// files on disk.
										new WebView(ZzPreferencesActivity.this)
												.clearCache(true);
									}

									msg.what = 1;
								} catch (Exception e) {
									msg.what = 0;
								}

								// The result is delivered one second later, so the wait text stays
								// visible before the summary updates.
								cacheHandler.sendMessageAtTime(msg,
										SystemClock.uptimeMillis() + 1000);

							}
						});
					}
				});
	}
	
	private void configPos()
	{
		// Opens the system location source settings; onResume refreshes the summary on return.
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

}
