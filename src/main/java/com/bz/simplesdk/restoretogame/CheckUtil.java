/*
 * Keeps the restore bookkeeping for the installed APK: a launch counter, a done flag and the APK's
 * last-modified time. A changed timestamp resets the flag and counter. The counter limits tries to
 * the first three launches, and the flag stops later restores. Every write uses commit(), so it is
 * stored before the call returns.
 */
package com.bz.simplesdk.restoretogame;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The restore state of the installed APK, kept in a private SharedPreferences file of its own.
 */
public class CheckUtil {

	// 目标启动次数: 前三次启动尝试恢复
	private static final int TARGET_START_COUNT = 3;

	private Context ctx = null;
	private SharedPreferences sp = null;

	public CheckUtil(Context context) {
		this.ctx = context;
		this.sp = context.getSharedPreferences("restore_to_game", Context.MODE_PRIVATE);
	}

	// 增加启动次数
	public void addStartCount() {
		sp.edit().putInt("start_count", sp.getInt("start_count", 0) + 1).commit();
	}

	// 是否命中启动次数
	public boolean isTargetStartCount() {
		// The count is 1 after the first addStartCount, so launches 1 to 3 pass and the fourth,
		// with count 4, fails.
		return sp.getInt("start_count", 0) <= TARGET_START_COUNT;
	}

	// 是否恢复完成
	public boolean getRestoreFinish() {
		return sp.getBoolean("restore_finish", false);
	}

	// 标记恢复完成
	public void setRestoreFinish() {
		sp.edit().putBoolean("restore_finish", true).commit();
	}

	// APK是否更新过
	public boolean isResettingRestoreFinish() {
		// Nothing is stored on first run, so the -1 default differs from the file time and this
		// reports a change.
		return sp.getLong("apk_modified", -1) != getApkModified();
	}

	// 重置恢复完成, 本次算新APK的第一次启动
	public void resettingRestoreFinish() {
		sp.edit().putBoolean("restore_finish", false).putLong("apk_modified", getApkModified())
				.putInt("start_count", 1).commit();
	}

	// APK修改时间
	private long getApkModified() {
		return new File(ctx.getPackageResourcePath()).lastModified();
	}

	// 是否有存档文件
	public boolean hasArchive() {
		try {
			CommonUtil commonUtil = new CommonUtil(ctx);
			String[] dirs = { commonUtil.getDirSelfExternalData(), commonUtil.getDirSelfExternalObb(),
					commonUtil.getDirSelfInternal() };

			ZipFile zf = new ZipFile(ctx.getPackageResourcePath());
			try {
				Enumeration<? extends ZipEntry> zf_enum = zf.entries();
				while (zf_enum.hasMoreElements()) {
					ZipEntry ze = zf_enum.nextElement();
					for (String dir : dirs) {
						// The trailing / stops a package name from matching a longer name that
						// begins with it, and bare directory entries never count.
						if (!ze.isDirectory() && ze.getName().startsWith(dir + "/")) {
							return true;
						}
					}
				}
			} finally {
				zf.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
