package cc.dallano;

import cc.dallano.common.BaseBrowserActivity;

/**
 * Base of the browser tabs that keep their page history; each subclass steps back through it
 * with the back key.
 */
public class HistoryBrowserActivity extends BaseBrowserActivity {
}
