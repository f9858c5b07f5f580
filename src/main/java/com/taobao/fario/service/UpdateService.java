/*
 * Downloads an update package and hands it to the system installer, showing progress in a
 * status-bar notification. onCreate prepares the target file in the app's private files directory.
 * Each start command then builds a fresh Notification.Builder and runs a DownloadTask against the
 * URL taken from ServerInfo. The task fetches on a background thread and feeds progress back to
 * the main thread, where onDownloading updates the shared builder. onPostExecute then takes either
 * the success path, which launches the installer, or the failure path, a notification that
 * restarts this service. The builder must exist before the task starts, which is why
 * initNotification runs first in onStartCommand.
 */
package com.taobao.fario.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.app.Notification;
import android.widget.Toast;

import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.usertrace.ClientInfo;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.usertrace.ServerInfo;
import com.taobao.fario.utils.ErrorHandlerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * 安装更新
 * 
 */
public class UpdateService extends Service {

	/**
	 * 每刷新一次百分比，刷新的单位
	 */
	private static final int REFRESH_COUNT = 5;
	/**
	 * 1M
	 */
	private static final int BYTE_TO_MB = 1024 * 1024;

	private NotificationManager updateNotificationManager = null;

	private Notification.Builder builder;

	/**
	 * Format strings loaded in init and filled by onDownloading: downloadedDetail takes two size
	 * strings (done and total MB), and downloaded takes the integer percentage.
	 */
	private String downloaded = null;

	private String downloadedDetail = null;

	// 下载文件夹
	private File updateDir = null;

	// 下载的安装文件
	private File updateFile = null;

	// 文件总大小
	private int updateTotalSize = 0;

