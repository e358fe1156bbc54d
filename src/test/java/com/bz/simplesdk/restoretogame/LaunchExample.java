/*
 * Runs the restore entry point over a real APK file on a simulated device, once per requested
 * launch. After each launch it prints any new toast. It then lists every file under the three app
 * directories the restore writes to.
 */
package com.bz.simplesdk.restoretogame;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Stands in for the game that calls the restore at launch: the file named by -Dapk is the
 * installed APK, and the game is launched -Dlaunches times (default 1).
 * mvn -q test -Dtest=LaunchExample -Dapk=game.apk -Dlaunches=2
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	// 设备带外部存储, 给定文件作为已安装的APK
	static Context installedApk(final File apk) {
		// Registers an external storage root, so the external cache and obb directories exist for
		// the restore to write into.
		ShadowEnvironment.addExternalDir("sdcard");
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageResourcePath() {
				return apk.getAbsolutePath();
			}
		};
	}

	@Test
	public void launch() {
		// Without -Dapk the property is null and new File throws NullPointerException.
		Context context = installedApk(new File(System.getProperty("apk")));
		int launches = Integer.getInteger("launches", 1);
		for (int i = 1; i <= launches; i++) {
			// Toast counts are compared, not read alone, because the latest toast text would
			// otherwise repeat an earlier launch's message.
			int shown = ShadowToast.shownToastCount();
			RestoreUtil.staticRestore(context);
			System.out.println("launch " + i + ": "
					+ (ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : "no toast"));
		}
		// The parent of the external cache dir is the app's external data dir. The parent of the
		// files dir is its internal dir, matching two of the three save roots.
		print(context.getExternalCacheDir().getParentFile());
		print(context.getObbDir());
		print(context.getFilesDir().getParentFile());
	}

	// 列出目录下所有文件
	private static void print(File file) {
		// Only files are printed, so empty directories leave no line.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				print(child);
			}
		} else {
			System.out.println(file.getPath());
		}
	}
}
