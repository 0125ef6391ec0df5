/*
 * Keys for a footprint list reply held under footprintList, including distance, an item list and
 * the maxZL and minZL values.
 */
package cc.dallano.constant.jsonformat;

public interface FpSummary
{
    String LIST="footprintList";
    String ID="id";
    String COMMENT_NUM="commentNum";
    String TITLE="title";
    String DIGEST="digest";
    String DETAIL_URL="detailUrl";
    String PHOTO_URL="photoUrl";
    String ITEM_TYPE="itemType";
    String LONGITUDE = "longitude";
	String LATITUDE = "latitude";
	String CREATE_TIME="createTime";
	String DISTANCE = "distance";
	String ITEM_LIST="itemList";
    String MAX_ZL="maxZL";
    String MIN_ZL="minZL";
}
