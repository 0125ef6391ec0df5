package cc.dallano.constant;

/**
 * 首选项相关的常数
 * 
 */
public interface PreferencesConstant {

	// 默认地图中心点纬度
	public static final int DEFAULT_LAT = 39911460;

	// 默认地图中心点经度
	public static final int DEFAULT_LNG = 116390942;

	// 最后保存的纬度
	public static final String LAST_LAT = "last_lat";
	// 最后保存的经度
	public static final String LAST_LNG = "last_lng";

	// 首选项文件名
	public static final String PREFS_NAME = "zozou.net";

	// 用户名
	public static final String USER_NAME = "userName";
	// 用户id
	public static final String USER_ID = "userId";
	// 用户密码
	public static final String USER_PW = "userPw";
	
	// 用户新浪微博
	public static final String SINA_ID = "sinaId";
	// 用户新浪微博密码
	public static final String SINA_PW = "sinaPw";

}
