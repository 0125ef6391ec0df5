/*
 * Creates a new footprint or activity item, or edits an existing one: a titled, described map
 * point with an optional photo, an access level and, for activities, a start and end time.
 * onCreate reads the launching intent's extras, fills the form when editing, and wires buttons
 * that start sub-activities whose results return through onActivityResult, keyed by request code.
 * submitCreate packs the form into request parameters, converts the position to WGS-84 and starts
 * a NetWork request, and OnNetFinish handles the reply. keep_pos is set before each sub-activity
 * so that onResume does not re-center the map on the device fix. A nonzero mainId and a zero
 * mainId give different location setup, back-key handling and teardown.
 */
package cc.dallano;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.dallano.common.DateTimeSelect;
import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.RespCodes;
import cc.dallano.constant.ZzConstants;
import cc.dallano.constant.ZzItemType;
import cc.dallano.core.ImageFinishListener;
import cc.dallano.core.ImageManager;
import cc.dallano.core.PoiDetail;
import cc.dallano.core.PoiItem;
import cc.dallano.core.ZzMapView;
import cc.dallano.http.FormFile;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.map.ChoosePositionActivity;
import cc.dallano.map.MyLocationManager;
import cc.dallano.map.MyPositionOverlay;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.CorrectLatLng;
import cc.dallano.util.CorrectManager;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.ImageUtil;
import cc.dallano.util.Latlng;
import cc.dallano.util.ZzUtil;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateItemActivity extends MapActivity implements NetWorkListener,View.OnClickListener, ImageFinishListener {
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, and on
	 * R.id.create_syncweibo for the settings screen, to decide how to read the returned extras.
	 */
	private final static int REQCODE_SELECT_START_DATE = 1000;
	private final static int REQCODE_SELECT_START_TIME = 1001;
	private final static int REQCODE_SELECT_END_DATE = 1002;
	private final static int REQCODE_SELECT_END_TIME = 1003;
	private final static int REQCODE_TAKE_PHOTO = 1010;
	private final static int REQCODE_SELECT_PHOTO = 1011;
	private final static int REQCODE_CHOOSE_POSITION = 1020;
	
	/**
	 * Intent extra holding ZzItemType.FP or ZzItemType.ACT. onCreate reads it to pick the first
	 * form layout, marker and permission list.
	 */
	public final static String CREATE_ITEM_TYPE = "createItemType";
	
	MapView map;
	// keep the current position when returning from a sub-activity
	boolean keep_pos=false;
	/**
	 * True when the intent describes an existing item. poiDetail then holds its values, the type
	 * switcher and sync checkbox are hidden, and submitCreate uses the edit URLs and sends the
	 * item id.
	 */
	boolean poi_edit = false;
	/**
	 * Sent as isPhotoDeleted, in edit mode only. The delete option sets it, and picking or taking
	 * a new photo clears it again.
	 */
	boolean is_photo_deleted = false;
	/**
	 * Set once the user picks or takes a photo. It gates the upload in submitCreate, so an
	 * unchanged downloaded photo is never re-sent. It also makes OnImageFinish drop a
	 * late-arriving download so that it cannot replace the new picture.
	 */
	boolean is_photo_edited = false;
	/**
	 * Reset to true each time switchCreateType attaches a new adapter to the permission spinner.
	 */
	boolean initSpinner = true ;
	
	PoiDetail poiDetail = null;
	
	private int itemType;
	
	MyPositionOverlay positionOverlay;
	RelativeLayout chooseTimeContainer;
	
	/**
	 * Nonzero when the launching bundle carries a mainId. It decides location setup in onCreate,
	 * teardown in onDestroy, back-key handling, whether onResume re-centers, and whether the
	 * activity finishes after a create.
	 */
	int mainId=0;
	
	/**
	 * Bitmap shown on the photo button and compressed for upload. Each replacement path recycles
	 * the previous bitmap first so that bitmaps do not pile up in memory.
	 */
	Bitmap photos=null;
	
	/**
	 * itemPosition is the point that gets submitted. myPosition is the user's own location, passed
	 * to ChoosePositionActivity. Both are GeoPoints in microdegrees (E6).
	 */
	GeoPoint itemPosition=null;
	GeoPoint myPosition = null;
	private String userid="";
	
	private Button submit;
	private Button startDatePicker,endDatePicker,startTimePicker,endTimePicker;
	
	private ImageButton takePhotoButton;
	private Button choosePosition;
	private CheckBox sync;
	private TextView footprintText;
	private TextView activityText;
	
	private Spinner permissionSpinner;
	
	/**
	 * Activity start and end times. The picker results edit them, and onActivityResult pushes the
	 * end forward whenever it would fall before the start.
	 */
	Calendar startCalendar;
	Calendar endCalendar;
	
	private ArrayAdapter<CharSequence> adapter ;
	
	/**
	 * Sets both calendars to now, with the end one day later. When editing an activity, both are
	 * instead parsed from poiDetail with ZzConstants.TIME_FORMAT. If a parse throws, whichever
	 * calendar is still unset keeps the current time and skips the one-day offset. clear() calls
	 * this again, so it also re-attaches the four picker listeners.
	 */
	public void initTime(){
		startDatePicker = (Button)findViewById(R.id.activity_start_date_button);
		startTimePicker = (Button)findViewById(R.id.activity_start_time_button);
		endDatePicker = (Button)findViewById(R.id.activity_end_date_button);
		endTimePicker = (Button)findViewById(R.id.activity_end_time_button);
		
		startCalendar = Calendar.getInstance();
		
		// Cloned so the two calendars are separate objects; later set() calls on one do not move
		// the other.
		endCalendar =(Calendar)startCalendar.clone();
		if(poi_edit && poiDetail!=null){
			if(poiDetail.getType()==PoiItem.PoiItemType.Activity){
				try{
					Date date = ZzConstants.TIME_FORMAT.parse(poiDetail.getStartTimeStr());
					startCalendar.setTime(date);
					
					date = ZzConstants.TIME_FORMAT.parse(poiDetail.getEndTimeStr());
					endCalendar.setTime(date);
				
				}catch(Exception e){
					e.printStackTrace();
					Log.d("ZOZOU", e.toString());
				}
			}else{
				// Calendar is lenient by default, so day+1 rolls over: 31 January becomes 1
				// February.
				endCalendar.set(Calendar.DAY_OF_MONTH,endCalendar.get(Calendar.DAY_OF_MONTH)+1);
			}
		}else{
			endCalendar.set(Calendar.DAY_OF_MONTH,endCalendar.get(Calendar.DAY_OF_MONTH)+1);
		}
		
		// The date buttons show the date string, a comma, then the weekday. onActivityResult
		// rebuilds labels in the same format.
		String dateString = ZzUtil.getDateString(startCalendar);
		dateString +=","+ZzUtil.getDayOfWeek(startCalendar);
		startDatePicker.setText(dateString);
		startDatePicker.setOnClickListener(startDatePickerListener);
		
		String timeString = ZzUtil.getTimeString(startCalendar);
		startTimePicker.setText(timeString);
		startTimePicker.setOnClickListener(startTimePickerListener);
		
		dateString=ZzUtil.getDateString(endCalendar);
		dateString +=","+ZzUtil.getDayOfWeek(endCalendar);
		endDatePicker.setText(dateString);
		endDatePicker.setOnClickListener(endDatePickerListener);
		
		timeString=ZzUtil.getTimeString(endCalendar);
		endTimePicker.setText(timeString);
		endTimePicker.setOnClickListener(endTimePickerListener);
	}	

    /** Called when the activity is first created. */
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Publishes this instance through the static SysConfig.create field.
        SysConfig.create = this;
        setContentView(R.layout.create_item);
        
        Bundle bundle = this.getIntent().getExtras();
        mainId = bundle.getInt("mainId");
        // With a nonzero mainId, the shared location manager is obtained here and stopped in
        // onDestroy. With a zero mainId, the global context is set if absent and the CorrectLatLng
        // records are loaded; onDestroy later closes the CorrectManager database.
        if(mainId !=0)
        {
        	MyLocationManager.getLocationManager(getApplicationContext());
        }
        else
        {        	
			if (SysConfig.getGlobalContext() == null)
			{
				SysConfig.setGlobalContext(getApplicationContext());					
			}
			CorrectLatLng.getRecords();
        }
        
        itemType = ZzItemType.FP;
        if(bundle!=null){
        	itemType = bundle.getInt(CREATE_ITEM_TYPE);
        	userid = bundle.getString("userid");
        	
        	poi_edit = bundle.getBoolean("poi_edit");
        	if(poi_edit){
				// ZzItemType.FP maps to Footprint and every other type maps to Activity.
				PoiItem.PoiItemType pt=(itemType==ZzItemType.FP)?PoiItem.PoiItemType.Footprint:PoiItem.PoiItemType.Activity;
				// Builds the item to edit from the poi_* extras. userid must be numeric text here,
				// or Long.parseLong throws.
				poiDetail = new PoiDetail(pt,
							bundle.getLong("poi_id"),
							bundle.getString("poi_title"),
							bundle.getInt("poi_lat"),
							bundle.getInt("poi_lng"),
							bundle.getString("poi_photo"),
							null,
							null,
							Long.parseLong(userid), null,
							null, null, bundle.getString("poi_description"),
							0, 0, false, null, 
							bundle.getInt("poi_permission"),
							bundle.getString("poi_start"), bundle.getString("poi_end"))	;       	
        	}
        }else{
        	// The dialog's OK handler, mClickErrorDialog, finishes the activity only when mainId
        	// is zero.
        	new AlertDialog.Builder(this).setMessage("\u53c2\u6570\u9519\u8bef").setNeutralButton("OK",mClickErrorDialog).show();
        }
        
        LinearLayout createtext = (LinearLayout)findViewById(R.id.create_item_text);
        footprintText = (TextView)findViewById(R.id.create_footprint_text);
        activityText = (TextView)findViewById(R.id.create_activity_text);
        
        // When editing, the type switcher is hidden, so the item's type cannot change.
        if(poi_edit){
        	createtext.setVisibility(LinearLayout.GONE);
        }
        else{
	        footprintText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Tapping the tab that is already selected does nothing. switchCreateType
					// compares the literal 0 or 1 it receives against ZzItemType.FP and
					// ZzItemType.ACT.
					if(!v.isSelected()){
						switchCreateType(0);
					}
				}
	        	
	        });
	        activityText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!v.isSelected()){
						switchCreateType(1);
					}
				}
	        	
	        });     	
        }
        
        
        chooseTimeContainer = (RelativeLayout)findViewById(R.id.activity_choose_time_container);
        // Must run after poiDetail is built, so that edit mode can read the stored activity times.
        initTime();
        
        takePhotoButton = (ImageButton)findViewById(R.id.create_item_take_photo);
        takePhotoButton.setOnClickListener(addPhotoListener);

        
        // set up the map
        FrameLayout frame = (FrameLayout)this.findViewById(R.id.create_item_map_frame);
        map = new ZzMapView(this,getString(R.string.mapkey));
        // The map view is added to the frame unless the SDK string is "3" and SysConfig.map is
        // null. onResume adds it later on release 1.5 when SysConfig.map is set.
        if(SysConfig.map!=null||!Build.VERSION.SDK.equals("3")){
        	frame.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT)); 	
        }
        
        map.getController().setZoom(SysConfig.defultZoomLevel);
        map.setSatellite(false);
        map.setStreetView(false);
        map.setEnabled(true);
        // The preview map takes no taps; the position is changed only through
        // ChoosePositionActivity.
        map.setClickable(false);
        
        Drawable drawable = null;
        if(itemType==ZzItemType.ACT){
			 drawable = getResources().getDrawable(R.drawable.flag_big);
		}else{
			 drawable = getResources().getDrawable(R.drawable.map_blue);
		}
        
		 // A Drawable draws nothing until its bounds are set, so the marker gets its intrinsic
		 // size before the overlay uses it.
		 drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
        
        
        positionOverlay = new MyPositionOverlay(drawable);
        List<Overlay> overlays = map.getOverlays();
        overlays.add(positionOverlay);
        
        // A new item starts at the device position sent as mypos_lat and mypos_lng. An edited item
        // starts at its stored position, and setview fills the text fields and starts loading the
        // photo.
        if(!poi_edit){
	        itemPosition = new GeoPoint(bundle.getInt("mypos_lat"),bundle.getInt("mypos_lng"));
        }else{
        	itemPosition = new GeoPoint(poiDetail.getLat(),poiDetail.getLng());
        	setview();
        }
        map.getController().setCenter(itemPosition);
        positionOverlay.setLocation(itemPosition);
        positionOverlay.setCorrected(true);
        positionOverlay.setFullYOffset(true);
        map.requestLayout();
        map.invalidate();
        
        // Taken from the extras even in edit mode, so ChoosePositionActivity always receives the
        // user's own location.
        myPosition = new GeoPoint(bundle.getInt("mypos_lat"),bundle.getInt("mypos_lng"));
        
        
        choosePosition = (Button)findViewById(R.id.create_item_choose_position);
        choosePosition.setOnClickListener(choosePositionListener);
        
        submit = (Button)findViewById(R.id.create_item_submit);
        submit.setOnClickListener(this);

    	EditText et = (EditText)findViewById(R.id.item_name_submit);
		et.addTextChangedListener(watcher);		

        // Must run before the edit branch below, because switchCreateType is what assigns
        // permissionSpinner, whose layout params that branch widens.
        switchCreateType(itemType);
        
        sync = (CheckBox)findViewById(R.id.create_syncweibo);
        
        // Only new items get the sync checkbox. When editing, it is hidden and the permission
        // spinner is stretched to fill the row.
        if(!poi_edit){
        	   sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
               @Override
     			public void onCheckedChanged(CompoundButton buttonView,
     					boolean isChecked) {
     				if(isChecked){
     					String weibo_un = "";
     					String weibo_pw = "";
     					try {
     						// Any exception while reading preferences leaves both values empty,
     						// which is treated the same as not being linked.
     						SharedPreferences settings = MyPreferenceSettings.getPreferenceSettings().getSettings();
     						if(settings!=null){
     							weibo_un = settings.getString("sinaId", "");
     							weibo_pw = settings.getString("sinaPw", "");
     						}
     						
     					} catch (Exception e) {
     						e.printStackTrace();
     					}
     					
     					// not linked to Weibo yet: offer to open the settings screen
     					if(weibo_un.equals("")||weibo_pw.equals("")){
     						new AlertDialog.Builder(CreateItemActivity.this).setMessage("\u5c1a\u672a\u8fde\u63a5\u5230\u65b0\u6d6a\u5fae\u535a\uff0c\u70b9\u51fb\u786e\u5b9a\u8fdb\u5165\u8bbe\u7f6e\u754c\u9762").setPositiveButton("\u786e\u5b9a",
     								new DialogInterface.OnClickListener() {
     									
     									@Override
     									public void onClick(DialogInterface dialog, int which) {
     										// The result returns under request code
     										// R.id.create_syncweibo, and onActivityResult
     										// re-checks the box only on RESULT_OK.
     										keep_pos = true;
     										Intent myIntent = new Intent(CreateItemActivity.this, ZzPreferencesActivity.class);
     										Bundle bundle = new Bundle();
     										bundle.putBoolean("nologout", true);
     										myIntent.putExtras(bundle);
     										startActivityForResult(myIntent, R.id.create_syncweibo);
     									}
     									
     								}).setNegativeButton("\u53d6\u6d88", null).show();
     						// Unchecked at once, so the box stays on only if the settings screen
     						// reports success.
     						buttonView.setChecked(false);
     					}
     				}
     			}	
               });
        }else{
        	sync.setVisibility(CheckBox.GONE);
        	ViewGroup.LayoutParams params = permissionSpinner.getLayoutParams();
        	params.width = ViewGroup.LayoutParams.FILL_PARENT;
        	permissionSpinner.setLayoutParams(params);
        }


    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d("ZOZOU","createitem destroy");
    	
    	// With a nonzero mainId, only location updates stop. With a zero mainId, the correction
    	// database is closed and the whole process is killed by its own pid.
    	if(mainId !=0)
    	{
    		MyLocationManager.getLocationManager(getApplicationContext()).stopUpdateLocation();
	    }
	    else
	    {
			CorrectManager.getCorrectManager(getApplicationContext()).closeDatabase();
	    	ZzUtil.killProcess(android.os.Process.myPid());	    	
	    } 
    }
    
	/**
	 * Each of the four picker listeners sets keep_pos and starts DateTimeSelect. selectType 0 asks
	 * for a date and seeds it with year, month (zero-based, as Calendar.MONTH) and day; selectType
	 * 1 asks for a time and seeds it with a 24-hour hour and a minute. The result arrives under
	 * that listener's own request code.
	 */
	private Button.OnClickListener startDatePickerListener = new Button.OnClickListener(){

		@Override
		public void onClick(View v) {
			keep_pos = true;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("selectType",0);
			bundle.putInt("year",startCalendar.get(Calendar.YEAR));
			bundle.putInt("month",startCalendar.get(Calendar.MONTH));
			bundle.putInt("day",startCalendar.get(Calendar.DAY_OF_MONTH));
			intent.putExtras(bundle);
			intent.setClass(CreateItemActivity.this, DateTimeSelect.class);
			startActivityForResult(intent,REQCODE_SELECT_START_DATE);
		}
		
	};
	
	/**
	 * Seeds the picker with the start time's hour of day and minute.
	 */
	private Button.OnClickListener startTimePickerListener = new Button.OnClickListener(){

		@Override
		public void onClick(View v) {
			keep_pos = true;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("selectType",1);
			bundle.putInt("hour", startCalendar.get(Calendar.HOUR_OF_DAY));
			bundle.putInt("minute",startCalendar.get(Calendar.MINUTE));
			intent.putExtras(bundle);
			intent.setClass(CreateItemActivity.this, DateTimeSelect.class);
			startActivityForResult(intent,REQCODE_SELECT_START_TIME);
		}
		
	};
	
	/**
	 * Seeds the picker with the end date, so the dialog opens on the current end day.
	 */
	private Button.OnClickListener endDatePickerListener = new Button.OnClickListener(){

		@Override
		public void onClick(View v) {
			keep_pos = true;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("selectType",0);
			bundle.putInt("year",endCalendar.get(Calendar.YEAR));
			bundle.putInt("month",endCalendar.get(Calendar.MONTH));
			bundle.putInt("day",endCalendar.get(Calendar.DAY_OF_MONTH));
			intent.putExtras(bundle);
			intent.setClass(CreateItemActivity.this, DateTimeSelect.class);
			startActivityForResult(intent,REQCODE_SELECT_END_DATE);
		}
		
	};
	
	/**
	 * Seeds the picker with the end time's hour of day and minute.
	 */
	private Button.OnClickListener endTimePickerListener = new Button.OnClickListener(){

		@Override
		public void onClick(View v) {
			keep_pos = true;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("selectType",1);
			bundle.putInt("hour", endCalendar.get(Calendar.HOUR_OF_DAY));
			bundle.putInt("minute",endCalendar.get(Calendar.MINUTE));
			intent.putExtras(bundle);
			intent.setClass(CreateItemActivity.this, DateTimeSelect.class);
			startActivityForResult(intent,REQCODE_SELECT_END_TIME);
		}
		
	};
	
	/**
	 * Closes the activity after the bad-extras dialog, but only when mainId is zero; otherwise the
	 * dialog simply dismisses.
	 */
	private DialogInterface.OnClickListener mClickErrorDialog = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if(mainId == 0){
				finish();
			}
		}
	};
	
	/**
	 * Only logs each change to the title field; it never blocks or changes input.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d("TAG", "[TextWatcher][onTextChanged]" + s);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Sends the current item position, the user position (both in microdegrees), the default zoom
	 * and the item type. The chosen point comes back under REQCODE_CHOOSE_POSITION.
	 */
	private Button.OnClickListener choosePositionListener =new Button.OnClickListener(){

		@Override
		public void onClick(View v) {
			keep_pos = true;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("lat", itemPosition.getLatitudeE6());
			bundle.putInt("lng", itemPosition.getLongitudeE6());
			bundle.putInt("mylat", myPosition.getLatitudeE6());
			bundle.putInt("mylng", myPosition.getLongitudeE6());
			bundle.putInt("zoomlevel",SysConfig.defultZoomLevel);
			bundle.putInt("itemType", itemType);
			intent.putExtras(bundle);
			intent.setClass(CreateItemActivity.this, ChoosePositionActivity.class);
			startActivityForResult(intent, REQCODE_CHOOSE_POSITION);
		}
		
	};
	
    /**
     * Offers two choices, gallery or camera, for a new item or for an edited item with no photo
     * URL. An edited item that has a photo URL gets a third choice, delete.
     */
    private View.OnClickListener addPhotoListener =  new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			DialogInterface.OnClickListener selectphoto=new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					keep_pos = true;
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent,REQCODE_SELECT_PHOTO);
					Log.d("ZOZOU","get photo from sdcard");
				}
			};	
			
			DialogInterface.OnClickListener cameracapture=new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					keep_pos = true;
					// The camera writes its full image to zztemp.jpg on external storage.
					// REQCODE_TAKE_PHOTO reads that same file back, so both paths must name the
					// same file.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "zztemp.jpg")));
					startActivityForResult(intent, REQCODE_TAKE_PHOTO);
					Log.d("ZOZOU","get photo from camera");
				}
			};
			
			if(!poi_edit){
			 ZzUtil.promptUserSelectDialog(CreateItemActivity.this, getString(R.string.select_photo_title), getString(R.string.select_photo), selectphoto,
					                       		getString(R.string.camera_capture), cameracapture);
			}else{
				if(poiDetail == null || poiDetail.getPhotoUrl() == null || poiDetail.getPhotoUrl().length() <=0){
					ZzUtil.promptUserSelectDialog(CreateItemActivity.this, 
							getString(R.string.edit_photo_title),getString(R.string.select_photo),
							selectphoto, getString(R.string.camera_capture), cameracapture);
					
				}else{
					
					String[] names = new String[]{getString(R.string.select_photo),
												  getString(R.string.camera_capture),
												  getString(R.string.delete_photo)};
					
					DialogInterface.OnClickListener deletephoto = new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After deletion photos is null, so submitCreate attaches no file, and
							// the server learns of the removal through isPhotoDeleted.
							if(photos!=null){
					        	photos.recycle();
					        	photos = null;
					        }
							
							is_photo_deleted = true;
				        	takePhotoButton.setImageDrawable(getResources().getDrawable(R.drawable.add_photo_background));
						}
					};
					
					// Listener order must match the order of names: index 0 selects a photo, 1
					// takes one and 2 deletes.
					DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[]{selectphoto,
													  cameracapture,
													  deletephoto};
					
					
					ZzUtil.promptUserSelectDialog(CreateItemActivity.this, getString(R.string.edit_photo_title), 
							names, listeners);
				}
			}
			
		}
    };
    
    /**
     * Switches the form between footprint and activity. It moves the photo and map container below
     * the matching row, shows the time row only for activities, swaps the marker and loads that
     * type's permission list. Callers must pass ZzItemType.FP or ZzItemType.ACT, because only
     * those branches assign adapter before it is used below.
     */
    public void switchCreateType(int itemType)
    {
    	RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	LinearLayout photoMapContainer = (LinearLayout) findViewById(R.id.photo_and_map_container);
    	
        adapter = null;
       
        
    	if(itemType == ZzItemType.FP)
    	{
    		if(photoMapContainer!=null){
    			lp.addRule(RelativeLayout.BELOW, R.id.activity_input_time_container);
    			photoMapContainer.setLayoutParams(lp);
    		}
    		
    		chooseTimeContainer.setVisibility(RelativeLayout.GONE);
    		footprintText.setSelected(true);
        	activityText.setSelected(false);
        	this.itemType = itemType;
        	Drawable drawable =null;
			drawable = getResources().getDrawable(R.drawable.map_blue);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			positionOverlay.setMarker(drawable);

        	adapter = ArrayAdapter.createFromResource(CreateItemActivity.this,R.array.footprint_permission_choice,
    				android.R.layout.simple_spinner_item);
    		
    	}
    	else if(itemType == ZzItemType.ACT)
    	{
    		if(photoMapContainer!=null){
    			lp.addRule(RelativeLayout.BELOW, R.id.activity_choose_time_container);
    			photoMapContainer.setLayoutParams(lp);
    		}
    		chooseTimeContainer.setVisibility(RelativeLayout.VISIBLE);
        	footprintText.setSelected(false);
        	activityText.setSelected(true);
        	this.itemType = itemType;
        	Drawable drawable =null;
			drawable = getResources().getDrawable(R.drawable.flag_big);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			positionOverlay.setMarker(drawable);


        	adapter = ArrayAdapter.createFromResource(CreateItemActivity.this,R.array.activity_permission_choice,
    				android.R.layout.simple_spinner_item );

    	}
    		
    	
		// Reset just before setAdapter, because attaching a new adapter fires one selection
		// callback of its own.
		initSpinner = true;
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	permissionSpinner = (Spinner)findViewById(R.id.create_item_permission);
		permissionSpinner.setAdapter(adapter);
		
		// The spinner position itself is what submitCreate sends as access, so the order of each
		// permission array fixes the values the server receives. An edited item restores its saved
		// position.
		if(!poi_edit){
			permissionSpinner.setSelection(0);
		}else{
			permissionSpinner.setSelection(poiDetail.getPermission());
		}
		
		
		permissionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
		
				// the first callback comes from setting the adapter, not from the user
				if(!initSpinner){
					// Only a real user choice moves focus onto the spinner.
					permissionSpinner.requestFocus();
					permissionSpinner.requestFocusFromTouch();
				}else{
					initSpinner = false;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		});
		
    	
    }
    
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		switch(requestCode){
		// Runs even when the user cancels. The map is then re-centered on the unchanged
		// itemPosition and the zoom is reset to the default.
		case REQCODE_CHOOSE_POSITION:
			{
				if(resultCode==RESULT_OK)
			    {
					Bundle bundle = data.getExtras();
					itemPosition = new GeoPoint(bundle.getInt("lat"),bundle.getInt("lng"));
					Log.d("ZOZOU","Get Position is "+itemPosition.toString());
			    }
		        
				Log.d("ZOZOU","REQCODE_SET_POSITION " + itemPosition.toString());
		        
				map.requestLayout();
		        map.getController().setCenter(itemPosition);
		        map.getController().setZoom(SysConfig.defultZoomLevel);
		        map.setSatellite(false);
		        map.setStreetView(true);
		        positionOverlay.setLocation(itemPosition);
		        map.invalidate();
				break;
			}
		case R.id.create_syncweibo:
			{
				if(resultCode==RESULT_OK){
					sync.setChecked(true);
				}
				
			}
			break;
		case REQCODE_SELECT_START_DATE:
			if(resultCode==RESULT_OK){
				
	        	Bundle bundle=data.getExtras();
	        	int year=bundle.getInt("year");
	        	int month=bundle.getInt("month");
	        	int day=bundle.getInt("day");
	        	
	        	
	        	// Only year, month and day change; the hour and minute of the start stay as they
	        	// were.
	        	startCalendar.set(Calendar.YEAR, year);
	        	startCalendar.set(Calendar.MONTH, month);
	        	startCalendar.set(Calendar.DAY_OF_MONTH, day);
	        	
	        	startDatePicker.setText(ZzUtil.getDateString(startCalendar)+","+ZzUtil.getDayOfWeek(startCalendar));
	        	// Example: start moved to 10 May 09:00 while the end is 9 May 18:00, so the end
	        	// becomes 11 May 09:00 and both end labels are redrawn.
	        	if(endCalendar.before(startCalendar)){
	        		endCalendar = (Calendar)startCalendar.clone();
	        		endCalendar.set(Calendar.DAY_OF_MONTH,endCalendar.get(Calendar.DAY_OF_MONTH)+1);
	        		endDatePicker.setText(ZzUtil.getDateString(endCalendar)+","+ZzUtil.getDayOfWeek(endCalendar));
	        		endTimePicker.setText(ZzUtil.getTimeString(endCalendar));
	        	}
			}
			break;
		case REQCODE_SELECT_START_TIME:
			if(resultCode==RESULT_OK){
				
	        	Bundle bundle=data.getExtras();
	        	int hour=bundle.getInt("hour");
	        	int minute=bundle.getInt("minute");

	        	// The end is not re-checked here. If the start is later than the end, submitCreate
	        	// refuses to send and shows a message.
	        	startCalendar.set(Calendar.HOUR_OF_DAY, hour);
	        	startCalendar.set(Calendar.MINUTE, minute);	        	

	        	String timeString = ZzUtil.getTimeString(startCalendar);
	        	startTimePicker.setText(timeString);
			}
			break;
		case REQCODE_SELECT_END_DATE:
			if(resultCode==RESULT_OK){
				
	        	Bundle bundle=data.getExtras();
	        	int year=bundle.getInt("year");
	        	int month=bundle.getInt("month");
	        	int day=bundle.getInt("day");
	        	
	        	
	        	endCalendar.set(Calendar.YEAR, year);
	        	endCalendar.set(Calendar.MONTH, month);
	        	endCalendar.set(Calendar.DAY_OF_MONTH, day);
	        		        	
	        	// An end date earlier than the start shows a message and resets the end to the
	        	// start plus one day, keeping the start's time of day.
	        	if(endCalendar.before(startCalendar)){
	        		ZzUtil.toastSomthing(this, getString(R.string.end_time_must_later));      		
	        		endCalendar  = (Calendar)startCalendar.clone();
	        		endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.get(Calendar.DAY_OF_MONTH)+1);
	        	}
	        	
	        	
	        	endDatePicker.setText(ZzUtil.getDateString(endCalendar)+","+ZzUtil.getDayOfWeek(endCalendar));
	        	
			}
			break;
		case REQCODE_SELECT_END_TIME:
			if(resultCode==RESULT_OK){
			
	        	Bundle bundle=data.getExtras();
	        	int hour=bundle.getInt("hour");
	        	int minute=bundle.getInt("minute");
	        	endCalendar.set(Calendar.HOUR_OF_DAY, hour);
	        	endCalendar.set(Calendar.MINUTE, minute);	        	
	        	
	        	// Same rule as for the end date: when the end falls before the start, it becomes
	        	// the start plus one day and the date label is redrawn as well.
	        	if(endCalendar.before(startCalendar)){
	        		ZzUtil.toastSomthing(this,getString(R.string.end_time_must_later));
	        		endCalendar = (Calendar)startCalendar.clone();
	        		endCalendar.set(Calendar.DAY_OF_MONTH,endCalendar.get(Calendar.DAY_OF_MONTH)+1);
	        		endDatePicker.setText(ZzUtil.getDateString(endCalendar)+","+ZzUtil.getDayOfWeek(endCalendar));
	        	}
	        	
	        	String timeString = ZzUtil.getTimeString(endCalendar);
	        	endTimePicker.setText(timeString);
			}
			break;
		case REQCODE_TAKE_PHOTO:
			if(resultCode==RESULT_OK){
		    	
	        	// The previous bitmap is recycled before the new one is decoded so that two full
	        	// bitmaps are not held at once.
	        	if(photos!=null){
	        		photos.recycle();
	        		photos=null;
	        	}
	        	File file = new File(Environment.getExternalStorageDirectory(), "zztemp.jpg");
	            // Reads back the file the camera was told to write. is_photo_edited makes
	            // submitCreate upload it.
	            photos = ImageUtil.getBitmap(file,0);
	            is_photo_deleted = false;
	            is_photo_edited = true;
				takePhotoButton.setImageBitmap(photos);
			}
			break;
		case REQCODE_SELECT_PHOTO:
			if(resultCode==RESULT_OK){
			
	        	Uri uri = data.getData();
	        	ContentResolver cr = this.getContentResolver();

	        	if(photos!=null){
	        		photos.recycle();
	        		photos=null;
	        	}
	        		        	
	        	// Decodes the picked image through the content resolver from the URI the gallery
	        	// returned.
	        	photos = ImageUtil.getAutoSizeBitmap(cr, uri,0);
	        	takePhotoButton.setImageBitmap(photos);
	        	
	        	is_photo_deleted = false;
	        	is_photo_edited = true;
			}
			break;
		}
	}
	

		
	/**
	 * Required by MapActivity; this screen never shows a route.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
/**
 * Moves both itemPosition and myPosition to the last known device fix, after correctToGoogle, and
 * re-centers the map. With no fix, nothing changes.
 */
