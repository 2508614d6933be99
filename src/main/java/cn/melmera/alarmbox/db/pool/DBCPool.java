/*
 * Wraps a Commons DBCP BasicDataSource behind DBPool. The setters only store credentials and pool
 * size. open reads them to build the data source through BasicDataSourceFactory, getConnection
 * borrows from it, and close shuts it down. The setters must therefore run before open, and later
 * changes take effect only on the next open.
 */
package cn.melmera.alarmbox.db.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBCPool implements DBPool{
	private static Logger log = LoggerFactory.getLogger(DBCPool.class);
	
	
	/**
	 * Null until open succeeds and again after close, so calling getConnection outside that window
	 * throws NullPointerException.
	 */
	private DataSource dataSource = null;
	private String pw = null,url = null,user = null;
	private int maxActive=0;
	/**
	 * 获取数据库连接
	 */
	public Connection getConnection() throws Exception {
		return dataSource.getConnection();
	}

	/**
	 * 初始化数据库连接池
	 */
	@Override
	public void open() throws Exception {
		String driver = "oracle.jdbc.driver.OracleDriver";
		Properties p = new Properties();
		p.put("type", "javax.sql.DataSource");
		p.put("driverClassName",driver);
		p.put("url",url);
		p.put("maxActive", String.valueOf(this.maxActive));
		p.put("username",user);
		p.put("password",pw);
		p.put("maxIdle", String.valueOf(10000));
		p.put("maxWait", String.valueOf(5000));
		p.put("validationQuery", "select sysdate from dual");
		this.dataSource = BasicDataSourceFactory.createDataSource(p);
		log.debug("DbPool: 创建数据库连接池成功：");
	}

	/**
	 * 释放数据库连接池
	 */
	@Override
	public void close() throws SQLException {
		try {
			if (dataSource != null) {
				((BasicDataSource) dataSource).close();
				// Cleared so a second close does nothing; if the pool's close throws, the
				// exception is only logged and the field keeps its value.
				dataSource=null;
				
			}
		} catch (SQLException e) {
			log.error("数据库连接释放失败.", e);
		}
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
