/*
 * Contract for one HTTP request: where to send it, which method, what parameters and headers, how
 * to parse a JSON reply, and where results and errors go.
 */
package com.jalriza.healthtree.data;

import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

public abstract interface IBaseHttpTask {

	public abstract String getUrl();
	//请求的类型
	public abstract int getMethod();
		
	public abstract void onResponse(Object obj);
	
	//对返回数据的解析 
	public abstract Object Parse(JSONObject jsonObject);
	//返回内容为json的作为请求参数的数据。get方式不需要（因为可直接通过url带上请求参数）
	public abstract Map<String, ? extends Object> getParam();
	//返回内容为json的作为请求参数的头部	
	public abstract Map<String, ? extends Object> getHeaders();

	public abstract void onError(VolleyError error);
}