	// float to string output format
	private DecimalFormat df = new DecimalFormat("##.##");

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	/**
	 * 相关类初始化
	 */
	private void init() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			downloaded = getString(R.string.downloaded);
			downloadedDetail = getString(R.string.downloaded_detail);
			updateDir = getFilesDir();
			updateFile = new File(updateDir.getPath(), getString(R.string.app_name)
					+ ".apk");
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}

			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
					// setReadable(true, false) drops the owner-only restriction, so the installer
					// activity started by getInstallIntent, which runs in another process, can
					// read the package from this private directory.
					updateFile.setReadable(true, false);
				} catch (IOException e) {
					ErrorHandlerUtils.handle(e);
					Toast.makeText(getApplicationContext(),
							R.string.create_update_file_failed, Toast.LENGTH_SHORT)
							.show();
					stopSelf();
				}
			}

		} else {
			Toast.makeText(getApplication(), R.string.no_sdcard,
					Toast.LENGTH_SHORT).show();
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initNotification();
		// Every start command launches a new task, so tapping the failure notification, which
		// restarts this service, begins a fresh download into the same file.
		new DownloadTask().execute(ServerInfo.getInstance().getUrlConfig()
				.getCommon().getGetApkUrl());
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 下载开始
	 */
	private void onStartDownload() {
		builder.setTicker(getString(R.string.start_download));
		// All updates use the same notification id 4514, so each call replaces the previous state
		// instead of adding a new notification.
		updateNotificationManager.notify(4514, builder.build());
	}

	/**
	 * 下载中
	 */
	private void onDownloading(Integer... progress) {
		builder.setContentTitle(getString(R.string.update_downloading));
		// progress[0] is the stepped percentage from downloadFile and progress[1] the byte count;
		// for example, 3,145,728 of 10,485,760 bytes is shown as 3 and 10 MB, because df drops
		// trailing zero decimals and keeps at most two.
		builder.setProgress(100, progress[0], false);
		builder.setContentText(String.format(downloadedDetail,
				df.format(progress[1] / (float) BYTE_TO_MB),
				df.format(updateTotalSize / (float) BYTE_TO_MB)));
		builder.setContentInfo(String.format(downloaded, progress[0]));
		updateNotificationManager.notify(4514, builder.build());
	}

	/**
	 * 下载失败
	 */
	private void onDownloadFailed() {
		// The content intent targets this service, so a tap calls onStartCommand again and
		// restarts the download; auto-cancel and not-ongoing let the user dismiss the notice.
		builder.setContentIntent(PendingIntent.getService(this,
				0, getRedownloadIntent(), 0));
		builder.setTicker(getString(R.string.download_failed));
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		builder.setContentTitle(getString(R.string.download_failed));
		builder.setContentText(getString(R.string.click_to_redownload));
		builder.setProgress(0, 0, false);
		builder.setContentInfo("");
		updateNotificationManager.notify(4514, builder.build());
		stopSelf();
	}

	/**
	 * 重下Intent
	 */
	private Intent getRedownloadIntent() {
		Intent intent = new Intent();
		intent.setClass(this, UpdateService.class);
		return intent;
	}

	/**
	 * 下载完成
	 */
	private void onDownloadSucceed() {
		builder.setTicker(getString(R.string.download_complete));
		builder.setContentTitle(getString(R.string.download_complete));
		builder.setProgress(0, 0, false);
		builder.setContentText(getString(R.string.prepare_to_install));
		builder.setContentInfo("");
		updateNotificationManager.notify(4514, builder.build());

		// The completion notice is cancelled right after it is posted, so no download notification
		// remains once the installer is launched.
		updateNotificationManager.cancel(4514);

		startActivity(getInstallIntent());
		stopSelf();
	}

	/**
	 * 安装Intent
	 */
	private Intent getInstallIntent() {
		Uri uri = Uri.fromFile(updateFile);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
		// context rather than from an Activity.
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return installIntent;
	}

	/**
	 * initial notification
	 */
	@SuppressWarnings("deprecation")
	private void initNotification() {
		updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.notification_icon);
		Bitmap largeIconBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.ic_launcher)).getBitmap();
		builder.setLargeIcon(largeIconBitmap);

		// Until the success or failure path replaces it, a tap fires the intent from
		// getBackToAppIntent; ongoing with no auto-cancel keeps the notice from being swiped away
		// during the download.
		builder.setContentIntent(PendingIntent.getActivity(this,
				0, getBackToAppIntent(), 0));
		builder.setAutoCancel(false);
		builder.setOngoing(true);
	}

	/**
	 * 回到应用Activity的Intent
	 */
	private Intent getBackToAppIntent() {
		Intent intent = new Intent(getApplicationContext(), this.getClass());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		return intent;
	}

	private class DownloadTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			onStartDownload();
		}

		@Override
		protected Integer doInBackground(String... params) {
			return downloadFile(params[0]);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onDownloading(values[0], values[1]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Success needs the returned byte count to equal the Content-Length exactly; a null
			// result from any exception, or a short count, goes to onDownloadFailed.
			if (result != null && result == updateTotalSize) {
				onDownloadSucceed();
			} else {
				onDownloadFailed();
			}
		}

		private Integer downloadFile(String src) {

			int downloadCount = 0;
			int currentSize = 0;
			int downloadedSize = 0;
			HttpURLConnection conn = null;
			InputStream inStream = null;
			FileOutputStream fs = null;

			try {
				URL url = new URL(src);
				conn = (HttpURLConnection) url.openConnection();
				// Each request sends three headers: the app token, an identifier made of the IMEI
				// and phone number joined by an underscore, and the client version.
				conn.setRequestProperty("token",
						MyApp.APP_TOKEN);
				conn.setRequestProperty(
						"identifier", DeviceInfo.getInstance()
								.getImei() + "_"
								+ DeviceInfo.getInstance().getPhoneNumber());
				conn.setRequestProperty("version",
						String.valueOf(ClientInfo.getInstance().getVersion()));
				if (currentSize > 0) {
					conn.setRequestProperty("RANGE", "bytes=" + currentSize
							+ "-");
				}
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				updateTotalSize = conn.getContentLength();
				// A non-200 status or a missing or empty length (getContentLength gives -1 when
				// unknown) is turned into an exception, so it takes the same null-result path as
				// network errors.
				if (conn.getResponseCode() != 200 || updateTotalSize <= 0) {
					throw new Exception("download fail!");
				}

				inStream = conn.getInputStream();
				// append=false truncates any earlier content, so each attempt writes the file from
				// byte zero.
				fs = new FileOutputStream(updateFile, false);

				byte[] buffer = new byte[1024];
				int readsize = 0;
				while (!isCancelled()
						&& (readsize = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, readsize);
					fs.flush();

					int newcount = inStream.available();
					if (newcount != 0) {
						buffer = new byte[newcount];
					}

					downloadedSize += readsize;
					// The product uses long arithmetic so that downloadedSize * 100 cannot
					// overflow int for files larger than about 21,474,836 bytes.
					int per = (int) (downloadedSize * 100L / updateTotalSize);
					// downloadCount is the last published percentage and grows by REFRESH_COUNT
					// per publish, at most once per read. The first read always publishes 5. After
					// that, a publish needs per to exceed downloadCount + 5; for example, with
					// downloadCount 5 the next publish comes at per 11 and shows 10, so the shown
					// value trails the real one.
					if (downloadCount == 0
							|| (per - REFRESH_COUNT) > downloadCount) {
						downloadCount += REFRESH_COUNT;
						publishProgress(downloadCount, downloadedSize);
					}
				}
				return downloadedSize;
			} catch (Exception e) {
				ErrorHandlerUtils.handle(e);
			} finally {
				// Cleanup runs on both the success and exception paths; close failures are only
				// passed to ErrorHandlerUtils and do not change the result.
				if (conn != null) {
					conn.disconnect();
				}
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						ErrorHandlerUtils.handle(e);
					}
				}
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						ErrorHandlerUtils.handle(e);
					}
				}
			}
			return null;
		}
	}

}
