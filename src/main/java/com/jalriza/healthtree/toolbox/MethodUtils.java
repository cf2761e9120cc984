package com.jalriza.healthtree.toolbox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 常用方法: map 取值、列表去重、输入校验
 */
public class MethodUtils {
	/** 非负整数或小数, 如 "36", "36.5" */
	private static final Pattern NUMBER = Pattern.compile("^\\d+(\\.\\d+)?$");
	/** 只含数字 */
	private static final Pattern ALL_NUMBER = Pattern.compile("^\\d+$");
	/** 手机号码: 1 开头的 11 位数字 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 固定电话: 可带区号(可用 - 分隔), 号码 7~8 位 */
	private static final Pattern TELEPHONE = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}$");
	/** 密码: 6~16 位字母或数字 */
	private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");
	/** 用户名: 英文字母、数字、下划线 */
	private static final Pattern USER_NAME = Pattern.compile("^[A-Za-z0-9_]+$");
	/** 年龄: 1~3 位数字 */
	private static final Pattern AGE = Pattern.compile("^\\d{1,3}$");
	private static final int MAX_AGE = 150;
	/** getCutName 保留的最多字数, 超出部分用省略号代替 */
	private static final int CUT_NAME_LENGTH = 5;

	/**
	 * 取 map 中 key 对应值的字符串形式; map 为 null、没有该 key 或值为 null 时返回 defaultValue。
	 */
	public static String getValueFormMap(String key, String defaultValue, Map<String, ?> map) {
		if (map == null) {
			return defaultValue;
		}
		Object value = map.get(key);
		if (value == null) {
			return defaultValue;
		}
		return String.valueOf(value);
	}

	/**
	 * 与 getValueFormMap(key, defaultValue, map) 相同, 参数顺序为 map 在前。
	 */
	public static String getValueFormMap(Map<String, ?> map, String key, String defaultValue) {
		return getValueFormMap(key, defaultValue, map);
	}

	/**
	 * 列表去重, 保留第一次出现的行。keys 为空(或 null)时整行相等才算重复;
	 * 否则只比较 keys 中各字段的值, 如 removeRepeat(list, "tId")。
	 */
	public static <T extends Map<String, ?>> void removeRepeat(List<T> list, String... keys) {
		if (list == null) {
			return;
		}
		Set<Object> seen = new HashSet<Object>();
		Iterator<T> it = list.iterator();
		while (it.hasNext()) {
			T row = it.next();
			Object id;
			if (keys == null || keys.length == 0 || row == null) {
				id = row;
			} else {
				List<Object> values = new ArrayList<Object>();
				for (String key : keys) {
					values.add(row.get(key));
				}
				id = values;
			}
			if (!seen.add(id)) {
				it.remove();
			}
		}
	}

	/**
	 * 名字过长时截断, 只保留前 CUT_NAME_LENGTH 个字并加 "..."; null 返回 ""。
	 */
	public static String getCutName(String name) {
		if (name == null) {
			return "";
		}
		if (name.length() > CUT_NAME_LENGTH) {
			return name.substring(0, CUT_NAME_LENGTH) + "...";
		}
		return name;
	}

	/**
	 * 服务计费单位: 0 次, 1 周, 2 月, 3 季度, 4 半年, 5 年; null 按 "次"。
	 */
	public static String getUnit(String unit) {
		if (unit == null) {
			return "次";
		}
		String ret = null;
		switch (Integer.parseInt(unit)) {
		case 0:
			ret = "次";
			break;
		case 1:
			ret = "周";
			break;
		case 2:
			ret = "月";
			break;
		case 3:
			ret = "季度";
			break;
		case 4:
			ret = "半年";
			break;
		case 5:
			ret = "年";
			break;
		}
		return ret;
	}

	/**
	 * 由状态名称查状态编号(statusMap 为 编号 -> 名称)。
	 */
	public static String getStatusId(Map<String, String> statusMap, String status) {
		return getMapKeyByValue(statusMap, status);
	}

	/**
	 * 返回第一个值等于 value 的 key, 没有时返回 null。
	 */
	public static String getMapKeyByValue(Map<String, String> map, String value) {
		if (map == null) {
			return null;
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String v = entry.getValue();
			if (v == null ? value == null : v.equals(value)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * map 的全部值, 按 map 的遍历顺序。
	 */
	public static List<String> getMapValues(Map<String, String> map) {
		return new ArrayList<String>(map.values());
	}

	/**
	 * 字符串为 null、空白或 "null" 时返回 true。
	 */
	public static boolean isStringNull(String str) {
		return str == null || str.trim().length() == 0 || "null".equals(str.trim());
	}

	/**
	 * 非负整数或小数
	 */
	public static boolean isNumber(String str) {
		return str != null && NUMBER.matcher(str).matches();
	}

	/**
	 * 全部由数字组成
	 */
	public static boolean isAllNumber(String str) {
		return str != null && ALL_NUMBER.matcher(str).matches();
	}

	/**
	 * 手机号码
	 */
	public static boolean isMobile(String str) {
		return str != null && MOBILE.matcher(str).matches();
	}

	/**
	 * 电话号码: 手机号码或固定电话
	 */
	public static boolean isPhone(String str) {
		return str != null && (MOBILE.matcher(str).matches() || TELEPHONE.matcher(str).matches());
	}

	/**
	 * 密码为 6~16 位字母或数字
	 */
	public static boolean isFitPassword(String str) {
		return str != null && PASSWORD.matcher(str).matches();
	}

	/**
	 * 用户名只能由英文字母、数字、下划线组成(长度由调用方检查)
	 */
	public static boolean fixUserNameRules(String str) {
		return str != null && USER_NAME.matcher(str).matches();
	}

	/**
	 * 合法年龄: 0~150 的整数
	 */
	public static boolean isAge(String str) {
		return str != null && AGE.matcher(str).matches() && Integer.parseInt(str) <= MAX_AGE;
	}

	/**
	 * 金额四舍五入保留两位小数, 如 19.995 得 20.0
	 */
	public static double decimalRoundHalfUp(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
