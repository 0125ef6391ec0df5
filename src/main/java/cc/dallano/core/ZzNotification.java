/*
 * Holds a notification's title, description, URL, news flag and request time, plus onlyOne and
 * nextpageType, which only setters fill. parseFromJson builds one from a JSON string with the keys
 * title, description, reqTime, url and hasNew. Malformed JSON or any missing key is logged and
 * gives null instead of a partial object.
 */
package cc.dallano.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ZzNotification {
	String tiltle;
	String decription;
	String url;
	boolean hasNews;
	String reqTime;
	boolean onlyOne;
	int nextpageType;
	
	
	
	public boolean isHasNews() {
		return hasNews;
	}

	public void setHasNews(boolean hasNews) {
		this.hasNews = hasNews;
	}

	public boolean isOnlyOne() {
		return onlyOne;
	}

	public void setOnlyOne(boolean onlyOne) {
		this.onlyOne = onlyOne;
	}

	public String getReqTime() {
		return reqTime;
	}

	public void setReqTime(String reqTime) {
		this.reqTime = reqTime;
	}

	public int getNextpageType() {
		return nextpageType;
	}

	public void setNextpageType(int nextpageType) {
		this.nextpageType = nextpageType;
	}

	public String getTiltle() {
		return tiltle;
	}

	public void setTiltle(String tiltle) {
		this.tiltle = tiltle;
	}

	public String getDecription() {
		return decription;
	}

	public void setDecription(String decription) {
		this.decription = decription;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 使用直接命令时实例化的类型
	 * @param tiltle
	 * @param decription
	 * @param url
	 */
	public ZzNotification(String tiltle,String decription,String url) {
		this.tiltle=tiltle;
		this.decription=decription;
		this.url=url;
		// Notifications built directly never report news and carry no request time; onlyOne and
		// nextpageType keep the Java defaults false and 0.
		this.hasNews=false;
		this.reqTime=null;
	}
	
	/**
	 * 使用json字符串进行解析时实例化的类型
	 * @param tiltle
	 * @param decription
	 * @param url
	 * @param hasNews
	 * @param reqTime
	 */
	public ZzNotification(String tiltle,String decription,String url,boolean hasNews,String reqTime) {
		this.tiltle=tiltle;
		this.decription=decription;
		this.url=url;
		this.hasNews=hasNews;
		this.reqTime=reqTime;
	}
	
	public static ZzNotification parseFromJson(String jsonString){
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonString);
			if (jsonObj != null) {
				// getString throws JSONException when a key is absent, so all five keys are
				// required.
				String title=jsonObj.getString("title");
				String description=jsonObj.getString("description");
				String reqTime=jsonObj.getString("reqTime");
				String url=jsonObj.getString("url");
				// The key is hasNew, without the s of the field; getBoolean also accepts the
				// strings "true" and "false".
				boolean hasNews=jsonObj.getBoolean("hasNew");
				return new ZzNotification(title,description,url,hasNews,reqTime);
			}
		} catch (JSONException e) {
			Log.e("ZOZOU", "ZzNotification parse Failed", e);
		}
		// Reached only after a parse failure.
		return null;
		
	}
}
