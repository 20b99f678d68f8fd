/*
 * Folds the SDK's UI callbacks into onResult(json, e). Completion passes the JSON on without
 * checking any result code. Cancel and error pass a null json with a RequestException coded -2 or
 * -1.
 */
package com.brileno.sns.app.http;

import com.brileno.sns.app.utils.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public abstract class BaseUiListener  implements IUiListener {

	@Override
	public void onCancel() {
		onResult(null, new RequestException(ResultCode.RESULT_CODE_CANCELLED));
	}
	
	@Override
	public void onComplete(JSONObject response) {
		onResult(response, null);
	}
	
	@Override
	public void onError(UiError e) {
		// The exception text is whatever Utils.print produces for the UiError.
		onResult(null, new RequestException(Utils.print(e), ResultCode.RESULT_CODE_FAILED));
	}	
	
	/**
	 * 
	 * @param json 成功返回的json文件
	 * @param e 异常情况
	 */
	public abstract void onResult(JSONObject json, Exception e);
}
