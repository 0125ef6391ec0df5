/*
 * Holds one immutable name and value. postSinaWeibo URL-encodes it into the form body and skips it
 * when the value is null.
 */
package cc.dallano.sinaweibo;

/**
 * One name/value field of a Weibo request.
 */
public class PostParameter {
	private final String name;
	private final String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