public void refresh_pos()
{
	Location location = MyLocationManager.getLocationManager(getApplicationContext()).getLocation();
	if(location!=null)
	{		
		// correct the raw fix to map coordinates
		Latlng latlng = new Latlng(location.getLatitude(),location.getLongitude());
		
		latlng = GeoUtils.correctToGoogle(latlng);
		location.setLatitude(latlng.getLat());
		location.setLongitude(latlng.getLng());	
	
	itemPosition = GeoUtils.getPoint(location.getLatitude(),location.getLongitude());
	myPosition = GeoUtils.getPoint(location.getLatitude(),location.getLongitude()); 
	map.getController().setCenter(itemPosition);
	positionOverlay.setLocation(itemPosition);
	
	map.requestLayout();
	map.invalidate();
	}
}
/**
 * Empties the form first, then jumps back to the device position.
 */
public void refresh()
{
	clear();
	refresh_pos();
}
	@Override
	protected void onResume() 
	{
		super.onResume();
		// keep_pos is set true before every sub-activity and cleared again below. So only the
		// resume right after a picker, camera or settings screen skips re-centering, and only with
		// a nonzero mainId does a resume re-center at all.
		if(!keep_pos)
		{
			if(mainId !=0)
			{
				refresh_pos();
				// On release 1.5 the map view is added to its frame here. Any exception, such as
				// the view already having a parent, is printed and ignored.
				if(SysConfig.map != null&&map!=null&&Build.VERSION.RELEASE.equals("1.5")){
					try{
			        	FrameLayout frame = (FrameLayout)this.findViewById(R.id.create_item_map_frame);
			            frame.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT)); 	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
	    	}

		}
		keep_pos =false;
	}

