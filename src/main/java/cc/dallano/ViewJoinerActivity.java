/*
 * Lists the participants of one activity and lets the user join or leave it. onCreate requests the
 * first page for the "id" extra. Every request goes through a NetWork with this activity as
 * listener, and networkType records which request is pending so that OnNetFinish can route the
 * reply. The first load builds the screen through setViews, later pages are appended through
 * parseJoiner, and a join or quit reply flips state in updateSignCondition. offset counts the rows
 * shown and serves as the paging offset. On back, the participation flag and count go back to the
 * caller unless an error path has already cancelled.
 */
package cc.dallano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.dallano.common.SysConfig;
import cc.dallano.constant.NetworkRequestType;
import cc.dallano.constant.RespCodes;
import cc.dallano.constant.ZzConstants;
import cc.dallano.core.ImageManager;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.ZzUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewJoinerActivity extends Activity implements NetWorkListener{
	
	String activityId = "";
		
	/**
	 * The count string from the server, returned to the caller on back; it is still null if the
	 * first load never succeeded.
	 */
	String joinnum;
	
	/**
	 * Decides the join button's label and whether a click sends join or quit.
	 */
	boolean isParticipant = false;
	
	/**
	 * Next-page URL taken from each reply.
	 */
	String moreUrl = "";
	
	/**
	 * Rows currently listed; sent as the paging offset when no moreUrl is used.
	 */
	int offset = 0;
	
	/**
	 * 0 until the first request starts; mClickErrorDialog and OnNetFinish both branch on it.
	 */
	int networkType;
	
	/**
	 * Set when the error dialog finishes the activity, so the back handler does not overwrite
	 * RESULT_CANCELED.
	 */
	boolean isCancel = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before super handles the key, because the back key finishes the
		// activity and the caller reads the flag and count from it.
		if (event.getAction() == KeyEvent.ACTION_DOWN &&
			keyCode == KeyEvent.KEYCODE_BACK &&
			!isCancel) {
			Intent i = new Intent();
			i.putExtra("isAParticipant", isParticipant);
			i.putExtra("joinNum", joinnum);
			setResult(Activity.RESULT_OK, i);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getIntent().getExtras();
		// Without extras, an id or a configured URL, control falls through to the error dialog,
		// which finishes the activity because networkType is still 0.
		if (bundle != null) {
			activityId = bundle.getString("id");
			
			if (activityId != null) {
				String url = SysConfig.getJoinerUrl();
				Map<String, String> params = new HashMap<String, String>();
				params.put("activityId", activityId);
				
				if (url != null) {
					NetWork network = new NetWork(this);
					network.setListener(this);
					network.setUrl(url, params);
					networkType = NetworkRequestType.REQUEST_ACTIVITY_JOINER;
					network.startNetWork();
					// Skips the error dialog; the screen is built later in OnNetFinish.
					return;
				}
			} 
		}
		
		new AlertDialog.Builder(this).setMessage(R.string.wrong_param).
			setNeutralButton("OK", mClickErrorDialog).show();
		return;
	}

	private DialogInterface.OnClickListener mClickErrorDialog = new DialogInterface.OnClickListener() {
		// Finishes with RESULT_CANCELED when nothing could be loaded: no request started (0) or the
		// first load (7) failed. After other requests, OK just closes the dialog.
		public void onClick(DialogInterface arg0, int arg1) {
			if (networkType == 0 || networkType == NetworkRequestType.REQUEST_ACTIVITY_JOINER) {
				setResult(Activity.RESULT_CANCELED, null);
				isCancel = true;
				ViewJoinerActivity.this.finish();
			}
		}
	};
	
	/**
	 * Appends one inflated row per entry. Each row is tagged with its personalId, which the row
	 * click and the own-row removal in updateSignCondition both read. A JSONException in one entry
	 * drops that row before addView, so offset counts only rows that were added.
	 */
	private void addJoinerItems(JSONArray joiners) {
		LinearLayout layoutJoiners = (LinearLayout) findViewById(R.id.joiner_list);
		
		for (int i=0;i<joiners.length();++i) {
			try {
				JSONObject obj = joiners.getJSONObject(i);
				View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.joineritem, null);
				
				final ImageView image = (ImageView) view.findViewById(R.id.joiner_photo);
				
				// A default picture shows until ImageManager loads the photo into this view.
				image.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
				
				String url = obj.getString("photoUrl");

				if (url != null) {
					ImageManager.getImgManager(this).GetBitmap(image, url);
				}
				
				ImageView image1 = (ImageView) view.findViewById(R.id.joiner_sex);
				// Cleared first, so any value other than the two matched strings leaves no sex
				// icon.
				image1.setImageBitmap(null);
				
				String sex = obj.getString("sex");
				if (sex.equals("男")) {
					image1.setImageDrawable(getResources().getDrawable(R.drawable.male));
				} else if (sex.equals("女")) {
					image1.setImageDrawable(getResources().getDrawable(R.drawable.female));
				}
					
				TextView tv = (TextView) view.findViewById(R.id.joiner_name);
				tv.setText(obj.getString("nickName"));
				
				TextView tv1 = (TextView) view.findViewById(R.id.joiner_time);
				tv1.setText(obj.getString("joinTime"));
				
				TextView tv2 = (TextView) view.findViewById(R.id.joiner_status);
				tv2.setText(obj.getString("myStatus"));
				
				view.setTag(obj.getString("personalId"));
				view.setOnClickListener(mClickJoinerItem);
				layoutJoiners.addView(view);
								
				// Incremented only after addView, e.g. 10 entries with one broken entry leave
				// offset raised by 9.
				offset ++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Serves the first page and every later page alike: it appends rows and sets up the "more"
	 * button from the same reply. When hasMoreParticipants is false, the button is disabled and
	 * hidden.
	 */
	private void parseJoiner(JSONObject obj) {
		try {
			addJoinerItems(obj.getJSONArray("participants"));
			Button more = (Button) findViewById(R.id.joiner_more);
			more.setText(obj.getString("moreParticipantsText"));
			boolean hasmore = obj.getBoolean("hasMoreParticipants");
			more.setEnabled(hasmore);
			more.setOnClickListener(mClickMoreJoiners);
		
			// If this key is missing, getString throws and moreUrl keeps its previous value.
			moreUrl = obj.getString("moreParticipantsUrl");
			if (!hasmore) {
				more.setVisibility(View.INVISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();				
		}
	}

	/**
	 * Inflates the layout, so every other view lookup here depends on one successful first load.
	 * It also replaces activityId with the id the server returns.
	 */
	void setViews(JSONObject obj) {
		setContentView(R.layout.joiners);
		try {
			activityId = obj.getString("id");
			ImageView img = (ImageView) findViewById(R.id.joiner_poiimage);
			img.setImageDrawable(this.getResources().getDrawable(R.drawable.flag_small));
		
			TextView tv = (TextView) findViewById(R.id.joiner_title);
			tv.setText(obj.getString("title"));
		
			tv = (TextView) findViewById(R.id.joiner_createtime);
			tv.setText(obj.getString("startTime"));
		
			tv = (TextView) findViewById(R.id.joiner_num);
			joinnum = obj.getString("joinNum");
			tv.setText("关注人数: " + joinnum + "人");
		
			isParticipant = obj.getBoolean("isAParticipant");
			Button btn = (Button) findViewById(R.id.joiner_join);
			if (isParticipant)
				btn.setText(R.string.signout);
			else
				btn.setText(R.string.signup);
		
			btn.setOnClickListener(mClickSignUp);
		
			parseJoiner(obj);
		}
		catch (JSONException e) {
			e.printStackTrace();				
		}
		
	}

	/**
	 * Runs after a join or quit succeeds and flips isParticipant. On leaving, it removes the row
	 * whose tag matches the current user and lowers offset. On joining, it resets offset to 0,
	 * clears the list and requests the first page again, so the user's own row appears in the
	 * reloaded list.
	 */
	private void updateSignCondition(String content) {
		try {
			JSONObject joinResult = new JSONObject(content);
			TextView tv = (TextView) findViewById(R.id.joiner_num);
			joinnum = joinResult.getString("joinNum");
			tv.setText("关注人数: " + joinnum + "人");
			
			isParticipant = !isParticipant;
			Button btn = (Button) findViewById(R.id.joiner_join);
			LinearLayout layoutJoiners = (LinearLayout) findViewById(R.id.joiner_list);
			
			if (!isParticipant) {
				btn.setText(R.string.signup);
				for (int i=0;i<layoutJoiners.getChildCount();++i) {
					View joinerItem = layoutJoiners.getChildAt(i);
					String userid  = (String) joinerItem.getTag();
					// Tags hold personalId strings set in addJoinerItems, compared here with the
					// stored user id.
					if (userid.equals(SysConfig.getUserId(this.getApplicationContext()))) {
						layoutJoiners.removeView(joinerItem);
						offset -- ;
						break;
					} 
				} 
				return;
			} else {
				btn.setText(R.string.signout);
				offset = 0;
				NetWork network = new NetWork(this);
				network.setListener(this);
				networkType = NetworkRequestType.REQUEST_MORE_JOINER;
				Map<String, String> params = new HashMap<String, String>();
				params.put("activityId", this.activityId);
				params.put("offset", Integer.toString(offset));
				network.startNetWork(SysConfig.getMoreJoinerUrl(), params);
				layoutJoiners.removeAllViews();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends "0" to quit when already participating and "1" otherwise; isParticipant flips only
	 * after the server confirms.
	 */
	private OnClickListener mClickSignUp = new OnClickListener() {
		public void onClick(View arg0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("activityId", activityId);
            String type;
            if (isParticipant)
            	type = "0";
            else
            	type = "1";
            params.put("type", type);
            NetWork network = new NetWork(ViewJoinerActivity.this);
            network.setListener(ViewJoinerActivity.this);
            networkType = NetworkRequestType.REQUEST_JOIN_ACTIVITY;
            network.startNetWork(SysConfig.getJoinActivityUrl(), params);
            return;
		}
		
	};
	
	/**
	 * Uses the server's next-page URL when present, and otherwise builds the request from
	 * activityId and the current offset.
	 */
	private OnClickListener mClickMoreJoiners = new OnClickListener() {
		
		public void onClick(View v) {
			NetWork network = new NetWork(ViewJoinerActivity.this);
			network.setListener(ViewJoinerActivity.this);
			networkType = NetworkRequestType.REQUEST_MORE_JOINER;
			if (moreUrl != null) {
				network.startNetWork(moreUrl, null);
			} else {
				Map<String, String> params = new HashMap<String, String>();
	            params.put("activityId", activityId);
	            params.put("offset", Integer.toString(offset));
				network.startNetWork(SysConfig.getMoreJoinerUrl(), params);
			}
		}
	};
	
	/**
	 * Opens the personal page for the clicked row, using the personalId stored in its tag.
	 */
	private OnClickListener mClickJoinerItem = new OnClickListener() {
		public void onClick(View v) {
			LinearLayout layoutJoiners = (LinearLayout) findViewById(R.id.joiner_list);
			View joinerItem = null;
			for (int i=0;i<layoutJoiners.getChildCount();++i) {
				joinerItem = layoutJoiners.getChildAt(i);
				if (v.equals(joinerItem))
					break;
			}
			if (joinerItem != null) {
				String id = (String) joinerItem.getTag();
				Intent i = new Intent(ViewJoinerActivity.this, PersonalInfoActivity.class);
				i.putExtra("id", id);
            	startActivity(i);
			}
		}
	};
	
	@Override
	public void OnNetFinish(int errCode, Object param) {
		
		try {
			// dismissDialog throws IllegalArgumentException when the dialog was never shown, so
			// that case is caught.
			dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Don't care about it.
		}
		
		if (errCode != NetWorkErrCode.NETWORK_ERRCODE_NONE) {
			// A network failure goes to mClickErrorDialog, which ends the activity only while
			// networkType is 0 or the first load.
			new AlertDialog.Builder(this).setMessage(NetWorkErrCode.getErrStr(errCode))
				.setNeutralButton("OK", mClickErrorDialog).show();
		} else {
			// 成功返回 response data
			NetworkObj obj = (NetworkObj)param;
			String jsonResult = HttpUtil.convertByteToString(obj.getData());
			
			NetworkResult result = HttpUtil.processToNetworkResutlt(jsonResult);
			
			if (result != null) {
				int res = result.getResultCode();
				
				// Only each request's success code changes the screen; a failed join or quit reply
				// shows nothing here.
				switch (networkType) {
				
				case NetworkRequestType.REQUEST_JOIN_ACTIVITY:
					if (result.getResultCode() == RespCodes.JOIN_OR_QUIT_ACT_SUC) {
						updateSignCondition(result.getResultContent());
						Toast.makeText(this, "成功", Toast.LENGTH_LONG).show();
					}
					break;
					
				case NetworkRequestType.REQUEST_ACTIVITY_JOINER:
					try {
						if (res == RespCodes.VIEW_ALL_PARTICIPANTS_SUC) {
							JSONObject jsonobj = new JSONObject(result.getResultContent());
							setViews(jsonobj);
						} else {
							ZzUtil.promptNetworkResponseCode(result, this);
						}
					} catch (JSONException e) {
						// Unparsable first-load content shows the error dialog, and its OK
						// finishes the activity because networkType is still the first-load type.
						new AlertDialog.Builder(this).setMessage(R.string.wrong_result).
							setNeutralButton("OK", mClickErrorDialog).show();
					}
					break;
					
				case NetworkRequestType.REQUEST_MORE_JOINER:
					try {
						if (res == RespCodes.GET_MORE_ACT_PARTICIPANS_SUC) {
							JSONObject jsonobj = new JSONObject(result.getResultContent());
							parseJoiner(jsonobj);
						} else {
							ZzUtil.promptNetworkResponseCode(result, this);
						}
					} catch (JSONException e) {
					}
					break;
					
				}
			} else {
				// A reply that cannot be turned into a NetworkResult shows the error dialog for
				// any request type.
				new AlertDialog.Builder(this).setMessage(R.string.wrong_result).
					setNeutralButton("OK", mClickErrorDialog).show();
				return;
			}
		} 
	}
	
	@Override
	public void OnNetStart(int errCode, Object param) {
		// Shows the dialog that onCreateDialog builds; it is not cancelable, so the user cannot
		// back out while a request runs.
		this.showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case ZzConstants.PROGRESS_DIALOG_KEY:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.request_please_wait));
				((ProgressDialog)dialog).setIndeterminate(true);
				dialog.setCancelable(false);
				break;
				
			default:
				dialog = null;
		}
		
		return dialog;
	}
	
}
