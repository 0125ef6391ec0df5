/*
 * Most result codes are built as an operation block times one hundred plus a two-digit outcome.
 * Outcome 01 means success, 02 means a database failure, and 03 or 04 mean a more specific
 * failure. For example, 1302 reads as block 13, login, with outcome 02, failure. Two codes break
 * this pattern: GET_COMMENTS_LIST_DB_ERROR is 1103, inside the block where 1101 and 1102 are for
 * saving a new comment, and the fresh-news check puts its no-update result at 2103, after its
 * failure at 2102. All values are distinct, so one switch can dispatch on any of them.
 */
package cc.dallano.constant;

/**
 * 服务端返回给客户端的标识码
 */
public interface RespCodes {

	// =============注册===================
	public static final int REGISTER_SUC = 101; // 注册成功
	/**
	 * Outcome 02 of registration block 1. Codes 103 to 105 give the specific conflicts, so a
	 * caller can tell a storage failure apart from a name that is already taken.
	 */
	public static final int REGIST_DB_ERROR = 102; // 注册失败
	/**
	 * 103 and 104 each name a single taken field, while 105 covers both. Code that checks whether
	 * the user name is taken must therefore treat 103 and 105 the same way, and code that checks
	 * the nickname must treat 104 and 105 the same way.
	 */
	public static final int USERNAME_REGISTERED = 103; // 用户名已经注册
	public static final int NICKNAME_REGISTERED = 104; // 昵称已经注册
	public static final int USERNAME_NICKNAME_BOTH_REGISTERED = 105; // 用户名和昵称都已被注册
	
	// =============登陆===================
	public static final int LOGIN_SUC = 1301; // 登陆成功
	/**
	 * 1302 and 1303 both mean the login did not succeed. Only 1303 says that the name and password
	 * did not match, while 1302 is the database failure outcome.
	 */
	public static final int LOGIN_DB_ERROR = 1302; // 登陆失败
	public static final int LOGIN_IS_NOT_MATCH= 1303; // 用户名密码不匹配

	/**
	 * Password retrieval uses block 20: 2001 is success, 2002 a database failure, 2003 an unknown
	 * user name and 2004 a failed email send. Only 2001 counts as success.
	 */
	public static final int RETRIVE_PASSWORD_SUC = 2001; // 找回密码成功
	public static final int RETRIVE_PASSWORD_DB_ERROR = 2002; // 找回密码失败
	/**
	 * 2003 and 2004 are outcomes beyond the usual 01 and 02, so a handler that treats only 02 as
	 * failure will miss them.
	 */
	public static final int RETRIVE_PASSWORD_USERNAME_NOT_EXISTS = 2003; // 用户名不存在
	public static final int RETRIVE_PASSWORD_SEND_EMAIL_FAIL = 2004; // 发送Email失败
	
	// =============创建Booth===================
	/**
	 * 创建booth成功
	 */
	public static final int CREATE_FP_SUC = 901;

	/**
	 * 创建booth失败
	 */
	public static final int CREATE_FP_DB_ERROR = 902;
	/**
	 * booth Photo处理失败
	 */
	public static final int CREATE_FP_UPLOAD_PHOTO_ERROR = 903;

	// =============修改Booth===================	
	/**
	 * 修改booth成功
	 */
	public static final int MODIFY_FP_SUC = 2201;
	/**
	 * 修改booth失败
	 */
	public static final int MODIFY_FP_DB_ERROR = 2202;	
	/**
	 * 修改booth时,文件上传失败
	 */
	public static final int MODFIY_FP_UPLOAD_PHOTO_ERROR = 2203;
	
	// =============获取FootPoint详情===================
		/**
		 * 获取FootPoint详情成功
		 */
		public static final int GET_FP_DETAIL_SUC = 201;

		/**
		 * 获取FootPoint详情失败
		 */
		public static final int GET_FP_DETAIL_DB_ERROR = 202;
	// =============获取IG详情===================
		/**
		 * 获取IG详情成功
		 */
		public static final int GET_IG_DETAIL_SUC = 401;

		/**
		 * 获取IG详情失败
		 */
		public static final int GET_IG_DETAIL_DB_ERROR = 402;
			
	// =============创建Activity===================
	/**
	 * 创建Activity成功
	 */
	public static final int CREATE_ACT_SUC = 1001;

	/**
	 * 创建Activity失败
	 */
	public static final int CREATE_ACT_DB_ERROR = 1002;
	/**
	 * 活动Photo处理失败
	 */
	public static final int CREATE_ACT_UPLOAD_PHOTO_ERROR = 1003;

	// =============获取Activity详情===================
	/**
	 * 获取Activity详情成功
	 */
	public static final int GET_ACT_DETAIL_SUC = 301;

	/**
	 * 获取Activity详情失败
	 */
	public static final int GET_ACT_DETAIL_DB_ERROR = 302;

	// =============修改Activity===================
	/**
	 * 修改活动成功
	 */
	public static final int MODIFY_ACT_SUC = 2301;

	/**
	 * 修改活动失败
	 */
	public static final int MODIFY_ACT_DB_ERROR = 2302;

	/**
	 * 活动Photo删除和保存失败
	 */
	public static final int MODFIY_ACT_UPLOAD_PHOTO_ERROR = 2303;

	// =============获取评论===================
	/**
	 * 获取评论失败
	 */
	public static final int GET_COMMENTS_LIST_DB_ERROR = 1103;

