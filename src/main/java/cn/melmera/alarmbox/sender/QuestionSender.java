/*
 * When questionSender_open is "true", copies a batch of alarms into the question bank with one SQL
 * statement. The constructor loads field mappings from ConstDef.FIELD_MAPPING_PATH.
 * addToQuestionBank takes the insert SQL for the mod_msg_question mapping and adds an alarm_id IN
 * list built from the batch. send returns 2 when the feature is off and 1 otherwise.
 */
package cn.melmera.alarmbox.sender;

import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Sender;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.util.ConstDef;
import cn.melmera.alarmbox.util.MappingMgr;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 告警自动入问题库
 */
public class QuestionSender implements Sender {

	public static final byte TYPE = 16;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(QuestionSender.class);
	private static final String MAPPING_NAME = "mod_msg_question";
	private boolean isOpen = "true".equalsIgnoreCase(System
			.getProperty("questionSender_open"));
	private MappingMgr mappingMgr = new MappingMgr();

	public QuestionSender() {

		String msg = isOpen ? "打开" : "关闭";

		LOGGER.info("自动问题库功能{}", msg);

		mappingMgr.load(ConstDef.FIELD_MAPPING_PATH);

	}

	@Override
	public int send(Server server, SendInfo sendInfo) {
		if (!isOpen) {
			return 2;
		}
		// An extraInfo1 that is not a List is ignored, and send still returns 1.
		Object o = sendInfo.getExtraInfo1();

		if (o instanceof List) {
			@SuppressWarnings("unchecked")
			List<Alarm> alarms = (List<Alarm>) o;
			addToQuestionBank(server, alarms);
		}
		return 1;
	}

	public void addToQuestionBank(Server server, List<Alarm> alarms) {
		ExtraDao extraDao = server.getDaoFactory().getExtraDao();
		int value = 0;
		// An empty list returns early; otherwise the statement would end in an empty id list,
		// "in()".
		if (alarms.size() == 0)
			return;
		String sql = null;

		sql = mappingMgr.getMappingInsertSql(MAPPING_NAME) + " where alarm_id in( ";

		StringBuilder buf = new StringBuilder(sql);
		for (int i = 0; i < alarms.size(); i++) {
			buf.append(alarms.get(i).getAlarmId()).append(",");
		}

		// The trailing comma becomes the closing bracket. For example, ids 5 and 9 give "... in(
		// 5,9," and then "... in( 5,9)".
		buf.setCharAt(buf.length() - 1, ')');

		// The row count is only logged; values above 0 count as success, and nothing is returned
		// to the caller.
		value = extraDao.executeSql(buf.toString());

		String msg = value > 0 ? "成功" : "不成功";
		LOGGER.debug("alarm_id {} 入问题库{}, value:" + value, buf.toString(), msg);

	}

	@Override
	public byte getType() {
		return TYPE;
	}

}
