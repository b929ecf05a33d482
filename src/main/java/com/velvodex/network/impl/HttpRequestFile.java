/*
 * Builds a multipart body by hand over HttpURLConnection: every text parameter first, then every
 * file streamed in 4 KB chunks, each part opened by the random boundary, and the closing boundary
 * last. Once the body is flushed the status is read; on 200 the reply goes to the handler, and any
 * other status sends -1. The finally block releases the connection and streams whether or not an
 * exception escapes, and exceptions leave execute unhandled.
 */
package com.velvodex.network.impl;

import android.os.Handler;
import android.os.Message;

import com.velvodex.beans.RequestBody;
import com.velvodex.network.HttpRequest;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Posts requestParams and requestFileParams as multipart/form-data. The reply string goes through
 * operater and reaches the handler with responseID as what, as HttpRequestPost does for type 1.
 */
public class HttpRequestFile extends HttpRequest {
	protected final String TAG = "HttpRequestFile";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	public HttpRequestFile(RequestBody requestBody, Handler handler) {
		super(requestBody, handler);
	}

	@Override
	public void execute() throws Exception {

		HttpURLConnection connection = null;
		InputStream is = null;
		DataOutputStream out = null;
		// A fresh random UUID for each request, so the boundary is unlikely to occur inside the
		// file bytes; the same value must appear in the header and in every part.
		String boundary = UUID.randomUUID().toString();
		try {
			URL mURL = new URL(requestBody.url);
			connection = (HttpURLConnection) mURL.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			// Connecting may take up to 10 s and each read up to 30 s before a
			// SocketTimeoutException is thrown.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			LogUtil.i(TAG, "RequestURL: " + requestBody.url);
			connection.connect();

			out = new DataOutputStream(connection.getOutputStream());

			// 文本参数
			Map<String, String> params = requestBody.requestParams;
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBuilder builder = new StringBuilder();
					// Each text part is "--" plus the boundary, CRLF, the disposition header, a
					// blank line, then the value and CRLF; key uid with value 7 gives --B, then
					// name="uid", an empty line and 7.
					builder.append(PREFIX).append(boundary).append(LINE_END);
					builder.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append("\"").append(LINE_END);
					builder.append(LINE_END);
					builder.append(entry.getValue()).append(LINE_END);
					out.write(builder.toString().getBytes("UTF-8"));
				}
			}

			// 文件参数
			Map<String, File> files = requestBody.requestFileParams;
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					StringBuilder builder = new StringBuilder();
					builder.append(PREFIX).append(boundary).append(LINE_END);
					builder.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append("\"; filename=\"")
							.append(file.getName()).append("\"").append(LINE_END);
					builder.append("Content-Type: application/octet-stream").append(LINE_END);
					builder.append(LINE_END);
					out.write(builder.toString().getBytes("UTF-8"));

					// A missing file throws here, and run then reports -1.
					InputStream fis = new FileInputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int len;
						while ((len = fis.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						fis.close();
					}
					// Ends the file data so the next boundary starts on its own line.
					out.write(LINE_END.getBytes("UTF-8"));
				}
			}

			// The final boundary carries a trailing "--", which tells the server that no parts
			// follow.
			out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			// Any status other than 200 sends -1, as in HttpRequestPost.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				Message msg = new Message();
				Utils util = new Utils();
				if (requestBody.operater != null) {
					// With no operater, msg.obj stays null, but the message is still sent with
					// responseID.
					msg.obj = requestBody.operater.operate(util.getString(is), false);
				}
				msg.what = requestBody.responseID;
				mHandler.sendMessage(msg);
			} else {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(-1);
				}
			}
		} finally {
			try {
				if (connection != null) {
					connection.disconnect();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
