/*
 * Integer codes for the two client kinds, with ANDROID as 0 and WEBSITE as 1.
 */
package cc.dallano.constant;

public class ClientTypes {
	public static final int ANDROID = 0;
	public static final int WEBSITE = 1;
}
