/*
 * Keys for the reply that lists an activity's participants, with paging fields that say whether
 * more remain and where to fetch them.
 */
package cc.dallano.constant.jsonformat;

public class ActivityAllParticipants
{
	public static final String TITLE = "title";
	public static final String ID = "id";
	public static final String JOIN_NUM = "joinNum";
	/**
	 * CREATE_TIME reads the "startTime" key, not "createTime".
	 */
	public static final String CREATE_TIME = "startTime";
	public static final String PARTICIPANTS = "participants";
	public static final String HAS_MORE_PARTICIPANTS = "hasMoreParticipants";
	public static final String MORE_PARTICIPANTS_TEXT = "moreParticipantsText";
	public static final String MORE_PARTICIPANTS_URL = "moreParticipantsUrl";
	public static final String IS_A_PARTICIPANT = "isAParticipant";
}
