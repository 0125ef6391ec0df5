/*
 * Integer identifiers for kinds of network request, numbered 0 to 13 with no gaps, so each kind
 * has its own value.
 */
package cc.dallano.constant;

/**
 * 和网络交互的请求类型
 * 
 */
public interface NetworkRequestType {
	static final int REQUEST_PERSONAL_INFO = 0;

	/**
	 * Negative, so it cannot match any real request kind, all of which are 0 or greater.
	 */
	static final int REQUEST_CANCELLED = -1;

	static final int REQUEST_COMMENT = 1;// 请求评论

	static final int REQUEST_PUBLISH_COMMENT = 2;// 发表评论

	static final int REQUEST_POI_DETAIL = 3;// 请求详细信息
	static final int REQUEST_JOIN_ACTIVITY = 4; //参加或者退出活动

	static final int REQUEST_ADD_OR_DEL_FRIEND = 5; //添加或删除朋友
	static final int REQUEST_MORE_COMMENT = 6; //更多评论
	static final int REQUEST_ACTIVITY_JOINER = 7; //活动参与者	
	static final int REQUEST_MORE_JOINER = 8; //更多活动参与者	
	static final int REQUEST_LOGIN = 9; //登录
	static final int REQUEST_RETRIVE_PASSWORD = 10; //找回密码
	static final int REQUEST_EDIT_COMMENT = 11; //修改booth
	static final int REQUEST_PERSONAL_ITEM = 12; //个人足迹和活动
	static final int REQUEST_PERSONAL_FRIEND = 13; //个人朋友
}
