/*
 * Opens the page named by the launching intent's "url" extra, loading it as a POST when the
 * inherited POST boolean extra is true and as a plain load otherwise.
 */
package cc.dallano;

import android.os.Bundle;

import cc.dallano.common.BaseBrowserActivity;

/**
 * Shows the page of the "url" extra, posted when the "post" extra is true.
 */
public class BrowserActivity extends BaseBrowserActivity {
	public static final String URL = "url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		loadUrl(extras.getString(URL), extras.getBoolean(POST));
	}
}
