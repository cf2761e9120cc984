/*
 * Converts between JSON text and plain Java collections using fastjson. Parsing goes through
 * toJava, which rebuilds fastjson's own map and list types as HashMap and ArrayList so callers can
 * cast to those. Serializing hands the map straight to fastjson.
 */
package com.jalriza.healthtree.toolbox;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON 与 HashMap/ArrayList 互转
 */
public class JsonParser {

	/**
	 * 把 JSON 对象文本转为 HashMap。嵌套的对象转为 HashMap, 数组转为 ArrayList,
	 * 字符串、数字、布尔值保持原类型。文本不是 JSON 对象(如一个数字)时返回 null。
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getMapFromJson(String json) {
		Object value = toJava(JSON.parse(json));
		if (value instanceof HashMap) {
			return (HashMap<String, Object>) value;
		}
		return null;
	}

	/**
	 * 把 map 转为 JSON 文本
	 */
	public static String getJsonFromMap(Map<String, ?> map) {
		return JSON.toJSONString(map);
	}

	private static Object toJava(Object value) {
		if (value instanceof Map) {
			Map<?, ?> src = (Map<?, ?>) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<?, ?> entry : src.entrySet()) {
				// Values are converted recursively, so nested objects and arrays at any depth also
				// come out as HashMap and ArrayList.
				map.put(String.valueOf(entry.getKey()), toJava(entry.getValue()));
			}
			return map;
		}
		if (value instanceof List) {
			List<?> src = (List<?>) value;
			ArrayList<Object> list = new ArrayList<Object>(src.size());
			for (Object item : src) {
				list.add(toJava(item));
			}
			return list;
		}
		return value;
	}
}
