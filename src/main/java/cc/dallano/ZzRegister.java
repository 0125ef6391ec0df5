/*
 * Registration screen: it reads email, password, confirmation and nickname, checks them locally,
 * and on success posts them with device identifiers to the register URL through NetWork, with this
 * activity as listener. OnNetStart shows a modal progress dialog. OnNetFinish dismisses it and
 * then either offers a retry, which clicks the register button again to rerun validation and the
 * request, or parses the JSON reply. A REGISTER_SUC code stores the user id, email and password in
 * the shared settings and opens ZzMain; other codes are reported through ZzUtil. Back returns to
 * ZzLogin.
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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.RespCodes;
import cc.dallano.constant.ZzConstants;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.ZzUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZzRegister extends Activity implements NetWorkListener {

	private String email;
	private String password;
	private String confirm;
	private String nick;
	private String sex;
	/**
	 * Set once registration succeeds, so later OnNetStart calls show no progress dialog.
	 */
	private boolean suc_register = false;
	/**
	 * The local part is word characters, with segments joined by '-' or '.'. The domain is
	 * alphanumeric labels joined by '.' or '-', and a final '.label' is required. Example:
	 * "a.b@c-d.com" matches, but "a@b" fails.
	 */
	private final static String emailReg = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";
	/**
	 * String.matches must cover the whole string, so any character other than an ASCII letter or
	 * digit fails.
	 */
	private final static String passwordReg = "[A-Za-z0-9]+";
	/**
	 * Allows ASCII letters, digits, underscore and the common CJK ideograph range.
	 */
	private final static String nickReg = "[a-zA-Z0-9_\u4e00-\u9fa5]+";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		// Typing is capped at 20 characters in both password fields and 10 in the nickname,
		// matching validate's upper bounds; the email field has no cap.
		InputFilter[] fArray = new InputFilter[1];

		InputFilter.LengthFilter lFilter = new InputFilter.LengthFilter(20);

		fArray[0] = lFilter;

		EditText text = (EditText) findViewById(R.id.register_email);

		EditText et = (EditText) findViewById(R.id.register_password);
		et.setFilters(fArray);

		EditText et1 = (EditText) findViewById(R.id.register_confirmpassword);
		et1.setFilters(fArray);

		InputFilter[] fArray1 = new InputFilter[1];

		InputFilter.LengthFilter lFilter1 = new InputFilter.LengthFilter(10);

		fArray1[0] = lFilter1;
		EditText et2 = (EditText) findViewById(R.id.register_nick);
		et2.setFilters(fArray1);
		Button btnRegister = (Button) findViewById(R.id.register_btn);
		btnRegister.setOnClickListener(mClickRegister);

		TextView tv = (TextView) findViewById(R.id.txtemailcheck);
		tv.setText(getString(R.string.email_hint));

		tv = (TextView) findViewById(R.id.txtpwcheck);
		tv.setText(getString(R.string.pw_hint));

		tv = (TextView) findViewById(R.id.txtconfirmpwcheck);
		tv.setText(getString(R.string.pw_confirm_hint));

		tv = (TextView) findViewById(R.id.txtnickcheck);
		tv.setText(getString(R.string.nick_hint));
	}

	private Button.OnClickListener mClickRegister = new Button.OnClickListener() {
		public void onClick(View v) {
			EditText et = (EditText) findViewById(R.id.register_email);
			// Email and nickname are trimmed but passwords are not, so spaces in a password fail
			// passwordReg.
			email = et.getEditableText().toString().trim();

			et = (EditText) findViewById(R.id.register_password);
			password = et.getEditableText().toString();

			et = (EditText) findViewById(R.id.register_confirmpassword);
			confirm = et.getEditableText().toString();

			et = (EditText) findViewById(R.id.register_nick);
			nick = et.getEditableText().toString().trim();

			// The same fixed sex value is sent on every registration.
			sex = "保密";

			if (validate(email, password, confirm, nick)) {
				TelephonyManager tm = (TelephonyManager) ZzRegister.this
						.getSystemService(Context.TELEPHONY_SERVICE);
				// 取得相关系统服务。
				String imei = tm.getDeviceId();
				String imsi = tm.getSubscriberId();
				String telnum = tm.getLine1Number();

				if (telnum == null || telnum.length() == 0)
					telnum = tm.getSimSerialNumber();

				String model = Build.MODEL;

				Map<String, String> params = new HashMap<String, String>();
				params.put("userName", email);
				params.put("password", ZzRegister.this.password);
				params.put("nickName", ZzRegister.this.nick);
				params.put("sex", ZzRegister.this.sex);
				params.put("telNum", telnum);
				params.put("imei", imei);
				params.put("imsi", imsi);
				params.put("telModel", model);

				NetWork network = new NetWork(ZzRegister.this);
				network.setListener(ZzRegister.this);
				network.startNetWork(SysConfig.getRegisterUrl(), params);

			}

		}
	};

	private boolean validate(String email, String password, String confirm,
			String nick) {
		// Every field is checked without stopping at the first error, so all four labels update in
		// one pass and a passing field clears its label. Password order: empty, then length 4–20,
		// then charset; "ab1" shows the length message. A nickname needs 2–10 characters, so "a"
		// fails on length.
		boolean res = true;

		TextView tv = (TextView) findViewById(R.id.txtemailcheck);
		tv.setTextColor(Color.RED);
		// Validate email
		if (email.length() == 0) {
			res = false;
			tv.setText(getString(R.string.email_empty));
		} else if (!email.matches(emailReg)) {
			res = false;
			tv.setText(getString(R.string.email_invalid));
		} else {
			tv.setText(" ");
		}

		// validate password
		tv = (TextView) findViewById(R.id.txtpwcheck);
		tv.setTextColor(Color.RED);
		if (password.length() == 0) {
			res = false;
			tv.setText(getString(R.string.pw_empty));
		} else if (password.length() < 4 || password.length() > 20) {
			res = false;
			tv.setText(getString(R.string.pw_length));
		} else if (!password.matches(passwordReg)) {
			res = false;
			tv.setText(getString(R.string.pw_invalid));
		} else {
			tv.setText(" ");
		}

		// validate confirmed password
		tv = (TextView) findViewById(R.id.txtconfirmpwcheck);

		tv.setTextColor(Color.RED);
		if (!password.equals(confirm)) {
			res = false;
			tv.setText(getString(R.string.pw_inconsistent));
		} else {
			tv.setText(null);
		}

		// Validate nick name
		tv = (TextView) findViewById(R.id.txtnickcheck);
		tv.setTextColor(Color.RED);

		if (nick.length() == 0) {
			res = false;
			tv.setText(getString(R.string.nick_empty));
		} else if (nick.length() < 2 || nick.length() > 10) {
			res = false;
			tv.setText(getString(R.string.nick_length));
		} else if (!nick.matches(nickReg)) {
			res = false;
			tv.setText(getString(R.string.nick_invalid));
		} else {
			tv.setText(null);
		}
		return res;
	}

	public void OnNetFinish(int errCode, Object param) {
		try {
			// dismissDialog throws IllegalArgumentException if the dialog was never shown, for
			// example after OnNetStart skipped it. Here the exception is only logged.
			dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		} catch (IllegalArgumentException e) {
			try {
				e.printStackTrace();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			}
		}

		if (errCode != NetWorkErrCode.NETWORK_ERRCODE_NONE) {
			ZzUtil.promptNetworkRetry(this,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Button btnRegister = (Button) findViewById(R.id.register_btn);
							// Retry clicks the register button again, which reads the fields again
							// and revalidates before sending.
							btnRegister.performClick();
						}
					});

		} else {
			try {

				NetworkObj obj = (NetworkObj) param;

				// parse the result
				String jsonResult = HttpUtil.convertByteToString(obj.getData());
				NetworkResult result = HttpUtil
						.processToNetworkResutlt(jsonResult);

				if (result.getResultCode() == RespCodes.REGISTER_SUC) {
					suc_register = true;
					JSONObject resultContent = new JSONObject(
							result.getResultContent());

					// A reply without newUserId throws JSONException, and the catch below turns it
					// into the generic error dialog.
					String userid = resultContent.getString("newUserId");

					Log.d("ZOZOU",
							"Register success, userid is " + userid);

					MyPreferenceSettings mySetting = MyPreferenceSettings
							.getPreferenceSettings(this);
					if (mySetting != null) {
						SharedPreferences settings = mySetting.getSettings();
						if (settings != null) {

							SharedPreferences.Editor editor = settings.edit();
							editor.putString("userId", userid);
							editor.putString("userName", email);
							editor.putString("userPw", password);
							editor.commit();

						}
					}

					Intent intent = new Intent();
					intent.setClass(this, ZzMain.class);
					startActivity(intent);

					// finish() removes the registration screen, so back from ZzMain does not
					// return here.
					finish();
				} else {
					ZzUtil.promptNetworkResponseCode(result, this);

				}

			} catch (Exception e) {
				e.printStackTrace();

				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.error))
						.setNeutralButton(getString(R.string.ok), null).show();

			}
		}

	}

	public void OnNetStart(int errCode, Object param) {

		if (suc_register == false) {
			showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ZzConstants.PROGRESS_DIALOG_KEY:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.request_please_wait));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user waits until OnNetFinish dismisses it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		default:
			// Unknown ids return null, so no dialog is created for them.
			dialog = null;
		}
		return dialog;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens ZzLogin with the noclick extra and finishes this screen; returning true stops
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this, ZzLogin.class);
			intent.putExtra("noclick", true);// skip the auto click
			startActivity(intent);

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
