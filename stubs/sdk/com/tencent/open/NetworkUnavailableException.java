// Stand-in for the QQ sign-in SDK's NetworkUnavailableException: a graph request made while the
// device has no network.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException(String message) {
		super(message);
	}
}
