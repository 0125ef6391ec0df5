/*
 * Keys for a further page of activity participants: the participant array and the paging fields
 * that tell whether yet another page exists.
 */
package cc.dallano.constant.jsonformat;

public class MoreActivityParticipants
{
	public static final String PARTICIPANTS = "participants";
	public static final String HAS_MORE_PARTICIPANTS = "hasMoreParticipants";
	public static final String MORE_PARTICIPANTS_TEXT = "moreParticipantsText";
	public static final String MORE_PARTICIPANTS_URL = "moreParticipantsUrl";
}
