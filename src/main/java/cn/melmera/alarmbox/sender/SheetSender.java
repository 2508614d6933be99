/*
 * When sheetSender_open is "true", hands a batch of alarms to the sp_task_question_dispose stored
 * procedure for work-sheet dispatch. send parses each alarm time in the "yyyy-MM-dd HH:mm:ss"
 * form, tracks the earliest and latest times, and collects the ids into a comma-separated list.
 * dispatchSheet fills these values and the sender name into the call text. send returns 1 when the
 * feature is off, 2 for an empty list, and 1 otherwise.
 */
package cn.melmera.alarmbox.sender;

import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Sender;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.db.Alarm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工单分发设备
 */
public class SheetSender implements Sender {

	public static final byte TYPE = 8;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SheetSender.class);

	private boolean isOpen = "true".equalsIgnoreCase(System
			.getProperty("sheetSender_open"));
	/**
	 * The sender name defaults to "system" when the property is absent.
	 */
	private String sendMan = System.getProperty("sheetSender_sendMan","system");

	public SheetSender() {

		String msg = isOpen ? "打开" : "关闭";

		LOGGER.info("工单分发功能{}", msg);
	}

	@Override
	public int send(Server server, SendInfo sendInfo) {
		Object o = sendInfo.getExtraInfo1();
		if (!isOpen) {
			return 1;
		}
		if (o instanceof List) {
			@SuppressWarnings("unchecked")
			List<Alarm> alarms = (List<Alarm>) o;
			int size = alarms.size();
			if (size == 0)
				return 2;

			StringBuffer sbIds = new StringBuffer();

			Date startTime = null;
			Date endTime = null;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date tempTime = null;
			for (int i = 0; i < size; i++) {
				Alarm alarm = alarms.get(i);
				try {
					tempTime = df.parse(alarm.getAlarmTime());
				} catch (ParseException e) {
					LOGGER.error("告警时间转换异常", e);
					// An alarm whose time does not parse is left out of both the time range and
					// the id list.
					continue;
				}
				// The first parsed time sets both bounds, and later times widen them. For example,
				// 10:00, 09:00 and 11:00 give start 09:00 and end 11:00.
				if (startTime != null) {
					if (endTime.before(tempTime)) {
						endTime = tempTime;
					} else if (startTime.after(tempTime)) {
						startTime = tempTime;
					}
				} else {
					endTime = tempTime;
					startTime = tempTime;
				}
				sbIds.append(alarm.getAlarmId()).append(",");
			}
			// Removes the comma appended after the last id.
			sbIds.deleteCharAt(sbIds.length() - 1);
			if (startTime != null && endTime != null && sbIds.length() >= 1)
				dispatchSheet(server, sbIds.toString(), df.format(startTime),
						df.format(endTime));
		}
		return 1;
	}

	public void dispatchSheet(Server server, String ids, String startDate, String endDate) {
		int ret = 0;
		// Placeholders are replaced as plain text, and each value sits inside single quotes. For
		// example, ids "3,7" become '3,7'. Only a procedure result of 1 is logged as success.
		String sql = "{call sp_task_question_dispose('${V_sendMan}','${V_ALARM_ID_List}','${V_ALARM_START_TIME}','${V_ALARM_END_TIME}')}";

		sql = sql.replace("${V_sendMan}", sendMan);
		sql = sql.replace("${V_ALARM_ID_List}", ids);
		sql = sql.replace("${V_ALARM_START_TIME}", startDate);
		sql = sql.replace("${V_ALARM_END_TIME}", endDate);
		ret = server.getDaoFactory().getExtraDao().callProcedure(sql);
		String msg = ret == 1 ? "成功" : "不成功";
		LOGGER.debug("工单alarm_id {} 入库{}", ids, msg);
	}

	@Override
	public byte getType() {
		return TYPE;
	}

}
