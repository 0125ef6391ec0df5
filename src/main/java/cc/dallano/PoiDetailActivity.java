/*
 * Shows the detail page of one map item, either a footprint or an activity, and lets the user
 * comment on it, reply to or edit comments, join or leave an activity, and open its map, photo,
 * owner profile or joiner list. The owner can also edit the item. onCreate either fetches the item
 * JSON from a URL or takes JSON passed in the intent, and setViews parses it into poiDetail and
 * binds every view and click listener. Each network call stores its kind in networkType before
 * starting, and OnNetFinish switches on that field to route the response. A progress dialog spans
 * each request, and location updates keep the distance on the map button current.
 */
package cc.dallano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.dallano.common.SysConfig;
import cc.dallano.constant.ActivityRequestType;
import cc.dallano.constant.CommentType;
import cc.dallano.constant.NetworkRequestType;
import cc.dallano.constant.RespCodes;
import cc.dallano.constant.ZzConstants;
import cc.dallano.constant.ZzItemType;
import cc.dallano.core.Comment;
import cc.dallano.core.ImageManager;
import cc.dallano.core.PoiDetail;
import cc.dallano.core.PoiItem.PoiItemType;
import cc.dallano.core.PublishComment;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.map.MyLocationManager;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.ZzUtil;

import com.google.android.maps.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own network listener, comment publisher and location listener, so request results
 * and location fixes all come back to this instance.
 */
public class PoiDetailActivity extends Activity implements NetWorkListener,PublishComment,LocationListener {
	/**
	 * Parsed item on screen. It stays null until setViews succeeds, and the click listeners that
	 * read it are only attached after parsing succeeds.
	 */
	private PoiDetail poiDetail;
	/**
	 * Replaced in onCreate by the URL extra, which is null when the page was opened with JSON
	 * instead, so requestPoiDetail then does nothing.
	 */
	private String url = "";
	public static final String URL = "url";
	public static final String JSON_OBJECT = "jsonobject";
	/**
	 * Comment row last submitted for editing. When the server confirms the edit, OnNetFinish
	 * writes editContent into this row's text view, so the list changes without reloading the
	 * comments.
	 */
	View	editView = null;
	String		editContent = "";
	
