/*
 * Keys for a user's personal page reply: profile fields, friend and item counts, friendship and
 * status, location permission with coordinates, photos, and a first page of comments with paging
 * fields.
 */
package cc.dallano.constant.jsonformat;

public interface PersonalPageSummary
{
    String PERSONAL_ID="personalId";
    /**
     * Spelled "nickname" here, unlike "nickName" in FriendList and ParticipantDetail.
     */
    String NICK_NAME="nickname";
    String SEX="sex";
    String AGE="age";
    String FRIEND_NUM="friendsNum";
    String MY_FRIEND_NUM="myFriendsNum";
    String FP_NUM="footPrintNum";
    String ACT_NUM="activityNum";
    String IG_NUM="interestGroupNum";
    String IS_FRIEND="isFriend";
    String MY_STATUS="myStatus";
    String COMMENTS="comments";
    String LOCATION_PERMISSION="locationPermission";
    String USER_LON="userLon";
    String USER_LAT="userLat";
    String PHOTO_URL="photoUrl";
    String HEAD_PHOTO_URL="headPhotoUrl";
	String HAS_MORE_COMMENTS = "hasMoreComments";
	String MORE_COMMENTS_TEXT = "moreCommentsText";
	String MORE_COMMENTS_URL = "moreCommentsUrl";
}
