/*
 * Login screen that checks the entered credentials, sends them with device identifiers to the
 * login URL, and on success stores the returned user id and opens ZzMain. A non-empty stored user
 * id makes onCreate skip the form: it fires a login without a listener and jumps straight to
 * ZzMain unless the starting intent carries "noclick" true. Login and password retrieval share one
 * NetWork callback pair: OnNetStart shows the progress dialog, and OnNetFinish dismisses it and
 * uses the networkType field to tell which request finished. The back key asks for confirmation
 * before finishing and killing the process.
 */
package cc.dallano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.NetworkRequestType;
import cc.dallano.constant.RespCodes;
import cc.dallano.constant.ZzConstants;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.map.MyLocationManager;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.ZzUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZzLogin extends Activity implements NetWorkListener{
	/**
	 * Holds the kind of the last request sent; login and findPW set it before starting a request,
	 * and OnNetFinish reads it to pick the retry path and the response handling.
	 */
	int networkType;
	private String username = "";
	private String password = "";
	/**
	 * Accepts word characters with optional "-word" or ".word" segments, then "@", then
	 * alphanumeric labels joined by "." or "-", ending in "." and an alphanumeric label, so
	 * "a.b@x-y.com" passes but "a@b" fails for lack of a final dot.
	 */
	private static final String emailReg = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, otherwise the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// The preference, asset and context holders are set up here before anything below reads
		// saved settings or the user id.
		MyPreferenceSettings.getPreferenceSettings(this);
		SysConfig.setAssetManager(getAssets());
		SysConfig.setGlobalContext(this.getApplicationContext());				
		
		Button btnLogin = (Button) this.findViewById(R.id.login_btn);
		btnLogin.setOnClickListener(mClickLogin);
		
		Button btnToRegister = (Button) this.findViewById(R.id.toregister_btn);
		btnToRegister.setOnClickListener(mClickToRegister);
		
		TextView btnFindPW = (TextView) this.findViewById(R.id.findpw_btn);
		btnFindPW.setOnClickListener(mClickFindPW);
		
		MyLocationManager.getLocationManager(this.getApplicationContext());
		
		// Prefills both fields with the name and password saved by the last successful login, or
		// empty strings when none are stored.
		SharedPreferences settings = MyPreferenceSettings.getPreferenceSettings(this).getSettings();		
		if(null != settings) {
			username = settings.getString("userName", "");
			password = settings.getString("userPw", "");
		}
		
		EditText un = (EditText) this.findViewById(R.id.login_username);
		EditText pw = (EditText) this.findViewById(R.id.login_password);
		un.setText(username);
		pw.setText(password);
		
		// Auto-login path: a previously saved user id (length above zero) and no "noclick" extra
		// mean the user is treated as logged in.
		if(getIntent().getBooleanExtra("noclick", false) == false && SysConfig.getUserId(this.getApplicationContext()).length()>0){ 
			// With background true no listener is attached, so this activity never handles the
			// reply; ZzMain is started on the next lines without waiting for it.
			login(true);
			Intent intent=new Intent();   
	        intent.setClass(this, ZzMain.class);    
	        startActivity(intent);
	        finish(); 
		}
	}
	
	private View.OnClickListener mClickLogin = new View.OnClickListener() {
		public void onClick(View v) {
			login(false);
		}
	};
	
	/**
	 * Reads both fields into the username and password fields, stops with an alert if either is
	 * empty, then posts the credentials plus device data; only a foreground call registers this
	 * activity for the progress and result callbacks.
	 */
	private void login(boolean background) {
		EditText un = (EditText) this.findViewById(R.id.login_username);
		EditText pw = (EditText) this.findViewById(R.id.login_password);
		
		//隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so the alert or progress dialog is not covered by it.
		imm.hideSoftInputFromWindow(pw.getWindowToken(),0); 
		
		// Only the user name is trimmed; the password is sent exactly as typed, surrounding spaces
		// included.
		username = un.getText().toString().trim();
		password = pw.getText().toString();
		if(username.length()==0){			
			(new AlertDialog.Builder(this).setMessage(getString(R.string.please_input_email))
					.setNeutralButton(getString(R.string.ok), null)).show();
			return;
		}
		if(password.length()==0){			
			(new AlertDialog.Builder(this).setMessage(getString(R.string.please_input_pw))
					.setNeutralButton(getString(R.string.ok), null)).show();
			return;
		}
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);   
		
	    String imei = tm.getDeviceId();   
	    String imsi = tm.getSubscriberId();
	    
	    String telnum = tm.getLine1Number();
	    // When the line number is unavailable (null or empty), the SIM serial number is sent in
	    // the "telNum" parameter instead.
	    if(telnum==null || telnum.length()==0){
	    	telnum = tm.getSimSerialNumber();
	    }
	    String model = Build.MODEL ;
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("userName", username);
		params.put("password", password);
		params.put("imei", imei);
		params.put("telNum", telnum);
		params.put("imsi", imsi);
		params.put("telModel", model);
		
		NetWork network = new NetWork(this);
		if(!background) network.setListener(this);
		// Must be set before startNetWork so that OnNetFinish, which may run as soon as the
		// request ends, sees the right request kind.
		networkType = NetworkRequestType.REQUEST_LOGIN;
		network.startNetWork(SysConfig.getLoginUrl(), params);
	}
	
	private View.OnClickListener mClickToRegister = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent=new Intent();   
	        intent.setClass(ZzLogin.this, ZzRegister.class);
	        startActivity(intent);
	        finish();
		}
	};
	/**
	 * The "find password" link: checks that the user name is present and shaped like an email
	 * address, then asks for confirmation before requesting the retrieval.
	 */
	private View.OnClickListener mClickFindPW = new View.OnClickListener() {
		public void onClick(View v) {			
			EditText un = (EditText) findViewById(R.id.login_username);
			// Stores the trimmed name in the username field because findPW reads it from there
			// after the confirmation dialog closes.
			username = un.getText().toString().trim();	
			if(username.length()==0){
				(new AlertDialog.Builder(ZzLogin.this).setMessage(getString(R.string.please_input_name))
						.setNeutralButton(getString(R.string.ok), null)).show();
				return;
			}
			if(!username.matches(emailReg)){
				(new AlertDialog.Builder(ZzLogin.this).setMessage(getString(R.string.email_invalid))
						.setNeutralButton(getString(R.string.ok), null)).show();
				return;
			}
			
			new AlertDialog.Builder(ZzLogin.this)
			   .setMessage("确定找回" + username + "的密码吗")
			   .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener(){						
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	findPW();
			    }			   
			   }).setNegativeButton(getString(R.string.cancel), null)
			   .show();			
		}
	};
	
	/**
	 * Sends only the user name captured by the find-password click and registers this activity so
	 * its result arrives in OnNetFinish.
	 */
	private void findPW(){
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("userName", username);
		
		NetWork network = new NetWork(this);
		networkType = NetworkRequestType.REQUEST_RETRIVE_PASSWORD;
		network.setListener(this);
		network.startNetWork(SysConfig.getRetrievePasswordUrl(), params);
	}

	/**
	 * Handles the end of either request: a network error offers a retry that re-clicks the
	 * matching button, and a good reply is parsed into a result code and acted on per request
	 * kind.
	 */
	public void OnNetFinish(int errCode, Object param) {
		// A cancelled request is ignored entirely, leaving any progress dialog untouched.
		if (networkType == NetworkRequestType.REQUEST_CANCELLED) return;
		
		try{
			// dismissDialog throws IllegalArgumentException when the dialog was never shown with
			// showDialog for this id; that case is caught so result handling still runs.
			this.dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		} catch(IllegalArgumentException e){
			e.printStackTrace();
		}

		if (errCode != NetWorkErrCode.NETWORK_ERRCODE_NONE) {
			if (networkType == NetworkRequestType.REQUEST_LOGIN) {
				// Retrying re-clicks the login button, so login(false) runs again and rereads the
				// current field contents.
				ZzUtil.promptNetworkRetry(ZzLogin.this, new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int which) {
				        Button btnLogin = (Button) ZzLogin.this.findViewById(R.id.login_btn);
				        btnLogin.performClick();
					}
				});
			}
			else if (networkType == NetworkRequestType.REQUEST_RETRIVE_PASSWORD) {
				ZzUtil.promptNetworkRetry(ZzLogin.this, new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int which) {
						TextView btnFindPW = (TextView) ZzLogin.this.findViewById(R.id.findpw_btn);
						btnFindPW.performClick();
					}
				});
		    }
		}
				
		else {
			try {
				NetworkObj obj = (NetworkObj) param;
				// The raw response bytes become a string and then a NetworkResult; a malformed
				// reply throws and lands in the catch below, which shows the generic error alert.
				NetworkResult nr = HttpUtil.processToNetworkResutlt(HttpUtil.convertByteToString(obj.getData()));		
				int res = nr.getResultCode();
				if (networkType == NetworkRequestType.REQUEST_LOGIN) {
					if (res == RespCodes.LOGIN_SUC) {// 成功登录
						// The success content is JSON whose "userId" value becomes the session id;
						// a missing key throws into the same catch.
						String userid = (new JSONObject(nr.getResultContent())).getString("userId");
						// Saving userId, userName and userPw lets the next launch prefill the form
						// and take the auto-login path in onCreate.
						SharedPreferences.Editor editor = MyPreferenceSettings.getPreferenceSettings(this).getSettings().edit();
						editor.putString("userId", userid);
						editor.putString("userName", username);
						editor.putString("userPw", password);
						editor.commit();
						
						SysConfig.setUserId(userid);
						Intent intent = new Intent();
						intent.setClass(this, ZzMain.class);
						ZzLogin.this.startActivity(intent);
						finish();
					}
					else {
				    	ZzUtil.promptNetworkResponseCode(nr,this);
				    	// On a name and password mismatch the find-password link is made visible.
				    	if (nr.getResultCode() == RespCodes.LOGIN_IS_NOT_MATCH) {
				    		((TextView)this.findViewById(R.id.findpw_btn)).setVisibility(TextView.VISIBLE);
				    	}
			    	}
				}
				else if (networkType == NetworkRequestType.REQUEST_RETRIVE_PASSWORD) {
					if (res == RespCodes.RETRIVE_PASSWORD_SUC) {
						(new AlertDialog.Builder(ZzLogin.this).setMessage("密码已发送至您的邮箱，请查收")
								.setNeutralButton(getString(R.string.ok), null)).show();						
					}
					else {
				    	ZzUtil.promptNetworkResponseCode(nr,this);
				    }
				}
				
			}catch (Exception e) {
				e.printStackTrace();
				(new AlertDialog.Builder(this).setMessage(getString(R.string.error))
						.setNeutralButton(getString(R.string.ok), null)).show();
			}
		}
	}

	/**
	 * Called when a request begins; shows the progress dialog built in onCreateDialog, which
	 * OnNetFinish later dismisses.
	 */
	public void OnNetStart(int errCode, Object param) {
		this.showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
	}
	/**
	 * Builds the progress dialog with an indeterminate spinner that cannot be cancelled, so the
	 * user waits until OnNetFinish dismisses it; other ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ZzConstants.PROGRESS_DIALOG_KEY:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.request_please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	/**
	 * For the back key, shows a quit confirmation and returns false; any other key returns true.
	 */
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
					
					// Confirming quit finishes this activity, clears the global state and then
					// kills the process.
					finish();
					ZzUtil.cleanGlobal();
					ZzUtil.killProcess(ZzLogin.this);
				}
			});
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.show();
			return false;
		} else {
			bIsNeedContinueBroadcast = true;
		}
		return bIsNeedContinueBroadcast;
	}

	/**
	 * The back key is always consumed (true) so the default back handling does not close the
	 * screen; the quit dialog decides instead.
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
}
