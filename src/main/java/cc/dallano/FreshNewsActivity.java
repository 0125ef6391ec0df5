/*
 * Shows the fresh-news page in the inherited browser and lets the back key walk back through
 * browser history before leaving. Refresh reloads the page with the history cleared.
 */
package cc.dallano;

import android.os.Bundle;
import android.view.KeyEvent;

import cc.dallano.common.SysConfig;

public class FreshNewsActivity extends HistoryBrowserActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = SysConfig.getFreshNewsUrl();
		loadUrl(url);
	}
	
	/**
	 * 页面刷新
	 */
	public void refresh(){
		//刷新后，本页面的历史淮情况才不会返回上一页
		browser.clearHistory();

		String url = SysConfig.getFreshNewsUrl();
		this.loadUrl(url);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean bRet = false;

	    // Back is consumed only when the browser has history to go back to; otherwise false is
	    // returned without calling the superclass. Every other key goes to super.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if(browser.canGoBack()){
	    		//这里判断是否可回退，如果可回退就回退一页否则就关闭这个窗口
	    		browser.goBack();
	    		bRet = true;
	    	}
	    	else{
	    		// bRet默认为false，直接返回真正后退操作
	    	}   	
	    }	
	    else{
	    	bRet = super.onKeyDown(keyCode, event);
	    }

	    return bRet;
	}
}
