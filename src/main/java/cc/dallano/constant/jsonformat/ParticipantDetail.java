/*
 * Keys for one participant entry: id, photo, nickname, sex, status and the time they joined.
 */
package cc.dallano.constant.jsonformat;

public class ParticipantDetail
{
	public static final String PERSONAL_ID = "personalId";
	public static final String PHOTO_URL = "photoUrl";
	public static final String NICK_NAME = "nickName";
	public static final String SEX = "sex";
	public static final String MY_STATUS = "myStatus";
	public static final String JOIN_TIME = "joinTime";
}