/**
 * On success the reply is parsed into a NetworkResult. Create codes open PoiDetailActivity, modify
 * codes return the JSON to the caller through setResult, and any other code goes to
 * promptNetworkResponseCode. A network error instead offers a retry that calls submitCreate again.
 */
@Override
public void OnNetFinish(int errCode, Object param) {
	if(errCode == NetWorkErrCode.NETWORK_ERRCODE_NONE){
		NetworkObj networObj = (NetworkObj)param;
		String buf = HttpUtil.convertByteToString(networObj.getData());
		
		NetworkResult result = HttpUtil.processToNetworkResutlt(buf);
		
		// A null result shows nothing, but the progress dialog below is still dismissed.
		if(result!=null)
		{
			if(result.getResultCode() !=RespCodes.CREATE_FP_SUC && result.getResultCode()!=RespCodes.CREATE_ACT_SUC)
			{
				if(result.getResultCode() == RespCodes.MODIFY_FP_SUC || result.getResultCode() == RespCodes.MODIFY_ACT_SUC){
					// clear() runs before finishing, and the photo is recycled because the
					// activity closes right after.
					clear();
					if(photos!=null){
						photos.recycle();
						photos = null;
					}
					String operationPrompt = null;
					if(result.getResultCode() ==RespCodes.MODIFY_FP_SUC){
						operationPrompt = getString(R.string.success_edit_footprint);
					}else if(result.getResultCode()==RespCodes.MODIFY_ACT_SUC){
						operationPrompt = getString(R.string.success_edit_activity);
					}
	
					if(operationPrompt!=null){
						Toast.makeText(this, operationPrompt, Toast.LENGTH_SHORT).show();
					}
					
					Intent intent=new Intent();
					Bundle data=new Bundle();
					data.putString("jsonobject", result.getResultContent());
					intent.putExtras(data);
					setResult(RESULT_OK,intent);
					finish();
				}else{
					ZzUtil.promptNetworkResponseCode(result,this);
				}
			}else
			{
				String operationPrompt = null;
				// The user's footprint or activity counter in SysConfig.myInfo goes up by one only
				// when myInfo exists.
				if(SysConfig.myInfo!=null)
				{
					if(result.getResultCode() ==RespCodes.CREATE_FP_SUC ){
						SysConfig.myInfo.setFootprintNum(SysConfig.myInfo.getFootprintNum()+1);
						operationPrompt = getString(R.string.success_create_footprint);
					}
					else if(result.getResultCode() ==RespCodes.CREATE_ACT_SUC)
					{
						SysConfig.myInfo.setActivityNum(SysConfig.myInfo.getActivityNum()+1);
						operationPrompt = getString(R.string.success_create_activity);
					}	
				}

				// Sets the prompt again outside the myInfo check, so the success toast still shows
				// when myInfo is null.
				if(result.getResultCode() == RespCodes.CREATE_FP_SUC){
					operationPrompt = getString(R.string.success_create_footprint);
				}else if(result.getResultCode()==RespCodes.CREATE_ACT_SUC){
					operationPrompt = getString(R.string.success_create_activity);
				}

				
				if(photos!=null){
					photos.recycle();
					photos = null;
				}
				Intent intent=new Intent();
				Bundle data=new Bundle();
				// PoiDetailActivity receives whether sync was checked, together with the server's
				// JSON for the new item.
				data.putBoolean("sync", sync.isChecked());
				data.putString("jsonobject", result.getResultContent());
				intent.putExtras(data);
				intent.setClass(this, PoiDetailActivity.class);
				// The form is cleared before the detail screen starts, because with a nonzero
				// mainId this activity stays open for the next item.
				clear();
				startActivity(intent);

				if(operationPrompt!=null){
					Toast.makeText(this, operationPrompt, Toast.LENGTH_SHORT).show();
				}
				
				if(mainId == 0){
					finish();
				}
		
			
			}
		}

		
		try
		{
			// dismissDialog throws IllegalArgumentException if the dialog was never shown; that
			// case is caught and printed.
			dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		}
		catch(IllegalArgumentException e) { e.printStackTrace(); }
		
	}else{
		try
		{
			dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		}
		catch(IllegalArgumentException e) { e.printStackTrace(); }
		// The retry calls submitCreate again, which re-reads the form and shows the progress
		// dialog anew.
		ZzUtil.promptNetworkRetry(this,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitCreate();
			}
		});
	}

}

