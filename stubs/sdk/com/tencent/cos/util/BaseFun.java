// Stand-in for the Tencent COS SDK's BaseFun helper: only GetFileName, the part of a path after
// the last '/'.
package com.tencent.cos.util;

public class BaseFun {
	private BaseFun() {
	}

	public static String GetFileName(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
