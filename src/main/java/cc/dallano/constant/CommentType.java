/*
 * Comment kind codes 0 to 3, plus the "@edit" marker string that goes with kind 3.
 */
package cc.dallano.constant;

public interface CommentType {
	int FP_COMMENT = 0;
	int ACT_COMMMENT = 1;
	int PERSONAL_COMMMENT = 2;//个人信息中
	int EDIT_COMMMENT = 3;//修改booth(@edit)
	/**
	 * 标识修改booth
	 */
	String edit="@edit";

}
