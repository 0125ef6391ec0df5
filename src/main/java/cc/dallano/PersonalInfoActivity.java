/*
 * Shows a user's profile page: the viewer's own when started without extras, otherwise the user
 * whose id arrives under the "id" extra. Every server call goes through a fresh NetWork object
 * with this activity as listener. The caller first stores the request kind in networkType, and
 * OnNetFinish branches on that field to parse the reply, update the screen or offer a retry. The
 * layout is only built in updateView, after the profile reply arrives, so listeners and helpers
 * that touch views or personInfo assume that reply has come. Comments arrive with the profile,
 * while the item and friend tabs load pages lazily and track their own paging offsets.
 */
package cc.dallano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.dallano.common.PersonalFriendView;
import cc.dallano.common.PersonalItemView;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.ActivityRequestType;
import cc.dallano.constant.CommentType;
import cc.dallano.constant.MyItemType;
import cc.dallano.constant.NetworkRequestType;
import cc.dallano.constant.PreferencesConstant;
import cc.dallano.constant.RespCodes;
import cc.dallano.constant.ZzConstants;
import cc.dallano.core.Comment;
import cc.dallano.core.ImageManager;
import cc.dallano.core.ItemComments;
import cc.dallano.core.PersonalInfo;
import cc.dallano.core.PoiItem;
import cc.dallano.core.PublishComment;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.map.MyLocationManager;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.GeocodingThread;
import cc.dallano.util.ZzUtil;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends Activity implements NetWorkListener,PublishComment,LocationListener{
	/**
	 * Extra key read in onCreate and written by friendViewListener; commentPersonalListener writes
	 * the same literal key.
	 */
	public static final String PERSONAL_ID = "id";
	
	LayoutInflater myInflater;
	/**
	 * Id of the person being shown, taken from the extras or from the signed-in user; refresh and
	 * the profile retry request it again.
	 */
	String personaId;
	/**
	 * Profile model parsed from the latest profile reply; null until then, and replaced in
	 * onActivityResult after settings change.
	 */
	PersonalInfo personInfo;
	/**
	 * Kind of the most recently started request. It is a single field, so OnNetFinish reads each
	 * reply as the kind set last; every request method assigns it right before startNetWork.
	 */
	int networkType;
	Button moreCommentButton;
	LinearLayout layout;
	Resources resource;
	
	private Button viewComment;
	private Button viewFriend;
	
	private ScrollView commentScrollView;
	private ScrollView friendScrollView;
	/**
	 * True when the activity started without extras, i.e. as the signed-in user's own page;
	 * onKeyDown reads it.
	 */
	boolean isFromMainActivity;
	
	/**
	 * Number of friends already shown; -1 means the friend tab has never loaded, which makes the
	 * first tab click fetch from offset 0.
	 */
	int friendOffset = -1;

	

	/**
	 * Avatar taps: the avatar's tag holds the comment owner's id. A new instance of this activity
	 * opens for that user unless the tag is empty or it is the person already shown, compared
	 * ignoring case.
	 */
	private OnClickListener commentPersonalListener = new OnClickListener() 
	{
		
		public void onClick(View v) 
		{
			v.requestFocus();
			v.requestFocusFromTouch();
			if(v != null)
			{
				String id = (String)v.getTag();
				if(id != null && id.length() > 0 && !id.equalsIgnoreCase(personaId)){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.setClass(PersonalInfoActivity.this, PersonalInfoActivity.class);
					bundle.putString("id", id);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	};
	/**
	 * View of the comment being edited and its new text. They are kept between the edit dialog and
	 * the REQUEST_EDIT_COMMENT reply so the text can be swapped in place without reloading the
	 * comments.
	 */
	View editView = null;
	String editContent = "";
	private OnClickListener commentReplyListener =  new OnClickListener() 
	{
		
		public void onClick(final View v) 
		{
			v.requestFocus();
			v.requestFocusFromTouch();
			if(v != null)
			{
				String[] commentParam = (String[]) v.getTag();
				final String replyId = commentParam[0];
				final String nick = commentParam[1];
				if(replyId != null && replyId.length() > 0)
				{

					final LayoutInflater factory = LayoutInflater.from(PersonalInfoActivity.this);
		            final View replyView = factory.inflate(R.layout.replydlg, null);
		            TextView replyid = (TextView)replyView.findViewById(R.id.replyid);
		            final EditText input = (EditText)replyView.findViewById(R.id.replycontent);
		                        
		            AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(PersonalInfoActivity.this);
		            dlgbuilder.setView(replyView);
		            
		            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		        			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		                }
		            };
		            
		            AlertDialog dlg;
		            
		            if(!nick.equalsIgnoreCase("@edit"))
		            {
			            // The prefix shown above the input is also prepended to the sent text, so
			            // the published reply carries the addressee's nickname.
			            final String prefix = "回复"+nick+"：";
			            replyid.setText(prefix);
			            dlg = dlgbuilder.setPositiveButton("回复", 
			            		new DialogInterface.OnClickListener() 
				                {
				                    public void onClick(DialogInterface dialog, int whichButton) 
				                    {
				                    	String reply = prefix + input.getText().toString().trim();
				                    	
	
				                    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				            			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				        				
				                    	// The reply is posted on the shown person's page under the
				                    	// signed-in user's id; OnNetFinish then handles it as
				                    	// REQUEST_PUBLISH_COMMENT.
				                    	publish(CommentType.PERSONAL_COMMMENT, personInfo.getId(), SysConfig.getUserId(getApplicationContext()), reply,replyId);
				                        
				                    }
				                }).setNegativeButton("取消", cancel).create();
		            }
		            else
		            {
		            	replyid.setText("编辑留言：");
		            	
		            	// Looks up the text view inside the tapped row and copies its current text
		            	// as the starting value.
		            	TextView txt = (TextView) v.findViewById(R.id.comment_texts);
		            	if(txt != null)
		            	{
		            		input.setText(txt.getText());
		            	}
		            	
		            	dlg = dlgbuilder.setPositiveButton("确定", 
			            		new DialogInterface.OnClickListener() 
				                {
				                    public void onClick(DialogInterface dialog, int whichButton) 
				                    {
				                    	editContent = input.getText().toString().trim();
				                    	
	
				                    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				            			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				        				
				        	        	// Stored before publish so the success branch of
				        	        	// OnNetFinish can find this row again.
				        	        	editView = v;
				        	        	
				                    	// Edits send only the comment id and the new content;
				                    	// publish ignores owner and publisher for this type.
				                    	publish(CommentType.EDIT_COMMMENT, null, null, editContent,replyId);
				                        
				                    }
				                }).setNegativeButton("取消", cancel).create();
		            	
		            }
		            
		            // Keeps the keyboard hidden when the dialog opens and lets the window resize
		            // once it appears.
		            WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		            lp.softInputMode = LayoutParams.SOFT_INPUT_STATE_HIDDEN|LayoutParams.SOFT_INPUT_ADJUST_RESIZE; 		            
		            dlg.show();
				}
			}
		}
	};
	
	/**
	 * Loads the next comment page only when the current comment set provides a URL for it.
	 */
	OnClickListener moreCommentsListener = new OnClickListener(){

		@Override
		public void onClick(View v) 
		{
			if(personInfo.getComments() != null && personInfo.getComments().getMoreCommentUrl() != null)
			{
				 getMoreComment(personInfo.getComments().getMoreCommentUrl());
			}
		}
		
	};
	
	/**
	 * The mood text only reacts on the signed-in user's own page, where it opens settings for a
	 * result handled in onActivityResult.
	 */
	OnClickListener moodListener = new OnClickListener ()
	{
		public void onClick(View v) 
		{
			if(personInfo.getId().equalsIgnoreCase(SysConfig.getUserId(PersonalInfoActivity.this)))
			{
				Intent intent = new Intent();
				intent.setClass(PersonalInfoActivity.this, PersonalSettingActivity.class);
				intent.putExtra("person_parcelable", personInfo);
				startActivityForResult(intent, ActivityRequestType.REQCODE_SET_PERSONINFO);
			}
		}
	};
	
	/**
	 * The three tab listeners keep exactly one of the three scroll views visible and its button
	 * selected; tapping the tab that is already selected does nothing. The comment tab never
	 * fetches, because comments come with the profile.
	 */
	OnClickListener viewCommentListener = new OnClickListener(){
		@Override
		public void onClick(View v) 
		{
			if(!v.isSelected())
			{

				v.setSelected(true);
				viewItem.setSelected(false);
				viewFriend.setSelected(false);
				
				itemScrollView.setVisibility(View.GONE);
				friendScrollView.setVisibility(View.GONE);
				commentScrollView.setVisibility(View.VISIBLE);
				
			}
		}
			
	};
	
	OnClickListener viewItemListener = new OnClickListener(){
		@Override
		public void onClick(View v) 
		{
			if(!v.isSelected())
			{
				
				v.setSelected(true);
				viewComment.setSelected(false);
				viewFriend.setSelected(false);

				commentScrollView.setVisibility(View.GONE);
				friendScrollView.setVisibility(View.GONE);
				// First visit to the items tab (offset still -1) fetches the first page; later
				// visits reuse what is already in the container.
				if(itemOffset == -1){
					getItems(0);
				}
				
				itemScrollView.setVisibility(View.VISIBLE);
				
			}
		}
			
	};

	OnClickListener viewFriendListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if(!v.isSelected())
			{
				viewItem.setSelected(false);
				viewComment.setSelected(false);
				v.setSelected(true);
				
				itemScrollView.setVisibility(View.GONE);
				commentScrollView.setVisibility(View.GONE);
				
				if(friendOffset == -1)
				{
					getFriends(0);
				}
				friendScrollView.setVisibility(View.VISIBLE);
				
			}
		}
			
	};

	/**
	 * On someone else's page this toggles friendship. The URL is chosen from the current isFriend
	 * flag, and the local flag is only flipped when the server confirms in OnNetFinish.
	 */
	OnClickListener addFriendsListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			if(personInfo.getId().equalsIgnoreCase(SysConfig.getUserId(PersonalInfoActivity.this)))// own page: open settings
			{
				Intent intent = new Intent();
				intent.setClass(PersonalInfoActivity.this, PersonalSettingActivity.class);
				intent.putExtra("person_parcelable", personInfo);
				startActivityForResult(intent, ActivityRequestType.REQCODE_SET_PERSONINFO);
			}else{
				Map<String, String> params = new HashMap<String, String>();
				params.put("friendId", personInfo.getId());			
				NetWork network = new NetWork(PersonalInfoActivity.this);
				network.setListener(PersonalInfoActivity.this);
				networkType = NetworkRequestType.REQUEST_ADD_OR_DEL_FRIEND;
				network.startNetWork(SysConfig.getAddAndDelFriendUrl((personInfo.isFriend()?ZzConstants.DEL_FREIND:ZzConstants.ADD_FREIND)), params);
			}
		}
	};


	/**
	 * Item tags are string arrays whose first element is a MyItemType code. Footprints and
	 * activities carry an id and open the detail page built from that id and type. Statuses carry
	 * latitude and longitude in microdegrees plus a title and open a map. Other codes are ignored.
	 */
	OnClickListener itemViewListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			final String[] params = (String[])v.getTag();
			int type = Integer.parseInt(params[0]);
			switch(type)
			{
				case MyItemType.FP:
				case MyItemType.ACT:
				{
					int id = Integer.parseInt(params[1]);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					String url = SysConfig.getPoiDetailUrl(id, type);
					bundle.putString("url", url );
					
					intent.putExtras(bundle);
					intent.setClass(PersonalInfoActivity.this, PoiDetailActivity.class);
					startActivity(intent);
					
					break;
				}
				case MyItemType.MY_STATUS:
				{
					int lat = Integer.parseInt(params[1]);
					int lng = Integer.parseInt(params[2]);
					String title = params[3];
					
					Intent i = new Intent(PersonalInfoActivity.this,ShowPoiMapActivity.class);
					GeoPoint pos = new GeoPoint(lat, lng);
					// Uses the corrected point when GeoUtils returns one, otherwise the raw stored
					// point.
					GeoPoint temp = GeoUtils.getCorrectedPointSync(pos);
					GeoPoint correctPoi = (temp != null)?temp:pos;
					
					
					i.putExtra("lat", correctPoi.getLatitudeE6());
					i.putExtra("lon", correctPoi.getLongitudeE6());
					i.putExtra("status", title);
					Log.d("ZOZOU", title);
					i.putExtra("type", PoiItem.PoiItemType.Status);
					// The map also gets the viewer's current position, corrected the same way,
					// with the raw point as fallback.
					Location location = MyLocationManager.getLocationManager(PersonalInfoActivity.this).getLocation();
					GeoPoint pos2 = GeoUtils.getPoint(location.getLatitude(), location.getLongitude());
					GeoPoint temp2 =GeoUtils.getCorrectedPointSync(pos2);
					
					if(temp2 == null)
					{
						temp2 = pos2;
					}
					i.putExtra("mypos_lat", temp2.getLatitudeE6());
					i.putExtra("mypos_lng", temp2.getLongitudeE6());
					Log.d("ZOZOU", temp2.toString());
					startActivity(i);
					
					break;
				}
				
			}
		}
		
	};

	
	/**
	 * Friend rows carry the friend's id as the first tag element; each tap opens a fresh profile
	 * page for that id.
	 */
	OnClickListener friendViewListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			String []param = (String[])v.getTag();
			String id = param[0];		
			
			Intent i = new Intent(PersonalInfoActivity.this, PersonalInfoActivity.class);
			i.putExtra( PersonalInfoActivity.PERSONAL_ID,id);
			PersonalInfoActivity.this.startActivity(i);
		}
		
	};

	/**
	 * Same -1 sentinel as friendOffset, here for footprint and activity items.
	 */
	int itemOffset = -1;
	private ScrollView itemScrollView;
	private Button viewItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
     	Log.d("ZOZOU", "start PersonalInfoActivity");

     	resource = getResources();
		
		Bundle bundle=getIntent().getExtras();
		
		// With extras but no "id" entry nothing is requested, so no layout is ever set.
		if(bundle != null){
			
			this.isFromMainActivity = false;
			
			String id = bundle.getString("id");
			if(id != null)
			{
				this.personaId=id;
				requestPersonalInfo(personaId);
			}
		}else{
			this.isFromMainActivity = true;
			personaId = SysConfig.getUserId(getApplicationContext());
			// Clears the cached own profile; updateView stores the fresh one once it arrives.
			SysConfig.myInfo = null;
			requestPersonalInfo(personaId);
		}
		
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN|LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
	}
	
	/**
	 * updatePersonalInfo does nothing until updateView has run, so these lifecycle calls only
	 * refresh the tab counts on a page already built.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updatePersonalInfo();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		updatePersonalInfo();
	}

	
	/**
	 * Sends the profile request. On success OnNetFinish parses it and calls updateView; on a
	 * transport error it offers to repeat this same call.
	 */
	public void requestPersonalInfo(String personId){
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("personalId", personId);
		NetWork network = new NetWork(this);
		network.setListener(this);
		networkType = NetworkRequestType.REQUEST_PERSONAL_INFO;
		network.startNetWork(SysConfig.getPersonalPageyUrl(), params);
		
	}
	/**
	 * Fetches one page of the person's items from the given offset; parseItems appends them and
	 * advances itemOffset. Needs personInfo to be loaded.
	 */
	public void getItems(int offset){
		Map<String, String> params = new HashMap<String, String>();
		params.put("personalId", personInfo.getId());
		
		params.put("offset", Integer.toString(offset));
		NetWork network = new NetWork(this);
		network.setListener(this);
		networkType = NetworkRequestType.REQUEST_PERSONAL_ITEM;
		network.startNetWork(SysConfig.getViewPersonalAllItemsUrl(), params);
		
	}

	/**
	 * Friend counterpart of getItems, feeding parseFriends and friendOffset.
	 */
	public void getFriends(int offset){
		Map<String, String> params = new HashMap<String, String>();
		params.put("personalId", personInfo.getId());
		
		params.put("offset", Integer.toString(offset));
		NetWork network = new NetWork(this);
		network.setListener(this);
		networkType = NetworkRequestType.REQUEST_PERSONAL_FRIEND;
		network.startNetWork(SysConfig.getViewPersonalFriendsUrl(), params);
		
	}

	/**
	 * Chooses what the position line shows. On the viewer's own page it uses the live location
	 * only when that is neither the default nor taken from history, and it registers this activity
	 * for location updates either way. For others it shows the stored position only when
	 * locationPermission is 1 and the coordinates differ from the default; otherwise the line is
	 * made invisible.
	 */
	public void updatePosition(){
		
		TextView textView = (TextView)findViewById(R.id.personal_position);
		GeoPoint position = null;
		if(personInfo.getId().equalsIgnoreCase(SysConfig.getUserId(this)))
		{
			Location location = MyLocationManager.getLocationManager(getApplicationContext()).getLocation();
			
			if(location != null && !MyLocationManager.getLocationManager(PersonalInfoActivity.this).isDefault() && !MyLocationManager.getLocationManager(PersonalInfoActivity.this).isFromHistory())
			{
				position = GeoUtils.getPoint(location.getLatitude(), location.getLongitude());
			}
			else
			{
				textView.setText(getResources().getString(R.string.fail_to_read_location));
			}
			// Registered under the class name, the same key onDestroy uses to unregister.
			MyLocationManager.getLocationManager(getApplicationContext()).registerListner( this.getClass().getName(), this);
		}
		else if(personInfo.getLocationPermission() == 1)
		{
			// 39911460 / 116390942 is the default position, treated as unknown
			if(personInfo.getUserLat() != PreferencesConstant.DEFAULT_LAT || personInfo.getUserLng() != PreferencesConstant.DEFAULT_LNG)
			{
				position = new GeoPoint(personInfo.getUserLat(), personInfo.getUserLng());
			}
			else
			{
				textView.setText(getResources().getString(R.string.fail_to_read_location));
			}
		}
		else
		{
			textView.setVisibility(View.INVISIBLE);
		}
		
		if(position != null)
		{

			// The address comes back as the message object of the Handler given here, which writes
			// it into the position line.
			GeocodingThread thread = new GeocodingThread(PersonalInfoActivity.this);
			thread.startGeocoding(GeoUtils.getCorrectedPointSync(position), new Handler()
				{
					@Override
					public void handleMessage(Message msg) 
					{
						String str = (String) msg.obj;
						TextView tv = (TextView)findViewById(R.id.personal_position);
						tv.setText(str);
					}
				});
		}
	}
	
	/**
	 * Builds the whole page from personInfo. setContentView runs each time a profile reply
	 * arrives, so every view reference and listener below is fetched and attached again, and the
	 * tabs restart with comments shown.
	 */
	public void updateView()
	{
		
		setContentView(R.layout.scroll_view);
		
		moreCommentButton = (Button) findViewById(R.id.personal_info_btn_morecomment);
		moreCommentButton.setOnClickListener(moreCommentsListener);
		
		if(personInfo.getId().equalsIgnoreCase(SysConfig.getUserId(this)))
		{
			// The own profile is cached in SysConfig.myInfo so the viewer's friend count can be
			// updated later from OnNetFinish.
			SysConfig.myInfo = personInfo;
		}
		updatePosition();
		
		setPersonalNameAndSex();
		
		TextView moodView = (TextView) findViewById(R.id.personal_mood);
		// A null or empty status shows a hint, worded differently for one's own page and for
		// others.
		if(personInfo.getStatus() == null || personInfo.getStatus().length() == 0)
		{
			if(personInfo.getId().equalsIgnoreCase(SysConfig.getUserId(this)))
			{
				moodView.setText(getString(R.string.personal_mood_hint));
			}
			else
			{
				moodView.setText(getString(R.string.other_personal_mood_hint));
			}
		}
		else
		{
			moodView.setText(personInfo.getStatus());
		}
		moodView.setOnClickListener(moodListener);
		
		if(personInfo.getPhotoUrl() != null){
			ImageView personalImg = (ImageView)findViewById(R.id.personal_image);
			ImageManager.getImgManager(PersonalInfoActivity.this).GetBitmap(personalImg, personInfo.getPhotoUrl());

		}
		
		itemScrollView = (ScrollView) findViewById(R.id.personal_item_view);
		commentScrollView = (ScrollView) findViewById(R.id.personal_comments_view);
		friendScrollView = (ScrollView) findViewById(R.id.personal_friend_view);
		
		itemScrollView.setVisibility(View.GONE);
		friendScrollView.setVisibility(View.GONE);
		commentScrollView.setVisibility(View.VISIBLE);
		
		viewComment = (Button) findViewById(R.id.personal_view_comments);
		viewComment.setOnClickListener(viewCommentListener);
		viewComment.setSelected(true);
		
		viewItem = (Button) findViewById(R.id.personal_view_item);
		viewItem.setOnClickListener(viewItemListener);
		viewItem.setSelected(false);
		Button viewMoreItem= (Button) findViewById(R.id.personal_info_btn_moreitem);
		viewMoreItem.setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The more-items button continues from the current offset, or from 0 if
						// nothing has loaded yet.
						getItems(itemOffset == -1?0:itemOffset);
					}
				});
		

		
		viewFriend = (Button) findViewById(R.id.personal_view_friends);
		viewFriend.setOnClickListener(viewFriendListener);
		viewFriend.setSelected(false);

		Button viewMoreFriends = (Button) findViewById(R.id.personal_info_btn_morefriend);
		viewMoreFriends.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFriends(friendOffset == -1?0:friendOffset);
			}
		});
		
		Button publishCommentBtn = (Button) findViewById(R.id.comment_button_id);
		
		// The same text view is the settings link on one's own page and the add or remove friend
		// toggle elsewhere; the comment button is hidden on one's own page.
		TextView addFriend = (TextView)findViewById(R.id.personal_addfriend);
        if(personInfo.getId().equalsIgnoreCase(SysConfig.getUserId(this)))
        {
        	addFriend.setText(getString(R.string.personal_setting));
			publishCommentBtn.setVisibility(View.GONE);
        }
        else
        {
		
        	addFriend.setText(personInfo.isFriend()? getString(R.string.del_friends) : getString(R.string.make_friends));	
			publishCommentBtn.setOnClickListener(publishComment);
        }
        addFriend.setOnClickListener(addFriendsListener);
        
		updateComments();
		updatePersonalInfo();
	}
	
	
	/**
	 * Appends a page of items to the container. PersonalItemView.parse returns the number added,
	 * or -1 on a parse failure, and hasMoreStr is read back with Boolean.parseBoolean, so only the
	 * text "true" in any case means more pages. Example: a first page of 10 with more left turns
	 * itemOffset from -1 to 0 and then to 10, and the button stays enabled; a later empty page at
	 * offset 10 hides the button.
	 */
	private void parseItems(String resultContent) 
	{

		LinearLayout layout = (LinearLayout)findViewById(R.id.item_container);

		StringBuilder hasMoreStr = new StringBuilder("");
		int res = PersonalItemView.parse(resultContent, this, layout,itemViewListener,hasMoreStr);
		Button viewMoreItem= (Button) findViewById(R.id.personal_info_btn_moreitem);
		
		Boolean hasMore = Boolean.parseBoolean(hasMoreStr.toString());
		if(res == -1)
		{
			ZzUtil.toastSomthing(this, "解析内容失败");
		}
		else if(res > 0)
		{
			if(hasMore){
				viewMoreItem.setText("查看更多");
				viewMoreItem.setEnabled(true);
			}
			else
			{
				viewMoreItem.setVisibility(View.GONE);
			}
			
			if(itemOffset == -1){
				itemOffset = 0;
			}
			itemOffset += res;

		}
		else if(res == 0 && itemOffset >=0)
		{
			viewMoreItem.setVisibility(View.GONE);
		}

	}

	/**
	 * Friend counterpart of parseItems, with the same return codes and offset arithmetic applied
	 * to friendOffset.
	 */
	private void parseFriends(String resultContent) 
	{

		LinearLayout layout = (LinearLayout)findViewById(R.id.friend_container);

		StringBuilder hasMoreStr = new StringBuilder("");
		int res = PersonalFriendView.parse(resultContent, this, layout,friendViewListener,hasMoreStr);
		Button viewMoreFriend= (Button) findViewById(R.id.personal_info_btn_morefriend);
		
		Boolean hasMore = Boolean.parseBoolean(hasMoreStr.toString());
		if(res == -1)
		{
			ZzUtil.toastSomthing(this, "解析内容失败");
		}
		else if(res > 0)
		{
			if(hasMore){
				viewMoreFriend.setText("查看更多");
				viewMoreFriend.setEnabled(true);
			}
			else
			{
				viewMoreFriend.setVisibility(View.GONE);
			}
			
			if(friendOffset == -1){
				friendOffset = 0;
			}
			friendOffset += res;

		}
		else if(res == 0 && friendOffset >=0)
		{
			viewMoreFriend.setVisibility(View.GONE);
		}

	}

	
	/**
	 * Handles each request's completion. On success the body becomes a NetworkResult and is
	 * handled according to networkType. Each kind requires its own success code and otherwise
	 * shows the server's code through ZzUtil, and a null result gets a generic error. On a
	 * transport error a retry prompt is offered for the profile, publish, items, friends and
	 * more-comments requests, and for no other kind. The progress dialog is dismissed in both
	 * paths.
	 */
	@Override
	public void OnNetFinish(int errCode, Object param) {
		if(errCode == NetWorkErrCode.NETWORK_ERRCODE_NONE)
		{
			NetworkObj obj = (NetworkObj) param;
			String jsonResult = HttpUtil.convertByteToString(obj.getData());
			NetworkResult result = HttpUtil.processToNetworkResutlt(jsonResult);
			
			if(result != null)
			{	
				switch(networkType)
				{
					case NetworkRequestType.REQUEST_PERSONAL_INFO:
					{
						if(result.getResultCode()==RespCodes.GET_PERSONAL_PAGE_SUC)
						{
							personInfo = PersonalInfo.parseFromJson(result.getResultContent());
							updateView();
						}
						else
						{
							ZzUtil.promptNetworkResponseCode(result, this);
						}
						break;
					}

					case NetworkRequestType.REQUEST_PUBLISH_COMMENT:
					{
						
						if(result.getResultCode() == RespCodes.SAVE_NEW_COMMENT_SUC)
						{
							onPublishFinish(result.getResultContent());
						}
						else
						{
							ZzUtil.promptNetworkResponseCode(result, this);
						}
						break;
					}
					case NetworkRequestType.REQUEST_ADD_OR_DEL_FRIEND:
					{
						
						if(result.getResultCode()==RespCodes.ADD_AND_DEL_FRIEND_SUC)
						{						
							// The flag flips only after the server confirms, and the label follows
							// the new state.
							personInfo.setFriend(!personInfo.isFriend());
							
					        TextView addFriend = (TextView)findViewById(R.id.personal_addfriend);
							addFriend.setText(personInfo.isFriend()? getString(R.string.del_friends) : getString(R.string.make_friends));							
							try {
								// The reply carries updated counts for the shown person and for
								// the viewer; a parse failure skips only the count update, and the
								// toast below still shows.
								JSONObject object = new JSONObject(result.getResultContent());
								int friendNum = object.getInt("friendsNum");
								int myFriendNum = object.getInt("myFriendsNum");
								personInfo.setFriendNum(friendNum);
								if(SysConfig.myInfo != null)
									SysConfig.myInfo.setFriendNum(myFriendNum);
								updatePersonalInfo();
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
							String operationPrompt;
							if(personInfo.isFriend())
								operationPrompt = getString(R.string.success_make_friend);
							else
								operationPrompt = getString(R.string.success_cancel_friend);
							Toast.makeText(PersonalInfoActivity.this, operationPrompt, Toast.LENGTH_SHORT).show();					
						}
						else
						{
							ZzUtil.promptNetworkResponseCode(result, this);
						}
						break;
					}
					case NetworkRequestType.REQUEST_MORE_COMMENT:
					{
						if(result.getResultCode()==RespCodes.GET_MORE_COMMENTS_SUC)
						{
							// Passes false here, where onPublishFinish passes true; the comment
							// list is then rebuilt from scratch.
							personInfo.reparseCommentFromJson(result.getResultContent(),false);
							updateComments();
						}
						else
						{
							ZzUtil.promptNetworkResponseCode(result, this);
						}
						break;
					}
					case NetworkRequestType.REQUEST_EDIT_COMMENT:
					{
						if(result.getResultCode()==RespCodes.MODIFY_COMMENT_SUC)
						{
							// editView is set only by the edit dialog; without it a success
							// changes nothing on screen.
							if(editView != null)
							{
								TextView commentTextView = (TextView)editView.findViewById(R.id.comment_texts);
								if(commentTextView != null)
								{
									commentTextView.setText(editContent);
								}
								
								ZzUtil.toastSomthing(this, "留言修改成功");
							}
						}
						else
						{
							ZzUtil.promptNetworkResponseCode(result, this);
						}
						break;
					}
					case NetworkRequestType.REQUEST_PERSONAL_ITEM:
					{
						if(result.getResultCode() == RespCodes.VIEW_PERSONAL_ALL_ITEMS_SUC)
						{
							parseItems(result.getResultContent());
					
						}
						else
						{
							ZzUtil.promptNetworkResponseCode(result, this);
						}
						break;
					}
					
					case NetworkRequestType.REQUEST_PERSONAL_FRIEND:
					{
						if(result.getResultCode() == RespCodes.VIEW_PERSONAL_FRIENDS_SUC)
						{

							parseFriends(result.getResultContent());
						}
						else
						{
							ZzUtil.promptNetworkResponseCode(result, this);
						}
						break;
					}
				}
			}
			else
			{
				ZzUtil.promptNetworkResultErr(this);
			}
			
			// dismissDialog throws IllegalArgumentException when no dialog with that id was shown,
			// so the call is guarded.
			try{
				dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		else
		{   
			
			try{
				dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}

			if(networkType == NetworkRequestType.REQUEST_PERSONAL_INFO)
			{
				ZzUtil.promptNetworkRetry(this,  
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) 
						{
							requestPersonalInfo(personaId);
						}
				});
			}
			else if(networkType == NetworkRequestType.REQUEST_COMMENT)
			{
	        	// no retry for this request type
	        }
			else if(networkType == NetworkRequestType.REQUEST_PUBLISH_COMMENT)
			{
				// Retrying a failed publish reopens the empty comment dialog rather than resending
				// the text, and it does so for failed replies too.
				ZzUtil.promptNetworkRetry(this,  
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) 
							{
								doPublishComment();
							}
					});
			}else if(networkType == NetworkRequestType.REQUEST_PERSONAL_ITEM)
			{
				ZzUtil.promptNetworkRetry(this,  
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) 
							{
								// The retry reuses the same offset, so no page is skipped or
								// counted twice.
								getItems(itemOffset == -1?0:itemOffset);
							}
					});
			}
			else if(networkType == NetworkRequestType.REQUEST_PERSONAL_FRIEND)
			{
				ZzUtil.promptNetworkRetry(this,  
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) 
							{
								getFriends(friendOffset == -1?0:friendOffset);
							}
					});
			}
			else if(networkType == NetworkRequestType.REQUEST_MORE_COMMENT)
			{
				ZzUtil.promptNetworkRetry(this,
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							getMoreComment(personInfo.getComments().getMoreCommentUrl());					
						}
				});
			}
		}
	}

	/**
	 * Detaches the avatar drawables from every comment row so the views no longer hold those
	 * bitmaps.
	 */
	private void clearCommentsBitmap()
	{
		LinearLayout layoutComment = (LinearLayout)findViewById(R.id.comment_container);
		if(layoutComment != null){
			for(int i = 0; i < layoutComment.getChildCount(); i++){
				ImageView commentImageView = (ImageView)(layoutComment.getChildAt(i).findViewById(R.id.comment_avatar));
				if(commentImageView != null)
				{
					commentImageView.setImageDrawable(null);
				}
			}

		}
	}
	
	/**
	 * Called from onDestroy and refresh. It works before updateView has run, because findViewById
	 * then returns null and both null checks skip the work.
	 */
	public void clear()
	{
		ImageView image = (ImageView)findViewById(R.id.personal_image);
		
		if(image != null)
		{
			image.setImageDrawable(null);
		}

		clearCommentsBitmap();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		clear();
		// Uses the same listener key that updatePosition registered.
		MyLocationManager.getLocationManager(getApplicationContext()).unregisterListner(this.getClass().getName());
	}
	/**
	 * Shows the same non-cancelable progress dialog for whichever request starts; OnNetFinish
	 * dismisses it.
	 */
	@Override
	public void OnNetStart(int errCode, Object param) {
		showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
	}

	/**
	 * Only the progress key builds a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch(id){
		case ZzConstants.PROGRESS_DIALOG_KEY:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.request_please_wait));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Rebuilds the comment list from personInfo. Rows alternate between two layouts:
	 * layout_comment1 for the first, third and so on, and layout_comment2 for the second, fourth
	 * and so on. Each avatar is tagged with the owner id for commentPersonalListener, and each row
	 * with the two-element array read by commentReplyListener. A NullPointerException, such as a
	 * missing comment set, is caught and leaves the list as far as it got.
	 */
	public void updateComments() 
	{
		try{
			ArrayList<Comment> comments = personInfo.getComments().getComments();
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.comment_container);
			layout.removeAllViews();
			
			for(int i=1; i<=comments.size(); i++) 
			{
				Comment comment = comments.get(i-1);
				
				myInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				View view;
				if(i%2 == 0) 
				{
					view = myInflater.inflate(R.layout.layout_comment2, null);
				} 
				else 
				{
					view = myInflater.inflate(R.layout.layout_comment1, null);
				}
				
				TextView textView = (TextView) view.findViewById(R.id.comment_texts);
				textView.setText(comment.getContent());
				
				ImageView imageView = (ImageView) view.findViewById(R.id.comment_avatar);

				String avaterUrl = comment.getPublisherPhotoUrl();
				TextView author_and_time = (TextView) view.findViewById(R.id.author_and_time);
				author_and_time.setText(comment.getPublisher()+"   "+comment.getTime());
				if(avaterUrl != null)
				{
					ImageManager.getImgManager(PersonalInfoActivity.this).GetBitmap(imageView, avaterUrl);
					Log.d("ZOZOU","ImageView "+i+ imageView.toString());
				}
				imageView.setTag(comment.getOwnerId());
				imageView.setOnClickListener(commentPersonalListener);
				
				RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.comment_layout);
				
				String[] commentParam = new String[2];
				
				// own comments open the edit dialog, others the reply dialog
				if(SysConfig.getUserId(this).equalsIgnoreCase(comment.getOwnerId()))
				{
					commentParam[0] = comment.getId();
					commentParam[1] = "@edit";
				}
				else
				{
					commentParam[0] = comment.getOwnerId();
					commentParam[1] = comment.getPublisher();
					
		        }
				rl.setTag(commentParam);
				rl.setOnClickListener(commentReplyListener);
				layout.addView(view);
			}
			// The more button shows the server's text while more pages exist, is hidden when the
			// list is non-empty and complete, and keeps its layout state when the list is empty.
			if(personInfo.getComments().isHasMoreComment())
			{
				moreCommentButton.setVisibility(View.VISIBLE);
				moreCommentButton.setText(personInfo.getComments().getMoreCommentsText());
				moreCommentButton.setEnabled(true);
			}else{
				if(personInfo.getComments().getComments().size() > 0){
					moreCommentButton.setVisibility(View.GONE);
				}
			}
		} catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * On publish success the returned JSON is merged with the flag true and the list is redrawn.
	 */
	@Override
	public void onPublishFinish(String result) 
	{
		personInfo.reparseCommentFromJson(result, true);
		updateComments();
	}	
	/**
	 * Sends either a new comment or an edit. A new comment carries the target id, comment type,
	 * publisher id and an optional replyId to the publish URL. An edit carries the comment id,
	 * taken from replyId, to the edit URL. Both add commentContent and set networkType to match.
	 */
	@Override
	public void publish(int type,String ownerId,String publisherId,String content,String replyId) 
	{
		NetWork network = new NetWork(this);
		network.setListener(this);
		
		String url;
		Map<String, String> params = new HashMap<String, String>();
		
		// type 3 edits an existing comment, other types publish a new one
		if(type!=CommentType.EDIT_COMMMENT)
		{

			params.put("id", ownerId);
			params.put("type", String.valueOf(type));
			params.put("publisherId", publisherId);
			if(replyId!=null)
			{
				params.put("replyId", replyId);
			}
			networkType = NetworkRequestType.REQUEST_PUBLISH_COMMENT;
			url = SysConfig.getPublishCommentUrl();
		}else{
			if(replyId!=null)
			{
				params.put("commentId", replyId);
			}
			networkType = NetworkRequestType.REQUEST_EDIT_COMMENT;
			url = SysConfig.getEditCommentUrl();
		}

		params.put("commentContent", content);
		
		network.startNetWork(url, params);
		
	}
	
	private OnClickListener publishComment = new OnClickListener()
	{
		
		public void onClick(View v) 
		{
			doPublishComment();
		}
	};
	
	/**
	 * Opens the new-comment dialog for the shown person. A trimmed non-empty text is published as
	 * a personal comment with no replyId, while empty text only shows a toast. Both buttons hide
	 * the keyboard.
	 */
	private void doPublishComment() 
	{
		
		final LayoutInflater factory = LayoutInflater.from(this);
        final View replyView = factory.inflate(R.layout.replydlg, null);
		TextView replyid = (TextView)replyView.findViewById(R.id.replyid);
        final EditText input = (EditText)replyView.findViewById(R.id.replycontent);
        
        AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(this);
        dlgbuilder.setView(replyView);

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        };
        
        final String prefix = "留言：";
        replyid.setText(prefix);
        AlertDialog dlg = dlgbuilder.setPositiveButton("确定", 
        		new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	String commentContent = input.getText().toString().trim();

                    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
            			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        				
            			if(commentContent != null && commentContent.length() > 0)
        				{
        					publish(CommentType.PERSONAL_COMMMENT, personInfo.getId(), SysConfig.getUserId(getApplicationContext()), commentContent,null);
        				}
        				else
        				{
        					Context context = getApplicationContext();
        					Toast.makeText(context, context.getString(R.string.comment_is_empty), Toast.LENGTH_SHORT).show();
        				}
                        
                    }
                }).setNegativeButton("取消", cancel).create();
        
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        // A large negative y offset pushes the dialog toward the top of the screen.
        lp.y = -1000; 	
        lp.softInputMode = LayoutParams.SOFT_INPUT_STATE_HIDDEN|LayoutParams.SOFT_INPUT_ADJUST_RESIZE; 
        dlg.show();
	}

	/**
	 * The returned parcel replaces personInfo, so the current comment set is carried over onto it
	 * before the mood, name, gender icon and photo are redrawn. Cancelled results and other
	 * request codes change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
		case ActivityRequestType.REQCODE_SET_PERSONINFO:
			if(resultCode == RESULT_OK){
				ItemComments comments = personInfo.getComments();
				personInfo = (PersonalInfo) data.getParcelableExtra("person_parcelable");
				personInfo.setComments(comments);
				
				TextView moodView = (TextView) findViewById(R.id.personal_mood);
				moodView.setText(personInfo.getStatus());
				setPersonalNameAndSex();
				
				if(personInfo.getPhotoUrl() != null){
					ImageView personalImg = (ImageView)findViewById(R.id.personal_image);
					ImageManager.getImgManager(PersonalInfoActivity.this).GetBitmap(personalImg, personInfo.getPhotoUrl());

				}
				Toast.makeText(this, getString(R.string.success_set_personal_info), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	
	
	/**
	 * Fetches the next comment page from the full URL supplied by the comment set, with no extra
	 * parameters.
	 */
	public void getMoreComment(String url) {
		NetWork network = new NetWork(this);
		network.setListener(this);
		networkType = NetworkRequestType.REQUEST_MORE_COMMENT;
		network.startNetWork(url, null);
		
	}
	/**
	 * On the own page opened without extras, back is reported as unhandled and the default
	 * Activity handling is skipped, so the key does not close this activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK && isFromMainActivity){
            return false;
        	
        }else{
        	return super.onKeyDown(keyCode, event);
        }
	}
	/**
	 * Reloads the page from scratch. It clears the bitmaps, resets both paging offsets to the
	 * never-loaded sentinel and requests the profile again, and that reply rebuilds the layout.
	 */
	public void refresh(){
		this.clear();
		itemOffset = -1;
		friendOffset = -1;
		requestPersonalInfo(personaId);
	}
	
	/**
	 * Shows the person's counts on the item and friend tab buttons, once the page is built.
	 */
	public void updatePersonalInfo()
	{
		// viewItem is only set by updateView, so this check also means viewFriend exists.
		if(viewItem != null && personInfo != null)
		{
			viewItem.setText("足迹" + personInfo.getFootprintNum() + " 活动" + personInfo.getActivityNum());
			viewFriend.setText("好友" + personInfo.getFriendNum());
		}
	}
	
	/**
	 * Sets the nickname and a leading gender icon; a sex value matching neither literal clears the
	 * icon by passing null.
	 */
	public void setPersonalNameAndSex(){
		Drawable genderDrawable = null;
		TextView nameView = (TextView) findViewById(R.id.personal_name);
		nameView.setText(personInfo.getNickName());
		String sex = personInfo.getSex();
		if(sex.equalsIgnoreCase("男")){
			genderDrawable = getResources().getDrawable(R.drawable.male);
		}else if(sex.equalsIgnoreCase("女")){
			genderDrawable = getResources().getDrawable(R.drawable.female);
		}
		nameView.setCompoundDrawablesWithIntrinsicBounds(genderDrawable, null, null, null);
	}

	/**
	 * Receives own-page location updates registered in updatePosition. Each fix is corrected and
	 * geocoded, and the address replaces the position line.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		if(location != null)
		{
			GeocodingThread thread = new GeocodingThread(PersonalInfoActivity.this);
			thread.startGeocoding(GeoUtils.getCorrectedPointSync(GeoUtils.getPoint(location.getLatitude(), location.getLongitude())), new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					String str = (String) msg.obj;
					TextView tv = (TextView)findViewById(R.id.personal_position);
					tv.setText(str);
				}
			});
		}
		
	}

	/**
	 * Provider and status changes are not used.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
