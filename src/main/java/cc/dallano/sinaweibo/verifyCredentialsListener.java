/*
 * Receives a Weibo account check: its start and its boolean outcome.
 */
package cc.dallano.sinaweibo;

/**
 * Told when a Weibo account check starts and, on the UI thread, how it ended.
 */
public interface verifyCredentialsListener {
	void onVerifyStart();

	void onVerifyResult(boolean result);
}
