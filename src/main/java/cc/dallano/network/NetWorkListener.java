/*
 * Callbacks that NetWork delivers on its handler thread when a request starts and when it
 * finishes.
 */
package cc.dallano.network;

public interface NetWorkListener {
	// 网络开启
	public void OnNetStart(int errCode, Object param);
	// 网络结束
	public void OnNetFinish(int errCode, Object param);
}
