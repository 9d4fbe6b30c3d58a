/*
 * Downloads the APK at Constants.APK_URL on a background thread and saves it as qtmc.apk in the
 * app's files directory. While it runs, one ongoing notification shows the percentage. When the
 * download finishes, it opens the package installer on the file. onStartCommand builds the
 * notification and starts DownThread, which shares the nm and builder fields and updates them from
 * its own thread. On success or failure the thread stops the service for the startId that launched
 * it. After any exception the notification reads as failed and no installer opens.
 */
package com.qt.qtmc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.qt.qtmc.common.Constants;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本：把 Constants.APK_URL 下载到 files 目录下的 qtmc.apk（LoginActivity.installApk 找的同一个文件），
 * 通知栏显示进度，标题为 extra "titleId" 的字符串；下载完成后打开安装界面并结束服务。
 */
public class DownloadService extends Service {
	/**
	 * Every update reuses this id, so each progress notice replaces the previous one instead of
	 * stacking.
	 */
	private static final int NOTIFY_ID = 1;
	private final String filename = "qtmc.apk";
	private NotificationManager nm;
	private Notification.Builder builder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent falls back to the app name as the notification title.
		int titleId = intent == null ? R.string.app_name : intent.getIntExtra("titleId", R.string.app_name);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		builder = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(titleId)).setContentText("正在下载新版本")
				.setProgress(100, 0, false).setOngoing(true);
		nm.notify(NOTIFY_ID, builder.build());
		new DownThread(startId).start();
		// START_NOT_STICKY means a killed service is not recreated, so an interrupted download is
		// not restarted automatically.
		return START_NOT_STICKY;
	}

	class DownThread extends Thread {
		private int startId;

		DownThread(int startId) {
			this.startId = startId;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				conn = (HttpURLConnection) new URL(Constants.APK_URL).openConnection();
				conn.connect();
				// getContentLength gives -1 when the server sends no length; the progress check
				// below then never fires and only the final notice appears.
				int length = conn.getContentLength();
				is = conn.getInputStream();
				// Removes any qtmc.apk left from an earlier run before the new one is written.
				deleteFile(filename);
				fos = openFileOutput(filename, MODE_WORLD_READABLE);
				byte[] buf = new byte[8192];
				int count = 0, progress = 0, numread;
				while ((numread = is.read(buf)) != -1) {
					fos.write(buf, 0, numread);
					count += numread;
					// 每涨一个百分点才刷新通知
					if (length > 0 && count * 100L / length > progress) {
						// The multiplication is done in long so large files cannot overflow int.
						// For example, count 5,242,880 of length 10,485,760 gives 50, and the next
						// notice is sent only when the value reaches 51.
						progress = (int) (count * 100L / length);
						builder.setProgress(100, progress, false).setContentText("当前进度" + progress + "%");
						nm.notify(NOTIFY_ID, builder.build());
					}
				}
				fos.close();
				is.close();
				// Clearing ongoing and setting auto-cancel lets the user dismiss the finished
				// notice.
				builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true).setContentText("下载完成");
				nm.notify(NOTIFY_ID, builder.build());

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(getFilesDir(), filename)),
						"application/vnd.android.package-archive");
				// NEW_TASK is required because the activity is started from a Service context, not
				// an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} catch (Exception e) {
				Log.e("DownloadService", "下载失败", e);
				builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true).setContentText("下载失败");
				nm.notify(NOTIFY_ID, builder.build());
			} finally {
				closeQuietly(fos);
				closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
			// stopSelf(startId) stops the service only if no newer start request has arrived since
			// this one.
			stopSelf(startId);
		}

		/**
		 * Null means the stream was never opened. The IOException is swallowed so cleanup in
		 * finally cannot replace the outcome already reported.
		 */
		private void closeQuietly(Closeable c) {
			if (c == null) {
				return;
			}
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
