/*
 * Builds a RequestBody from the caller's URL, parameters, result type, response id and DataOperate
 * parser. It then runs HttpRequestPost or HttpRequestFile for it on a new thread, so neither
 * method blocks the caller. Calls share nothing: each request owns its own body, and the Handler
 * alone carries the reply back.
 */
package com.velvodex.utils;

import android.content.Context;
import android.os.Handler;

import com.velvodex.beans.RequestBody;
import com.velvodex.callback.DataOperate;
import com.velvodex.network.impl.HttpRequestFile;
import com.velvodex.network.impl.HttpRequestPost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求: each request runs on a new thread, and its reply reaches handler as the message whose
 * what is responseID (-1000 when it starts, -1 when it fails).
 */
public class NetUtils {

	/**
	 * hasParams is 1 when map holds the parameters and 0 when there are none (map null); an empty
	 * form is then posted. resultType is one of RequestBody's result types.
	 */
	public void requestNet(Context context, int hasParams, int resultType,
			int responseID, String url, Map<String, String> map,
			DataOperate<?> operater, Handler handler) {
		RequestBody requestBody = new RequestBody();
		requestBody.url = url;
		// HttpRequestPost needs a map, so no parameters means an empty one
		if (hasParams == 1 && map != null) {
			requestBody.requestParams = map;
		} else {
			requestBody.requestParams = new HashMap<String, String>();
		}
		requestBody.resultType = resultType;
		requestBody.responseID = responseID;
		requestBody.operater = operater;
		// Each call gets a fresh thread, so two requests can run at once. Their replies reach
		// handler in whatever order they finish, and responseID tells them apart.
		new Thread(new HttpRequestPost(requestBody, handler)).start();
	}

	/**
	 * Posts map and files as multipart/form-data. The reply string goes through operater, as for
	 * requestNet with resultType 1.
	 */
	public void requestNetFile(Context context, int responseID, String url,
			Map<String, String> map, Map<String, File> fileMap,
			DataOperate<?> operater, Handler handler) {
		RequestBody requestBody = new RequestBody();
		requestBody.url = url;
		// map and fileMap are passed on as given, without the empty-map fallback that requestNet
		// applies.
		requestBody.requestParams = map;
		requestBody.requestFileParams = fileMap;
		requestBody.resultType = 1;
		requestBody.responseID = responseID;
		requestBody.operater = operater;
		new Thread(new HttpRequestFile(requestBody, handler)).start();
	}

}
