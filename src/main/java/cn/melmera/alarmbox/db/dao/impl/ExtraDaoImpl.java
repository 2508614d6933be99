/*
 * Provides database helpers: user lookup by login name, ids drawn from the SEQ_MOD_ALARM sequence,
 * and generic query, update and procedure calls on pooled connections. getSequence serves a block
 * of ids locally and refills it through getSequenceFromSql, while getIncrement measures the block
 * size once from two consecutive nextval reads. Exceptions are logged and swallowed, and failure
 * shows up as -1, 0, null or an empty list.
 */
package cn.melmera.alarmbox.db.dao.impl;

import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.db.dao.UserInfo;
import cn.melmera.alarmbox.db.pool.DBPool;
import cn.melmera.alarmbox.db.pool.DBUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtraDaoImpl implements ExtraDao {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ExtraDaoImpl.class);
	
	private DBPool dbPool = null;
	
	/**
	 * Next id to hand out, or -1 when none is cached; together with endSequence (exclusive end of
	 * the block) and increment (-1 until measured) it is guarded by getSequence's lock.
	 */
	private long sequence = -1;
	
	private long endSequence = -1;
	
	private int increment = -1;
	
	public ExtraDaoImpl(){
		
	}
	
	public ExtraDaoImpl(DBPool dbPool){
		this.setDBPool(dbPool);
	}

	public void setDBPool(DBPool dbPool) {
		this.dbPool = dbPool;
	}

	@Override
	public boolean validUser(String name) {
		// A failed query also yields null, so a database error reports the user as not valid.
		UserInfo userInfo = getUserInfo(name);
		if(userInfo!=null){
			return true;
		}
		return false;
	}
	

	@Override
	public synchronized long getSequence() {
		// Example: if nextval returns 100 and then 120, increment becomes 20 and sequence 120, so
		// ids 120 to 139 are served locally; when sequence reaches 140 a new nextval is fetched.
		if(sequence == -1 || sequence == endSequence){
			if(increment < 0){
				increment = this.getIncrement();
				if(sequence == -1){
					// Resetting to -1 makes the next call measure the increment again instead of
					// reusing a value computed from a failed read.
					increment = -1;
					return -1;
				}
				endSequence = sequence + increment;
				return sequence++;
			}else{
				//最多获取sequence次数
				int getSquenceTimes = 5;
				// Up to five attempts, one second apart; an interrupted sleep stops retrying and
				// the method returns -1.
				for(int i=0; i < getSquenceTimes; i++){
					sequence = this.getSequenceFromSql();
					if(sequence == -1){
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							break;
						}
					}else{
						endSequence = sequence + increment;
						break;
					}
				}
				if(sequence == -1){
					return -1;
				}
			}
		}
		return sequence++;
	}
	
	public long getSequenceFromSql(){
		ResultSet rs = null;
		Connection connection = null;
		String sql = "select SEQ_MOD_ALARM.nextval sequence from dual";
		long result = -1;
		try{
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql);
			// An empty result and any exception both give -1, the value getSequence treats as
			// failure.
			if(!rs.next()){
				return -1;
			}
			result = rs.getLong("sequence");
		}catch(Exception e){
			LOGGER.warn("", e);
		}finally{
			DBUtil.close(rs, null, connection);
		}
		return result;
	}
	
	public int getIncrement(){

		// Sets the sequence field as a side effect, so this second value becomes the first id
		// getSequence serves.
		long fir = this.getSequenceFromSql();
		sequence = this.getSequenceFromSql();
		return (int)(sequence - fir);
	}

	@Override
	public UserInfo getUserInfo(String name) {
		UserInfo userInfo = null;
		ResultSet rs = null;
		Connection connection = null;
		String sql = "select loginname name, umobilecode mobile, email email from sec_userinfo  where loginname ='${name}'";
		try{
			connection = dbPool.getConnection();
			// Doubling single quotes keeps the name inside the SQL string literal it is
			// substituted into.
			rs = DBUtil.queryForResultSet(connection, sql.replace("${name}", 
					name.replace("'", "''")));
			if(!rs.next()){
				return null;
			}
			userInfo = new UserInfo();
			userInfo.setName(rs.getString("name"));
			userInfo.setMobile(rs.getString("mobile"));
			userInfo.setEmail(rs.getString("email"));
			return userInfo;
		}catch(Exception e){
			LOGGER.warn("", e);
		}finally{
			DBUtil.close(rs, null, connection);
		}
		return null;
	}
	@Override
	public List<String> getStringList(String sql) {
		List<String> list = new ArrayList<String>();
		ResultSet rs = null;
		Connection connection = null;
		try{
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql);
			while(rs.next()){
				// Only the first column of each row is kept; on an error the rows read so far are
				// returned.
				list.add(rs.getString(1));
			}
		}catch(Exception e){
			LOGGER.warn("", e);
		}finally{
			DBUtil.close(rs, null, connection);
		}
		return list;
	}
	@Override
	public int executeSql(String sql) {
		Connection connection = null;
		try {
			connection = dbPool.getConnection();
			return DBUtil.executeUpdate(connection, sql);
		} catch (Exception e) {
			LOGGER.warn("", e);
		}finally{
			DBUtil.close(null, null, connection);
		}
		return -1;
	}
	@Override
	public List<String[]> getStringsList(String sql) {
		List<String[]> list = new ArrayList<String[]>();
		ResultSet rs = null;
		Connection connection = null;
		String[] array = null;
		try{
			connection = dbPool.getConnection();
			rs = DBUtil.queryForResultSet(connection, sql);
			while(rs.next()){
				// Each row gets a fresh array sized to the column count, so list entries never
				// share storage.
				ResultSetMetaData rsmd = rs.getMetaData();
				array = new String[rsmd.getColumnCount()];
				for(int i = 0; i<array.length ; i++){
					array[i] = rs.getString(i+1);
				}
				list.add(array);
			}
		}catch(Exception e){
			LOGGER.warn("", e);
		}finally{
			DBUtil.close(rs, null, connection);
		}
		return list;
	}
	@Override
	public int callProcedure(String sql) {
		Connection connection = null;
		CallableStatement call = null;
		int ret = 1;
		try{
			connection = dbPool.getConnection();
			call = connection.prepareCall(sql);
			call.execute();
			// Commits explicitly after the call; the method returns 1 on success and 0 if
			// preparing, executing or committing threw.
			connection.commit();
		}catch(Exception e){
			LOGGER.warn("调用{}存储过程失败", sql, e);
			ret = 0;
		}finally{
			DBUtil.close(null, call, connection);
		}
		return ret;
	}


}
