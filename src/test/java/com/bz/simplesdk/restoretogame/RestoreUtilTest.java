/*
 * Checks the restore against small zip files written as the installed APK. Each test launches one
 * or more times and checks the toast shown and the files written. Together they cover the three
 * save roots, restoring only once, bare directory entries, retries after a failed write, a newer
 * APK, and progress messages. All launches within a test share one preferences store, so results
 * depend on launch order.
 */
package com.bz.simplesdk.restoretogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RestoreUtilTest {

	private static final String OK = "游戏存档恢复成功 !!!";
	private static final String FAILED = "游戏存档恢复失败 !!!";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File apk;
	private Context ctx;

	@Before
	public void setUp() {
		apk = new File(tmp.getRoot(), "game.apk");
		ctx = LaunchExample.installedApk(apk);
	}

	// 打包APK: 文件名, 内容, ...
	private void pack(String... entries) throws Exception {
		// Rewrites the whole APK each call; entries alternate name and content, so an odd count
		// throws ArrayIndexOutOfBoundsException.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk))) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private File internal(String name) {
		// The app's internal dir is the parent of its files dir, where data/data/<package> entries
		// are expected to land.
		return new File(ctx.getFilesDir().getParent(), name);
	}

	// 启动一次, 返回本次提示, 没有则为null
	private String launch() {
		int shown = ShadowToast.shownToastCount();
		RestoreUtil.staticRestore(ctx);
		return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
	}

	@Test
	public void launchRestoresEachFolderOnce() throws Exception {
		// classes.dex lies outside every save root and sits next to the saves.
		pack("classes.dex", "dex", "Android/data/com.cydevan.mw3d/files/a.sav", "data",
				"Android/obb/com.cydevan.mw3d/main.obb", "obb", "data/data/com.cydevan.mw3d/files/c.sav", "internal");
		assertEquals(OK, launch());
		assertEquals("data", read(new File(ctx.getExternalCacheDir().getParent(), "files/a.sav")));
		assertEquals("obb", read(new File(ctx.getObbDir(), "main.obb")));
		assertEquals("internal", read(internal("files/c.sav")));

		// The second launch shows no toast and leaves the deleted file missing, since the done
		// flag stops a second restore of the same APK.
		internal("files/c.sav").delete();
		assertEquals(null, launch());
		assertFalse(internal("files/c.sav").exists());
	}

	@Test
	public void noSaveDataNoRestore() throws Exception {
		// 只有目录条目不算存档
		pack("classes.dex", "dex", "data/data/com.cydevan.mw3d/saves/", "");
		assertEquals(null, launch());
		assertFalse(internal("saves").exists());
	}

	@Test
	public void failedWriteRetriesOnFirstThreeLaunches() throws Exception {
		pack("data/data/com.cydevan.mw3d/saves/s.sav", "s");
		// A plain file takes the place of the saves directory, so writing s.sav fails. Launches 1
		// to 3 report failure, and launch 4, with count 4 above 3, is not tried.
		internal("saves").createNewFile();
		assertEquals(FAILED, launch());
		assertEquals(FAILED, launch());
		assertEquals(FAILED, launch());
		assertEquals(null, launch());
	}

	@Test
	public void updatedApkRestoresAgain() throws Exception {
		pack("data/data/com.cydevan.mw3d/files/c.sav", "v1");
		assertEquals(OK, launch());
		long modified = apk.lastModified();
		pack("data/data/com.cydevan.mw3d/files/c.sav", "v2");
		// Rewriting can keep the old timestamp, so moving it 60000 ms later makes the APK read as
		// updated.
		apk.setLastModified(modified + 60000);
		assertEquals(OK, launch());
		assertEquals("v2", read(internal("files/c.sav")));
	}

	@Test
	public void doRestoreReportsProgress() throws Exception {
		pack("data/data/com.cydevan.mw3d/files/c.sav", "12345");
		final List<Bundle> progress = new ArrayList<>();
		// Progress comes as what 200 messages posted to the main looper, and idle() runs them
		// before the checks.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 200) {
					progress.add(msg.getData());
				}
			}
		};
		assertTrue(new RestoreUtil(ctx, handler).doRestore());
		shadowOf(Looper.getMainLooper()).idle();
		Bundle last = progress.get(progress.size() - 1);
		assertEquals("c.sav", last.getString("file_name"));
		// Both sizes are 5, the byte length of "12345", so the last message shows the file
		// complete.
		assertEquals(5, last.getInt("max_size"));
		assertEquals(5, last.getInt("finish_size"));
	}
}
