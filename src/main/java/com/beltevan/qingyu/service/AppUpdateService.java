/*
 * Downloads a file named by the start Intent's "url" and "fileName" extras into a QingYu folder on
 * external storage, and shows its progress in a notification. onStart passes the extras to
 * toUpdate, which stores them, builds a Handler and runs an AsyncTask that creates the
 * notification and starts DownloadThread. That thread starts a Timer ticking every second, then
 * streams the response to disk. Each tick turns currentSize and maxSize into a percentage in len
 * and posts it. At 100 the handler shows a toast and cancels the notification; for an .apk name it
 * also opens the package installer on the file.
 */
package com.beltevan.qingyu.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class AppUpdateService extends Service {
	private String address;
	private String fileName;
	/**
	 * Latest progress percentage, written by the timer thread and read by the handler when it
	 * redraws the notification.
	 */
	private int len = 0;
	private Handler handler;
	/**
	 * Content length from the response, which is -1 when the server sends none; currentSize is the
	 * number of bytes written so far.
	 */
	private long maxSize = 0;
	private long currentSize = 0;

	private NotificationManager nManager = null;
	private Notification notf = null;
	/**
	 * Holds the folder first, then the target file; the install step reads it once the download
	 * ends.
	 */
	private File file = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			toUpdate(bundle.getString("url"), bundle.getString("fileName"));
		}
	}

	private void toUpdate(final String url, final String fileName) {
		final AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				Intent i = new Intent();

				PendingIntent pI = PendingIntent.getActivity(AppUpdateService.this, 0, i, 0);
				nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notf = new Notification();
				notf.icon = R.drawable.ic_launcher;
				notf.tickerText = getString(R.string.app_updateing);
				notf.contentView = new RemoteViews(getPackageName(), R.layout.dialog_notifupdate);
				notf.contentIntent = pI;

				new DownloadThread().start();
				return null;
			}
		};
		this.address = url;
		this.fileName = fileName;
		// Built during onStart, so on the main thread; messages posted from the timer thread are
		// handled there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (notf != null) {
						notf.contentView.setTextViewText(R.id.content_view_text1, len + "%");
						notf.contentView.setProgressBar(R.id.content_view_progress, 100, len, false);
						nManager.notify(0, notf);
					}
					break;
				case 1:
					Toast.makeText(AppUpdateService.this, getString(R.string.download_suc), Toast.LENGTH_SHORT).show();
					// Takes the text from the last dot onward, e.g. "qingyu.apk" gives ".apk".
					String suffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
					if (suffix.equals(".apk"))
					{
						Intent install = new Intent();
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						install.setAction("android.intent.action.VIEW");
						install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						AppUpdateService.this.startActivity(install);
					} else {
						System.out.println("不是apk文件");
					}
					nManager.cancel(0);
					break;
				}
			}

		};
		task.execute("");
	}

	// 实现文件的下载
	private void startDownload() {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10 * 1000);
			conn.connect();
			System.out.println("responseCode:" + conn.getResponseCode());
			is = conn.getInputStream();
			maxSize = conn.getContentLength();
			file = new File(Environment.getExternalStorageDirectory() + "/QingYu");
			if (!file.exists()) {
				file.mkdirs();
			}

			File target = new File(Environment.getExternalStorageDirectory() + "/QingYu/" + fileName);
			// Both paths are resolved canonically, and a name that ends up outside the folder is
			// refused; e.g. "../x.apk" resolves to the storage root and fails the prefix check.
			if (!target.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			file = target;
			if (!file.exists()) {
				file.createNewFile();
			}

			fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			// Posts the notification before the first read, so it is showing while the loop runs.
			nManager.notify(0, notf);
			while (true) {
				int flag = is.read(buffer);
				if (flag == -1) {
					break;
				}
				fos.write(buffer, 0, flag);
				// The file's length after each write serves as the byte count; the timer reads it
				// from its own thread.
				currentSize = file.length();

			}
			// Without a content length (-1) the size is known only once the stream ends.
			maxSize = currentSize;
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			timer.cancel();
			timer = null;
			nManager.cancel(0);
			// The failure toast is shown from this background thread, which needs its own Looper
			// for that.
			Looper.prepare();
			Toast.makeText(this, getString(R.string.service_no_action), Toast.LENGTH_SHORT).show();
			Looper.loop();

		}
		return;
	}

	Timer timer;

	class myTask extends TimerTask {

		public void run() {
			Message msg = new Message();
			if (maxSize > 0) {
				// E.g. 512000 of 1024000 bytes gives 50. With maxSize at -1, len stays unchanged
				// until the stream ends and maxSize is set to currentSize, which then gives 100.
				len = (int) ((double) currentSize / maxSize * 100);
				Logger.i("AppUpdateService", "currentSize:" + currentSize + ",maxSize:" + maxSize);
				if (len < 0) {
					timer.cancel();
					handler.sendEmptyMessage(1);
				}
			}
			msg.what = 0;
			msg.obj = len;
			handler.sendMessage(msg);
			// Reaching exactly 100 stops the timer and triggers the completion branch.
			if (len == 100) {
				timer.cancel();
				handler.sendEmptyMessage(1);
			}
		}

	}

	class DownloadThread extends Thread {
		public void run() {
			super.run();
			timer = new Timer();
			// The first tick runs at once, then every 1000 ms, alongside the download that starts
			// below.
			timer.schedule(new myTask(), 0, 1000);
			len = 0;
			try {
				startDownload();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

}
