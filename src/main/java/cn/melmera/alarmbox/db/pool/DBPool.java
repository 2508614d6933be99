package cn.melmera.alarmbox.db.pool;

import java.sql.Connection;

/**
 * @ClassName: DBPool
 * @Description: 数据库连接池接口
 * 
 */
public interface DBPool {
	/**
	 * @Title: open
	 * @Description: 初始化连接池
	 */
	public void open() throws Exception;

	/**
	 * @Title: getConnection
	 * @Description: 从连接池中获取数据库连接
	 * @return 获取一个数据库连接
	 */
	public Connection getConnection() throws Exception;

	/**
	 * @Title: close
	 * @Description: 释放当前连接池的所有资源
	 */
	public void close() throws Exception;
	
	/**
	 * These setters configure the pool. Both implementations read the values only in open, so set
	 * them first.
	 */
	public void setPassword(String pw);
	
	public void setUser(String user);
	
	public void setUrl(String url);

	public void setMaxActive(int ma);
}
