/*
 * Builds an Oracle connection cache over a pool data source. The setters store credentials and the
 * upper connection limit; open loads the driver, configures the pool data source and wraps it in
 * the cache. getConnection and close delegate to that cache. Setters must come before open, and
 * getConnection or close before open throw NullPointerException because the cache field is still
 * null.
 */
package cn.melmera.alarmbox.db.pool;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;

/**
 * @ClassName: OracleDBPool
 * @Description: oracle连接池实现类
 */
public class OracleDBPool implements DBPool {
	private OracleConnectionPoolDataSource dsp;
	private OracleConnectionCacheImpl dspImp;
	
	private String pw=null,url=null,user=null;
	private int maxActive=0;
	@Override
	public void open() throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		dsp = new OracleConnectionPoolDataSource();
		dsp.setPassword(pw);
		dsp.setUser(user);
		dsp.setURL(url);
		dspImp = new OracleConnectionCacheImpl(dsp);
		
		
		// maxActive is read here at open time, so a call to setMaxActive after open does not
		// change this cache.
		dspImp.setMaxLimit(maxActive);
		dspImp.setMinLimit(5);
		dspImp.setCacheTimeToLiveTimeout(1000);
		dspImp.setCacheFixedWaitTimeout(50);
		dspImp.setCacheScheme(1);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return dspImp.getConnection();
	}

	@Override
	public void close() throws SQLException {
		dspImp.close();
	}

	@Override
	public void setPassword(String pw) {
		this.pw=pw;	
	}

	@Override
	public void setUser(String user) {
		this.user=user;
	}

	@Override
	public void setUrl(String url) {
		this.url=url;
	}

	@Override
	public void setMaxActive(int ma) {
		this.maxActive=ma;
	}


}
