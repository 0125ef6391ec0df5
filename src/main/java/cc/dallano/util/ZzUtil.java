/*
 * Static helpers for an Android app. They show toasts and alert dialogs that pass button or item
 * taps to listeners the caller supplies, and read a server error message from a JSON result. They
 * end a process by running the shell commands "ps" and "kill", and format calendar fields as
 * Chinese date, time and weekday text. They build the Intent that opens CreateItemActivity at the
 * current corrected position, measure and delete directory trees, and post an item to Sina Weibo
 * with credentials kept in shared preferences. The class keeps no fields; it reads and clears
 * globals held by SysConfig and MyPreferenceSettings.
 */
package cc.dallano.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cc.dallano.CreateItemActivity;
import cc.dallano.R;
import cc.dallano.common.MyPreferenceSettings;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.ZzItemType;
import cc.dallano.core.PoiDetail;
import cc.dallano.http.NetworkResult;
import cc.dallano.map.MyLocationManager;
import cc.dallano.sinaweibo.Weibo;
import cc.dallano.sinaweibo.verifyCredentialsListener;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class ZzUtil {

	/**
	 * Parses the result body as JSON and toasts its "errMsg" text; if the body is not JSON or
	 * lacks that key, getString throws JSONException and the generic error string is toasted
	 * instead.
	 */
	public static void promptNetworkResponseCode(NetworkResult result, Context context) {

		String errResp;
		JSONObject json;
		try {
			json = new JSONObject(result.getResultContent());

			errResp = json.getString("errMsg");
			if (errResp != null) {
				Toast.makeText(context, errResp, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}

	public static void promptNetworkResultErr(Context context) {
		Toast.makeText(context, context.getString(R.string.wrong_result), Toast.LENGTH_LONG).show();
	}

	/**
	 * Retry runs retryListener; Cancel has no listener, so tapping it only dismisses the dialog.
	 */
	public static void promptNetworkRetry(Context context, DialogInterface.OnClickListener retryListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.app_name));
		dialog.setIcon(R.drawable.notification_icon);
		dialog.setMessage(context.getString(R.string.network_error));
		dialog.setPositiveButton(context.getString(R.string.retry), retryListener);
		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * Same layout as promptNetworkRetry; only the message differs, telling the user the request
	 * was cancelled.
	 */
	public static void promptUserCancelRetry(Context context, DialogInterface.OnClickListener retryListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.app_name));
		dialog.setIcon(R.drawable.notification_icon);
		dialog.setMessage(context.getString(R.string.network_user_cancel));
		dialog.setPositiveButton(context.getString(R.string.retry), retryListener);
		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * Shows two rows: tapping row 0 calls oneListener and row 1 calls twoListener, and each
	 * receives the tapped index as which.
	 */
	public static void promptUserSelectDialog(Context context, String title, String oneName,
			DialogInterface.OnClickListener oneListener, String twoName, DialogInterface.OnClickListener twoListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setIcon(R.drawable.notification_icon);

		final String[] items = { oneName, twoName };
		final DialogInterface.OnClickListener[] listeners = { oneListener, twoListener };
		dialog.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's index, so it picks the matching listener from the
				// array built above.
				listeners[which].onClick(dialog, which);
			}
		});

		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * names and Listeners are parallel arrays: row i calls Listeners[i], so tapping a row past the
	 * end of a shorter listener array throws ArrayIndexOutOfBoundsException.
	 */
	public static void promptUserSelectDialog(Context context, String title, String[] names,
			DialogInterface.OnClickListener[] Listeners) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setIcon(R.drawable.notification_icon);

		// Copied into a final local so the anonymous listener below can capture it.
		final DialogInterface.OnClickListener[] listeners = Listeners;
		dialog.setItems(names, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				listeners[which].onClick(dialog, which);
			}
		});

		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		dialog.show();
	}
	
	/**
	 * Unlike the array overload, one listener gets every row tap and tells rows apart by which.
	 */
	public static void promptUserSelectDialog(Context context, String title, String[] names,
			DialogInterface.OnClickListener Listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setIcon(R.drawable.notification_icon);

		final DialogInterface.OnClickListener listener = Listener;
		dialog.setItems(names, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				listener.onClick(dialog, which);
			}
		});
		
		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * OK runs confirmListener; Cancel only closes the dialog.
	 */
	public static void promptConfirmDialog(Context context, String titile, String msg,
			DialogInterface.OnClickListener confirmListener) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(titile);
		dialog.setMessage(msg);
		dialog.setIcon(R.drawable.notification_icon);
		dialog.setPositiveButton(context.getString(R.string.ok), confirmListener);
		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * Finds this app's process by scanning the output of the shell "ps" command for the first line
	 * containing the package name, then sends that process a "kill -15".
	 */
	public static void killProcess(Context mAct) {
		String packageName = mAct.getPackageName();
		try {
			String inline, processId = "";
			Runtime r = Runtime.getRuntime();
			Process p = r.exec("ps");
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Stops at the first line holding the package name, or at end of output, when inline
			// is null.
			do {
				inline = br.readLine();
				if (inline != null) {
					if (inline.contains(packageName)) {
						break;
					}
				} else {
					break;
				}
			} while (true);
			br.close();
			// the second column of the ps line is the process id
			StringTokenizer processInfoTokenizer = new StringTokenizer(inline);
			// If the matched line has fewer than two tokens, processId ends up as its last token,
			// or stays empty when the line has no tokens.
			int count = 0;
			while (processInfoTokenizer.hasMoreTokens()) {
				count++;
				processId = processInfoTokenizer.nextToken();
				if (count == 2) {
					break;
				}
			}
			Log.d("ZOZOU", "kill process : " + processId);
			// Signal 15 is SIGTERM, which asks the process to exit rather than forcing it.
			r.exec("kill -15 " + processId);
		} catch (IOException ex) {
			Log.e("ZOZOU", "" + ex.getStackTrace());
		}
	}

	/**
	 * Sends SIGTERM to the given pid without checking that it exists; an exec failure is only
	 * logged.
	 */
	public static void killProcess(int pid) {
		Runtime r = Runtime.getRuntime();
		try {
			Log.d("ZOZOU", "kill process : " + pid);
			r.exec("kill -15 " + pid);
		} catch (IOException e) {
			Log.e("ZOZOU", "" + e.getStackTrace());
		}
	}

	/**
	 * Calendar.MONTH counts from 0, hence the +1, so a MONTH value of 2 prints as 3月; no field is
	 * zero-padded.
	 */
	public static String getDateString(Calendar calendar) {
		String dateString = String.format("%d年%d月%d日", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DATE));
		return dateString;
	}

	/**
	 * HOUR_OF_DAY runs from 0 to 23 and nothing is padded, so 9:05 prints as "9点5分".
	 */
	public static String getTimeString(Calendar calendar) {
		String TIME_FORMAT = "%d点%d分";

		String timeString = String.format(TIME_FORMAT, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

		return timeString;
	}
	
	/**
	 * A null calendar, or a day value matching none of the seven constants, falls back to "周一".
	 */
	public static String getDayOfWeek(Calendar c){
		if(c == null){
			return "周一";
		}
		
		if(Calendar.MONDAY == c.get(Calendar.DAY_OF_WEEK)){
			return "周一";
		} else if(Calendar.TUESDAY == c.get(Calendar.DAY_OF_WEEK)){
			return "周二";
		} else if(Calendar.WEDNESDAY == c.get(Calendar.DAY_OF_WEEK)){
			return "周三";
		} else if(Calendar.THURSDAY == c.get(Calendar.DAY_OF_WEEK)){
			return "周四";
		} else if(Calendar.FRIDAY == c.get(Calendar.DAY_OF_WEEK)){
			return "周五";
		} else if(Calendar.SATURDAY == c.get(Calendar.DAY_OF_WEEK)){
			return "周六";
		} else if(Calendar.SUNDAY == c.get(Calendar.DAY_OF_WEEK)){
			return "周日";
		}
		return "周一";
	}
	
	public static void toastSomthing(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds the create intent and starts it from the given activity, so it has the same location
	 * needs as getCreateItemIntent.
	 */
	public static void doCreateItem(Activity context, int itemType) {
		Intent intent = getCreateItemIntent(context, itemType);
		context.startActivity(intent);
	}

	
	/**
	 * Takes the location from MyLocationManager, turns it into a GeoPoint and asks GeoUtils for a
	 * corrected point, keeping the raw point when correction returns null; a null location makes
	 * getLatitude throw NullPointerException.
	 */
	public static Intent getCreateItemIntent(Context context, int itemType) {
		Location location = MyLocationManager.getLocationManager(context).getLocation();
    	GeoPoint pos = GeoUtils.getPoint(location.getLatitude(), location.getLongitude());
    	GeoPoint temp = GeoUtils.getCorrectedPointSync(pos);
    	GeoPoint mypos = pos;
    	if(temp != null){
    		mypos = temp;
    	}
		String userid = SysConfig.getUserId(context);
		Bundle createbundle = new Bundle();
		// GeoPoint holds coordinates in millionths of a degree, so a latitude of 39.9 is sent as
		// 39900000.
		createbundle.putInt("mypos_lat", mypos.getLatitudeE6());
		createbundle.putInt("mypos_lng", mypos.getLongitudeE6());
		createbundle.putString("userid", userid);
		Intent intent = new Intent(context, CreateItemActivity.class);
		// Any itemType other than ZzItemType.ACT, unknown values included, is sent as a footprint.
		if (itemType == ZzItemType.ACT) {
			createbundle.putInt("createItemType", ZzItemType.ACT);
			createbundle.putString("url", SysConfig.getCreateActivityUrl());
		} else {
			createbundle.putInt("createItemType", ZzItemType.FP);
			createbundle.putString("url", SysConfig.getCreateFootPrintUrl());
		}
		intent.putExtras(createbundle);
		return intent;
	}
	
/**
 * Same bundle as getCreateItemIntent, plus poi_edit set to true, and it points at the edit URLs
 * instead of the create ones.
 */
public static Intent getEditItemIntent(Context context, int itemType) {
		
		Location location = MyLocationManager.getLocationManager(context).getLocation();
    	GeoPoint pos = GeoUtils.getPoint(location.getLatitude(), location.getLongitude());
    	GeoPoint temp = GeoUtils.getCorrectedPointSync(pos);
    	GeoPoint mypos = pos;
    	if(temp != null){
    		mypos = temp;
    	}
		String userid = SysConfig.getUserId(context);
		Bundle createbundle = new Bundle();
		createbundle.putInt("mypos_lat", mypos.getLatitudeE6());
		createbundle.putInt("mypos_lng", mypos.getLongitudeE6());
		createbundle.putString("userid", userid);
		createbundle.putBoolean("poi_edit", true);
		Intent intent = new Intent(context, CreateItemActivity.class);
		if (itemType == ZzItemType.ACT) {
			createbundle.putInt("createItemType", ZzItemType.ACT);
			createbundle.putString("url", SysConfig.getEditActivityUrl());
		} else {
			createbundle.putInt("createItemType", ZzItemType.FP);
			createbundle.putString("url", SysConfig.getEditFootprintUrl());
		}
		intent.putExtras(createbundle);
		return intent;
	}
	
	/**
	 * Logged in means the preferences hold a non-empty "userId"; missing settings and an empty
	 * value both give false.
	 */
	public static boolean isUserLogged(Context context){
		String userId = "";
		boolean isLogged = false;
		
		SharedPreferences settings = MyPreferenceSettings.getPreferenceSettings(context).getSettings();
		if(settings != null){
			userId = settings.getString("userId", "");
			if(userId != null && userId.length() > 0){
				isLogged = true;
			}
		}
		
		return isLogged;
	}
	
	public static void cleanGlobal(){
		SysConfig.assets = null;
		SysConfig.setGlobalContext(null);
		MyPreferenceSettings.clean();
	}
	
	/**
	 * Adds up file lengths through every level of subdirectories, with directories themselves
	 * adding nothing. f must be a listable directory: for a plain file listFiles returns null and
	 * flist.length throws NullPointerException.
	 */
	public static long getFileSize(File f)
	{
	       long size = 0;
	       File flist[] = f.listFiles();
	       for (int i = 0; i < flist.length; i++)
	       {
	           if (flist[i].isDirectory())
	           {
	               size = size + getFileSize(flist[i]);
	           }
	           else
	           {
	               size =size + flist[i].length();
	           }
	       }
	       return size;
	}
	
    /**
     * Empties the folder through delAllFile before deleting the folder itself, because File.delete
     * removes a directory only when it is empty; any exception is printed and swallowed.
     */
    public static void delFolder(String folderPath) {
           try {
                delAllFile(folderPath); // 删除完里面所有内容
                String filePath = folderPath;
                filePath = filePath.toString();
                java.io.File myFilePath = new java.io.File(filePath);
                myFilePath.delete(); // 删除空文件夹
           } catch (Exception e) {
             e.printStackTrace();
        }
   }
    
    /**
     * Returns false when the path is missing or is not a directory. Otherwise it deletes plain
     * files and recurses into subdirectories, and it returns true only when at least one
     * subdirectory was found, not when only files were deleted.
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
          return flag;
        }
        if (!file.isDirectory()) {
          return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
           // Avoids a doubled separator when path already ends with one, so "/a/" and "b" give
           // "/a/b".
           if (path.endsWith(File.separator)) {
              temp = new File(path + tempList[i]);
           } else {
               temp = new File(path + File.separator + tempList[i]);
           }
           if (temp.isFile()) {
              temp.delete();
           }
           if (temp.isDirectory()) {
              // The directory's contents go first; delFolder then runs delAllFile again on the
              // now-empty folder and deletes it.
              delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件
              delFolder(path+"/"+ tempList[i]);//再删除空文件夹
              flag = true;
           }
        }
        return flag;
      }
        
    /**
     * Posts a status only when both "sinaId" and "sinaPw" are stored in the preferences. It
     * returns false for a null item or missing credentials, and true once updateStatus has been
     * called, whatever that call's outcome.
     */
    public static boolean syncToSinaWeibo(Context context, PoiDetail poiDetail){
    	
    	if(poiDetail == null){
    		return false;
    	}
    	
    	String weibo_un = "";
        String weibo_pw = "";
        
        try{
	        SharedPreferences settings = MyPreferenceSettings.getPreferenceSettings().getSettings();
	
	        if(settings != null){
	        	weibo_un = settings.getString("sinaId", "");
	        	weibo_pw = settings.getString("sinaPw", "");
	        }
        } catch(Exception exp){
        	// A failed preference lookup leaves both values empty, which makes the method return
        	// false below.
        	exp.printStackTrace();
        }
        
        if(!weibo_un.equals("") && !weibo_pw.equals("")){
        	Weibo weibo = new Weibo(weibo_un, weibo_pw, context);
        	
	    	String status = "我的#走走";
	    	
	    	// Types other than Activity and Footprint add no word, leaving the hashtag as
	    	// "我的#走走#".
	    	switch(poiDetail.getType()){
	    	
	    	case Activity:
	    		status += "活动";
	    		break;
	    		
	    	case Footprint:
	    		status += "足迹";
	    		break;
	    	default:
	    		break;
	    	}
	    	
	    	// For a Footprint with title T, description D and photo URL P the status reads:
	    	// 我的#走走足迹# "T": D P.
	    	status += "# \"" + poiDetail.getTitle() + "\": " + poiDetail.getDiscription();
	    	
	    	status += " " + poiDetail.getPhotoUrl();
	    	
	    	// The item's stored integer coordinates are scaled down by GeoUtils.MILLION and passed
	    	// through GeoUtils.correctToGoogle before posting.
	    	Latlng latlng = GeoUtils.correctToGoogle(new Latlng((double)poiDetail.getLat() / GeoUtils.MILLION, (double)poiDetail.getLng() / GeoUtils.MILLION));
	    	
	    	weibo.updateStatus(status, latlng.getLat(), latlng.getLng());
	    	
	    	return true;
        }
        
        return false;
    }
    
    /**
     * Checks the given username and password without storing them; the result goes to listener.
     */
    public static void verifySinaWeiboAccount(Context context, String un, String pw, verifyCredentialsListener listener){
    	Weibo weibo = new Weibo(un, pw, context);
    	
    	weibo.verifyCredentials(listener);
    }
}
