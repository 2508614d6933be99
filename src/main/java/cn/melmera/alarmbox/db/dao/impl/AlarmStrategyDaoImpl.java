/*
 * Loads alarm strategy rows from the mod_alarm_strategy table using connections taken from a
 * DBPool. getStrategyList builds the query and hands the open ResultSet to getAlarmStrategies,
 * which maps each row to an AlarmStrategy. Errors are logged instead of thrown, so callers get a
 * possibly empty list.
 */
package cn.melmera.alarmbox.db.dao.impl;

import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.AlarmStrategy;
import cn.melmera.alarmbox.db.dao.AlarmStrategyDao;
import cn.melmera.alarmbox.db.pool.DBPool;
import cn.melmera.alarmbox.db.pool.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmStrategyDaoImpl implements AlarmStrategyDao {

	public static final String TABLE = "mod_alarm_strategy";

	private static final Logger LOGGER = LoggerFactory
			.getLogger(AlarmStrategyDaoImpl.class);

	/**
	 * Stays null with the no-argument constructor until setDBPool is called; a query made before
	 * then fails inside the try block, is logged, and returns an empty list.
	 */
	private DBPool dbPool = null;

	public AlarmStrategyDaoImpl() {
	}

	public AlarmStrategyDaoImpl(DBPool dbPool) {
		this.dbPool = dbPool;
	}

	/**
	 * Advances the cursor itself and appends one AlarmStrategy per remaining row to the caller's
	 * list, so the caller must pass an unread ResultSet and still owns closing it.
	 */
	private void getAlarmStrategies(ResultSet rs,
			List<AlarmStrategy> alarmStrategies) throws SQLException {
		AlarmStrategy alarmStrategy = null;
		while (rs.next()) {
			// 初始化
			alarmStrategy = new AlarmStrategy();
			alarmStrategy.setAlarmGrade(rs.getInt("alarm_grade"));
			alarmStrategy.setAlarmIntId(rs.getInt("alarm_int_id"));
			alarmStrategy.setAlarmType(rs.getInt("alarm_type"));
			alarmStrategy.setAlarmType2(rs.getInt("alarm_type2"));
			alarmStrategy.setCityId(rs.getInt("city_id"));
			alarmStrategy.setIsAutoExpBase(rs.getInt("isauto_expbase"));
			alarmStrategy.setIsValid(rs.getInt("isvalid"));
			alarmStrategy.setNeName(rs.getString("ne_name"));
			alarmStrategy.setNeType(rs.getInt("ne_type"));
			alarmStrategy.setOmcId(rs.getString("omcid"));
			alarmStrategy.setRcvUser(rs.getString("rcv_user"));
			alarmStrategy.setSendMode(rs.getInt("send_mode"));
			alarmStrategy.setStrategyId(rs.getInt("strategy_id"));
			alarmStrategy.setVendor(rs.getString("vendor"));
			alarmStrategy.setNeLevel(rs.getInt("ne_level"));
			alarmStrategy.setNeSysId(rs.getString("ne_sys_id"));
			alarmStrategy.setNeSql(rs.getString("nesql"));
			alarmStrategy.setWeekend(rs.getInt("weekend"));
			alarmStrategy.setWeekTime(rs.getString("weekTime"));
			alarmStrategies.add(alarmStrategy);
		}
	}

	@Override
	public List<AlarmStrategy> getValidStrategyList(Alarm alarm) {
		return null;
	}

	public void setDBPool(DBPool dbPool) {
		this.dbPool = dbPool;
	}

	@Override
	public List<AlarmStrategy> getStrategyList() {
		// Rows come back ascending by ne_level, so lower levels appear first in the returned list.
		String sql = "select * from ${table} order by ne_level".replace(
				"${table}", AlarmStrategyDaoImpl.TABLE);
		List<AlarmStrategy> list = new ArrayList<AlarmStrategy>();
		Connection connection = null;
		ResultSet rs = null;
		try {
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql);
			getAlarmStrategies(rs, list);
		} catch (Exception e) {
			LOGGER.warn("", e);
		} finally {
			// Runs whether or not the query failed, releasing the result set and connection; after
			// a failure the list holds only the rows mapped before the exception.
			DBUtil.close(rs, null, connection);
		}
		return list;
	}

}
