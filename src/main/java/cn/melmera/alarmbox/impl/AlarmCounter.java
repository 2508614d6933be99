/*
 * Counts distinct alarms by id and tallies them per grade, then renders the tallies as one Chinese
 * summary line. Repeated ids are ignored, so each alarm adds to a grade count at most once.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.db.Alarm;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 告警计数器
 *
 */
public class AlarmCounter {
	
	/**
	 * Parallel to gradeNames by index: code 4 maps to the third name.
	 */
	private static final int[] grades = {1, 2, 4, 8, 16};
	
	private static final String[] gradeNames = {"重大", "严重", "普通", "提示", "异常"};
	
	/**
	 * 得到告警级别名称
	 * @param grade 级别代号
	 * @return 级别名称
	 */
	public static String getGradeName(int grade) {
		// A code missing from the table returns null.
		for (int i = 0; i < grades.length; i++) {
			if (grades[i] == grade) {
				return gradeNames[i];
			}
		}
		return null;
	}
	
	private int[] nums;
	private Set<Long> alarmIds;
	
	public AlarmCounter() {
		nums = new int[grades.length];
		alarmIds = new TreeSet<Long>();
	}
	
	public void addAlarm(Alarm alarm) {
		// Set.add returns false for a known id, so duplicates are not counted twice; a grade
		// outside the table still records the id but adds to no tally.
		if (alarmIds.add(alarm.getAlarmId())) {
			for (int i = 0; i < grades.length; i ++) {
				if (grades[i] == alarm.getAlarmGrade()) {
					nums[i] ++;
					break;
				}
			}
		}
	}
	
	public void addAlarms(List<Alarm> alarms) {
		Iterator<Alarm> itr = alarms.iterator();
		while (itr.hasNext()) {
			addAlarm(itr.next());
		}
	}
	
	public int size() {
		return alarmIds.size();
	}
	
	public Iterator<Long> iterator() {
		return alarmIds.iterator();
	}
	
	public void clean() {
		// Only the ids are cleared; the per-grade tallies in nums keep their values.
		alarmIds.clear();
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < nums.length; i ++) {
			if (nums[i] > 0) {
				builder.append(gradeNames[i])
					.append("告警个数有").append(nums[i]).append("个,");
			}
		}
		
		if (builder.length() > 0) {
			// Drops the trailing comma: two grade-1 alarms and one grade-8 alarm give
			// "重大告警个数有2个,提示告警个数有1个".
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}
}