@Override
public void OnNetStart(int errCode, Object param) {
	
}

/** {@inheritDoc} */
@Override
protected Dialog onCreateDialog(int id)
{
	// Builds the blocking progress dialog for PROGRESS_DIALOG_KEY. Any other id gets null.
	ProgressDialog dialog;
	switch (id)
	{
	case ZzConstants.PROGRESS_DIALOG_KEY:
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.request_please_wait));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		break;
	default:
		dialog = null;
		break;
	}

	return dialog;
}
	
	/**
	 * submit is the only view in this file that registers this activity as its click listener.
	 */
	@Override
	public void onClick(View view) 
	{
		submitCreate();
	}
	
	/**
	 * Resets the title, description, photo, times and sync box. The position, the permission
	 * choice and the photo flags are left unchanged. In edit mode initTime reloads the stored
	 * activity times.
	 */
	public void clear(){
		EditText et = (EditText)findViewById(R.id.item_name_submit);
		et.setText("");
		
		et = (EditText)findViewById(R.id.item_description_submit);
		et.setText("");
		
		if(photos!=null)
		{
			photos.recycle();
			photos=null;
		}
		takePhotoButton.setImageDrawable(getResources().getDrawable(R.drawable.add_photo_background));
		initTime();
		
		sync.setChecked(false);
		
	}
	
