/*
 * Holds null-aware string helpers.
 */
package cn.melmera.alarmbox.util;

public class StringUtil {

	/**
	 * 比较两个字符串，都为null时相等
	 */
	public static boolean equals(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * 数据库日期字符串(如2014-01-02 03:04:05.0)转为yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDateStr(String dateStr) {
		// Values of 19 characters or fewer, and null, come back unchanged. For example,
		// "2026-12-10 10:00:00.123" becomes "2026-12-10 10:00:00".
		if (dateStr == null || dateStr.length() <= 19) {
			return dateStr;
		}
		return dateStr.substring(0, 19);
	}
}
