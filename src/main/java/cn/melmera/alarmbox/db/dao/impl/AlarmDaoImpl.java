/*
 * Reads and writes the mod_alarm table through JDBC connections taken from a DBPool, using
 * Oracle-style SQL (to_date, sysdate, rownum). Each statement text uses a ${table} marker that is
 * swapped for TABLE before preparing. Each method that touches the database gets its connection
 * inside a try block, releases it through DBUtil.close in finally, and turns any exception into a
 * logged warning plus a fallback return instead of throwing. Row mapping is shared through
 * getAlarm(ResultSet), inserts go through save and setPs, and loopUpdate splits a failed batch
 * update in two until it finds the rows that fail.
 */
package cn.melmera.alarmbox.db.dao.impl;

import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.dao.AlarmDao;
import cn.melmera.alarmbox.db.pool.DBPool;
import cn.melmera.alarmbox.db.pool.DBUtil;
import cn.melmera.alarmbox.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmDaoImpl implements AlarmDao {
	private static final Logger LOGGER = LoggerFactory.getLogger(AlarmDaoImpl.class);

	/**
	 * Table name that replaces the ${table} marker in every statement that has one.
	 */
	public static final String TABLE = "mod_alarm";

	/**
	 * Must be supplied by the constructor or setDBPool before use; if it is null, the failure
	 * happens inside the try blocks and is logged like any SQL error.
	 */
	private DBPool dbPool = null;

	/**
	 * Starts at 0, so canSave accepts only an empty list until setMaxBatchSize is called.
	 */
	private int maxBatchSize = 0;

	public AlarmDaoImpl() {

	}

	public AlarmDaoImpl(DBPool dbPool) {
		this.dbPool = dbPool;
	}

	@Override
	public Alarm getAlarm(String vendor, String alarmIdOrg) {
		Alarm alarm = null;

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = " select * from ${table} where ALARM_ID_ORG = ? and VENDOR = ?";

		try {
			connection = dbPool.getConnection();
			ps = connection.prepareStatement(sql.replace("${table}", TABLE));
			ps.setString(1, alarmIdOrg);
			ps.setString(2, vendor);
			// Both binds are needed, because the same original ID may exist under more than one
			// vendor; only the first matching row is mapped.
			rs = ps.executeQuery();

			if (rs.next()) {
				alarm = getAlarm(rs);
			}
		} catch (Exception e) {
			LOGGER.warn("", e);
			// On error this returns null, the same value as when no row matches.
			return alarm;
		} finally {
			DBUtil.close(rs, ps, connection);
		}

		return alarm;
	}

	@Override
	public boolean saveAlarm(Alarm alarm) {
		List<Alarm> alarms = new ArrayList<Alarm>(1);
		alarms.add(alarm);
		// save returns 0 on success and the list size on failure, so a result of 0 means the one
		// alarm was stored.
		if (save(alarms) == 0) {
			return true;
		}

		return false;
	}

	@Override
	public boolean update(long alarmId, String[] fieldNames, Object[] values) {
		StringBuilder buf = new StringBuilder("update ${table} set ");
		for (int i = 0; i < fieldNames.length; i++) {
			// The match is case-sensitive here, unlike the list update; a column such as
			// ALARM_TIME gets to_date so a text time like 2020-01-02 03:04:05 can be stored in it.
			if (!fieldNames[i].endsWith("_TIME")) {
				buf.append(fieldNames[i]).append("= ?,");
			} else {
				buf.append(fieldNames[i]).append(" = to_date(?, 'yyyy-mm-dd hh24:mi:ss'),");
			}
		}
		// Turns the trailing comma after the last assignment into a space before the where clause.
		buf.setCharAt(buf.length() - 1, ' ');
		buf.append(" where alarm_id = ?");

		Connection connection = null;
		PreparedStatement ps = null;

		try {
			connection = dbPool.getConnection();
			connection.setAutoCommit(false);

			ps = connection.prepareStatement(buf.toString().replace("${table}", TABLE));
			// Values bind in order from position 1, so values must line up with fieldNames and
			// have the same length; alarmId then takes the last position.
			for (int i = 0; i < values.length; i++) {
				// A null is bound through setString, so an empty column binds as a null string
				// whatever its type.
				if (values[i] == null || values[i] instanceof String) {
					ps.setString(i + 1, (String) values[i]);
				} else {
					ps.setObject(i + 1, values[i]);
				}
			}
			ps.setLong(values.length + 1, alarmId);

			ps.execute();
			connection.commit();
			return true;
		} catch (Exception e) {
			LOGGER.warn("", e);
			return false;
		} finally {
			DBUtil.close(null, ps, connection);
		}
	}

	@Override
	public List<Alarm> getAliveAlarmList(String rcvUser) {
		Alarm alarm = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection connection = null;

		List<Alarm> alarms = new ArrayList<Alarm>();
		// Selects alive alarms (alarm_state 0) whose ID has at least one strategy result row for
		// this receiving user with a state other than 2, ordered by alarm ID.
		String sql = new StringBuilder("select * from mod_alarm   a where a.alarm_id = any "
				+ "( select distinct   alarm_id from  mod_alarm_strategyrlt where state != 2 ")
				.append(" and rcv_user = ? ")
				.append(" ) and a.alarm_state = 0 order by a.alarm_id").toString();

		try {
			connection = dbPool.getConnection();
			ps = connection.prepareStatement(sql.replace("${table}", TABLE));
			ps.setString(1, rcvUser);
			rs = ps.executeQuery();
			while (rs.next()) {
				alarm = getAlarm(rs);
				alarms.add(alarm);
			}

			return alarms;
		} catch (Exception e) {
			LOGGER.warn("", e);
			// Rows mapped before a failure are kept, so the caller may get a partial list.
			return alarms;
		} finally {
			DBUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Maps the row the cursor is on, so the caller must call rs.next() first; time columns are
	 * passed through StringUtil.formatDateStr rather than read as dates.
	 */
	public Alarm getAlarm(ResultSet rs) throws SQLException {
		Alarm alarm = new Alarm();
		alarm.setAlarmDisstate(rs.getInt("alarm_disstate"));
		alarm.setAlarmGrade(rs.getInt("alarm_grade"));
		alarm.setAlarmGradeOrg(rs.getInt("alarm_grade_org"));
		alarm.setAlarmId(rs.getLong("alarm_id"));
		alarm.setAlarmIdOrg(rs.getString("alarm_id_org"));
		alarm.setAlarmIdPlatform(rs.getString("alarm_id_platform"));
		alarm.setAlarmIntId(rs.getInt("alarm_int_id"));
		alarm.setAlarmState(rs.getByte("alarm_state"));
		alarm.setAlarmText(rs.getString("alarm_text"));
		alarm.setAlarmType(rs.getInt("alarm_type"));
		alarm.setAlarmTypeOrg(rs.getInt("alarm_type_org"));
		alarm.setCancelMan(rs.getString("cancel_man"));

		alarm.setCancelTime(StringUtil.formatDateStr(rs.getString("cancel_time")));
		alarm.setCityId(rs.getInt("city_id"));
		alarm.setConfigMan(rs.getString("config_man"));
		alarm.setConfigTime(StringUtil.formatDateStr(rs.getString("config_time")));
		alarm.setEventTime(StringUtil.formatDateStr(rs.getString("event_time")));
		alarm.setLocateInfo(rs.getString("locateinfo"));
		alarm.setNeName(rs.getString("ne_name"));
		alarm.setNeSysId(rs.getString("ne_sys_id"));
		alarm.setNeType(rs.getInt("ne_type"));
		alarm.setNeTypeOrg(rs.getInt("netype_org"));
		alarm.setOmcid(rs.getString("omcid"));
		alarm.setProbableCause(rs.getString("probablecause"));
		alarm.setTitleText(rs.getString("title_text"));
		alarm.setVendor(rs.getString("vendor"));
		alarm.setAlarmTime(StringUtil.formatDateStr(rs.getString("alarm_time")));
		alarm.setNeLevel(rs.getInt("ne_level"));
		alarm.setSceneId(rs.getInt("SCENE_ID"));
		alarm.setSmsContent(rs.getString("sms_content"));
		alarm.setAlarmSubType(rs.getInt("alarm_sub_type"));
		return alarm;
	}

	@Override
	public List<Long> getTimeOutAliveIdList(int hour, int alarmType) {
		ResultSet rs = null;
		Connection connection = null;
		List<Long> alarmIds = new ArrayList<Long>();
		// Subtracting two Oracle dates gives days, so times 24 gives hours; with hour 2, an alarm
		// raised 3 hours ago gives 0.125 * 24 = 3 > 2 and is listed.
		String sql = new StringBuilder(
				"select alarm_id from ${table} where ALARM_STATE = 0  "
						+ "and (sysdate - alarm_time) * 24 > ").append(hour).append(" and  alarm_type=")
								.append(alarmType).toString();

		try {
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql.replace("${table}", TABLE));
			while (rs.next()) {
				alarmIds.add(rs.getLong("alarm_id"));
			}
			return alarmIds;
		} catch (Exception e) {
			LOGGER.warn("", e);
			return alarmIds;
		} finally {
			DBUtil.close(rs, null, connection);
		}

	}

	@Override
	public int setCleanStatus(List<Long> alarmIdList, String cleanMan, String cancelTime) {
		String sql = null;
		int results = 0;
		Connection connection = null;
		PreparedStatement ps = null;

		StringBuilder buf = new StringBuilder("update ${table} set ALARM_STATE = 1, CANCEL_MAN=?");
		buf.append(", CANCEL_TIME=to_date(?, 'yyyy-MM-dd hh24:mi:ss') where alarm_id in(");

		// Checked before building the SQL, so an empty list returns 0 without touching the
		// database and never yields an empty in() list.
		if (alarmIdList.size() == 0) {
			return 0;
		}

		Iterator<Long> itr = alarmIdList.iterator();
		while (itr.hasNext()) {
			buf.append(itr.next()).append(',');
		}
		// Replaces the trailing comma with the closing bracket, so IDs 5 and 7 give in(5,7); the
		// IDs are written into the text, while cleanMan and cancelTime are bound.
		buf.setCharAt(buf.length() - 1, ')');
		sql = buf.toString().replace("${table}", TABLE);

		try {
			connection = dbPool.getConnection();
			ps = connection.prepareStatement(sql);
			ps.setString(1, cleanMan);
			ps.setString(2, cancelTime);
			// The result is the number of rows the database reports as changed, which can be lower
			// than the list size if some IDs do not exist.
			results = ps.executeUpdate();
		} catch (Exception e) {
			LOGGER.warn("", e);
			return results;
		} finally {
			DBUtil.close(null, ps, connection);
		}

		return results;
	}

	@Override
	public int[] getAlarmNumList(String rcvUser) {
		// Slot 0 holds grade 1, slot 1 grade 2 and slot 2 grade 4, as mapped by getIndex; grades
		// with no alive alarms stay 0.
		int[] nums = new int[3];
		String sql = new StringBuilder("select a.alarm_grade  grade, count(*) num "
				+ "from mod_alarm   a where a.alarm_id = any  "
				+ "( select distinct   alarm_id from  mod_alarm_strategyrlt where state != 2 ")
				.append(" and rcv_user = ?")
				.append(" ) and a.alarm_state = 0 group by a.alarm_grade").toString();

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = dbPool.getConnection();
			ps = connection.prepareStatement(sql);
			ps.setString(1, rcvUser);
			rs = ps.executeQuery();

			while (rs.next()) {
				int grade = rs.getInt("grade");
				int num = rs.getInt("num");

				int index = getIndex(grade);
				// Grades that getIndex maps to -1 are dropped, so a grade 3 count never reaches
				// the array.
				if (index >= 0 && index < nums.length) {
					nums[index] = num;
				}
			}
			return nums;
		} catch (Exception e) {
			LOGGER.warn("", e);
			return nums;
		} finally {
			DBUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Maps 1 to 0, 2 to 1 and 4 to 2; every other grade, including 0 and negative ones, gives -1.
	 */
	static int getIndex(int grade) {
		if (grade < 1) {
			return -1;
		}

		if (grade == 1) {
			return 0;
		} else if (grade == 2) {
			return 1;
		} else if (grade == 4) {
			return 2;
		}

		return -1;
	}

	public void setDBPool(DBPool dbPool) {
		this.dbPool = dbPool;
	}

	@Override
	public Alarm getAlarm(long alarmId) {
		Connection connection = null;
		ResultSet rs = null;
		String sql = new StringBuilder(" select * from ${table} where ALARM_ID =").append(alarmId).toString();

		try {
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql.replace("${table}", TABLE));
			// Only the first row is mapped; null means either no match or a logged error.
			if (!rs.next()) {
				return null;
			}
			return getAlarm(rs);
		} catch (Exception e) {
			LOGGER.warn("", e);
			return null;
		} finally {
			DBUtil.close(rs, null, connection);
		}
	}

	@Override
	public boolean setCleanStatusByOrgIds(List<String> alarmOrgIdList) {
		Connection connection = null;
		PreparedStatement ps = null;

		// One placeholder is added per original ID, and the trailing comma then becomes the
		// closing bracket, so two IDs give in(?,?).
		StringBuilder buf = new StringBuilder("update ${table} set ALARM_STATE = 1 where ALARM_ID_ORG in(");
		Iterator<String> itr = alarmOrgIdList.iterator();
		while (itr.hasNext()) {
			itr.next();
			buf.append('?').append(',');
		}
		buf.setCharAt(buf.length() - 1, ')');

		try {
			connection = dbPool.getConnection();
			ps = connection.prepareStatement(buf.toString().replace("${table}", TABLE));
			for (int i = 0; i < alarmOrgIdList.size(); i++) {
				ps.setString(i + 1, alarmOrgIdList.get(i));
			}
			ps.executeUpdate();
		} catch (Exception e) {
			LOGGER.warn(e.getMessage());
			return false;
		} finally {
			DBUtil.close(null, ps, connection);
		}

		// True means the statement ran, not that any row changed; no vendor is checked, so
		// matching IDs from every vendor are cleared.
		return true;
	}

	@Override
	public List<Long> getAlarmIds(List<String> alarmOrgIdList) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection connection = null;

		List<Long> alarmIds = new ArrayList<Long>();
		StringBuilder sql = new StringBuilder("select alarm_id from ${table} where ALARM_ID_ORG in(");
		for (int i = 0; i < alarmOrgIdList.size(); i++) {
			sql.append('?').append(',');
		}
		// Removes the last comma and closes the list; for three IDs the text ends in(?,?,?).
		sql.deleteCharAt(sql.length() - 1).append(')');
		try {
			connection = dbPool.getConnection();
			ps = connection.prepareStatement(sql.toString().replace("${table}", TABLE));
			for (int i = 0; i < alarmOrgIdList.size(); i++) {
				ps.setString(i + 1, alarmOrgIdList.get(i));
			}
			rs = ps.executeQuery();

			while (rs.next()) {
				alarmIds.add(rs.getLong("alarm_id"));
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage());
			return alarmIds;
		} finally {
			DBUtil.close(rs, ps, connection);
		}

		// The result follows database order, not input order, and IDs with no row are simply
		// absent; without a vendor filter one original ID can give several alarm IDs.
		return alarmIds;
	}

	@Override
	public int update(List<Long> alarmIds, List<String> fieldNames, List<List<Object>> segments) {
		StringBuilder buf = new StringBuilder("update ${table} set ");
		for (int i = 0; i < fieldNames.size(); i++) {
			// Upper-casing lets lower-case names such as alarm_time also get the to_date wrapper.
			if (!fieldNames.get(i).toUpperCase().endsWith("_TIME")) {
				buf.append(fieldNames.get(i)).append("= ?,");
			} else {
				buf.append(fieldNames.get(i)).append(" = to_date(?, 'yyyy-mm-dd hh24:mi:ss'),");
			}
		}
		buf.setCharAt(buf.length() - 1, ' ');
		buf.append(" where alarm_id = ?");

		Connection connection = null;
		PreparedStatement ps = null;

		try {
			connection = dbPool.getConnection();
			connection.setAutoCommit(false);

			ps = connection.prepareStatement(buf.toString().replace("${table}", TABLE));
			// Each segment is one row: segments.get(i) pairs with alarmIds.get(i), and each
			// segment must have fieldNames.size() values so the alarm ID lands in the last
			// placeholder.
			for (int i = 0; i < segments.size(); i++) {
				List<Object> segment = segments.get(i);
				for (int j = 0; j < segment.size(); j++) {
					Object value = segment.get(j);
					if (value == null || value instanceof String) {
						ps.setString(j + 1, (String) value);
					} else {
						ps.setObject(j + 1, value);
					}
				}
				ps.setLong(fieldNames.size() + 1, alarmIds.get(i));
				ps.addBatch();
			}

			ps.executeBatch();
			connection.commit();
			// Success reports the input size, not the per-row counts from executeBatch; any
			// exception reports 0, which is what loopUpdate checks for.
			return alarmIds.size();
		} catch (Exception e) {
			LOGGER.warn("", e);
			return 0;
		} finally {
			DBUtil.close(null, ps, connection);
		}
	}

	@Override
	public int getAliveAlarmNum(int alarmType) {
		ResultSet rs = null;
		Connection connection = null;
		String sqlFormat = "select count(*) from %s where alarm_state = 0  and alarm_type = %s ";
		// alarmType is written into the text by String.format; with type 3 the filter reads
		// alarm_type = 3.
		String sql = String.format(sqlFormat, TABLE, alarmType);

		try {
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql);
			if (!rs.next()) {
				return 0;
			}
			// count(*) always returns one row, so the empty-result branch above is only a guard.
			return rs.getInt(1);
		} catch (Exception e) {
			LOGGER.warn("", e);
			return 0;
		} finally {
			DBUtil.close(rs, null, connection);
		}
	}

	@Override
	public List<Long> getCleanAliveIdList(int alarmType, int rowNum) {
		ResultSet rs = null;
		Connection connection = null;
		// rowNum is also the initial capacity, so a negative value throws here, outside the try
		// block.
		List<Long> alarmIds = new ArrayList<Long>(rowNum);
		// The inner query sorts before rownum is applied, so the result is the newest rowNum alive
		// IDs; with IDs 1 to 10 alive and rowNum 3 it returns 10, 9, 8.
		String sqlFormt = "select alarm_id from (select alarm_id from %s where alarm_state = 0 and alarm_type = %s "
				+ "order by alarm_id desc) where rownum <= %s";
		String sql = String.format(sqlFormt, TABLE, alarmType, rowNum);
		try {
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql);
			while (rs.next()) {
				alarmIds.add(rs.getLong("alarm_id"));
			}
			return alarmIds;
		} catch (Exception e) {
			LOGGER.warn("", e);
			return alarmIds;
		} finally {
			DBUtil.close(rs, null, connection);
		}
	}

	@Override
	public boolean canSave(int size) {
		// A list exactly as long as maxBatchSize is accepted; with the default of 0 only an empty
		// list passes.
		if (size <= this.maxBatchSize) {
			return true;
		}

		return false;
	}

	@Override
	public int save(List<Alarm> list) {
		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		// Text times for alarm_time, cancel_time, config_time and event_time go through the
		// ${todate} markers, which become to_date placeholders 24 to 27.
		String sql = " insert into  ${table}(alarm_disstate, alarm_grade, alarm_grade_org, alarm_id, alarm_id_org, "
				+ "alarm_id_platform, alarm_int_id, alarm_state, alarm_text, alarm_type, alarm_type_org,"
				+ " cancel_man, city_id, config_man, locateinfo, ne_name, ne_sys_id, ne_type, netype_org, "
				+ "omcid, probablecause, title_text, vendor, alarm_time , cancel_time , config_time,"
				+ "event_time, ne_level, SCENE_ID, sms_content, alarm_sub_type) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
				+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
				+ "  ${todate}, ${todate}, ${todate}, ${todate}, "
				+ "?, ?, ?, ?)";

		try {
			connection = this.dbPool.getConnection();
			// Auto-commit is off, so every batch sent below stays part of one transaction that the
			// commit or rollback ends.
			connection.setAutoCommit(false);

			ps = connection.prepareStatement(sql.replace("${table}", TABLE).replace("${todate}",
					" to_date(?, 'yyyy-mm-dd hh24:mi:ss')"));

			for (int i = 0; i < list.size(); i++) {
				setPs(ps, list.get(i));
				ps.addBatch();

				// The test is true at i = 0, 1000, 2000, so 2500 rows are sent as 1, 1000 and 1000
				// rows here and the last 499 after the loop.
				if ((i % 1000) == 0) {
					ps.executeBatch();
				}
			}

			ps.executeBatch();
			connection.commit();
		} catch (Exception e) {
			LOGGER.warn("", e);

			try {
				connection.rollback();
			} catch (Exception e1) {
			}
			// On failure the whole list counts as unsaved, because the rollback undoes the batches
			// already sent.
			return list.size();
		} finally {
			DBUtil.close(rs, ps, connection);
		}

		return 0;
	}

	/**
	 * Parameter positions follow the insert column list exactly, so a change to that list must be
	 * made here too.
	 */
	private void setPs(PreparedStatement ps, Alarm alarm) throws SQLException {
		ps.setInt(1, alarm.getAlarmDisstate());
		ps.setInt(2, alarm.getAlarmGrade());
		ps.setInt(3, alarm.getAlarmGradeOrg());
		ps.setLong(4, alarm.getAlarmId());
		ps.setString(5, alarm.getAlarmIdOrg());
		ps.setString(6, alarm.getAlarmIdPlatform());
		ps.setInt(7, alarm.getAlarmIntId());
		ps.setInt(8, alarm.getAlarmState());
		ps.setString(9, alarm.getAlarmText());
		ps.setInt(10, alarm.getAlarmType());
		ps.setInt(11, alarm.getAlarmTypeOrg());
		ps.setString(12, alarm.getCancelMan());
		ps.setInt(13, alarm.getCityId());
		ps.setString(14, alarm.getConfigMan());
		ps.setString(15, alarm.getLocateInfo());
		ps.setString(16, alarm.getNeName());
		ps.setString(17, alarm.getNeSysId());
		ps.setInt(18, alarm.getNeType());
		ps.setInt(19, alarm.getNeTypeOrg());
		ps.setString(20, alarm.getOmcid());
		ps.setString(21, alarm.getProbableCause());
		ps.setString(22, alarm.getTitleText());
		ps.setString(23, alarm.getVendor());
		// Positions 24 to 27 feed to_date, so these times must be in yyyy-mm-dd hh24:mi:ss text
		// form.
		ps.setString(24, alarm.getAlarmTime());
		ps.setString(25, alarm.getCancelTime());
		ps.setString(26, alarm.getConfigTime());
		ps.setString(27, alarm.getEventTime());
		ps.setInt(28, alarm.getNeLevel());
		ps.setInt(29, alarm.getSceneId());
		ps.setString(30, alarm.getSmsContent());
		ps.setInt(31, alarm.getAlarmSubType());

	}

	@Override
	public int getMaxBatchSize() {
		return this.maxBatchSize;
	}

	@Override
	public void setMaxBatchSize(int maxBatchSize) {
		this.maxBatchSize = maxBatchSize;
	}

	/**
	 * Bisects until every row that fails is found: with IDs 1 to 4 and only 3 failing, the full
	 * update fails, [1,2] succeeds, [3,4] fails, then [3] goes to failSet and [4] succeeds.
	 */
	public static void loopUpdate(AlarmDao alarmDao, List<Long> alarmIds, List<String> fieldNames,
			List<List<Object>> segments, Set<Long> failSet) {
		if (alarmDao.update(alarmIds, fieldNames, segments) != alarmIds.size()) {
			if (alarmIds.size() == 1) {
				failSet.addAll(alarmIds);
			} else {
				// 递归二分，定位更新失败的记录
				int middle = alarmIds.size() / 2;
				// subList gives views of the input lists, so IDs and segments stay paired by index
				// and nothing is copied.
				loopUpdate(alarmDao, alarmIds.subList(0, middle), fieldNames, segments.subList(0, middle), failSet);
				loopUpdate(alarmDao, alarmIds.subList(middle, alarmIds.size()), fieldNames,
						segments.subList(middle, alarmIds.size()), failSet);
			}
		}
	}
}
