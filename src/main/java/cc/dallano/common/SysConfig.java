/*
 * Holds process-wide static configuration and shared state: the server base address and a builder
 * for each server endpoint URL, timeouts and map settings, references to the running main screen,
 * map and notification objects, and lazily cached values. Every URL getter joins the host with a
 * fixed path, and some add query parameters. setGlobalContext and setAssetManager must run before
 * the getters that depend on them; until then those getters return 0 or a default, or they fail.
 * Each cached value, once it is non-empty, is kept for the life of the process.
 */
package cc.dallano.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import cc.dallano.CreateItemActivity;
import cc.dallano.ZzMain;
import cc.dallano.core.PersonalInfo;
import cc.dallano.core.ZzMapView;
import cc.dallano.core.ZzNotification;

import java.io.DataInputStream;
import java.io.IOException;

public class SysConfig {
	// The system property "server.host" points the app at another server, such as a test one.
	private static final String m_host = System.getProperty("server.host", "http://www.server.example:8080");
	/**
	 * Points at the app's bundled assets, so getAboutUrl returns it as is, without the host
	 * prefix.
	 */
	private static final String aboutUrl = "file:///android_asset/about.html";
    /**
     * Each path below starts with a slash and is appended straight after m_host, so a getter
     * returns host + path.
     */
    private static final String m_loginUrl = "/ZzWebCore/login.action";
    private static final String m_registerUrl = "/ZzWebCore/register.action";
    private static final String	m_createFootprintUrl = "/ZzWebCore/createFootPrint.action";
    private static final String m_homeUrl = "/ZzWebCore/index.action";
    private static final String getNearbyUrl = "/ZzWebCore/getAllNearby.action";
    private static final String getInARectangleUrl = "/ZzWebCore/getInARectangle.action";
	private static final String personal_page_url = "/ZzWebCore/personalPage.action";
	private static final String viewPoiDetailUrl = "/ZzWebCore/itemDetail.action";
	private static final String create_activity_url = "/ZzWebCore/createActivity.action";
	private static final String editFootprintUrl = "/ZzWebCore/modifyFootPrint.action";
	private static final String editActivityUrl = "/ZzWebCore/modifyActivity.action";
	private static final String getMoreCommentsUrl = "/ZzWebCore/moreComments.action";
	private static final String getFreshNewUrl = "/ZzWebCore/freshNews.action";
	private static final String getPublishCommentUrl = "/ZzWebCore/publishComment.action";
	private static final String getEditCommentUrl = "/ZzWebCore/modifyComment.action";
	private static final String getJoinActivityUrl = "/ZzWebCore/joinAndQuitActivity.action";
	private static final String getJoinerUrl = "/ZzWebCore/viewAllParticipants.action";
	private static final String getMoreJoinerUrl = "/ZzWebCore/moreActivityParticipants.action";
	private static final String addAndDelFriendUrl = "/ZzWebCore/addAndDelFriend.action";
	private static final String searchFriendUrl = "/ZzWebCore/searchFriend.action";
	private static final String searchItemUrl = "/ZzWebCore/searchFpAndAct.action";
	private static final String personalSettingUrl = "/ZzWebCore/modifyPersonalInfo.action";
	private static final String viewPersonaItemUrl = "/ZzWebCore/viewPersonalAllItems.action";
	private static final String viewPersonalAddFreindUrl = "/ZzWebCore/viewAllFriends.action";
	private static final String retrievePasswordUrl = "/ZzWebCore/retrivePassword.action";
	private static final String viewPersonalAllItemsUrl = "/ZzWebCore/newViewPersonalAllItems.action";
	private static final String viewPersonalFriendsUrl = "/ZzWebCore/newViewAllFriends.action";
	private static final String pushFreshUrl = "/ZzWebCore/checkMyFreshNewsUpdate.action";
    private static final String getCorrecrParamsUrl = "/ZzWebCore/CorrectLatLng";

    /**
     * Shared references that let other classes reach these screen objects. They keep whatever was
     * last assigned until they are reassigned.
     */
    public static ZzMapView map = null;
    public static ZzMain mainActivity = null;
    public static CreateItemActivity create = null;
	
	private static Context globalContext = null;
	public static PersonalInfo myInfo = null;
	public static ZzNotification notification = null;
    public static AssetManager assets = null;
    /**
     * getChannel returns this when channel.dat cannot be read.
     */
    public static String DEDAULT_CHANNEL = "010000000000";
    /**
     * Cache for getChannel; null means the file has not been read yet or the last read failed.
     */
    public static String CHANNEl = null;

    public static int HTTP_CONNECT_TIMEOUT = 30000;
    public static int HTTP_REQUEST_TIMEOUT = 30000;
    public static int NEED_REFRESH_DISTANCE = 2;
    public static int defultZoomLevel = 15;
    public static int minimalZoomLevel = 7;
    public static double iconRatio = 0.325;
    /**
     * Works out to 1000 * 60 * 2 = 120000, which is two minutes if read as milliseconds.
     */
    public static int PUSH_TIME_INTERVAL = 1000 * 60 * 2;
	
