// Stand-in for the QQ sign-in SDK's HttpStatusException: a graph request answered with a bad
// HTTP status.
package com.tencent.open;

public class HttpStatusException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpStatusException(String message) {
		super(message);
	}
}