	/**
	 * Opens the owner's profile, passing the numeric owner id as a string extra.
	 */
	private OnClickListener mClickOwner = new OnClickListener()
    {
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			Intent i = new Intent(PoiDetailActivity.this, PersonalInfoActivity.class);
			i.putExtra("id", Long.toString(poiDetail.getOwnerId()));
			startActivity(i);
		}
    };
    
    /**
     * Passes the original-size photo URL to the viewer. A null or empty URL makes the click do
     * nothing.
     */
    private OnClickListener mClickPhoto = new OnClickListener()
    {
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			Intent i = new Intent(PoiDetailActivity.this, ViewPoiPhoto.class);
			String url = poiDetail.getOriPhotoUrl();
			if (url != null && url.length() > 0) {
				i.putExtra("url", url);
				
				startActivity(i);
			}
		}
    };

    /**
     * Started for a result so that onActivityResult can read back the joiner count and the user's
     * participation after the list screen closes.
     */
    private OnClickListener mClickJoinNum = new OnClickListener(){
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			Intent i = new Intent(PoiDetailActivity.this, ViewJoinerActivity.class);
			i.putExtra("id", Long.toString(poiDetail.getId()));
			startActivityForResult(i,ActivityRequestType.REQCODE_ACTIVITY_JOINER);
		}
    };
    
    /**
     * Sends type "0" when the user already takes part and "1" otherwise. The local participation
     * flag is flipped only later, in updateSignCondition, once the server reports success.
     */
    private OnClickListener mClickSignUp = new OnClickListener(){
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			Map<String,String> params = new HashMap<String,String>();
			params.put("activityId",Long.toString(poiDetail.getId()));
			String type;
			if( poiDetail.getIsAParticipant() == true)
				type = "0";
			else
				type = "1";
			params.put("type", type);
			NetWork network = new NetWork(PoiDetailActivity.this);
			network.setListener(PoiDetailActivity.this);
			// Set before starting the request so that OnNetFinish routes the reply to
			// updateSignCondition.
			networkType = NetworkRequestType.REQUEST_JOIN_ACTIVITY;
			network.startNetWork(SysConfig.getJoinActivityUrl(),params);
		}
    };

    /**
     * Kind of the most recently started request. It is overwritten by every new request, and
     * OnNetFinish and the error dialog read it.
     */
    int networkType;
    /**
     * Kept as a field because updateComments shows or hides it after each comment refresh.
     */
    Button moreCommentButton;
    
    private OnClickListener mClickMap = new OnClickListener()
    {
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			Intent i = new Intent(PoiDetailActivity.this, ShowPoiMapActivity.class);
        	
        	// getCorrectedPointSync may return null, and then the raw item point is used. The same
        	// fallback is applied to the user's own position below, and both go to the map screen
        	// as microdegree ints.
        	GeoPoint pos = new GeoPoint(poiDetail.getLat(), poiDetail.getLng());
        	GeoPoint temp = GeoUtils.getCorrectedPointSync(pos);
        	GeoPoint correctPoi;
        	if ( temp != null )
        		correctPoi = temp;
        	else
        		correctPoi = pos;
        	i.putExtra("lat", correctPoi.getLatitudeE6());
        	i.putExtra("lon", correctPoi.getLongitudeE6());
        	i.putExtra("type", poiDetail.getType());
			
			// The current fix from the shared location manager becomes the "mypos" extras, so the
			// map can show the user next to the item.
			Location location = MyLocationManager.getLocationManager(PoiDetailActivity.this).getLocation();
    		pos = GeoUtils.getPoint(location.getLatitude(), location.getLongitude());
    		temp = GeoUtils.getCorrectedPointSync(pos);
    		if ( temp == null )
    			temp = pos;
    		i.putExtra("mypos_lat", temp.getLatitudeE6());
    		i.putExtra("mypos_lng", temp.getLongitudeE6());
        	
        	startActivity(i);
		}
    };

    private OnClickListener mClickEdit = new OnClickListener()
    {
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			// Footprints open the footprint editor and every other type opens the activity editor.
			// That choice also decides below whether start and end times are sent.
			int i = ZzItemType.FP;
			if ( poiDetail.getType() == PoiItemType.Footprint )
    			i = ZzItemType.FP;
    		else
    			i = ZzItemType.ACT;
    		Intent editIntent = ZzUtil.getEditItemIntent(PoiDetailActivity.this, i);
    		editIntent.putExtra("poi_title", poiDetail.getTitle());
    		editIntent.putExtra("poi_id", poiDetail.getId());
    		editIntent.putExtra("poi_description", poiDetail.getDiscription());
    		
    		// The editor gets the corrected position when one is available, otherwise the raw
    		// stored position.
    		GeoPoint gp = GeoUtils.getCorrectedPointSync(new GeoPoint(poiDetail.getLat(), poiDetail.getLng()));
    		if ( gp == null )
    			gp = new GeoPoint(poiDetail.getLat(), poiDetail.getLng());
    		editIntent.putExtra("poi_lat", gp.getLatitudeE6());
    		editIntent.putExtra("poi_lng", gp.getLongitudeE6());
    		editIntent.putExtra("poi_photo", poiDetail.getPhotoUrl());
    		editIntent.putExtra("poi_permission", poiDetail.getPermission());
    		
    		if( i == ZzItemType.ACT ){
    			editIntent.putExtra("poi_start", poiDetail.getStartTimeStr());
        		editIntent.putExtra("poi_end", poiDetail.getEndTimeStr());
    		}
			startActivityForResult(editIntent, ActivityRequestType.REQCODE_POI_EDIT);
		}
    };
    
    /**
     * Rejects a comment that is empty after trimming with a toast. Otherwise it picks the comment
     * type from the item type and publishes with a null replyId, which marks a top-level comment
     * and makes publish close the keyboard of the main input box.
     */
    private OnClickListener mClickPublishComment = new OnClickListener()
    {
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			EditText edit = (EditText)PoiDetailActivity.this.findViewById(R.id.poi_comment_edit);
			String content = edit.getText().toString().trim();
			if ( content == null || content.length() <= 0 ) {
				Context context = getApplicationContext();
				Toast.makeText(context, context.getString(R.string.comment_is_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			int type = CommentType.FP_COMMENT;
			if ( poiDetail.getType() == PoiItemType.Activity )
				type = CommentType.ACT_COMMMENT;
			publish(type, Long.toString(poiDetail.getId()),SysConfig.getUserId(getApplicationContext()),content,null);
		}
    };
    
    /**
     * Clears focus from the comment box before fetching the next page from the URL that the parsed
     * comment data supplies.
     */
    private OnClickListener mClickMoreComments = new OnClickListener()
    {
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			EditText edit = (EditText)PoiDetailActivity.this.findViewById(R.id.poi_comment_edit);
			if ( edit != null)
				edit.clearFocus();
			PoiDetailActivity.this.getMoreComment(poiDetail.getItemComment().getMoreCommentUrl());
		}
    };
    
    /**
     * The avatar's tag holds the comment owner's id, set in updateComments. A null or empty tag
     * means no profile is opened.
     */
    private OnClickListener commentPersonalListener = new OnClickListener()
    {
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			if ( v != null ) {
				String id = (String)v.getTag();
				if ( id != null && id.length() > 0 ) {
		    		Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.setClass(PoiDetailActivity.this, PersonalInfoActivity.class);
					bundle.putString("id", id);
					intent.putExtras(bundle);
					startActivity(intent);
				}
	    	}
		}
    };
    
    private OnClickListener commentReplyListener = new OnClickListener()
    {
		public void onClick(View v) {
			v.requestFocus();
			v.requestFocusFromTouch();
			if ( v != null ) {
				// The tag is the two-element array built in updateComments. Element 0 is the reply
				// target or the comment id, and element 1 is the publisher's nick or the "@edit"
				// marker.
				String commentParam[] = (String[])v.getTag();
				final String replyId = commentParam[0];
				String nick = commentParam[1];
				if ( replyId != null && replyId.length() > 0 ) {
					AlertDialog dlg;
					final EditText input;
					final LayoutInflater factory = LayoutInflater.from(PoiDetailActivity.this);
		            final View replyView = factory.inflate(R.layout.replydlg, null);
		            
		            final TextView replyid = (TextView)replyView.findViewById(R.id.replyid);
		            input = (EditText)replyView.findViewById(R.id.replycontent);
		            AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(PoiDetailActivity.this);
		            dlgbuilder.setView(replyView);
		            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		// close keyboard
        					InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
        					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		            	}
		            };
		            // Any nick other than the edit marker opens a reply dialog, and the marker
		            // opens an edit dialog filled with the current text.
		            if ( !nick.equalsIgnoreCase("@edit") ) {
		            	final String prefix = "回复" + nick + "：";
			            replyid.setText(prefix);
			            dlg = dlgbuilder.setPositiveButton("回复", new DialogInterface.OnClickListener() {
			            	// reply a comment
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	// The prefix shown above the input is also prepended to the sent
			                	// text, so the stored reply starts with the addressee's name. The
			                	// comment owner's id goes to publish as replyId.
			                	String reply = prefix + input.getText().toString().trim();
			                	int type = CommentType.FP_COMMENT;
			        			if ( poiDetail.getType() == PoiItemType.Activity )
			        				type = CommentType.ACT_COMMMENT;
			        			// close keyboard
	        					InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
	        					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			        			PoiDetailActivity.this.publish(type, 
			        					Long.toString(poiDetail.getId()),
			        					SysConfig.getUserId(getApplicationContext()),
			        					reply, replyId);
			                }
			            })
			            .setNegativeButton("取消", cancel).create();
		            }
		            else {
		            	replyid.setText("编辑留言：");
		            	// v is the clicked row layout, so its own comment text view supplies the
		            	// wording to pre-fill. The row is remembered below so it can be updated
		            	// after success.
		            	TextView txt = (TextView) v.findViewById(R.id.comment_texts);
		            	if (txt != null) {
		            		input.setText(txt.getText());
		            	}
		            	dlg = dlgbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		            		// modify a comment
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	editContent= input.getText().toString().trim();
			                	// close keyboard
        						InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
        						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			                	editView = v;
			                	// Edit mode passes null owner and publisher because publish's edit
			                	// branch sends only the comment id and the new content.
			                	PoiDetailActivity.this.publish(CommentType.EDIT_COMMMENT, null, null,editContent,replyId);
			                }
			            })
			            .setNegativeButton("取消", cancel).create();
		            }
		            // The large negative y offset pushes the dialog toward the top of the screen.
		            // ADJUST_RESIZE shrinks the window when the keyboard appears, and STATE_HIDDEN
		            // stops the keyboard from opening by itself.
		            LayoutParams lp = dlg.getWindow().getAttributes();
		            lp.y= -1000;
		            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		            dlg.show();
				}
	    	}
		}
    };

   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch(requestCode){
    	  case ActivityRequestType.REQCODE_ACTIVITY_JOINER:
    		  if(resultCode == RESULT_OK){
    			  // If the count can't be parsed, the catch leaves the loop early and both buttons
    			  // keep their old text. Otherwise both buttons are redrawn from the returned
    			  // values.
    			  String str = data.getExtras().getString("joinNum");
    			  try{
    				  poiDetail.setJoinNum(Integer.parseInt(str));
    				  poiDetail.setIsAParticipant(data.getExtras().getBoolean("isAParticipant"));
    			  }catch(Exception e){
    				  break;
    			  }
    			  Button  btn = (Button)findViewById(R.id.poi_btn_joiners);
    			  btn.setText(Integer.toString(poiDetail.getJoinNum()) + "人");
    			  Button btn1 = (Button)findViewById(R.id.poi_btn_signup);
    			  if( poiDetail.getIsAParticipant() == true ) btn1.setText(R.string.signout);
    			  else btn1.setText(R.string.signup);
    		  }
    		  break;
    	  case ActivityRequestType.REQCODE_POI_EDIT:
    		  if ( resultCode == RESULT_OK ) {
    			  try {
        			  // The editor returns the item's new JSON. setViews rebuilds the whole page
        			  // from it, and a false result or an exception falls through to the generic
        			  // error dialog.
        			  String json = data.getExtras().getString(JSON_OBJECT);
        			  JSONObject jsonobj = new JSONObject(json);
        			  if ( jsonobj != null && setViews(jsonobj) == true)
        				  break;
        		  } catch (Exception e) {
        			  e.printStackTrace();
        		  }
        		  new AlertDialog.Builder(this)
				      .setMessage("参数错误")
				      .setNeutralButton("OK", mClickErrorDialog)
				      .show();
    		  }
    		  break;
    	  default:
    		  break;
    	}
    }
    
    /**
     * Used both by onCreate and by the retry button in OnNetFinish's failure dialog.
     */
    private void requestPoiDetail() {
    	if ( url != null ) {
    		NetWork network = new NetWork(this);
			network.setListener(this);
			network.setUrl(url, null);
			networkType = NetworkRequestType.REQUEST_POI_DETAIL;
			network.startNetWork();
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
	        // load page from url
        	url = getIntent().getExtras().getString(URL);
	        if ( url != null ) {
	        	requestPoiDetail();
	        	return;
	        }
	        // load page from json already loaded
        	String json = getIntent().getExtras().getString(JSON_OBJECT);
        	JSONObject jsonobj = new JSONObject(json);
        	if ( jsonobj != null && setViews(jsonobj) == true) {
        		// The optional sync to Sina Weibo runs only after the page was bound successfully.
        		// A failed sync shows a toast and leaves the page open.
        		if ( getIntent().getExtras().getBoolean("sync") == true ) {
        			if ( !ZzUtil.syncToSinaWeibo(this, poiDetail) )
        				ZzUtil.toastSomthing(this, "同步失败，请设置微博账户");
        		}
        		return; 
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        new AlertDialog.Builder(this)
	      .setMessage("参数错误")
	      .setNeutralButton("OK", mClickErrorDialog)
	      .show();
    }
    
    /**
     * Reads only the new count from the server reply and inverts the participation flag locally,
     * so the flag stays right only if each successful request toggles the state. On a JSON error
     * nothing changes.
     */
    private void updateSignCondition(String content){
    	try {
			JSONObject joinResult = new JSONObject(content);
			poiDetail.setJoinNum(joinResult.getInt("joinNum"));
			poiDetail.setIsAParticipant(!poiDetail.getIsAParticipant()); //set opposite
			
			Button  btn = (Button)findViewById(R.id.poi_btn_joiners);
			btn.setText(Integer.toString(poiDetail.getJoinNum()) + "人");
			// change "signup" to "signout" or change "signout" to "signup"
			Button btn1 = (Button)findViewById(R.id.poi_btn_signup);
			if( poiDetail.getIsAParticipant() == true )
				btn1.setText(R.string.signout);
			else
				btn1.setText(R.string.signup);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * 获得一条记录详情的信息，包括评论
     */
    private boolean setViews(JSONObject obj) {
    	// Registered before parsing so that distance updates begin with the page, and undone right
    	// away when parsing fails.
    	MyLocationManager.getLocationManager(getApplicationContext()).registerListner(this.getClass().getName(), this);
    	poiDetail = PoiDetail.parseFromJson(obj);
    	if ( poiDetail == null ) {
    		// No detail to measure a distance to, so no location updates either.
    		MyLocationManager.getLocationManager(getApplicationContext()).unregisterListner(this.getClass().getName());
    		new AlertDialog.Builder(this)
		      .setMessage("数据解析错误")
		      .setNeutralButton("OK", mClickErrorDialog)
		      .show();
    		return false;
    	}
    	else {
	    	// load all views
	    	setContentView(R.layout.poi_detail);
	    	//description photo and time
	        TextView tv = (TextView)findViewById(R.id.poi_time);
	        tv.setText(poiDetail.getCreateTime());
	        
	        ImageView poiPhotoView = (ImageView)findViewById(R.id.poi_photo);
	        // A placeholder drawable is shown first, and ImageManager replaces it with the
	        // downloaded bitmap. Without a photo, the image and its triangle decoration are
	        // removed from the layout.
	        if ( poiDetail.getPhotoUrl() != null && poiDetail.getPhotoUrl().length() > 0 ) {
	        	// load photo
	        	poiPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.loading));	// set temporary photo
	        	ImageManager.getImgManager(this).GetBitmap(poiPhotoView, poiDetail.getPhotoUrl());
	        	poiPhotoView.setOnClickListener(mClickPhoto);	// click listener for view photo
	        }
	        else {		// no photo, hide photo views
	        	poiPhotoView.setVisibility(View.GONE);
	        	ImageView imgtrangle = (ImageView)findViewById(R.id.poi_photo_trangle);
	        	imgtrangle.setVisibility(View.GONE);
	        }
	        
	        // description owner photo
	        if ( poiDetail.getOwnerPhotoUrl() != null ) {
	        	ImageView ownerPhotoView = (ImageView)findViewById(R.id.poi_ownerphoto);
	        	ownerPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.unknown));	// set temporary photo
	        	ImageManager.getImgManager(this).GetBitmap(ownerPhotoView, poiDetail.getOwnerPhotoUrl());
	        	ownerPhotoView.setOnClickListener(mClickOwner);	// click listener for check personal information
	        }
	        
	        // description title
	        tv = (TextView)findViewById(R.id.poi_name);
	        tv.setText(poiDetail.getTitle());
	        
	        // description owner name
	        tv = (TextView)findViewById(R.id.poi_author_name);
	        tv.setText(poiDetail.getOwner());
	        
	        // description detail
	        tv = (TextView)findViewById(R.id.poi_description);
	        tv.setText(poiDetail.getDiscription());
	        
	       //  view map button
	        Button btn = (Button)findViewById(R.id.poi_btn_map);
	        btn.setOnClickListener(mClickMap);
	        
	        // edit button
	        btn = (Button)findViewById(R.id.poi_btn_edit);
	        // The edit button becomes visible only when the logged-in user's id string equals the
	        // owner id, ignoring case.
	        if ( SysConfig.getUserId(this).equalsIgnoreCase(Long.toString(poiDetail.getOwnerId()))) {
	        	btn.setOnClickListener(mClickEdit);
	        	btn.setVisibility(View.VISIBLE);
	        }
	        // Sets the initial distance text from the last known fix, before any location update
	        // arrives.
	        updateDistance(MyLocationManager.getLocationManager(getApplicationContext()).getLocation());
	        
	        // activity join setting
	        if ( poiDetail.getType() == PoiItemType.Activity) {
		        // description time range
		        tv = (TextView)findViewById(R.id.poi_starttime);
		        tv.setVisibility(View.VISIBLE);
		        // Start and end are parsed with the app's time format and shown as month-day
		        // hour:minute joined by a separator. If either fails to parse, the server's own
		        // duration text is shown instead.
		        SimpleDateFormat formatter2 = new SimpleDateFormat("MM-dd HH:mm");
		        try {
        			Date date = ZzConstants.TIME_FORMAT.parse(poiDetail.getStartTimeStr());
			        String start = formatter2.format(date);
        			date = ZzConstants.TIME_FORMAT.parse(poiDetail.getEndTimeStr());
        			String end = formatter2.format(date);
			        tv.setText(start + " 至 " + end);
        		} catch (Exception e) {
        			e.printStackTrace();
        			tv.setText(poiDetail.getDurationTime());
        		}
		        // add join nums
		        btn = (Button)findViewById(R.id.poi_btn_joiners);
		        // The count gets a fixed suffix, so a count of 5 shows as "5人".
		        String num = Integer.toString(poiDetail.getJoinNum());
			    btn.setText(num + "人");
			    btn.setVisibility(View.VISIBLE);
			    btn.setOnClickListener(mClickJoinNum);
			    
			    // change "signup" to "signout" or change "signout" to "signup"
			    btn = (Button)findViewById(R.id.poi_btn_signup);
			    if( poiDetail.getIsAParticipant() == true )
			    	btn.setText(R.string.signout);
			    else
			    	btn.setText(R.string.signup);
			    
			    btn.setVisibility(View.VISIBLE);
			    btn.setOnClickListener(mClickSignUp);
	        }
	        
	        // publish comment
	        btn = (Button)findViewById(R.id.poi_btn_comment);
	        btn.setOnClickListener(mClickPublishComment);
	        
	        // more comments listener
	        moreCommentButton = (Button)findViewById(R.id.poi_btn_morecomment);
	        moreCommentButton.setOnClickListener(mClickMoreComments);
	        
	        // fill in comments
	        updateComments();
	        // Focus ends on the map button so the comment box does not start focused with the
	        // keyboard up.
	        EditText commentText = (EditText)findViewById(R.id.poi_comment_edit);
	        commentText.clearFocus();
	        Button btn3 = (Button)findViewById(R.id.poi_btn_map);
	        btn3.requestFocus();
	        btn3.requestFocusFromTouch();
	        return true;
	    }
    }
    
    /**
     * update comments
     */
    private void updateComments() {
    	// A null list leaves the current rows untouched. Otherwise every row is removed and
    	// rebuilt from the full list, so repeated calls never duplicate rows.
    	ArrayList<Comment> comments = poiDetail.getItemComment().getComments();
    	if ( comments != null ) {
	        LinearLayout layoutComment = (LinearLayout)findViewById(R.id.poi_layout_comment);
	        layoutComment.removeAllViews();
	        for ( int i = 0; i < comments.size(); i++ ) {
	        	Comment comment = comments.get(i);
	        	if ( comment != null ) {
		        	LayoutInflater myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        	// current comment content
		        	View view;
		           	// Rows alternate between two layouts by position: index 0 uses
		           	// layout_comment2, index 1 uses layout_comment1, and so on.
		           	if ( i % 2 == 0 )
		           		view = myInflater.inflate(R.layout.layout_comment2, null);
		           	else
		           		view = myInflater.inflate(R.layout.layout_comment1, null);
		           	TextView commentTextView = (TextView)view.findViewById(R.id.comment_texts);
		           	commentTextView.setText(comment.getContent());
		           	
		           	// get avatar image of publisher
		           	ImageView commentImageView = (ImageView)view.findViewById(R.id.comment_avatar);
		           	commentImageView.setImageDrawable(getResources().getDrawable(R.drawable.loading));	// set temporary
		           	String avaterUrl = comment.getPublisherPhotoUrl();
		           	
		        	// current comment publisher and time
		           	TextView commentAuthor_and_time = (TextView)view.findViewById(R.id.author_and_time);
		           	commentAuthor_and_time.setText(comment.getPublisher() + "   " + comment.getTime());	
		           	
		           	// load avatar image of publisher
		           	if ( avaterUrl != null )
		           		ImageManager.getImgManager(this).GetBitmap(commentImageView, avaterUrl);
		           	// add click listener for avatar
		           	commentImageView.setTag(comment.getOwnerId());
		           	commentImageView.setOnClickListener(commentPersonalListener);
		        	
		        	// add click listener for current comment
		           	RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.comment_layout);
		           	String commentParam[] = new String[2];
		           	// The current user's own comments open the edit dialog with the comment id.
		           	// Anyone else's open the reply dialog with the owner id and nick.
		           	if ( SysConfig.getUserId(this).equalsIgnoreCase(comment.getOwnerId()) ){//edit a comment
		           		commentParam[0] = comment.getId();
		           		commentParam[1] = "@edit";
		           	}
		           	else {//reply the comment
		           		commentParam[0] = comment.getOwnerId();
		           		commentParam[1] = comment.getPublisher();
		           	}
		           	rl.setTag(commentParam);
	           		rl.setOnClickListener(commentReplyListener);
		           	
		           	layoutComment.addView(view);
	        	}
	        }
	        // The more-comments button is shown with its server-supplied label only when the
	        // comment data says more pages exist.
	        if ( poiDetail.getItemComment().isHasMoreComment() == true ) {
	        	moreCommentButton.setVisibility(View.VISIBLE);
	        	moreCommentButton.setText(poiDetail.getItemComment().getMoreCommentsText());
	        }
	        else
	        	moreCommentButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * remove commentsbitmap
     */
    private void clearCommentsBitmap(){
    	// Drops each comment avatar's drawable so the bitmaps are no longer held by the views.
    	// onDestroy calls it after the page's two other images are cleared.
    	LinearLayout layoutComment = (LinearLayout)findViewById(R.id.poi_layout_comment);
    	if ( layoutComment != null ) {
	        for ( int i = 0; i < layoutComment.getChildCount(); i++ ) {
	           	ImageView commentImageView = (ImageView)layoutComment.getChildAt(i).findViewById(R.id.comment_avatar);
	           	if ( commentImageView != null ) {
		           	commentImageView.setImageDrawable(null);
	           	}
	        }
    	}
    }
    
	public void OnNetFinish(int errCode, Object param) {
		// dismissDialog throws IllegalArgumentException when the dialog was never shown, so the
		// call is wrapped.
		try {
			dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Only a failed detail load is reported, with retry and cancel. The cancel listener closes
		// the page because networkType is still the detail request. Other failed requests just end
		// the progress dialog.
		if ( errCode != NetWorkErrCode.NETWORK_ERRCODE_NONE ) {
			if ( networkType == NetworkRequestType.REQUEST_POI_DETAIL ){
				new AlertDialog.Builder(this)
				      .setMessage(NetWorkErrCode.getErrStr(errCode))
				      .setPositiveButton(this.getString(R.string.retry),  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							requestPoiDetail();
						}
					  })
				      .setNegativeButton(this.getString(R.string.cancel), mClickErrorDialog)
				      .show();
			}
		}
		else {
			NetworkObj obj = (NetworkObj)param;
			String jsonResult = HttpUtil.convertByteToString(obj.getData());
			// The raw bytes are decoded to text and parsed into a result code and a content
			// string. A null result means the reply could not be understood.
			NetworkResult result = HttpUtil.processToNetworkResutlt(jsonResult);
			String content = "";
			if ( result != null ) {
				int res = result.getResultCode();
				switch (networkType) {
				case NetworkRequestType.REQUEST_PUBLISH_COMMENT:
					if ( result.getResultCode() == RespCodes.SAVE_NEW_COMMENT_SUC ) {
						onPublishFinish(result.getResultContent());
					}
					else
						ZzUtil.promptNetworkResponseCode(result, this);
					break;
				case NetworkRequestType.REQUEST_MORE_COMMENT:
					if ( result.getResultCode() == RespCodes.GET_MORE_COMMENTS_SUC ) {
						// Paged comments are re-parsed with false, while a newly published comment
						// uses true in onPublishFinish. The REQUEST_COMMENT branch below handles
						// its reply the same way.
						poiDetail.reparseCommentFromJson(result.getResultContent(), false);
						updateComments();
					}
					else
						ZzUtil.promptNetworkResponseCode(result, this);
					break;
				case NetworkRequestType.REQUEST_POI_DETAIL:
					try {
						if ( res == RespCodes.GET_ACT_DETAIL_SUC || res == RespCodes.GET_FP_DETAIL_SUC ) 
						{
							content = result.getResultContent();
							JSONObject jsonobj = new JSONObject(content);
		        			// setViews shows its own dialog when parsing fails, so its return
		        			// value is not checked here.
		        			setViews(jsonobj);
						}
						else
							ZzUtil.promptNetworkResponseCode(result, this);
					} catch (JSONException e) {
						new AlertDialog.Builder(this)
						      .setMessage("数据解析错误")
						      .setNeutralButton("OK", mClickErrorDialog)
						      .show();
					}
					break;
				case NetworkRequestType.REQUEST_JOIN_ACTIVITY:
					// send message to server success, modify sign condition
					if(result.getResultCode() == RespCodes.JOIN_OR_QUIT_ACT_SUC){
						// The prompt reads the flag after updateSignCondition flipped it, so a
						// true flag means the user has just joined.
						updateSignCondition(result.getResultContent());
						String operationPrompt;
						if ( poiDetail.getIsAParticipant() )
							operationPrompt = getString(R.string.success_join_activity);
						else
							operationPrompt = getString(R.string.success_cancel_activity);
						Toast.makeText(this, operationPrompt, Toast.LENGTH_SHORT).show();
					}
					else
						ZzUtil.promptNetworkResponseCode(result, this);
					break;
				case NetworkRequestType.REQUEST_COMMENT:
					if ( res == RespCodes.GET_MORE_COMMENTS_SUC ) {
						poiDetail.reparseCommentFromJson(result.getResultContent(), false);
						updateComments();
					}
					else
						ZzUtil.promptNetworkResponseCode(result, this);
					break;
				case NetworkRequestType.REQUEST_EDIT_COMMENT:
					if ( result.getResultCode() == RespCodes.MODIFY_COMMENT_SUC ) {
						/**
						 * 将编辑后的comment 以text的形式显示在edit view上
						 */
						if(editView != null){
							TextView commentTextView = (TextView)editView.findViewById(R.id.comment_texts);
							  if (commentTextView != null){
								  commentTextView.setText(editContent);
							  }
							  ZzUtil.toastSomthing(this, "留言修改成功");
						}
					}
					else
						ZzUtil.promptNetworkResponseCode(result, this);
					break;
				}
			}
			else {//返回信息非法，剔除加载框
				// Second dismissal attempt for an unreadable reply. The catch absorbs the
				// exception when the dialog is already gone.
				try {
					dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Every NetWork request in this page shows the same progress dialog while it runs.
	 */
	public void OnNetStart(int errCode, Object param) {
		showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // The progress dialog is not cancelable, so the user waits until OnNetFinish dismisses it.
        // Unknown ids return null.
        case ZzConstants.PROGRESS_DIALOG_KEY:	// waiting dialog
        	dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.request_please_wait));
			((ProgressDialog)dialog).setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
        default:
        	break;
        }
        return null;
    }
    
	@Override
    protected void onDestroy() {
    	// Unregisters under the same class-name key used in setViews. The views looked up below
    	// are null when setViews never ran, hence the null checks.
    	MyLocationManager.getLocationManager(getApplicationContext()).unregisterListner(this.getClass().getName());
    	
    	ImageView poiPhotoView = (ImageView)findViewById(R.id.poi_photo);
    	if ( poiPhotoView != null ) {
    		poiPhotoView.setImageDrawable(null);
    	}
    	
        ImageView ownerPhotoView = (ImageView)findViewById(R.id.poi_ownerphoto);
        if ( ownerPhotoView != null )
        ownerPhotoView.setImageDrawable(null);
        
    	clearCommentsBitmap();
    	super.onDestroy();
    }

	/**
	 * Clears and unfocuses the comment box, merges the server's reply into the comment data, and
	 * then redraws the list.
	 */
	public void onPublishFinish(String result) {
		EditText edit = (EditText)PoiDetailActivity.this.findViewById(R.id.poi_comment_edit);
		edit.setText("");
		edit.clearFocus();
		
		poiDetail.reparseCommentFromJson(result, true);
		updateComments();
	}

	public void publish(int type, String ownerId, String publisherId,
			String content, String replyId) {
		// Only the main comment button passes a null replyId. The dialog handlers close the
		// keyboard themselves, using their own input field.
		if (replyId == null) {
			// close keyboard
			EditText text = (EditText)findViewById(R.id.poi_comment_edit);
			InputMethodManager imm = (InputMethodManager)getSystemService
                (Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		}
		
		NetWork network = new NetWork(this);
		network.setListener(this);
		Map<String,String> params = new HashMap<String,String>();
		String url;
		// New comments and replies send the item id, type and publisher, plus replyId only for
		// replies. Edits send only the comment id. Both branches then add the content.
		if(type != CommentType.EDIT_COMMMENT){
			params.put("id", ownerId);
			// The int type is turned into its decimal string, so CommentType values travel as text
			// parameters.
			params.put("type", type+"");
			params.put("publisherId", publisherId);
			if( replyId != null){//when this is a replycomment
				params.put("replyId", replyId);
			}
			networkType = NetworkRequestType.REQUEST_PUBLISH_COMMENT;
			url = SysConfig.getPublishCommentUrl();
		}
		else{
			if( replyId != null){//id of the comment being edited
				params.put("commentId", replyId);
			}
			networkType = NetworkRequestType.REQUEST_EDIT_COMMENT;
			url = SysConfig.getEditCommentUrl();
		}
		params.put("commentContent", content);
		network.startNetWork(url, params);
	}

	public void getMoreComment(String url) {
		NetWork network = new NetWork(this);
		network.setListener(this);
		// The next-page URL comes from the parsed comment data, and the reply is handled under
		// REQUEST_MORE_COMMENT in OnNetFinish.
		networkType = NetworkRequestType.REQUEST_MORE_COMMENT;
		network.startNetWork(url, null);
	}
	
	 /**
	  * listener of the error dialogs; closes the page when the detail could not be loaded
	  */
	 private DialogInterface.OnClickListener mClickErrorDialog = new DialogInterface.OnClickListener()
	    {
	        // Closes the page when the last request was the detail load (3) or there is no detail
	        // to show. After other errors the user stays on the page.
	        public void onClick(DialogInterface arg0, int which)
	        {
	        	if ( networkType == NetworkRequestType.REQUEST_POI_DETAIL || poiDetail == null )
	        		finish();
	        }
	    };

	    /**
	     * Measures from the current fix to the item's raw stored position, not the corrected one,
	     * and writes the formatted distance onto the map button.
	     */
	    public void updateDistance(Location location) {
	    	GeoPoint gp = GeoUtils.getPoint(location.getLatitude(), location.getLongitude());
	    	double dist = GeoUtils.distance(gp, new GeoPoint(poiDetail.getLat(),poiDetail.getLng()));
	    	
	    	Button btn = (Button)findViewById(R.id.poi_btn_map);
	        btn.setText(GeoUtils.distanceToText(dist));
	    }
	    
	    /**
	     * Each new location fix refreshes the distance text. The provider callbacks below do
	     * nothing.
	     */
	    public void onLocationChanged(Location location) {
	    	updateDistance(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
}
