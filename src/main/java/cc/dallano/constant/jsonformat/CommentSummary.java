/*
 * Keys of one comment object; Comment.parseFromJson reads each of them and fails if any one is
 * absent.
 */
package cc.dallano.constant.jsonformat;

public interface CommentSummary
{
    String COMMENT_ID="commentId";
    String PUBLISHER_ID="publisherId";
    String PUBLISHER="publisher";
    String PUBLISHER_PHOTO_URL="publisherPhotoUrl";
    String CREATE_TIME="createTime";
    String CONTENT="content";
}
