/*
 * String keys for one entry of an activity list reply, held under the activityList array, with the
 * distance from the user and a flag for activities that begin soon.
 */
package cc.dallano.constant.jsonformat;

public interface ActSummary
{
    String LIST="activityList";
    String ID="id";
    String JOIN_NUM="joinNum";
    String TITLE="title";
    String DIGEST="digest";
    String DETAIL_URL="detailUrl";
    String PHOTO_URL="photoUrl";
    String ITEM_TYPE="itemType";
    String START_TIME="startTime";
    String CREATE_TIME="createTime";
    String DISTANCE="distance";
    String LONGITUDE = "longitude";
	String LATITUDE = "latitude";
	String IS_BEGINSOON="isBeginSoon";
}
