/*
 * Request parameter names; "lat" and "lon" match the names loadUrl appends.
 */
package cc.dallano.common;

//互联网传输的tag定义
public class NetworkTags {
	public final static String Latitude = "lat";
	public final static String Longtitude = "lon";
	public final static String Upload = "upload";
	public final static String PersonalId = "personalId";
}
