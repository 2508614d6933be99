package cn.melmera.alarmbox.db.dao;

import java.util.List;

/**
 * AlarmBox相关的除策略以外其他对象的访问方法.
 */
public interface ExtraDao {

	/**
	 * 判断用户名是否合法.
	 * @param userName 用户名
	 * @return boolean
	 */
	boolean validUser(String userName);

	/**
	 * 获取序列值.
	 * @return long
	 */
	long getSequence();

	/**
	 * 通过用户名获取用户.
	 * @param userName 用户
	 * @return UserInfo
	 */
	UserInfo getUserInfo(String userName);

	/**
	 * 通过SQL查询字段，并返回结果集字符串列表.
	 * @param sql SQL 
	 * @return List
	 */
	List<String> getStringList(String sql);

	/**
	 * 通过SQL查询字段，并返回结果集字符串数组列表.
	 * @param sql SQL 
	 * @return List
	 */
	List<String[]> getStringsList(String sql);

	/**
	 * 执行SQL语句.
	 * @param sql SQL 
	 * @return int 
	 */
	int executeSql(String sql);

	/**
	 * 调用存储过程.
	 * @param procedure 存储过程
	 * @return int
	 */
	int callProcedure(String procedure);
}
