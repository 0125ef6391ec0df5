/*
 * Numeric network error codes with Chinese labels, and a lookup that turns a code into its label.
 */
package cc.dallano.network;

/**
 * 网络错误代码定义
 */
public class NetWorkErrCode {
	public static final int NETWORK_ERRCODE_NONE = 0;			//无错误
	public static final int NETWORK_ERRCODE_SYSERR = 1;			//系统错误
	public static final int NETWORK_ERRCODE_NOACTIVECONN = 2;	//无网络连接
	public static final int NETWORK_ERRCODE_USERCANCEL = 3;		//用户取消
	public static final int NETWORK_ERRCODE_SERVERERR = 4;		//服务器错误
	
	/**
	 * NETWORK_ERRCODE_NONE (0) has no case, so it returns the unknown-error string, as any
	 * undefined code does.
	 */
	public static String getErrStr(int nErrcode){
		switch(nErrcode){
			case NetWorkErrCode.NETWORK_ERRCODE_NOACTIVECONN:
				return "无网络连接";
				
			case NetWorkErrCode.NETWORK_ERRCODE_SYSERR:
				return "系统错误";
				
			case NetWorkErrCode.NETWORK_ERRCODE_SERVERERR:
				return "服务器错误";
				
			case NetWorkErrCode.NETWORK_ERRCODE_USERCANCEL:	
				return "用户取消";
		}
		
		return "未知错误";
	}
}