    /**
     * Needs both setAssetManager and setGlobalContext to have run, because it calls toString on
     * both values.
     */
    public static String getConfigInfo() {
    	String info = "";
    	info += "assets: " + assets.toString();
    	info += "context:" + globalContext.toString();
    	return info;
    }
    
	public static ZzMain getMainActivity() {
		return mainActivity;
	}

	public static void setMainActivity(ZzMain mainActivity) {
		SysConfig.mainActivity = mainActivity;
	}

    public static String getHost() {
		return m_host;
	}
	
	public static String getAboutUrl() {
		return aboutUrl;
	}

	//get the URI of login page
    public static String getLoginUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_host);
        sb.append(m_loginUrl);
        return sb.toString();
    }

    //get the URI of register page
    public static String getRegisterUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_host);
        sb.append(m_registerUrl);
        return sb.toString();
    }
    
    //get createFootPrint URI
    public static String getCreateFootPrintUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_host);
        sb.append(m_createFootprintUrl);
        return sb.toString();
    }
    
    //get getNearby URI
    public static String getNearbyUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_host);
        sb.append(getNearbyUrl);
        return sb.toString();
    }
    
    //get getInARectangle URI
    public static String getInARectangle() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_host);
        sb.append(getInARectangleUrl);
        return sb.toString();
    }
    
    //get personal page uri
    public static String getPersonalPageyUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_host);
        sb.append(personal_page_url);
        return sb.toString();
    }

	/**
	 * The id comes first in the arguments but second in the query. getPoiDetailUrl(7, 2) gives
	 * host + "/ZzWebCore/itemDetail.action?itemType=2&id=7".
	 */
	public static String getPoiDetailUrl(int id, int type) {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(viewPoiDetailUrl);
		sb.append("?");
		sb.append("itemType=");
		sb.append(type);
		sb.append("&id=");
		sb.append(id);
		return sb.toString();
	}
	
	public static String getCreateActivityUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(create_activity_url);
		return sb.toString();
	}
	
	public static String getEditFootprintUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(editFootprintUrl);
		return sb.toString();
	}
	
	public static String getEditActivityUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(editActivityUrl);
		return sb.toString();
	}
	
	/**
	 * getMoreCommentsUrl(3) gives host + "/ZzWebCore/moreComments.action?type=3".
	 */
	public static String getMoreCommentsUrl(int commentType) {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(getMoreCommentsUrl);
		sb.append("?");
		sb.append("type=");
		sb.append(commentType);
		return sb.toString();
	}
	
	public static String getHomeUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(m_homeUrl);
		return sb.toString();
	}
	
	public static String getFreshNewsUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(getFreshNewUrl);
		return sb.toString();
	}

	public static String getPublishCommentUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(getPublishCommentUrl);
		return sb.toString();
	}
	
	public static String getEditCommentUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(getEditCommentUrl);
		return sb.toString();
	}

	public static String getJoinActivityUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(getJoinActivityUrl);
		return sb.toString();
	}
	
	public static String getJoinerUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(getJoinerUrl);
		return sb.toString();
	}
	
	public static String getMoreJoinerUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(getMoreJoinerUrl);
		return sb.toString();
	}
	
	/**
	 * Cached user id, where null means not loaded yet. setUserId fills it directly, and the
	 * getUserId methods fill it from preferences.
	 */
	private static String userId = null;
	public static void setUserId(String userId) {
		SysConfig.userId = userId;
	}
	
	/**
	 * Any non-null cached value is returned, even an empty one. Otherwise "userId" is read from
	 * preferences with "" as the default and cached. If the settings are null or the read throws,
	 * "" is returned and nothing is cached, so the next call tries again.
	 */
	public static String getUserId() {
		if (userId != null)
			return userId;
		else {
			String userId = "";
			try {
				SharedPreferences settings = MyPreferenceSettings.getPreferenceSettings().getSettings();
				if (settings != null)
					userId = SysConfig.userId = settings.getString("userId", "");
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			return userId;
		}
	}

    /**
     * Unlike the no-argument version, this one treats a cached empty string as unset, so it
     * re-reads preferences on every call until a non-empty id is stored. It also obtains the
     * settings through the given context.
     */
    public static String getUserId(Context context) {
        if (userId != null && userId.length() > 0)
            return userId;
        else {
            String userId = "";
            try {
                SharedPreferences settings = MyPreferenceSettings.getPreferenceSettings(context).getSettings();
                if (settings != null)
                    userId = SysConfig.userId = settings.getString("userId", "");
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return userId;
        }
    }

	/**
	 * The type is passed as the query value; getAddAndDelFriendUrl(1) ends in
	 * "addAndDelFriend.action?type=1".
	 */
	public static String getAddAndDelFriendUrl(int type) {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(addAndDelFriendUrl);
		sb.append("?");
		sb.append("type=");
		sb.append(type);
		return sb.toString();
	}
	
	public static String getSearchFriendUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(searchFriendUrl);
		return sb.toString();
	}
	
	public static String getSearchItemUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(searchItemUrl);
		return sb.toString();
	}

	public static String getPersonalSettingUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(personalSettingUrl);
		return sb.toString();
	}
	
	/**
	 * getViewPersonalItemUrl(1, "15") gives host +
	 * "/ZzWebCore/viewPersonalAllItems.action?type=1&personalId=15", with the id appended as
	 * given.
	 */
	public static String getViewPersonalItemUrl(int itemType, String personaId) {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(viewPersonaItemUrl);
		sb.append("?");
		sb.append("type=");
		sb.append(itemType);
		sb.append("&personalId=");
		sb.append(personaId);
		return sb.toString();
	}
	
	/**
	 * The id is appended as given; "15" yields "viewAllFriends.action?personalId=15".
	 */
	public static String getViewPersonalFriendUrl(String personaId) {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(viewPersonalAddFreindUrl);
		sb.append("?");
		sb.append("personalId=");
		sb.append(personaId);
		return sb.toString();
	}
	
	public static String getRetrievePasswordUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(retrievePasswordUrl);
		return sb.toString();
	}
	
	public static String getViewPersonalAllItemsUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(viewPersonalAllItemsUrl);
		return sb.toString();
	}
	
	public static String getViewPersonalFriendsUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(viewPersonalFriendsUrl);
		return sb.toString();
	}
	
	public static String getPushFreshUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_host);
		sb.append(pushFreshUrl);
		return sb.toString();
	}
	//检测是否有相关设备的地址矫正参数
	public static String getCorrectParamUrl(String key) {
        // A key of "abc" gives host + "/ZzWebCore/CorrectLatLng?key=abc"; this path, unlike the
        // others, has no ".action" suffix.
        return m_host + getCorrecrParamsUrl + "?key=" + key;
    }
	
    /**
     * 0 means not measured yet. Without a global context the getter returns 0 and measures again
     * on a later call. After the first non-zero value it never measures again, so later display
     * changes such as rotation are not picked up.
     */
    private static int lcdWidth = 0;
    public static int getLcdWidth() {
    	if (lcdWidth != 0)
    		return lcdWidth;
    	if (globalContext != null) {
			new DisplayMetrics();
			DisplayMetrics dm;
			dm = globalContext.getResources().getDisplayMetrics();
			lcdWidth = dm.widthPixels;
    	}
    	return lcdWidth;
    }
    
    /**
     * Cached the same way as lcdWidth: 0 means unmeasured, and the first non-zero height is kept.
     */
    private static int lcdHeight = 0;
    public static int getLcdHeight() {
    	if (lcdHeight != 0)
    		return lcdHeight;
    	if (globalContext != null) {
			new DisplayMetrics();
			DisplayMetrics dm;
			dm = globalContext.getResources().getDisplayMetrics();
			lcdHeight = dm.heightPixels;
    	}
    	return lcdHeight;
    }
    
    /**
     * The screen size getters, getVersionCode and getConfigInfo all read this context, so it must
     * be set first.
     */
    public static void setGlobalContext(Context context) {
    	globalContext = context;
    }
    
    public static Context getGlobalContext() {
    	return globalContext;
    }

    /**
     * 0 means unknown. If no context is set or the package lookup fails, the code stays 0 and the
     * lookup runs again on the next call.
     */
    private static int versionCode = 0;
    public static int getVersionCode() {
        if (versionCode != 0)
            return versionCode;
        if (globalContext != null) {
            PackageManager manager = globalContext.getPackageManager();
            PackageInfo info = null;;
            try {
                info = manager.getPackageInfo(globalContext.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionCode;
    }

    /**
     * On the first call the first line of the asset channel.dat is read, trimmed and cached. Any
     * failure sets the cache to null and returns DEDAULT_CHANNEL, and so does a missing asset
     * manager or a file with no line, since the trim then throws. After a failure the next call
     * tries the file again.
     */
    public static String getChannel() {
        if (CHANNEl != null)
            return CHANNEl;
        else {
            DataInputStream in = null;
            try {
                in = new DataInputStream(assets.open("channel.dat"));
                CHANNEl = in.readLine().trim();
            } catch (Exception e) {
                CHANNEl = null;
            }
            // The stream is closed whether or not the read succeeded, and errors from closing are
            // ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            return (CHANNEl != null) ? CHANNEl : DEDAULT_CHANNEL;
        }
    }

    /**
     * Must be set before getChannel or getConfigInfo is called.
     */
    public static void setAssetManager(AssetManager manager) {
        assets = manager;
    }
}
