/*
 * Holds the full detail of one footprint or activity. parseFromJson maps a detail reply onto it
 * and wraps the first page of comments in an ItemComments. Only the join count, the participant
 * flag and the comments change after construction: the setters change the first two, and
 * reparseCommentFromJson forwards more comment JSON to ItemComments. Activity-only fields are
 * null, 0 or false for footprints.
 */
package cc.dallano.core;

import android.util.Log;

import cc.dallano.constant.jsonformat.ActDetail;
import cc.dallano.constant.jsonformat.FpDetail;
import cc.dallano.core.PoiItem.PoiItemType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail of a footprint or an activity, with its first page of comments. Positions are in
 * micro-degrees (E6); the activity fields stay empty for footprints.
 */
public class PoiDetail {
	private PoiItemType type;
	private long id;
	private String title;
	private int lat;
	private int lng;
	private String photoUrl;
	private String oriPhotoUrl;
	private String createTime;
	private long ownerId;
	private String owner;
	private String ownerPhotoUrl;
	private String durationTime;
	/**
	 * The description, spelled as its getter spells it.
	 */
	private String discription;
	private int joinNum;
	/**
	 * False for every footprint, since parseFromJson reads the flag only for activities.
	 */
	private boolean isAParticipant;
	/**
	 * Null-safe in reparseCommentFromJson: parseFromJson always sets it, but other constructor
	 * callers may pass null.
	 */
	private ItemComments itemComment;
	/**
	 * Filled from the reply's ACCESS key.
	 */
	private int permission;
	private String startTimeStr;
	private String endTimeStr;

	public PoiDetail(PoiItemType type, long id, String title, int lat, int lng, String photoUrl, String oriPhotoUrl,
			String createTime, long ownerId, String owner, String ownerPhotoUrl, String durationTime,
			String discription, int joinNum, int commentsNum, boolean isAParticipant, ItemComments itemComment,
			int permission, String startTimeStr, String endTimeStr) {
		this.type = type;
		this.id = id;
		this.title = title;
		this.lat = lat;
		this.lng = lng;
		this.photoUrl = photoUrl;
		this.oriPhotoUrl = oriPhotoUrl;
		this.createTime = createTime;
		this.ownerId = ownerId;
		this.owner = owner;
		this.ownerPhotoUrl = ownerPhotoUrl;
		this.durationTime = durationTime;
		this.discription = discription;
		this.joinNum = joinNum;
		this.isAParticipant = isAParticipant;
		this.itemComment = itemComment;
		this.permission = permission;
		this.startTimeStr = startTimeStr;
		this.endTimeStr = endTimeStr;
	}

	/**
	 * Reads a detail reply (FpDetail keys, plus the ActDetail ones for itemType 1). Every key is
	 * required; a missing or mistyped one is logged and null is returned.
	 */
	public static PoiDetail parseFromJson(JSONObject json) {
		try {
			// Only 0 means footprint. Every other value, including an unknown one, is an activity
			// and so requires the ActDetail keys as well.
			PoiItemType type = json.getInt(FpDetail.ITEM_TYPE) == 0 ? PoiItemType.Footprint : PoiItemType.Activity;
			ArrayList<Comment> comments = new ArrayList<Comment>();
			JSONArray array = json.getJSONArray(FpDetail.COMMENTS);
			for (int i = 0; i < array.length(); i++) {
				// Comments keep the reply's order. An empty array gives an empty list, not a null
				// one.
				comments.add(Comment.parseFromJson(array.getJSONObject(i)));
			}
			// ItemComments starts from this first page, the has-more flag, and the text and URL of
			// the link to the rest.
			ItemComments itemComments = new ItemComments(comments, json.getBoolean(FpDetail.HAS_MORE_COMMENTS),
					json.getString(FpDetail.MORE_COMMENTS_TEXT), json.getString(FpDetail.MORE_COMMENTS_URL));
			// Each activity-only argument is guarded by this flag, so a footprint reply may lack
			// the ActDetail keys entirely without failing the parse.
			boolean activity = type == PoiItemType.Activity;
			return new PoiDetail(type, json.getLong(FpDetail.ID), json.getString(FpDetail.TITLE),
					json.getInt(FpDetail.LATITUDE), json.getInt(FpDetail.LONGITUDE), json.getString(FpDetail.PHOTO_URL),
					json.getString(FpDetail.ORI_PHOTO_URL), json.getString(FpDetail.CREATE_TIME),
					json.getLong(FpDetail.OWNER_ID), json.getString(FpDetail.OWNER),
					json.getString(FpDetail.OWNER_PHOTO_URL),
					activity ? json.getString(ActDetail.DURATION_TIME) : null, json.getString(FpDetail.DESCRIPTION),
					activity ? json.getInt(ActDetail.JOIN_NUM) : 0, json.getInt(FpDetail.COMMENTS_NUM),
					activity && json.getBoolean(ActDetail.IS_A_PARTICIPANT), itemComments,
					json.getInt(FpDetail.ACCESS), activity ? json.getString(ActDetail.START_TIME) : null,
					activity ? json.getString(ActDetail.END_TIME) : null);
		} catch (JSONException e) {
			// Any one missing or mistyped key, such as a string latitude, discards the whole
			// detail.
			Log.e("ZOZOU", "PoiDetail parse Failed", e);
			return null;
		}
	}

	/** Does nothing when there are no comments, as for a detail built for editing. */
	public void reparseCommentFromJson(String json, boolean needInsert) {
		if (itemComment != null) {
			// needInsert is passed through unchanged; how the new comments are merged is decided
			// by ItemComments.updateFromJson.
			itemComment.updateFromJson(json, needInsert);
		}
	}

	public PoiItemType getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getLat() {
		return lat;
	}

	public int getLng() {
		return lng;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getOriPhotoUrl() {
		return oriPhotoUrl;
	}

	public String getCreateTime() {
		return createTime;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public String getOwner() {
		return owner;
	}

	public String getOwnerPhotoUrl() {
		return ownerPhotoUrl;
	}

	public String getDurationTime() {
		return durationTime;
	}

	public String getDiscription() {
		return discription;
	}

	public int getJoinNum() {
		return joinNum;
	}

	public void setJoinNum(int joinNum) {
		this.joinNum = joinNum;
	}

	public boolean getIsAParticipant() {
		return isAParticipant;
	}

	public void setIsAParticipant(boolean isAParticipant) {
		this.isAParticipant = isAParticipant;
	}

	public ItemComments getItemComment() {
		return itemComment;
	}

	public int getPermission() {
		return permission;
	}

	public String getStartTimeStr() {
		return startTimeStr;
	}

	public String getEndTimeStr() {
		return endTimeStr;
	}
}
