/*
 * Keys for one interest group entry in a list reply.
 */
package cc.dallano.constant.jsonformat;

public interface IgSummary
{
    String ID="id";
    String NAME="name";
    String PHOTO_URL="photoUrl";
    String DETAIL_URL="detailUrl";
    String ITEM_TYPE="itemType";
    String ACTIVITY="activity";
}
