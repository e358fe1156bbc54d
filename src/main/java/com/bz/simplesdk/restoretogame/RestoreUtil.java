/*
 * Copies save files bundled inside the app's own APK into the app's internal, external-data and
 * OBB directories. staticRestore runs a fixed sequence of CheckUtil gates (start count, reset
 * flag, finished flag, target start count, archive presence) and calls doRestore only when every
 * gate passes. doRestore maps each APK entry under one of three CommonUtil source prefixes onto
 * the matching device directory, creating folders with doMkdirs and writing files through
 * doWriteFile and fileWrite. fileWrite can report per-chunk progress to an optional Handler, and
 * the finished flag is saved only when the entry loop ends without a failed write.
 */
package com.bz.simplesdk.restoretogame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RestoreUtil {

	private Context ctx = null;
	private Handler handler = null;
	private CommonUtil commonUtil = null;
	private CheckUtil checkUtil = null;
	
	/**
	 * The handler may be null, and restoreProgress then sends nothing.
	 */
	public RestoreUtil(Context context, Handler handler) {
		this.ctx = context;
		this.handler = handler;
		this.checkUtil = new CheckUtil(context);

		// 常用方法
		if (this.commonUtil == null) {
			this.commonUtil = new CommonUtil(this.ctx);
		}
	}

	// 外部调用
	public static synchronized void staticRestore(Context context) {
		// The start count is raised before any gate, so every call counts even when it returns
		// early; exceptions are only printed.
		try {
			RestoreUtil ru = new RestoreUtil(context, null);

			// 增加启动次数
			ru.checkUtil.addStartCount();

			// 判断是否重置恢复完成
			if (ru.checkUtil.isResettingRestoreFinish()) {
				ru.checkUtil.resettingRestoreFinish();
			}

			// 判断是否恢复完成
			if (ru.checkUtil.getRestoreFinish()) {
				System.out.println("已经恢复完成: 走人");
				return;
			}

			// 判断本次启动次数
			if (!ru.checkUtil.isTargetStartCount()) {
				System.out.println("没有命中次数: 走人");
				return;
			}

			// 判断本次文件状态
			if (!ru.checkUtil.hasArchive()) {
				System.out.println("没有存档文件: 走人");
				return;
			}

			// 执行恢复操作
			if (ru.doRestore()) {
				Toast.makeText(context, "游戏存档恢复成功 !!!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "游戏存档恢复失败 !!!", Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean doRestore() {
		ZipFile zf = null;
		try {
			// 取得APK路径
			String self_apk = ctx.getPackageResourcePath();

			// 打开APK文件
			zf = new ZipFile(self_apk);
			Enumeration<? extends ZipEntry> zf_enum = zf.entries();

			// 目录
			String zipEntry_src_external_data = commonUtil.getDirSelfExternalData();
			String zipEntry_src_external_obb = commonUtil.getDirSelfExternalObb();
			String zipEntry_src_internal = commonUtil.getDirSelfInternal();
			// 确保外部目录已创建
			ctx.getExternalFilesDir("");
			ctx.getObbDir();
			String zipEntry_dst_external_data = ctx.getExternalCacheDir().getParent();
			String zipEntry_dst_external_obb = ctx.getObbDir().getAbsolutePath();
			String zipEntry_dst_internal = ctx.getFilesDir().getParent();

			// 目录最后不要加/
			if (zipEntry_dst_external_data.endsWith(File.separator)) {
				zipEntry_dst_external_data = zipEntry_dst_external_data.substring(0, zipEntry_dst_external_data.length() - 1);
			}
			if (zipEntry_dst_external_obb.endsWith(File.separator)) {
				zipEntry_dst_external_obb = zipEntry_dst_external_obb.substring(0, zipEntry_dst_external_obb.length() - 1);
			}
			if (zipEntry_dst_internal.endsWith(File.separator)) {
				zipEntry_dst_internal = zipEntry_dst_internal.substring(0, zipEntry_dst_internal.length() - 1);
			}

			// 读取所有包中文件
			while (zf_enum.hasMoreElements()) {
				ZipEntry ze = zf_enum.nextElement();
				String zipEntry = ze.getName();

				// 跳过存档根目录本身
				if (zipEntry.equals(zipEntry_src_external_data) || zipEntry.equals(zipEntry_src_external_obb)
						|| zipEntry.equals(zipEntry_src_internal)) {
					continue;
				}

				// 构造输出路径
				String zipEntry_dst = null;

				// 文件外部存档目录
				if (zipEntry.startsWith(zipEntry_src_external_data)) {
					zipEntry_dst = zipEntry.replaceFirst(zipEntry_src_external_data, zipEntry_dst_external_data);
				}

				// 文件OBB存档目录
				if (zipEntry.startsWith(zipEntry_src_external_obb)) {
					zipEntry_dst = zipEntry.replaceFirst(zipEntry_src_external_obb, zipEntry_dst_external_obb);
				}

				// 文件内部存档目录
				if (zipEntry.startsWith(zipEntry_src_internal)) {
					zipEntry_dst = zipEntry.replaceFirst(zipEntry_src_internal, zipEntry_dst_internal);
				}

				// 开始恢复程序
				if (null != zipEntry_dst) {
					if (ze.isDirectory()) {
						// 创建 zipEntry_dst 目录
						doMkdirs(new File(zipEntry_dst));
					} else {
						// 输出zipEntry到指定目录
						InputStream zf_is = zf.getInputStream(ze);
						boolean copy_res = doWriteFile(zipEntry_dst, zf_is);
						zf_is.close();
						// The first failed write stops the remaining entries and leaves the
						// finished flag unset; the finally block still closes the zip.
						if (!copy_res) {
							return false;
						}
					}
				}
			}

			// 关闭文件
			zf.close();

			// 通知已经完成
			checkUtil.setRestoreFinish();
			System.out.println("恢复成功, 保存状态");
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// 失败返回时也关闭文件
			try {
				if (null != zf) {
					zf.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// 通知恢复进度
	private void restoreProgress(File file, int max_size, int finish_size) {
		if (null != this.handler) {
			try {
				Message pro_msg = new Message();

				Bundle pro_data = new Bundle();
				pro_data.putString("file_name", file.getName()); // 文件名
				pro_data.putInt("max_size", max_size); // 文件大小
				pro_data.putInt("finish_size", finish_size); // 文件完成大小

				pro_msg.setData(pro_data);
				pro_msg.what = 200; // 恢复进度标记
				this.handler.sendMessage(pro_msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// 创建目录
	private void doMkdirs(File copy_dst_path) {
		try {
			if (!copy_dst_path.exists()) {
				copy_dst_path.mkdirs();
			}

			if (!copy_dst_path.exists()) {
				System.out.println("目录创建失败: " + copy_dst_path.getAbsolutePath());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 输出文件
	private boolean doWriteFile(String zipEntry_dst, InputStream zf_is) {
		try {
			// 构造输出文件
			File zipEntry_out = new File(zipEntry_dst);
			doMkdirs(zipEntry_out.getParentFile()); // 创建目录

			// 输出文件
			if (!fileWrite(zipEntry_out, zf_is)) {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return true;
	}
	
	// 文件写入
	private boolean fileWrite(File zipEntry_out, InputStream zf_is) {
		int read = 0;
		int max_size = 0;
		int file_size = 0;
		FileOutputStream fos = null;
		try {
			// 文件打开流
			max_size = zf_is.available();
			fos = new FileOutputStream(zipEntry_out);
			
			// 缓冲区
			byte[] buff = new byte[1024 * 1024];
			
			// 输出到文件
			while ((read = zf_is.read(buff)) > 0) {
				fos.write(buff, 0, read);
				fos.flush();
				
				// 汇报进度
				file_size += read;
				restoreProgress(zipEntry_out, max_size, file_size);
			}
			
			fos.close();
			
			// 成功
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure one last report carries the bytes written so far.
			restoreProgress(zipEntry_out, max_size, file_size);
			return false;
		} finally {
			// 失败返回时也关闭文件
			try {
				if (null != fos) {
					fos.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
}
