/*
 * Message codes NetWork's handler switches on; ONDATA is not handled there.
 */
package cc.dallano.network;

public class NetWorkMsgType {
	public static final int NETWORK_ONSTART = 0;	//下载开始
	public static final int NETWORK_ONDATA = 1;		//数据接收
	public static final int NETWORK_ONFINISH = 2;	//数据接收完成
}
