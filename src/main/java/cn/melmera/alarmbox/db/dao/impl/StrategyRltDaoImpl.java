/*
 * Stores and updates per-recipient delivery records for alarms in the mod_alarm_strategyrlt table.
 * Reads map rows to StrategyRlt through getStrategyRlt(ResultSet), list queries share
 * getStrategyRltList, and state changes go through updateState or the bit-setting updates, each on
 * a connection borrowed from the pool and released in finally. Inserts use a batched prepared
 * statement in one transaction, while other statements are built by substituting values into SQL
 * text. Errors are logged and reported as false, null, 0 or the failed row count.
 */
package cn.melmera.alarmbox.db.dao.impl;

import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.db.dao.StrategyRltDao;
import cn.melmera.alarmbox.db.pool.DBPool;
import cn.melmera.alarmbox.db.pool.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyRltDaoImpl implements StrategyRltDao {

	public static final String TABLE = "mod_alarm_strategyrlt";

	private static final Logger LOGGER = LoggerFactory
			.getLogger(StrategyRltDaoImpl.class);

	private DBPool dbPool = null;

	/**
	 * Limit checked by canSave; stays 0 until setMaxBatchSize is called, so canSave then accepts
	 * only sizes of 0 or less.
	 */
	private int maxBatchSize = 0;

	public StrategyRltDaoImpl() {
	}

	public StrategyRltDaoImpl(DBPool dbPool) {
		this.setDBPool(dbPool);
	}

	public void setDBPool(DBPool dbPool) {
		this.dbPool = dbPool;
	}

	@Override
	public boolean save(StrategyRlt strategyRlt) {
		List<StrategyRlt> strategyRlts = new ArrayList<StrategyRlt>(1);
		strategyRlts.add(strategyRlt);
		// The list save returns 0 on success and the list size on failure, so 0 here means the
		// single row was inserted.
		if (this.save(strategyRlts) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public StrategyRlt get(long alarmId, String rcvUser) {
		String sql = "select * from ${table} where alarm_Id =${alarmId} and rcv_user='${rcvUser}'";
		Connection connection = null;
		ResultSet rs = null;
		sql = sql.replace("${table}", StrategyRltDaoImpl.TABLE);
		sql = sql.replace("${alarmId}", Long.toString(alarmId));
		// Quotes in the recipient name are doubled so it stays inside its SQL string literal.
		sql = sql.replace("${rcvUser}", rcvUser.replace("'", "''"));
		try {
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql);
			if (!rs.next()) {
				return null;
			}
			return getStrategyRlt(rs);
		} catch (Exception e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
		} finally {
			DBUtil.close(rs, null, connection);
		}
		return null;
	}

	@Override
	public boolean updateStateById(long id, int state) {
		return updateState("id", id, state);
	}

	@Override
	public boolean updateSendStateBit(long id,
			int setsendStateBit) {
		// ORs the given bit into send_state, so bits already set stay set; for example send_state
		// 1 with bit 2 becomes 3.
		String sql = "update ${table} set send_state = bitor(send_state, ${bit}) where id = ${id}";
		Connection connection = null;
		sql = sql.replace("${table}", StrategyRltDaoImpl.TABLE);
		sql = sql.replace("${bit}", Integer.toString(setsendStateBit));
		sql = sql.replace("${id}", Long.toString(id));
		try {
			connection = dbPool.getConnection();
			DBUtil.executeUpdate(connection, sql);
		} catch (Exception e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
			return false;
		} finally {
			DBUtil.close(null, null, connection);
		}
		// Returns true even when no row matched the id; only an exception gives false.
		return true;
	}

	@Override
	public StrategyRlt getStrategyRlt(long id) {
		String sql = new StringBuilder("select * from ${table} where id = ")
				.append(id).toString();
		Connection connection = null;
		ResultSet rs = null;
		try {
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql.replace("${table}",
					StrategyRltDaoImpl.TABLE));
			if (!rs.next()) {
				return null;
			}
			return getStrategyRlt(rs);
		} catch (Exception e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
		} finally {
			DBUtil.close(rs, null, connection);
		}
		return null;
	}

	@Override
	public boolean updateStateByAlarmId(long alarmId, int state) {
		return updateState("alarm_id", alarmId, state);
	}

	public boolean updateState(String fieldName, long id, int state) {
		String sql = "update ${table} set state = ${state} where ${fieldName} = ${id}";
		Connection connection = null;
		sql = sql.replace("${table}", StrategyRltDaoImpl.TABLE);
		sql = sql.replace("${state}", Integer.toString(state));
		sql = sql.replace("${id}", Long.toString(id));
		// fieldName is inserted as a bare column name, so callers pass column names such as id or
		// alarm_id.
		sql = sql.replace("${fieldName}", fieldName);
		try {
			connection = dbPool.getConnection();
			DBUtil.executeUpdate(connection, sql);
		} catch (Exception e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
			return false;
		} finally {
			DBUtil.close(null, null, connection);
		}
		return true;
	}

	/**
	 * Reads the row the cursor is on without advancing it, so callers must call next first.
	 */
	public StrategyRlt getStrategyRlt(ResultSet rs) throws SQLException {
		StrategyRlt strategyRlt = new StrategyRlt();
		strategyRlt.setAlarmId(rs.getLong("alarm_id"));
		strategyRlt.setId(rs.getLong("id"));
		strategyRlt.setRcvUser(rs.getString("rcv_user"));
		strategyRlt.setSendState(rs.getInt("send_state"));
		strategyRlt.setSendTimes(rs.getInt("send_times"));
		strategyRlt.setState(rs.getInt("state"));
		strategyRlt.setStrategyType(rs.getInt("strategy_type"));
		return strategyRlt;
	}

	@Override
	public List<StrategyRlt> getSendingStrategyRltList() {
		// Selects state 0 rows whose send_state has a bit outside the low two bits of
		// strategy_type; for example strategy_type 1 with send_state 2 gives bitand(2, 1) = 0,
		// which differs from 2, so the row is included, while send_state 1 gives 1 and is
		// excluded. Results are ordered by alarm_id.
		String sql = "select * from ${table} where state = 0 and " +
		" send_state != bitand(send_state, bitand(strategy_type, 3)) order by alarm_id";
		return getStrategyRltList(sql.replace("${table}",
				StrategyRltDaoImpl.TABLE));
	}

	@Override
	public boolean updateTypeBit(long id, int typeBit) {
		// Same pattern as updateSendStateBit, but ORs the bit into strategy_type.
		String sql = "update ${table} set strategy_type = bitor(strategy_type, ${bit}) where id = ${id}";
		Connection connection = null;
		sql = sql.replace("${table}", StrategyRltDaoImpl.TABLE);
		sql = sql.replace("${bit}", Integer.toString(typeBit));
		sql = sql.replace("${id}", Long.toString(id));
		try {
			connection = dbPool.getConnection();
			DBUtil.executeUpdate(connection, sql);
		} catch (Exception e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
			return false;
		} finally {
			DBUtil.close(null, null, connection);
		}
		return true;
	}

	@Override
	public List<StrategyRlt> getStrategyRltListByAlarmId(long alarmId) {
		String sql = new StringBuilder(
				"select * from ${table} where alarm_id=").append(alarmId)
				.toString();
		return getStrategyRltList(sql.replace("${table}",
				StrategyRltDaoImpl.TABLE));
	}

	public List<StrategyRlt> getStrategyRltList(String sql) {
		Connection connection = null;
		ResultSet rs = null;
		List<StrategyRlt> strategyRlts = new ArrayList<StrategyRlt>();
		try {
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql);
			while (rs.next()) {
				strategyRlts.add(getStrategyRlt(rs));
			}
			// On error the catch falls through and the rows mapped before the failure are
			// returned.
			return strategyRlts;
		} catch (Exception e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
		} finally {
			DBUtil.close(rs, null, connection);
		}
		return strategyRlts;
	}

	@Override
	public int updateStateByAlarmIds(List<Long> alarmIds, int state) {
		// Without this early return an empty list would leave "in(" and setCharAt would overwrite
		// the parenthesis, producing invalid SQL.
		if (alarmIds.isEmpty()) {
			return 0;
		}
		StringBuilder sql = new StringBuilder(
				"update mod_alarm_strategyrlt set state = ").append(
				state).append(" where alarm_id in(");
		Connection connection = null;
		for (int i = 0; i < alarmIds.size(); i++) {
			sql.append(alarmIds.get(i)).append(",");
		}
		// Swaps the trailing comma for the closing parenthesis; ids [5, 7] give "where alarm_id
		// in(5,7)".
		sql.setCharAt(sql.length() - 1, ')');
		try {
			connection = dbPool.getConnection();
			return DBUtil.executeUpdate(connection, sql.toString());
		} catch (Exception e) {
			LOGGER.warn("class:{}, msg:{}", e.getClass(), e.getMessage());
			// Failure returns 0, the same value as an update that matched no rows.
			return 0;
		} finally {
			DBUtil.close(null, null, connection);
		}
	}

	@Override
	public boolean canSave(int size) {
		if (this.maxBatchSize >= size) {
			return true;
		}
		return false;
	}

	@Override
	public int save(List<StrategyRlt> list) {
		String sql = "insert into ${table}(send_state, send_times, state, alarm_id, id, "
				+ " rcv_user, strategy_type)" + " values(?, ?, ?, ?, ?, ?, ?)";
		Connection connection = null;
		PreparedStatement ps = null;
		StrategyRlt strategyRlt = null;
		try {
			connection = dbPool.getConnection();
			ps = connection.prepareStatement(sql.replace("${table}",
					StrategyRltDaoImpl.TABLE));
			// With autocommit off, executed batches stay uncommitted until the final commit and
			// are undone by the rollback on failure.
			connection.setAutoCommit(false);
			for (int i = 0; i < list.size(); i++) {
				strategyRlt = list.get(i);
				ps.setInt(1, strategyRlt.getSendState());
				ps.setInt(2, strategyRlt.getSendTimes());
				ps.setInt(3, strategyRlt.getState());
				ps.setLong(4, strategyRlt.getAlarmId());
				ps.setLong(5, strategyRlt.getId());
				ps.setString(6, strategyRlt.getRcvUser());
				ps.setInt(7, strategyRlt.getStrategyType());
				ps.addBatch();
				// Flushes at indexes 0, 1000, 2000 and so on; with 2500 rows, batches of 1, 1000
				// and 1000 are sent here and the final 499 after the loop.
				if (i % 1000 == 0) {
					ps.executeBatch();
				}
			}
			ps.executeBatch();
			connection.commit();
			return 0;
		} catch (Exception e) {
			LOGGER.warn("", e);
			try {
				// If getConnection threw, connection is null and the resulting exception is
				// swallowed here, as is any rollback failure.
				connection.rollback();
			} catch (Exception e2) {
			}
		} finally {
			DBUtil.close(null, ps, connection);
		}
		// Reached only after a failure, reporting every row of the list as unsaved.
		return list.size();
	}

	@Override
	public int getMaxBatchSize() {
		return this.maxBatchSize;
	}

	@Override
	public void setMaxBatchSize(int maxBatchSize) {
		this.maxBatchSize = maxBatchSize;
	}

}
