// Stand-in for the UMPay Huafubao (phone-bill payment) SDK's listener: the result of a payment
// request ("0" = paid).
package com.umpay.huafubao;

public interface HuafubaoListener {
	void onResult(String code, String msg);

	boolean onError(int code, String msg);
}
