// Stand-in for the Baidu Frontia SDK's FrontiaApplication: initialisation only logs.
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class FrontiaApplication extends Application {
	public static void initFrontiaApplication(Context context) {
		Log.d("Frontia", "initFrontiaApplication");
	}
}
