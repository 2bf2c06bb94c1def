package com.beltevan.qingyu.talk;

import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a file: executed with {HttpGet request, String local path}, it saves the reply body to
 * the path (through a temporary file, so a broken download leaves no file) and then calls the
 * callback on the UI thread with the File, or with the error.
 */
public class VoiceTask<T> extends AsyncTask<Object, Object, Object> {
	private final DefaultHttpClient client;
	private final HttpContext httpContext;
	private final AjaxCallBack<T> callBack;

	public VoiceTask(DefaultHttpClient client, HttpContext httpContext, AjaxCallBack<T> callBack) {
		this.client = client;
		this.httpContext = httpContext;
		this.callBack = callBack;
	}

	@Override
	protected Object doInBackground(Object... params) {
		HttpGet get = (HttpGet) params[0];
		File file = new File((String) params[1]);
		File tmp = new File(file.getPath() + ".tmp");
		try {
			HttpResponse response = client.execute(get, httpContext);
			HttpEntity entity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK || entity == null) {
				if (entity != null) {
					entity.consumeContent();
				}
				return new IOException("HTTP " + code);
			}
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = entity.getContent();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				return new IOException("can't write " + file);
			}
			return file;
		} catch (Exception e) {
			tmp.delete();
			return e;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof File) {
			callBack.onSuccess((T) result);
		} else {
			Throwable t = (Throwable) result;
			callBack.onFailure(t, t.getMessage() != null ? t.getMessage() : t.toString());
		}
	}
}
