/*
 * Key names for fields in the server's JSON, kept in one place so readers and writers share the
 * same spelling.
 */
package cc.dallano.common;

//Json数据标识
public class JsonTags {
	public final static String Digest = "digest";
	public final static String Id = "id";
	public final static String Latitude = "latitude";
	public final static String Longitude = "longitude";
	public final static String NickName = "nickname";
	public final static String PhotoUrl = "photoUrl";
	public final static String Publisher = "publisher";
	public final static String PublisherPhotoUrl = "publisherPhotoUrl";
	/**
	 * The JSON field is "itemType", not "type".
	 */
	public final static String Type = "itemType";
	public final static String CreateTime = "createTime";
	public final static String CommentNum= "commentNum";
	public final static String ActivityNum= "activityNum";
	public final static String FootPrintNum= "footPrintNum";
	public final static String JoinNum = "joinNum";
	public final static String PersonalComments = "personalComments";
	public final static String Title = "title";
	public final static String Content = "content";
	public final static String DetailUrl = "detailUrl";
	public final static String Distance = "distance";
	public final static String Sex = "sex";
}
