/*
 * Date helpers built on SimpleDateFormat and the pattern constants above. They convert between
 * strings, Dates and millisecond timestamps, check whether a time is older than a limit, label
 * dates as today, yesterday or month-day, give the day count of a month and produce "time ago"
 * strings. Each method creates its formatters per call, and most turn null or empty input into "",
 * 0 or false instead of throwing.
 */
package com.jalriza.healthtree.toolbox;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间转化类
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {
	public static final String YMD = "yyyy-MM-dd";
	public static final String HM = "HH:mm";
	public static final String YMDHM = "yyyy-MM-dd HH:mm";
	public static final String YMDHMS = "yyyy-MM-dd HH:mm:ss";
	public static final String MDHM = "MM-dd HH:mm";

	private static final ThreadLocal<SimpleDateFormat> dateFormater2 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(YMD);
		}
	};

	/**
	 * 将date转换成字符串
	 */
	public static String date2String(Date date,String model) {
		SimpleDateFormat sdf = new SimpleDateFormat(model);
		return sdf.format(date);
	}

	/**
	 * 是否超时，超时时间2小时
	 */
	public static boolean isTimeout(String dStr) {
		// 1000 * 60 * 60 * 2 = 7,200,000 ms. The input is read with the YMDHM pattern.
		long time = 1000 * 60 * 60 * 2;
		String format = YMDHM;
		return isTimeout(dStr, time, format);
	}
	
	/**
	 * 是否超时
	 */
	public static boolean isTimeout(String dStr, long time, String df) {
		// False for null, empty or unparseable input. True only when strictly more than time ms
		// have passed, so future times always give false. A default-pattern stamp 3 hours old
		// gives 10,800,000 > 7,200,000, which is true.
		boolean bl = false;
		if (dStr != null && !"".equals(dStr)) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(df);
				Date date = sdf.parse(dStr);
				long curTime = System.currentTimeMillis();
				long inTime = date.getTime();
				if (curTime - inTime > time) {
					bl = true;
				} else {
					bl = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bl;
	}

	public static String date2String(String time, String inModel, String outModel) {
		// Returns "" for null or empty input but null if parsing fails. For example, "09:30" with
		// inModel HM and outModel "HH" gives "09".
		String str = null;
		if (time != null && !time.equals("")) {
			SimpleDateFormat inSdf = new SimpleDateFormat(inModel);
			SimpleDateFormat outSdf = new SimpleDateFormat(outModel);
			try {
				str = outSdf.format(inSdf.parse(time));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			str = "";
		}
		return str;
	}

	public static String getDateTsStr(long time) {
		return getDateTsStr(new Date(time));
	}

	/**
	 * 根据时间返回对应的格式化时间
	 */
	public static String getDateTsStr(Date date) {
		// Compares day-only strings against today and against yesterday (the calendar minus one
		// day, which crosses month boundaries). A Date from today at 09:05 gives "今天 09:05". Any
		// other day, future ones included, falls to MM-dd HH:mm with no year.
		String dataStr = "";
		String format = YMD;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String newStr = sdf.format(new Date());
		String mStr = sdf.format(date);
		if (newStr.equals(mStr)) {
			dataStr = "今天 " + new SimpleDateFormat(HM).format(date);
		} else {
			Calendar yCal = Calendar.getInstance();
			yCal.add(Calendar.DAY_OF_MONTH, -1);
			if (sdf.format(yCal.getTime()).equals(mStr)) {
				dataStr = "昨天 " + new SimpleDateFormat(HM).format(date);
			} else {
				dataStr = new SimpleDateFormat(MDHM).format(date);
			}
		}
		return dataStr;
	}

	/**
	 * 根据时间字符串返回对应的格式化时间
	 */
	public static String getDateTsStr(String dataStr, String tf) {
		String str = "";
		if (dataStr != null && !dataStr.equals("")) {
			SimpleDateFormat inSdf = new SimpleDateFormat(tf);
			// When parsing fails, the current time is labelled instead, which gives "今天" plus the
			// time now.
			Date date = new Date();
			try {
				date = inSdf.parse(dataStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			str = getDateTsStr(date);
		}
		return str;
	}

	/**
	 * 根据时间字符串返回对应的格式化时间
	 */
	public static String longStr2Str(String dataStr, String tf) {
		String str = "";
		if (dataStr != null && !dataStr.equals("")) {
			// Parses with tf and labels the result through getDateTsStr(Date). Unparseable input
			// is labelled with the current time.
			SimpleDateFormat inSdf = new SimpleDateFormat(tf);
			Date date = new Date();
			try {
				date = inSdf.parse(dataStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			str = getDateTsStr(date);
		}
		return str;
	}

	/**
	 * 将时间字符串转换为毫秒时间戳
	 */
	public static long string2long(String dateStr, String tf) {
		long ts = 0;
		if (dateStr != null && !dateStr.equals("")) {
			SimpleDateFormat inSdf = new SimpleDateFormat(tf);
			// Returns 0 only for null or empty input; a parse failure returns the current time in
			// millis, not 0.
			Date date = new Date();
			try {
				date = inSdf.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			ts = date.getTime();
		}
		return ts;
	}

	public static int getDay(int y, int m) {
		int day = 0;
		boolean isLeap = false;
		// Any y divisible by 4 counts as leap, giving February 29 days.
		switch (y % 4) {
		case 0:
			isLeap = true;
			break;
		default:
			isLeap = false;
			break;
		}

		switch (m) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			if (isLeap) {
				day = 29;
			} else {
				day = 28;
			}
			break;
		// Every other m gets 30, months 4, 6, 9 and 11 as well as out-of-range values such as 0 or
		// 13.
		default:
			day = 30;
			break;
		}
		return day;
	}

	public static String friendlyTime(Date date) {
		if (date == null) {
			return null;
		}

		String ftime = "";

		// A future date makes ms negative, so it falls through to "刚刚".
		long ms = new Date().getTime() - date.getTime();
		long r = 0;

		// Checks run from largest unit down, with a month taken as 31 days and a year as 12 such
		// months. The L suffix keeps 32,140,800,000 from overflowing int. Division floors: 90
		// minutes is 5,400,000 ms, which gives "1个小时前". Exactly 60 s gives "刚刚" because each
		// comparison is strict.
		if (ms > 1000L * 60 * 60 * 24 * 31 * 12) {
			r = (ms / (1000L * 60 * 60 * 24 * 31 * 12));
			ftime = r + "年前";
		} else if (ms > 1000L * 60 * 60 * 24 * 31) {
			r = (ms / (1000L * 60 * 60 * 24 * 31));
			ftime = r + "个月前";
		} else if (ms > 1000L * 60 * 60 * 24) {
			r = (ms / (1000L * 60 * 60 * 24));
			ftime = r + "天前";
		} else if (ms > 1000L * 60 * 60) {
			r = (ms / (1000L * 60 * 60));
			ftime = r + "个小时前";
		} else if (ms > 1000L * 60) {
			r = (ms / (1000L * 60));
			ftime = r + "分钟前";
		} else {
			ftime = "刚刚";
		}

		return ftime;
	}
}
