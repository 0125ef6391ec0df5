/*
 * Profile edit screen that is started with a PersonalInfo extra and returns the updated one.
 * onCreate fills the mood text, the gender and location-permission spinners and the photo; tapping
 * the photo offers the gallery or the camera, and onActivityResult decodes the chosen picture.
 * Saving copies the widgets into personInfo and posts the fields plus an optional JPEG through
 * NetWork, whose callbacks show and dismiss a progress dialog. On the success code the returned
 * photo URL is stored and the activity finishes with RESULT_OK; failures offer a retry that runs
 * the save again.
 */
package cc.dallano;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cc.dallano.common.SysConfig;
import cc.dallano.constant.ActivityRequestType;
import cc.dallano.constant.RespCodes;
import cc.dallano.constant.ZzConstants;
import cc.dallano.core.ImageManager;
import cc.dallano.core.PersonalInfo;
import cc.dallano.http.FormFile;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.ImageUtil;
import cc.dallano.util.ZzUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSettingActivity extends   Activity 
									   implements NetWorkListener {
	/**
	 * Intent extra key used both for the incoming PersonalInfo and for the updated one returned to
	 * the caller.
	 */
	public static final String PERSON_PARCELABLE = "person_parcelable";
	
	private PersonalInfo personInfo;
	private TextView moodTextView;
	/**
	 * Sex values indexed by gender spinner position 0, 1 and 2. Loading matches the stored sex
	 * case-insensitively against the first two and falls back to position 2 for anything else.
	 * Saving indexes this array with the selected position, so the spinner may offer at most three
	 * entries.
	 */
	String[] gender = {"男", "女", "保密"};
	
	private Spinner genderChoice;
	private Spinner positionChoice;
	private ImageView photoView;
	
	/**
	 * Photo picked in this session, null until the user selects one. Only a non-null bitmap is
	 * uploaded, and it is recycled whenever it is replaced or the activity is destroyed.
	 */
	private Bitmap photo = null;
	
	/**
	 * 当前网络
	 */
	NetWork network;
	
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		personInfo = intent.getParcelableExtra(PersonalSettingActivity.PERSON_PARCELABLE);
		
		setContentView(R.layout.personal_setting);
		moodTextView = (TextView)findViewById(R.id.personal_mood_submit);
		moodTextView.setText(personInfo.getStatus());		
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        this, R.array.gender_choice, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderChoice = (Spinner)findViewById(R.id.personal_gender_submit);
	    genderChoice.setAdapter(adapter);
	    if(personInfo.getSex().equalsIgnoreCase(gender[0]))
	    {
	    	genderChoice.setSelection(0);
	    }else if(personInfo.getSex().equalsIgnoreCase(gender[1])){
	    	genderChoice.setSelection(1);
	    }else
	    {
	    	genderChoice.setSelection(2);
	    }
		    
		adapter = ArrayAdapter.createFromResource(
	    this, R.array.yes_no_choice, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		positionChoice = (Spinner)findViewById(R.id.personal_public_position_submit);
	    positionChoice.setAdapter(adapter);
	    // The stored permission value is used directly as the spinner position. Saving maps
	    // position 0 back to 0 and any other position to 1.
	    positionChoice.setSelection(personInfo.getLocationPermission());
	    
	    Button saveButton = (Button)findViewById(R.id.personal_setting_submit);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//save the setting
				doSaveSettings();
			}
		});
		
		photoView = (ImageView)findViewById(R.id.personal_image_submit);
		
		if(personInfo.getPhotoUrl() != null)
		{
			ImageManager.getImgManager(this).GetBitmap(photoView, personInfo.getPhotoUrl());
		}
		
		photoView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ZzUtil.promptUserSelectDialog(PersonalSettingActivity.this, getString(R.string.select_personal_photo), getString(R.string.select_photo), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
		    			Intent getPhoto = new Intent();
		    			getPhoto.setType("image/*");
		    			getPhoto.setAction(Intent.ACTION_GET_CONTENT);
		    			startActivityForResult(getPhoto, ActivityRequestType.REQCODE_SELECT_PHOTO);
		    			Log.d("ZOZOU", "get photo from sdcard");
	    		
					}
				}, getString(R.string.camera_capture), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {		
		    			Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		    			// The camera writes to zztemp.jpg in external storage, and the
		    			// REQCODE_TAKE_PHOTO branch reads that same file back, so both paths must
		    			// stay identical.
		    			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new java.io.File(Environment.getExternalStorageDirectory(), "zztemp.jpg")));
		    			startActivityForResult(cameraIntent, ActivityRequestType.REQCODE_TAKE_PHOTO);					
					}
				});
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case ActivityRequestType.REQCODE_SELECT_PHOTO:
			if(resultCode == RESULT_OK)
			{
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				// Recycling the previous bitmap frees its pixel memory before the next picture is
				// decoded.
				if(photo != null)
				{
					photo.recycle();
					photo = null;
				}
				photo = ImageUtil.getAutoSizeBitmap(cr, uri, 1/*desReuqestWidth*/);
				photoView.setImageBitmap(photo);
				}
			
			break;
		case ActivityRequestType.REQCODE_TAKE_PHOTO:
			if(resultCode == RESULT_OK)
			{
				java.io.File path = new java.io.File(Environment.getExternalStorageDirectory(), "zztemp.jpg");
				if(photo != null)
				{
					photo.recycle();
					photo = null;
				}
				 photo =  ImageUtil.getBitmap(path, 1/*desReuqestWidth*/);	;
				photoView.setImageBitmap(photo);				
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 提交设置参数
	 */
	public void doSaveSettings(){		
		// sex and locationPermission are always sent. myStatus is sent only when the trimmed mood
		// text differs from the stored status; for example, a stored "hi" and a typed " hi " send
		// no myStatus.
		Map<String, String> params = new HashMap<String, String>();		
		personInfo.setSex(gender[genderChoice.getSelectedItemPosition()]);
		//第一项为0，其余为1
		personInfo.setLocationPermission((positionChoice.getSelectedItemPosition()==0?0:1)); 
		String myStatus = moodTextView.getEditableText().toString().trim();
		if(!myStatus.equals(personInfo.getStatus()))
		{
			personInfo.setStatus(myStatus);
			params.put("myStatus", personInfo.getStatus());
		}
		params.put("sex", personInfo.getSex());
		params.put("locationPermission",personInfo.getLocationPermission()+"");

		FormFile file = null;
		// The photo is JPEG-compressed into memory and attached as form field headPhoto with the
		// file name myfile.jpg. Without a newly picked photo, no file is sent.
		if(photo != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageUtil.compress(photo, Bitmap.CompressFormat.JPEG, baos);
			file = new FormFile("myfile.jpg", baos.toByteArray(), "headPhoto", "image/jpeg");
		}
		
		// A new NetWork is created on each save, so each retry starts a fresh request. Its start
		// and finish callbacks arrive in OnNetStart and OnNetFinish.
		network = new NetWork(this);
		network.setListener(this);
		String url = SysConfig.getPersonalSettingUrl();
		network.startNetWork(url,params,file);
	}
	
	public void OnNetFinish(int errCode, Object param) {
		/**
		 * 网络请求
		 */
		String jsonResult = null;
		// 不再显示进度条
		try {
			// dismissDialog throws IllegalArgumentException when no dialog with that id was shown,
			// so the exception is caught to let the result still be handled.
			dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		if(errCode == NetWorkErrCode.NETWORK_ERRCODE_NONE) {  		
			NetworkObj networkObj = (NetworkObj)param;
			jsonResult = HttpUtil.convertByteToString(networkObj.getData());
			NetworkResult networkResult = HttpUtil.processToNetworkResutlt(jsonResult);
			
			// A null parse result ends handling with no prompt.
			if(networkResult != null)
			{
				if(networkResult.getResultCode() == RespCodes.MODIFY_PERSONAL_INFO_SUC) //save setting success, and get url 
				{
					Intent intent = new Intent();
					String headPhotoUrl = "";
					// If the response content isn't JSON or lacks headPhotoUrl, the JSONException
					// is only logged and the old photo URL is kept, but the activity still returns
					// RESULT_OK.
					try{
						JSONObject jsonObject = new JSONObject(networkResult.getResultContent());
						headPhotoUrl = jsonObject.getString("headPhotoUrl");
						personInfo.setPhotoUrl(headPhotoUrl);
					}
					catch(JSONException ex) {
						ex.printStackTrace();
					}
		    		
					intent.putExtra(PERSON_PARCELABLE, personInfo);
					this.setResult(RESULT_OK, intent);
				
					this.finish();
				}
				else
				{
					ZzUtil.promptNetworkResponseCode(networkResult, PersonalSettingActivity.this);
				}
			}			
		} 
		else if(errCode == NetWorkErrCode.NETWORK_ERRCODE_USERCANCEL) {
			// 用户取消了操作，提示是否重试
			ZzUtil.promptUserCancelRetry(this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doSaveSettings();
				}
			});
		}
		else {
			ZzUtil.promptNetworkRetry(PersonalSettingActivity.this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doSaveSettings();
				}
			});
		}
	}
	
	public void OnNetStart(int errCode, Object param) {
		showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(photo != null)
		{
			photo.recycle();
			photo = null;
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case ZzConstants.PROGRESS_DIALOG_KEY:
				ProgressDialog progressDialog = new ProgressDialog(this);  
		        progressDialog.setMessage(getString(R.string.request_please_wait)); 
		        progressDialog.setIndeterminate(true);
		        // The dialog can't be cancelled, so the wait indicator stays until OnNetFinish
		        // dismisses it.
		        progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;				
			default:
				dialog = null;
				break;
		}
		return dialog;
	}
	
}
