/*
 * Uploads one file as a multipart post with the login headers and reads the server's JSON reply.
 * Both public methods share upload, which returns null on failure. uploadFile turns every failure
 * into the string "0", while newUploadFile reports failure as an exception.
 */
package com.jalriza.healthtree.toolbox;

import com.jalriza.healthtree.controller.AppEngine;
import com.jalriza.healthtree.data.BaseHttpTask;
import com.jalriza.healthtree.net.HttpRequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传单个文件(multipart 字段 "file", 带登录头), 须在后台线程调用。
 * 服务端返回 {"ret":..,"errcode":..,"errmsg":..,"data":..}。
 */
public class UploadUtils {
	private static final String FILE_FIELD = "file";
	/** uploadFile 失败时的返回值 */
	private static final String FAILED = "0";

	/**
	 * 上传文件, 返回服务端给出的文件路径(data); 失败返回 "0"
	 */
	public static String uploadFile(File file, String url) {
		String result = upload(file, url);
		if (result == null) {
			return FAILED;
		}
		try {
			HashMap<String, Object> map = JsonParser.getMapFromJson(result);
			// Only a ret whose text is exactly "true" counts as success; a reply that is not a
			// JSON object gives a null map and so "false".
			if ("true".equals(MethodUtils.getValueFormMap("ret", "false", map))) {
				return MethodUtils.getValueFormMap("data", FAILED, map);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return FAILED;
	}

	/**
	 * 上传文件, 返回响应中的 data(对象时为 org.json.JSONObject, 如 originPath、thumbnailPath);
	 * 网络失败或 ret 为 false 时抛出异常
	 */
	public static Object newUploadFile(File file, String url) throws IOException, JSONException {
		String result = upload(file, url);
		if (result == null) {
			throw new IOException("upload failed: " + url);
		}
		JSONObject json = new JSONObject(result);
		if (!json.optBoolean("ret")) {
			throw new IOException("upload failed: " + json.optString("errmsg"));
		}
		return json.opt("data");
	}

	private static String upload(File file, String url) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(FILE_FIELD, file);
		return HttpRequestUtils.sendPostUpload(url, params, BaseHttpTask.getHeaders(AppEngine.context()));
	}
}
