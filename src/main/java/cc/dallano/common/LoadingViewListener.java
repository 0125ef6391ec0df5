/*
 * LoadingView hands the response content to its owner through this callback, and the returned code
 * chooses which status the view shows.
 */
package cc.dallano.common;

public interface LoadingViewListener {
    public final static int LoadingFailed = 0;
    public final static int LoadingSucceeded = 1;
    public final static int LoadingEmpty = 2;
    public final static int LoadingCanceled = -1;
    
    public int OnLoadingViewData(String data, LoadingView view);
}
