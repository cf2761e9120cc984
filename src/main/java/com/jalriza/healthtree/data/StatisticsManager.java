/*
 * Reports an analytics tracking point to the server. The point name is formatted into
 * URL_STATISTICS and the extra string is sent as the extraStr parameter. The optional listener
 * hears success only when the result flag is set and the data reads "1"; it hears failure when the
 * data is anything else or the flag is false. A response that is not a ShsResult reaches neither
 * callback.
 */
package com.jalriza.healthtree.data;

import android.content.Context;

import com.jalriza.healthtree.ConstantsValue;
import com.jalriza.healthtree.domain.ShsResult;
import com.jalriza.healthtree.net.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class StatisticsManager {

	public static final String POINT_YYJY_DIANJIYAOPIN = "yyjy_dianjiyaopin";//点击药品

	/**
	 * Passes a null listener, so the request is sent and its outcome is ignored.
	 */
	public static void statistics(final Context context, final String point, final String extraStr){
		statistics(context,point,extraStr,null);
	}

	/***
	 * 统计接口
	 * @param context
	 * @param point 埋点
	 * @param extraStr 埋点对应的附加值
	 */
	public static void statistics(final Context context, final String point, final String extraStr,final OnStatisticsListener statisticsListener){
		new RequestFactory(context).raiseRequest(false,new BaseHttpTask(){

			@Override
			public void onResponse(Object shs) {
				if(shs instanceof ShsResult){
					ShsResult shsResult = (ShsResult) shs;
					if(shsResult.isRet()){
						if(statisticsListener!=null){
							// The data is compared in its string form, so a numeric 1 and the
							// string "1" both count as success.
							String resultData = shsResult.getData().toString();
							if("1".equals(resultData)){
								statisticsListener.onStatisticsSuccess();
							}else{
								statisticsListener.onStatisticsFail();
							}
						}
					}else{
						if(statisticsListener!=null){
							statisticsListener.onStatisticsFail();
						}
					}
				}
			}

			@Override
			public Map<String, ? extends Object> getParam() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("extraStr", extraStr);
				return params;
			}

			@Override
			public String getUrl() {
				// The point is substituted into the URL pattern by String.format, so the pattern's
				// placeholder decides where the point appears.
				return String.format(ConstantsValue.URL_STATISTICS,point);
			}
		});
	}

	/**
	 * Callers subclass this and must implement both callbacks.
	 */
	public static abstract class OnStatisticsListener{
		public abstract void onStatisticsSuccess();
		public abstract void onStatisticsFail();
	}
}
