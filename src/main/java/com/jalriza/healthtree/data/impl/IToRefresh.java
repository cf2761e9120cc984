package com.jalriza.healthtree.data.impl;

import java.util.Map;

/**
 * Implementers reload their content using the given string key/value parameters.
 */
public interface IToRefresh {

	/**
	 * 刷新
	 * @param params
	 */
	public void refreshWithParams(Map<String, String> params);
}
