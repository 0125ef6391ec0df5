/*
 * Holds a page of comments with its paging state and merges further pages into it from JSON keyed
 * by MoreComments. updateFromJson optionally clears the list, appends each parsed comment, and
 * then takes the new paging values from the same reply.
 */
package cc.dallano.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.dallano.constant.jsonformat.MoreComments;

public class ItemComments
{
	/**
	 * Supplied by the caller through the constructor; updateFromJson clears and adds to this same
	 * list, so it must not be null.
	 */
	private ArrayList<Comment> comments;
	boolean hasMoreComment;
	String moreCommentsText;
	String moreCommentUrl;

	public boolean isHasMoreComment() {
		return hasMoreComment;
	}

	public void setHasMoreComment(boolean hasMoreComment) {
		this.hasMoreComment = hasMoreComment;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	public String getMoreCommentsText() {
		return moreCommentsText;
	}

	public void setMoreCommentsText(String moreCommentsText) {
		this.moreCommentsText = moreCommentsText;
	}

	public String getMoreCommentUrl() {
		return moreCommentUrl;
	}

	public void setMoreCommentUrl(String moreCommentUrl) {
		this.moreCommentUrl = moreCommentUrl;
	}

	public ItemComments(ArrayList<Comment> comments, boolean hasMoreComment, 
			String moreCommentsText, String moreCommentUrl) {
		super();
		this.comments = comments;
		this.hasMoreComment = hasMoreComment;
		this.moreCommentsText = moreCommentsText;
		this.moreCommentUrl = moreCommentUrl;
	}
	/**
	 * If parsing fails after isClear has emptied the list, the list stays empty. A failure partway
	 * through keeps the comments already appended and leaves the old paging fields in place.
	 */
	public void updateFromJson(String json, boolean isClear){
		//先清空已经有的
		if(isClear){
			comments.clear();
		}
		
		try {
			JSONObject object= new JSONObject(json);
			JSONArray commentArray=object.getJSONArray(MoreComments.COMMENTS);	
			if(commentArray!=null)
			{
				int count=commentArray.length();
				int i;
				for(i=0; i<count;i++){
					// parseFromJson returns null for an entry it cannot read, and that null is
					// appended as is.
					Comment comment = Comment.parseFromJson(commentArray.getJSONObject(i));
					getComments().add(comment);
				}
			}
			hasMoreComment = object.getBoolean(MoreComments.HAS_MORE_COMMENTS);
			moreCommentsText = object.getString(MoreComments.MORE_COMMENTS_TEXT);
			moreCommentUrl = object.getString(MoreComments.MORE_COMMENTS_URL);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
