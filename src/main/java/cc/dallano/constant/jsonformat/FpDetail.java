/*
 * Keys for the JSON object describing one footprint in full, with owner, place, access,
 * description, photos and a first page of comments with paging fields.
 */
package cc.dallano.constant.jsonformat;

public interface FpDetail
{
    String TITLE="title";
    String ID="id";
    String OWNER="owner";
    String OWNER_ID="ownerId";
    String OWNER_PHOTO_URL="ownerPhotoURL";
    String LONGITUDE=FpSummary.LONGITUDE;
    String LATITUDE=FpSummary.LATITUDE;
    String ITEM_TYPE="itemType";
    String COMMENTS_NUM="commentsNum";
    String CREATE_TIME="createTime";
    String ACCESS="access";
    String DESCRIPTION="description";
    String HAS_MORE_COMMENTS="hasMoreComments";
    String MORE_COMMENTS_TEXT="moreCommentsText";
    String MORE_COMMENTS_URL="moreCommentsUrl";
    String COMMENTS="comments";
    /**
     * ActDetail reuses PHOTO_URL and ORI_PHOTO_URL, so changing them here also renames those keys
     * in activity replies.
     */
    String PHOTO_URL="photoUrl";
    String ORI_PHOTO_URL="oriPhotoUrl";
}
