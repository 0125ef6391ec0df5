/*
 * Keys for one topic entry in a list reply.
 */
package cc.dallano.constant.jsonformat;

public interface TopicSummary
{
    String PUBLISHER="publisher";
    String TITLE="title";
    String COMMENT_NUM="commentNum";
    String DETAIL_URL="detailUrl";
    String CREATE_TIME="createTime";
    String ID="id";
}
