// Stand-in for the QQ sign-in SDK's IUiListener: the callback of login and shareToQQ, with
// exactly the three methods the app's BaseUiListener overrides.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
