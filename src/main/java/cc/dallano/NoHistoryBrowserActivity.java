package cc.dallano;

/**
 * A BrowserActivity that the manifest keeps out of the task's history (android:noHistory).
 */
public class NoHistoryBrowserActivity extends BrowserActivity {
}
