/*
 * Item kind codes FP 0, ACT 1 and MY_STATUS 2; the first two hold the same values as in
 * ZzItemType.
 */
package cc.dallano.constant;

public class MyItemType {

    public static final int FP = 0;
    public static final int ACT = 1;
	public static final int MY_STATUS = 2;

}