/**
 * Fills the title and description from poiDetail. The photo is fetched asynchronously, and the
 * bitmap arrives later in OnImageFinish.
 */
public void setview()
{
	if (poiDetail != null )
	{
		EditText et = (EditText)findViewById(R.id.item_name_submit);
		et.setText(poiDetail.getTitle());
			
		et = (EditText)findViewById(R.id.item_description_submit);
		et.setText(poiDetail.getDiscription());
			
		ImageManager.getImgManager(this).GetBitmap(this,poiDetail.getPhotoUrl());
	}
}
	
	/**
	 * Checks the form, builds the request parameters and starts the upload. An empty title, after
	 * trimming, shows a message and sends nothing.
	 */
	public void submitCreate()
	{
		EditText et = (EditText)findViewById(R.id.item_name_submit);
		String title = et.getEditableText().toString().trim();
		if (title != null && title.length() > 0) 
		{
			Map<String, String> params = new HashMap<String, String>();
			// userId is sent only when mainId is zero.
			if(mainId == 0){
				params.put("userId", userid);
			}
			params.put("title", title);
			et = (EditText)findViewById(R.id.item_description_submit);
			String discription = et.getEditableText().toString().trim();
			params.put("description", discription);
			
			// Starts with a footprint URL; the activity URL replaces it only after the time check
			// below passes.
			String url = "";
			if(poi_edit){
				url = SysConfig.getEditFootprintUrl();
			}else{
				url = SysConfig.getCreateFootPrintUrl();
			}
			
			if(itemType == ZzItemType.ACT)
			{
				// Equal times pass: a start and end of 10:00 both are sent. A start after the end
				// shows a message, focuses the start date and returns before the dialog or any
				// request.
				if(!startCalendar.after(endCalendar)){
					params.put("startTimeStr", ZzConstants.TIME_FORMAT.format(startCalendar.getTime()));
					params.put("endTimeStr", ZzConstants.TIME_FORMAT.format(endCalendar.getTime()));
					if(poi_edit){
						url = SysConfig.getEditActivityUrl();
					}else{
						url = SysConfig.getCreateActivityUrl();
					}
				}else{
					ZzUtil.toastSomthing(this,"\u6d3b\u52a8\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u665a\u4e8e\u7ed3\u675f\u65f6\u95f4");
					startDatePicker.requestFocus();
					startDatePicker.requestFocusFromTouch();
					return ;
				}
			}
			
			// access is the zero-based position in the permission spinner.
			params.put("access", Integer.toString(permissionSpinner.getSelectedItemPosition()));
			// When editing, the item id is sent as footPrintId or activityId, depending on the
			// type.
			if(poi_edit){
				if(itemType==ZzItemType.FP){
					params.put("footPrintId", Long.toString(poiDetail.getId()));
				}else if(itemType==ZzItemType.ACT){
					params.put("activityId", Long.toString(poiDetail.getId()));
				}
				
				params.put("isPhotoDeleted",Boolean.toString(is_photo_deleted));
			}
			
			FormFile file = null;
			// A photo is attached only when one is present and the user changed it during this
			// session.
			if(photos!=null && is_photo_edited){
				   ByteArrayOutputStream out = new ByteArrayOutputStream();
				   ImageUtil.compress(photos, Bitmap.CompressFormat.JPEG, out);
				   file = new FormFile("myfile.jpg",out.toByteArray(),"uploadFile","image/jpeg");
			}

			
			// Matched by dismissDialog on both paths of OnNetFinish. The dialog cannot be
			// cancelled, so it stays up until the request reports back.
			showDialog(ZzConstants.PROGRESS_DIALOG_KEY); 
			// Converts the E6 GeoPoint to a Latlng before the coordinate correction.
			Latlng latlng = GeoUtils.toLatlng(itemPosition);
			
			// the server expects WGS-84 coordinates
			latlng = GeoUtils.correctToWgs84Sync(latlng);

			// The coordinates are sent as decimal strings built by concatenating each double with
			// an empty string.
			params.put("itemLat",latlng.getLat()+"");
			params.put("itemLon", latlng.getLng()+"");
			
			NetWork net = new NetWork(this);
			net.setListener(this);
			net.startNetWork(url, params, file);
		} 
		else 
		{
			ZzUtil.toastSomthing(this, "\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
		}
	}

    /**
     * Returns the live bitmap, which may be null and is recycled whenever a new photo replaces it.
     */
    public Bitmap getPhotos() {
		return photos;
	}
    
    /**
     * With a nonzero mainId, the back key is always consumed and replaced by a quit confirmation.
     * Otherwise the default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if(keyCode==KeyEvent.KEYCODE_BACK && mainId !=0)
		{
			processBackKey(keyCode,event);
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
    /**
     * Confirming quit cleans up and finishes the main activity, stops location updates, finishes
     * this screen and kills the process through the main activity. onKeyDown ignores the boolean
     * this returns.
     */
    public boolean processBackKey(int keyCode,KeyEvent event) 
    {
		boolean result=true;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			result = false;
			AlertDialog.Builder dialog =new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.quit_zozou_prompt));
			dialog.setIcon(R.drawable.notification_icon);
			dialog.setTitle(getString(R.string.quit_zozou));
			dialog.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					ZzMain main = SysConfig.getMainActivity();
					main.clean();
					main.finish();
			    	MyLocationManager.getLocationManager(getApplicationContext()).stopUpdateLocation();
					CreateItemActivity.this.finish();
					ZzUtil.killProcess(main);
				}
				
			});
			dialog.setNegativeButton(getString(R.string.cancel),null);
			dialog.show();
			
		}
		return result;
    }

	/**
	 * Delivers the existing photo loaded by setview. It is shown only if the user has not already
	 * picked a new one; otherwise it is recycled at once. is_photo_edited stays false, so this
	 * photo is never re-uploaded.
	 */
	@Override
	public void OnImageFinish(Bitmap bmp) {
		if(!is_photo_edited){
			photos = bmp;
			takePhotoButton.setImageBitmap(photos);
		}else{
			bmp.recycle();
		}
	}
}
