/*
 * Unchecked exception carrying a public numeric code, -1 unless set, which getMessage always puts
 * in front of the text.
 */
package com.brileno.sns.app.http;

public class RequestException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public int code = -1;
	
	public RequestException(String s) {
		super(s);
	}
	
	public RequestException(int code) {
		this.code = code;
	}
	
	public RequestException(String s, int code) {
		super(s);
		this.code = code;
	}
	
	@Override
	public String getMessage() {
		// With the code-only constructor the parent message is null. For example, new
		// RequestException(-2).getMessage() returns "error code: -2, null".
		return "error code: " + code + ", " + super.getMessage();
	}
}
