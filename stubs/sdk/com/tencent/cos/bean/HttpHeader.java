// Stand-in for the Tencent COS SDK's HttpHeader bean: the API host (unused by the stand-in) and
// the connection timeout in milliseconds.
package com.tencent.cos.bean;

public class HttpHeader {
	private String host;
	private int timeOut;

	public void setHost(String host) {
		this.host = host;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getTimeOut() {
		return timeOut;
	}
}
