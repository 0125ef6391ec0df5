/*
 * Handles the system search intent by opening a search URL in NoHistoryBrowserActivity and then
 * finishing. Any other intent leaves this activity open with no content.
 */
package cc.dallano.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import cc.dallano.NoHistoryBrowserActivity;
import cc.dallano.common.SysConfig;

import java.net.URLEncoder;

public class SearchableActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query);
            // Finishing right after the launch keeps this empty activity out of the back stack.
            finish();
        }
    }

    private void doSearch(String query) {
    	Intent intent = new Intent(this, NoHistoryBrowserActivity.class);
		Bundle bundle = new Bundle(); 
		
		// The query is URL-encoded with the platform default charset, so "a b" becomes "a+b" and
		// the URL ends with "?query=a+b". The browser is also told to use POST.
		bundle.putString("url", SysConfig.getSearchItemUrl()+"?" + SearchManager.QUERY + "=" + URLEncoder.encode(query));
		bundle.putBoolean("post", true);
		
		intent.putExtras(bundle); 		
		startActivity(intent);
    }
}
