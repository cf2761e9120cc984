/*
 * Base class for HTTP task descriptions. By default a task is a POST with no parameters and a
 * string response type; Parse returns null and errors are ignored. One static header map is shared
 * by every task. getHeaders(Context) fills it from stored preferences and the current user, and
 * setHeader swaps the map for all tasks at once.
 */
package com.jalriza.healthtree.data;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.jalriza.healthtree.domain.Patient;
import com.jalriza.healthtree.toolbox.SharedPreferencesHelper;
import com.jalriza.healthtree.view.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseHttpTask implements IBaseHttpTask {
	private boolean checkVersion=true;
	private static Map<String, String> headers = new HashMap<String, String>();
	private int httpId; 
	private boolean isCache=false;
	public int getHttpId() {
		return httpId;
	}
	public boolean isCache() {
		return isCache;
	}
	public void setCache(boolean isCache) {
		this.isCache = isCache;
	}
	public boolean isCheckVersion() {
		return checkVersion;
	}
	public void setCheckVersion(boolean checkVersion) {
		this.checkVersion = checkVersion;
	}
	public void setHttpId(int httpId) {
		this.httpId = httpId;
	}	
	
	/**
	 * The id is appended straight after getUrl() with no separator, so getUrl() must end where the
	 * id should begin.
	 */
	public String getUrlId(String id){
		return getUrl()+id;
	}

	WebType webType =null;
	public WebType getWebType() {
		return webType;
	}
	public BaseHttpTask(WebType type){
		this.webType=type;
	}
	public BaseHttpTask(){
		this.webType=WebType.StringType;
	}
	
	public enum WebType {
		StringType,JsonObjectType
	}
	
	@Override
	public Object Parse(JSONObject object) {
		return null;
	}
	
	@Override
	public void onError(VolleyError error) {
		
	}
	
	@Override
	public int getMethod() {		
		return Method.POST;
	}
	
	@Override
	public Map<String, ? extends Object> getParam() {		
		return new HashMap<String, Object>();
	}
	
	public void setHeader(Map<String,String> headers) {	
		BaseHttpTask.headers = headers;
	}
	@Override
	public Map<String, String> getHeaders() {
		
		return headers;
	}   
	
	public static Map<String, String> getHeaders(Context context) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
	
		if (context != null) {
			SharedPreferencesHelper shared = SharedPreferencesHelper.getInstance(context);// 获取token值
			// The token and client are written only when absent, so once set they keep their value
			// until the map is replaced.
			if (!headers.containsKey("shstoken")) {				
				headers.put("shstoken", shared.get("shstoken", "") + "");
			}
			if (!headers.containsKey("client")) {
				headers.put("client", shared.get("client", "") + "");
			}
			
			// Unlike the two keys above, userId, version and pathway are rewritten on every call.
			Patient doc =  BaseActivity.getUser(context);
			if(doc!=null){
				headers.put("userId", new StringBuilder(String.valueOf(doc.getId())).toString());
			}
		}
		if (context != null) {
			headers.put("version", BaseActivity.getVersionName(context));
		}
		
		headers.put("pathway", "nduo");  
		
		return headers;
	}
}
