/*
 * Holds an immutable server reply, pairing the integer result code with the reply's content kept
 * as JSON text.
 */
package cc.dallano.http;

/**
 * A server reply: its result code (see RespCodes) and its content, which is JSON text.
 */
public class NetworkResult {
	private final int resultCode;
	private final String resultContent;

	public NetworkResult(int resultCode, String resultContent) {
		this.resultCode = resultCode;
		this.resultContent = resultContent;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultContent() {
		return resultContent;
	}
}
