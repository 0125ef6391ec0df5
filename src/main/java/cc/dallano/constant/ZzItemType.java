/*
 * Item kind codes FP 0, ACT 1 and PERSONAL_INFO 2; MyItemType uses 2 for MY_STATUS instead.
 */
package cc.dallano.constant;

public class ZzItemType {

	public static final int FP = 0;
	public static final int ACT = 1;
	public static final int PERSONAL_INFO = 2;

}
