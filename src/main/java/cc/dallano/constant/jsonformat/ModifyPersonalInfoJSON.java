/*
 * Key for the head photo URL in the personal info modification JSON.
 */
package cc.dallano.constant.jsonformat;

public class ModifyPersonalInfoJSON
{
	public static final String HEAD_PHOTO_URL = "headPhotoUrl";
}
