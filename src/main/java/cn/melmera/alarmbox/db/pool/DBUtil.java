/*
 * Wraps JDBC statement creation and execution, together with quiet cleanup of result sets,
 * statements and connections.
 */
package cn.melmera.alarmbox.db.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 数据库操作工具类
 */
public class DBUtil {

	/**
	 * 执行查询，结果集关闭时需用close(rs, null, connection)一并关闭其statement
	 */
	public static ResultSet queryForResultSet(Connection connection, String sql) throws SQLException {
		// On success the statement stays open behind the returned ResultSet and must be closed
		// later through close.
		Statement statement = connection.createStatement();
		try {
			return statement.executeQuery(sql);
		} catch (SQLException e) {
			// On failure the statement is closed before the exception is rethrown, since the
			// caller never receives it.
			statement.close();
			throw e;
		}
	}

	/**
	 * 执行更新语句，返回更新条数
	 */
	public static int executeUpdate(Connection connection, String sql) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			return statement.executeUpdate(sql);
		} finally {
			// The statement is closed whether or not the update throws; the update count is
			// returned first.
			statement.close();
		}
	}

	/**
	 * 静默关闭结果集、statement(含结果集所属的statement)及连接
	 */
	public static void close(ResultSet rs, Statement statement, Connection connection) {
		if (rs != null) {
			try {
				if (statement == null) {
					// When no statement is passed, the one behind the result set is fetched before
					// the set is closed. That is how queryForResultSet's statement gets released.
					statement = rs.getStatement();
				}
				// Each close is attempted on its own and its exceptions are swallowed, so a
				// failure here never stops the later closes. The order is result set, statement,
				// connection.
				rs.close();
			} catch (Exception e) {
			}
		}
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception e) {
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
	}
}
