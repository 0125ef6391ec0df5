/*
 * Holds one comment and builds it from a JSON object keyed by CommentSummary. parseFromJson reads
 * every field before it constructs anything, so a reply that lacks any key yields no Comment at
 * all. The public fields and setters let callers change a comment afterwards, though time has only
 * a getter.
 */
package cc.dallano.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import cc.dallano.constant.jsonformat.CommentSummary;

public class Comment{
	public String Id;
	public String ownerId;
	public String publisher;
	public String publisherPhotoUrl;
	public String content;
	public String time;
	
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public String getTime() {
		return time;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getPublisherPhotoUrl() {
		return publisherPhotoUrl;
	}
	public void setPublisherPhotoUrl(String publisherPhotoUrl) {
		this.publisherPhotoUrl = publisherPhotoUrl;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * publisherUrl is stored as publisherPhotoUrl, and parseFromJson passes the publisher's id in
	 * as ownerId.
	 */
	public Comment(String Id, String ownerId, String publisher,
			String publisherUrl, String content, String time) {
		this.Id = Id;
		this.ownerId = ownerId;
		this.publisher = publisher;
		this.publisherPhotoUrl = publisherUrl;
		this.content = content;
		this.time = time;
	}
	
	/**
	 * Returns null for a null object, or when any key is missing because getString then throws
	 * JSONException; that failure is logged under the tag ZOZOU and is not rethrown.
	 */
	public static Comment parseFromJson(JSONObject commentJson)
	{
		if (commentJson != null) {
			String Id;
			String publisherID;
			String commentPublisher;
			String commentPublisherUrl;
			String commentContent;
			String commnetTime;
			try {

	            Id=commentJson.getString(CommentSummary.COMMENT_ID);
				/*评论者信息*/
				publisherID=commentJson.getString(CommentSummary.PUBLISHER_ID);
				commentPublisher=commentJson.getString(CommentSummary.PUBLISHER);
				commentPublisherUrl=commentJson.getString(CommentSummary.PUBLISHER_PHOTO_URL);
				/*评论内容*/
				commentContent=commentJson.getString(CommentSummary.CONTENT);
				/*评论时间*/
				commnetTime=commentJson.getString(CommentSummary.CREATE_TIME);
				// The arguments must follow the constructor's order: id, publisher id, name, photo
				// URL, content, time.
				Comment item = new Comment(Id,publisherID,commentPublisher,commentPublisherUrl,commentContent,commnetTime);
				return item;

			} catch (JSONException e) {
				Log.e("ZOZOU","Comment parse Failed",e);
			}
		}

		return null;
	}
}
