/*
 * Sends a form-encoded POST described by a RequestBody and reports the outcome through the
 * Handler. execute opens the connection, writes the URL-encoded parameters, and on HTTP 200 turns
 * the response into a Message object chosen by resultType, sent with what set to responseID; any
 * other status sends -1. Exceptions leave execute for HttpRequest.run, which also sends -1, while
 * the finally block disconnects and closes the streams on every path.
 */
package com.velvodex.network.impl;

import android.os.Handler;
import android.os.Message;

import com.velvodex.beans.RequestBody;
import com.velvodex.network.HttpRequest;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequestPost extends HttpRequest {
    protected final String TAG = "HttpRequestPost";


    public HttpRequestPost(RequestBody requestBody,Handler handler){
        super(requestBody,handler);
    }

    @Override
    public void execute() throws Exception {

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream out = null;
        try {

            URL mURL = new URL(requestBody.url);
            connection = (HttpURLConnection) mURL.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // Connect may take up to 10 s and a read up to 30 s before a timeout exception, which
            // run reports as -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // requestParams must not be null. Each name and value is URL-encoded in UTF-8 and the
            // pairs are joined in map iteration order: {a=1, b=x&y} gives "a=1&b=x%26y".
            Map<String, String> map = requestBody.requestParams;
            StringBuilder builder = new StringBuilder();
            boolean isAnd = false;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (isAnd) {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append("=");
                String value = entry.getValue();
                // A null value goes as the text "null".
                builder.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                if (!isAnd) {
                    isAnd = true;
                }
            }

            // The encoded body is plain ASCII, so getBytes gives the same bytes in any charset.
            // Content-length is this byte count.
            byte[] entity = builder.toString().getBytes();// 生成实体数据
            // The log shows the body in query-string form only for reading; the request still
            // carries it in the POST body.
            LogUtil.i(TAG,"RequestURL: " + requestBody.url+"?"+builder.toString());
            // Headers must be set before connect(), since HttpURLConnection rejects property
            // changes once connected.
            connection.setRequestProperty("Content-length", String.valueOf(entity.length));
            connection.connect();

            out = connection.getOutputStream();
            out.write(entity);
            out.flush();
            out.close();

            // Only 200 counts as success; any other status, other 2xx codes included, sends -1 and
            // no result.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();

                // Unboxing: a null resultType throws NullPointerException here, which run catches
                // and reports as -1.
                int resultType = requestBody.resultType;

                Message msg = new Message();

                Utils util = new Utils();

                if (resultType == 2) {
                    msg.obj = util.getBigmap(is);

                } else if (resultType == 1) {

                    // With no operater, msg.obj stays null but the message is still sent; an
                    // unknown resultType does the same.
                    if (requestBody.operater != null) {
                        msg.obj = requestBody.operater.operate(util.getString(is),false);
                    }

                } else if (resultType == 3) {

                    msg.obj = util.getByteArray(is);//byte[]

                } else if (resultType == 4) {

                    msg.obj = util.getString(is);

                }else if (resultType == 5) {

                    // no result message for this type
                    return;

                }

                // Reached for every type but 5, whose early return sends nothing yet still runs
                // the finally block; a null responseID fails here in the same way as resultType.
                msg.what = requestBody.responseID;
                // As on the error paths, the result is only sent when there is a handler.
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                }
            } else {

                if(mHandler!=null){
                    mHandler.sendEmptyMessage(-1);
                }

            }
        }
        finally
        {
            try
            {
                // Disconnect runs before the stream closes; close errors are only printed, and the
                // input stream is closed in the inner finally so it closes even if this part
                // throws.
                if (connection != null) {
                    connection.disconnect();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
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
