/*
 * String keys for the JSON object that describes one activity in full: owner, place, time span,
 * access, description, participation state, photos and a first page of comments. Some keys come
 * from ActSummary and FpDetail, so a field is spelled the same in list and detail replies.
 */
package cc.dallano.constant.jsonformat;

public interface ActDetail
{
    String TITLE="title";
    String ID="id";
    String OWNER="owner";
    String LONGITUDE=ActSummary.LONGITUDE;
    String LATITUDE=ActSummary.LATITUDE;
    String OWNER_ID="ownerId";
    String OWNER_PHOTO_URL="ownerPhotoURL";
    String ITEM_TYPE=ActSummary.ITEM_TYPE;
    String JOIN_NUM=ActSummary.JOIN_NUM;
    String START_TIME="startTimeStr";
    String END_TIME="endTimeStr";
    String CREATE_TIME="createTime";
    String ACCESS="access";
    String DESCRIPTION="description";
    /**
     * DURATION_TIME reads the "startTime" key, while START_TIME reads "startTimeStr".
     */
    String DURATION_TIME="startTime";
    String HAS_MORE_COMMENTS="hasMoreComments";
    String MORE_COMMENTS_TEXT="moreCommentsText";
    String MORE_COMMENTS_URL="moreCommentsUrl";
    String COMMENTS="comments";
    String COMMENTS_NUM="commentsNum";
    String IS_A_PARTICIPANT="isAParticipant";
    String PHOTO_URL=FpDetail.PHOTO_URL;
    String ORI_PHOTO_URL=FpDetail.ORI_PHOTO_URL;
}
