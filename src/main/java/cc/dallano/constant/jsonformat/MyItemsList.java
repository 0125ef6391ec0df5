/*
 * Keys for the user's own items list reply: each item's creation time, distance, id, latitude,
 * longitude, title and type, whether it has a picture, and a has-more flag.
 */
package cc.dallano.constant.jsonformat;

public class MyItemsList
{
	public static final String MY_ITEMS_LIST = "myItemsList";
	public static final String ITEM_CREATETIME = "itemCreateTime";
	public static final String ITEM_DISTANCE = "itemDistance";
	public static final String ITEM_ID = "itemId";
	public static final String ITEM_LAT = "itemLat";
	public static final String ITEM_LON = "itemLon";
	public static final String ITEM_HAS_PIC = "itemHasPic";
	public static final String ITEM_HAS_MORE = "itemHasMore";
	public static final String ITEM_TITLE = "itemTitle";
	public static final String MY_ITEM_TYPE = "myItemType";
}
