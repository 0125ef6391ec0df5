/*
 * Browser page that opens the URL of a pending notification stored in SysConfig and uses it only
 * once. With no notification or no URL, nothing loads.
 */
package cc.dallano;

import android.os.Bundle;

import cc.dallano.common.BaseBrowserActivity;
import cc.dallano.common.SysConfig;

public class PushServiceBrowserActivity extends BaseBrowserActivity{
	
	public static final String URL = "url";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(SysConfig.notification != null)
		{
			String url = SysConfig.notification.getUrl();
			if(url != null){
				// 通知只处理一次
				SysConfig.notification = null;
				loadUrl(url);
			}
		}
	}


}
