/*
 * Keys for the JSON object describing one interest group in full. Name, id, photo and item type
 * reuse IgSummary's spelling, and the other keys add owner, member count, hot topics, activity and
 * comments.
 */
package cc.dallano.constant.jsonformat;

public interface IgDetail
{
    String NAME=IgSummary.NAME;
    String ID=IgSummary.ID;
    String PHOTO_URL=IgSummary.PHOTO_URL;
    String DESCRIPTION="description";
    String LATITUDE="latitude";
    String LONGITUDE="longitude";
    String CREATE_TIME="createTime";
    String ITEM_TYPE=IgSummary.ITEM_TYPE;
    String OWNER="owner";
    String MEMBER_NUM="memberNum";
    String HOT_TOPICS="hotTopics";
    String ACTIVITY="activity";
    String OWNER_ID="ownerId";
    String COMMENTS="comments";
}