	// =============获取活动参与者===================
	/**
	 * 获取活动参与者成功
	 */
	public static final int VIEW_ALL_PARTICIPANTS_SUC = 1701;

	/**
	 * 获取活动参与者失败
	 */
	public static final int VIEW_ALL_PARTICIPANTS_DB_ERROR = 1702;

	// =============保存新评论===================
	/**
	 * 保存新评论成功
	 */
	public static final int SAVE_NEW_COMMENT_SUC = 1101;

	/**
	 * 保存新评论失败
	 */
	public static final int SAVE_NEW_COMMENT_DB_ERROR = 1102;

	// =============保存修改评论===================
	/**
	 * 保存修改评论成功
	 */
	public static final int MODIFY_COMMENT_SUC = 2401;

	/**
	 * 保存修改评论失败
	 */
	public static final int MODIFY_COMMENT_DB_ERROR = 2402;

	// =============获取更多评论===================
	/**
	 * 获取更多评论成功
	 */
	public static final int GET_MORE_COMMENTS_SUC = 1201;

	/**
	 * 获取更多评论失败
	 */
	public static final int GET_MORE_COMMENTS_DB_ERROR = 1202;

	// =============获取矩形区域Fp和Activity===================
	/**
	 * 获取矩形区域Fp和Activity成功
	 */
	public static final int GET_RECTANGLE_FP_AND_ACT_LIST_SUC = 801;

	/**
	 * 获取矩形区域Fp和Activity失败
	 */
	public static final int GET_RECTANGLE_FP_AND_ACT_LIST_DB_ERROR = 802;

	// ===================获取周边Fp和Activity=======================
	/**
	 * 获取的周边Fp和Activity成功
	 * 
	 */
	public static final int GET_AROUND_FP_AND_ACT_LIST_SUC = 501;

	/**
	 * 获取的周边Fp和Activity失败
	 */
	public static final int GET_AROUND_FP_AND_ACT_LIST_DB_ERROR = 502;

	// ===================获取周边Fp列表和Activity列表=======================
	/**
	 * 获取周边Fp列表
	 * 
	 */
	public static final int GET_AROUND_FP_LIST_SUC = 601;

	/**
	 * 获取周边Fp列表失败
	 */
	public static final int GET_AROUND_FP_LIST_DB_ERROR = 602;
	/**
	 * 获取周边Activity列表
	 * 
	 */
	public static final int GET_AROUND_ACT_LIST_SUC = 701;

	/**
	 * 获取周边Activity列表失败
	 */
	public static final int GET_AROUND_ACT_LIST_DB_ERROR = 702;

	// =============处理添加或者删除朋友的相关请求===================
	/**
	 * 添加或者删除朋友成功
	 */
	public static final int ADD_AND_DEL_FRIEND_SUC = 1601;

	/**
	 * 
	 * 添加或者删除朋友失败
	 */
	public static final int ADD_AND_DEL_FRIEND_DB_ERROR = 1602;

	// =============处理参与或者取消参加活动的相关请求===================
	/**
	 * 参与或者取消参加活动成功
	 */
	public static final int JOIN_OR_QUIT_ACT_SUC = 1501;

	/**
	 * 参与或者取消参加活动失败
	 */
	public static final int JOIN_OR_QUIT_ACT_DB_ERROR = 1502;

	// =============修改个人信息===================
	/**
	 * 修改个人信息成功
	 */
	public static final int MODIFY_PERSONAL_INFO_SUC = 1901;

	/**
	 * 修改个人信息失败
	 */
	public static final int MODIFY_PERSONAL_INFO_DB_ERROR = 1902;

	/**
	 * 修改头像失败
	 */
	public static final int MODIFY_PERSONAL_INFO_HEADPHOTO_IO_ERROR = 1903;

	// =============检测我的朋友状态更新===================
	/**
	 * 检测到我朋友中某一个有更新，返回信息
	 */
	public static final int CHECK_MY_FRESH_NEWS_UPDATE_SUC = 2101;

	/**
	 * 检测发现我朋友中某一个有更新，却没有发现最近的更新信息
	 */
	public static final int CHECK_MY_FRESH_NEWS_UPDATE_NO_UPDATE = 2103;

	/**
	 * 检测我朋友状态更新失败
	 */
	public static final int CHECK_MY_FRESH_NEWS_UPDATE_DB_ERROR = 2102;

	// ======================获取更多活动参与者========================
	/**
	 * 获取更多活动参与者成功
	 */
	public static final int GET_MORE_ACT_PARTICIPANS_SUC = 1801;

	/**
	 * 获取更多活动参与者失败
	 */
	public static final int GET_MORE_ACT_PARTICIPANS_DB_ERROR = 1802;

	// ===========================获取个人信息===========================
	/**
	 * 获取个人信息成功
	 */
	public static final int GET_PERSONAL_PAGE_SUC = 1401;

	/**
	 * 获取个人信息失败
	 */
	public static final int GET_PERSONAL_PAGE_DB_ERROR = 1402;

	/**
	 * 查看个人的所有状态成功
	 */
	public static final int VIEW_PERSONAL_ALL_ITEMS_SUC = 2501;

	/**
	 * 查看个人的所有状态失败
	 */
	public static final int VIEW_PERSONAL_ALL_ITEMS_DB_ERROR = 2502;

	/**
	 * 查看个人的好友成功
	 */
	public static final int VIEW_PERSONAL_FRIENDS_SUC = 2601;

	/**
	 * 查看个人好友失败
	 */
	public static final int VIEW_PERSONAL_FRIENDS_DB_ERROR = 2602;

}
