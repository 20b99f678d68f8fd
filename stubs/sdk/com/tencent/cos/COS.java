// Stand-in for the Tencent COS object storage SDK's COS interface: the four calls TencentManager
// makes. Each fills the passed Message (code 0 = success) and returns whether it succeeded.
package com.tencent.cos;

import android.content.Context;

import com.tencent.cos.bean.Message;

import java.io.IOException;
import java.util.Map;

public interface COS {
	boolean COSCreateBucket(Map<String, String> params, Message msg, Context context);

	boolean COSMkDir(Map<String, String> params, Message msg, Context context);

	boolean COSUploadFileByContent(Map<String, String> params, byte[] content, Message msg, Context context)
			throws IOException;

	boolean COSDeleteFile(Map<String, String> params, Message msg, Context context);
}
