package cn.melmera.alarmbox.db.dao;

import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.impl.Storer;

import java.util.List;

/**
 * 告警表操作接口.
 */
public interface AlarmDao extends Storer<Alarm> {
	/**
	 * 通过告警原始ID获取告警.
	 * @param vendor 厂商
	 * @param alarmIdOrg 告警原始ID
	 * @return alarm
	 */
	Alarm getAlarm(String vendor, String alarmIdOrg);

	/**
	 * 保存告警到数据库.
	 * @param alarm 告警
	 * @return  boolean
	 */
	boolean saveAlarm(Alarm alarm);

	/**
	 * 更新告警表,适合部分列更新.
	 * @param alarmId   告警编码
	 * @param fieldNames 字段列
	 * @param values 要更新的字段的值
	 * @return  boolean 
	 */
	boolean update(long alarmId, String[] fieldNames, Object[] values);

	/**
	 * 更新告警表,适合每行都要更新不同值的情形.
	 * @param alarmIds 告警标识列表
	 * @param fieldNames 字段名列表
	 * @param segments 每行的字段值列表
	 * @return  int 更新条数
	 */
	int update(List<Long> alarmIds, List<String> fieldNames, List<List<Object>> segments);

	/**
	 * 获取未恢复的告警.
	 * @param rcvUser 接收用户
	 * @return List
	 */
	List<Alarm> getAliveAlarmList(String rcvUser);

	/**
	 * 按告警级别获取未恢复的告警数.
	 * @param rcvUser 接收用户
	 * @return int[]
	 */
	int[] getAlarmNumList(String rcvUser);

	/**
	 * 获取超出时间未恢复的告警id列表.
	 * @param hour  时
	 * @param alarmType 告警类型
	 * @return List
	 */
	List<Long> getTimeOutAliveIdList(int hour, int alarmType);

	/**
	 * 设置告警清除.
	 * @param alarmIdList 告警标识列表
	 * @param cleanMan 清除人.
	 * @param cancelTime 清除时间.
	 * @return  int
	 */
	int setCleanStatus(List<Long> alarmIdList, String cleanMan, String cancelTime);

	/***
	 * 根据AlarmId获取告警
	 * 
	 * @param alarmId
	 * @return Alarm
	 */
	Alarm getAlarm(long alarmId);

	/***
	 * 根据告警ID列表设置告警清除
	 * 
	 * @param alarmOrgIdList
	 * @return boolean
	 */
	boolean setCleanStatusByOrgIds(List<String> alarmOrgIdList);

	/***
	 * 根据告警原始ID查出告警ID
	 * 
	 * @param alarmOrgIdList
	 * @return list
	 */
	List<Long> getAlarmIds(List<String> alarmOrgIdList);

	/**
	 * 获取某一类型未消除的告警数.
	 * @param alarmType 告警类型
	 * @return int
	 */
	int getAliveAlarmNum(int alarmType);

	/***
	 * 获取类型未被清除的告警ID
	 * 
	 * @param alarmType 告警类型
	 * @param rowNum 告警记录数
	 * @return list
	 */
	List<Long> getCleanAliveIdList(int alarmType, int rowNum);

	/**
	 * 获取一次操作的最大条数.
	 * @return int
	 */
	int getMaxBatchSize();

	/**
	 * 设置一次操作的最大的条数.
	 * @param maxBatchSize 条数
	 */
	void setMaxBatchSize(int maxBatchSize);
}
