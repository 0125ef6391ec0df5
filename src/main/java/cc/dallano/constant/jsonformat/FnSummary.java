/*
 * Keys for one fresh news entry: its text, id, photo and creation time.
 */
package cc.dallano.constant.jsonformat;

public interface FnSummary
{
    String FRESH_NEWS_STR="freshNewsStr";
    String ID="id";
    String PHOTO_URL="photoUrl";
    String CREATE_TIME="createTime";
}
