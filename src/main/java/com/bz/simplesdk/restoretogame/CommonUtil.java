/*
 * Builds the three save roots as relative paths keyed by package name, with no trailing slash.
 * CheckUtil appends one itself when it matches zip entries.
 */
package com.bz.simplesdk.restoretogame;

import android.content.Context;

/**
 * Where the save data lies inside the APK: the same paths as on the device, relative, with no
 * trailing /.
 */
public class CommonUtil {

	private Context ctx = null;

	public CommonUtil(Context context) {
		this.ctx = context;
	}

	// 外部存档目录
	public String getDirSelfExternalData() {
		return "Android/data/" + ctx.getPackageName();
	}

	// OBB存档目录
	public String getDirSelfExternalObb() {
		return "Android/obb/" + ctx.getPackageName();
	}

	// 内部存档目录
	public String getDirSelfInternal() {
		return "data/data/" + ctx.getPackageName();
	}
}
