/*
 * Sends HTTP requests through an HttpThread and passes its results to a listener. Each
 * startNetWork call builds and starts a new thread for a URL, a parameter map and optional files,
 * or for a PostParameter array with an auth string. The thread reports through m_Handler, which
 * forwards start and finish messages to the registered NetWorkListener on the handler's thread.
 * Only the most recently started thread is kept, so stopNetWork reaches that one alone.
 */
package cc.dallano.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cc.dallano.http.FormFile;
import cc.dallano.http.HttpThread;
import cc.dallano.sinaweibo.PostParameter;

import java.util.Map;

public class NetWork {
	private Context m_context = null;
	String url;
	private HttpThread m_httpThread;
	private FormFile[] files;
	Map<String, String> params;
	
	public FormFile[] getFiles() {
		return files;
	}

	public void setFiles(FormFile[] files) {
		this.files = files;
	}	

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url, Map<String, String> params) {
		this.url = url;
		this.params = params;
	}

	/**
	 * Built on the thread that creates the NetWork, so listener callbacks run there. ONDATA and
	 * any other codes are ignored, and every message is dropped while no listener is set.
	 */
	Handler m_Handler = new Handler()
	{
		@Override
		public void  handleMessage(Message msg)
		{
			if (m_listener == null) {
				return;
			}
			switch(msg.what)
			{
			case NetWorkMsgType.NETWORK_ONSTART:
				m_listener.OnNetStart(msg.arg1, msg.obj);
				break;
			case NetWorkMsgType.NETWORK_ONFINISH:
				m_listener.OnNetFinish(msg.arg1, msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private NetWorkListener m_listener = null;
	
	public NetWork(Context context){
		this.m_context = context;
		this.params = null;
		this.files = null;
		this.url = null;
	}
	
	public void setListener(NetWorkListener i){
    	this.m_listener = i;
    }
	
	/**
	 * Uses the fields set through setUrl, setParams and setFiles. A null url returns without
	 * starting anything and without any listener callback.
	 */
	public void startNetWork(){
		if(url == null){
			return;
		}
		// Replaces the stored thread; an earlier thread keeps running but can no longer be stopped
		// through stopNetWork.
		m_httpThread = new HttpThread(m_context, url, m_Handler, params, files);
		m_httpThread.start();
	}
	
	/**
	 * A null file falls through to the overload that takes only the map, so no file array is sent.
	 */
	public void startNetWork(String url, Map<String, String> params, FormFile file){
		if(file == null){
			startNetWork(url, params);
		} else {
			if(url == null){
				return;
			}
			
			m_httpThread = new HttpThread(m_context, url, m_Handler, params, new FormFile[]{file});
			m_httpThread.start();
		}
	}
	
	public void startNetWork(String url, Map<String, String> params)
	{
		if(url == null){
			return;
		}
		
		m_httpThread = new HttpThread(m_context, url, m_Handler, params, null);
		m_httpThread.start();
	}
	
	// 新浪微博请求
	public void startNetWork(String url, PostParameter[] params, String weiboAuth)
	{
		if(url == null){
			return;
		}	
		
		m_httpThread = new HttpThread(m_context, url, m_Handler, params, weiboAuth);
		m_httpThread.start();
	}
		
	/**
	 * Does nothing if no request was ever started.
	 */
	public void stopNetWork(){
		if(m_httpThread != null){
			m_httpThread.stopNetWork();
		}		
	}
}
