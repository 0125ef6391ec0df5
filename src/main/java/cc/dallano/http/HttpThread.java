/*
 * Runs one HTTP POST off the main thread and reports its progress to a Handler as Messages. The
 * constructor used picks the request form: with a non-null sinaWeibo string run calls
 * HttpUtil.postSinaWeibo with the PostParameter array, otherwise it calls HttpUtil.post with the
 * map, adding the FormFile array when one was given. run sends NETWORK_ONSTART, then a
 * NETWORK_ONFINISH whose arg1 is NETWORK_ERRCODE_NONE with a NetworkObj in obj on success, or
 * NETWORK_ERRCODE_SYSERR on an exception or a null body. stopNetWork, called from another thread,
 * posts a user-cancel finish and sets the flag that stops run from sending further messages once
 * it checks it.
 */
package cc.dallano.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkMsgType;
import cc.dallano.sinaweibo.PostParameter;

import java.util.Map;

public class HttpThread extends Thread {
    
    private Handler handler;
    private Map<String, String> params;
    private String url;
    private FormFile[] files;
    /**
     * volatile so a stop requested from another thread is seen by run without any synchronization.
     */
    private volatile boolean isStop;
    private String sinaWeiboAuth=null;
    private PostParameter[] weiboParams;

    public HttpThread(Context context, String url, Handler handler,Map<String, String> param) {
        super();
        this.url = url;
        this.handler = handler;
        this.params = param;
    }
    
    public HttpThread(Context context, String url, Handler handler,Map<String, String> param,FormFile[] files) {
        super();
        this.url = url;
        this.handler = handler;
        this.params = param;
        this.files = files;
    }
    
    public HttpThread(Context context, String url, Handler handler,PostParameter[] params, String sinaWeibo) {
        super();
        this.url = url;
        this.handler = handler;
        this.weiboParams = params;
        this.sinaWeiboAuth = sinaWeibo;
    }
    
    /**
     * Sends the cancel message at once rather than waiting for the request; the HttpUtil call in
     * progress is not interrupted here, its outcome is only dropped by run's isStop checks.
     */
    public void stopNetWork(){
        this.isStop = true;
        Message msg = new Message();
        msg.what = NetWorkMsgType.NETWORK_ONFINISH;
        msg.arg1 = NetWorkErrCode.NETWORK_ERRCODE_USERCANCEL;
        handler.sendMessage(msg);
    }
    
    @Override
    public void run() {
       // A null or empty url ends the thread before any message, so the handler never sees ONSTART
       // or ONFINISH for it.
       if(url==null||url.length()<=0) return;
       Message msg = new Message();
       msg.what = NetWorkMsgType.NETWORK_ONSTART;
       msg.arg1 = NetWorkErrCode.NETWORK_ERRCODE_NONE;
       handler.sendMessage(msg);
       byte[] response;
       String request_url=null;
       // A stop that arrived before this point skips the request entirely, though the ONSTART
       // message above has already gone out.
       if(isStop) return ;
       if(this.sinaWeiboAuth!=null){
           try {
               response = HttpUtil.postSinaWeibo(url, weiboParams,sinaWeiboAuth);
               request_url = url;
           } catch (Exception e) {
               if (!isStop) {
                   msg = new Message();
                   msg.what = NetWorkMsgType.NETWORK_ONFINISH;
                   msg.arg1 = NetWorkErrCode.NETWORK_ERRCODE_SYSERR;
                   handler.sendMessage(msg);
               }
               return;
           }
       }else if(files==null){
           try {
               response = HttpUtil.post(url,this.params);
               request_url = url;
           } catch (Exception e) {
               if (!isStop) {
                   msg = new Message();
                   msg.what = NetWorkMsgType.NETWORK_ONFINISH;
                   msg.arg1 = NetWorkErrCode.NETWORK_ERRCODE_SYSERR;
                   handler.sendMessage(msg);
               }
               return;
           }
       }else{
           try {
        	   response = HttpUtil.post(url, this.params, this.files);
        	   request_url = url;
           } catch (Exception e) {
               if (!isStop) {
                   msg = new Message();
                   msg.what = NetWorkMsgType.NETWORK_ONFINISH;
                   msg.arg1 = NetWorkErrCode.NETWORK_ERRCODE_SYSERR;
                   handler.sendMessage(msg);
               }
               return;
           }
       }
       
       // A null body without an exception still counts as a system error, and the url and
       // parameters are logged.
       if(response != null){
               if (!isStop) {
                   msg = new Message();
                   msg.what = NetWorkMsgType.NETWORK_ONFINISH;
                   msg.arg1 = NetWorkErrCode.NETWORK_ERRCODE_NONE;
                   NetworkObj networkObj = new NetworkObj(request_url,response);
                   msg.obj = networkObj;
                   handler.sendMessage(msg);
               }
       }else{
           if (!isStop) {
               msg = new Message();
               msg.what = NetWorkMsgType.NETWORK_ONFINISH;
               msg.arg1 = NetWorkErrCode.NETWORK_ERRCODE_SYSERR;
               msg.obj = null;
               handler.sendMessage(msg);
               Log.d("ZOZOU","HttpTread Response null ,Request url is "+url+",params is "+params);
           }
       }
    }

}
