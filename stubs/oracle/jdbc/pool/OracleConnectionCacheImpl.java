/*
 * Stand-in for Oracle's OracleConnectionCacheImpl (in no ojdbc that Maven Central serves), with the
 * members OracleDBPool calls: it caches the pooled connections of the data source it is given, up to
 * the max limit. See README, "Stand-ins".
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class OracleConnectionCacheImpl implements ConnectionEventListener {

	private final ConnectionPoolDataSource dataSource;
	private final List<PooledConnection> idle = new ArrayList<PooledConnection>();
	private int open = 0;
	private int maxLimit = 1;

	public OracleConnectionCacheImpl(ConnectionPoolDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public synchronized Connection getConnection() throws SQLException {
		if (idle.isEmpty()) {
			if (open >= maxLimit) {
				throw new SQLException("connection cache: max limit " + maxLimit + " reached");
			}
			PooledConnection pooled = dataSource.getPooledConnection();
			pooled.addConnectionEventListener(this);
			idle.add(pooled);
			open++;
		}
		return idle.remove(idle.size() - 1).getConnection();
	}

	@Override
	public synchronized void connectionClosed(ConnectionEvent event) {
		idle.add((PooledConnection) event.getSource());
	}

	@Override
	public synchronized void connectionErrorOccurred(ConnectionEvent event) {
		open--;
	}

	public synchronized void close() throws SQLException {
		for (PooledConnection pooled : idle) {
			pooled.close();
		}
		idle.clear();
		open = 0;
	}

	public void setMaxLimit(int maxLimit) {
		this.maxLimit = maxLimit;
	}

	public void setMinLimit(int minLimit) {
	}

	public void setCacheTimeToLiveTimeout(long timeout) {
	}

	public void setCacheFixedWaitTimeout(long timeout) {
	}

	public void setCacheScheme(int scheme) {
	}
}
