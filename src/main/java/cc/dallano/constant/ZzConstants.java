/*
 * Shared values: a log tag, labels for gender and weekdays, thumbnail size, flags for adding and
 * removing friends, photo paths and types, an app URL and a timestamp format. Coordinates are
 * exchanged as integers scaled by LON_LAT_MULTI, so 39.91146 degrees becomes 39911460.
 */
package cc.dallano.constant;

import java.text.SimpleDateFormat;

public interface ZzConstants {

	String LOGTAG = "ZOZOU";

	String GENDER_MALE = "男";
	String GENDER_FEMALE = "女";
	int START_AGE = 10;

	int PROGRESS_DIALOG_KEY = 0;

	int THUNB_WIDTH = 80;
	int THUNB_HEIGHT = 80;

	int ADD_FREIND = 1;
	int DEL_FREIND = 0;
	
	int NEAR_BY_RADIUS = 40;
	
	int LOGGOUT = 5000;
	
	// ICON
	String ICON_PATH = "F:/workspace/zztour-2.0-client/test_data/image/";
	// 图片上传和显示
	String PHOTO_ROOT_PATH = "D:/uploadphotoes";
	String PHOTO_BASE_DIR ="uploadphotoes";
	
	/**
	 * 当服务器和客户端传输坐标时，需要将Google maps经纬度放大10^6倍，
	 * 传输时为了精确
	 */
	int LON_LAT_MULTI = 1000000;
	
	/**
	 * The pattern separates hour, minute, second and millisecond with hyphens, not colons and a
	 * dot, so any text to be parsed must have exactly that form.
	 */
	SimpleDateFormat TIME_FORMAT =  new  SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSS"); 

	String WEEK_MONDAY = "周一";
	String WEEk_SUNDAY = "周日";
	String WEEK_TUESDAY = "周二";
	String WEEK_SATURDAY = "周六";
	String WEEK_WEDNESDAY = "周三";
	String WEEK_THURSDAY = "周四";
	String WEEK_FRIDAY = "周五";
	
	String[] PHOTO_CONTENT_TYPE = { "jpg" };
	

	/**
	 * App url
	 */
	String APP_URL ="http://www.app.example:8080/WebCore";

}
