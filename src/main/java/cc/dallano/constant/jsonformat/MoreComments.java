/*
 * Keys for a further page of comments; ItemComments.updateFromJson reads all four and throws if
 * any one is missing.
 */
package cc.dallano.constant.jsonformat;

public class MoreComments
{
	public static final String COMMENTS = "comments";
	public static final String HAS_MORE_COMMENTS = "hasMoreComments";
	public static final String MORE_COMMENTS_TEXT = "moreCommentsText";
	public static final String MORE_COMMENTS_URL = "moreCommentsUrl";
}
