/*
 * Visibility levels 0 to 3, from ALL_VISIBLE at 0 through AROUND_VISIBLE and FRIEND_VISIBLE to
 * SELF_VISIBLE at 3.
 */
package cc.dallano.constant;

public interface VisibleType {
	/**
	 * 所有人都可见
	 */
	int ALL_VISIBLE = 0;
	
	/**
	 * 周边可见
	 */
	int AROUND_VISIBLE = 1;
	
	/**
	 * 朋友可见
	 */
	int FRIEND_VISIBLE = 2;
	
	/**
	 * 仅自己可见
	 */
	int SELF_VISIBLE = 3;
}
