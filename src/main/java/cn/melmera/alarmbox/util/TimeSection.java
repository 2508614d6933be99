/*
 * Holds a daily time window as minutes since midnight and tells whether the current local time
 * falls in it. parse must be called first; until then both bounds are 0 and only 00:00 counts as
 * inside.
 */
package cn.melmera.alarmbox.util;

import java.util.Calendar;

/**
 * 一天中的时间段，如7:00-10:00
 */
public class TimeSection {
	private int beginMinute = 0;
	private int endMinute = 0;

	/**
	 * 解析时间段
	 * @param section 格式H:mm-H:mm
	 */
	public void parse(String section) {
		// Exactly one "-" is allowed. "7:00" or "7:00-8:00-9:00" throws IllegalArgumentException.
		String[] array = section.trim().split("-");
		if (array.length != 2) {
			throw new IllegalArgumentException("时间段格式不对:" + section);
		}
		beginMinute = toMinute(array[0]);
		endMinute = toMinute(array[1]);
	}

	private static int toMinute(String time) {
		String[] array = time.trim().split(":");
		// For example, "7:05" gives 7*60+5 = 425. Hours and minutes are not range-checked, and a
		// part without ":" throws ArrayIndexOutOfBoundsException.
		return Integer.parseInt(array[0].trim()) * 60 + Integer.parseInt(array[1].trim());
	}

	/**
	 * 当前时刻是否在时间段内
	 */
	public boolean canSendNow() {
		Calendar calendar = Calendar.getInstance();
		int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		// For example, with 22:00-6:00 the bounds are 1320 and 360. At 23:00 (1380) it is inside,
		// and so is 05:00 (300).
		if (beginMinute > endMinute) { // 跨午夜
			return now >= beginMinute || now <= endMinute;
		}
		// Both ends are inclusive: 7:00-10:00 accepts 10:00 but not 10:01. Equal bounds match only
		// that one minute.
		return now >= beginMinute && now <= endMinute;
	}
}
