/*
 * Builds the multipart body by hand on an HttpURLConnection: every text field, then every file,
 * each as its own part opened by the boundary line, then the closing boundary. It then checks the
 * status and reads the reply into a string. Parts follow the iteration order of the maps passed
 * in, and a null map adds no parts.
 */
package com.beltevan.qingyu.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends text fields and files to a URL as one multipart/form-data POST and returns the reply body.
 */
public class UploadImage {
	/**
	 * Fixed when the class loads, so every upload in the process uses the same boundary.
	 */
	private static final String BOUNDARY = "----QingYuUpload" + System.currentTimeMillis();
	private static final String CRLF = "\r\n";

	/**
	 * Posts textparams and files (field name to file) to url. Returns the reply body; an HTTP
	 * error status throws IOException.
	 */
	public String upload(String url, Map<String, String> textparams, Map<String, File> files) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (textparams != null) {
				for (Map.Entry<String, String> entry : textparams.entrySet()) {
					// Each part is "--boundary", its headers, an empty line and its content,
					// closed by CRLF; a null value is sent as empty content.
					out.write(("--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"" + CRLF + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF).getBytes("UTF-8"));
					out.write((entry.getValue() == null ? "" : entry.getValue()).getBytes("UTF-8"));
					out.write(CRLF.getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					out.write(("--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"; filename=\"" + file.getName() + "\"" + CRLF
							+ "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8"));
					// A missing or unreadable file throws here; the outer finally still
					// disconnects, and the exception reaches the caller. The file is copied 8 KB
					// at a time rather than read whole.
					InputStream in = new FileInputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
					} finally {
						in.close();
					}
					out.write(CRLF.getBytes("UTF-8"));
				}
			}
			// The closing boundary carries two extra dashes, which marks the end of the body.
			out.write(("--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			// Integer division keeps only the status class: 201 / 100 = 2 passes, while 404 / 100
			// = 4 throws.
			if (code / 100 != 2) {
				throw new IOException("upload to " + url + " answered HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				// Decoded as UTF-8 whatever charset the reply names.
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
