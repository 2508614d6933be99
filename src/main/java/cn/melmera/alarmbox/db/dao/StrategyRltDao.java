package cn.melmera.alarmbox.db.dao;

import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.impl.Storer;

import java.util.List;

/**
 * StrategyRltDao
 * 告警路由策略结果表
 */
public interface StrategyRltDao extends Storer<StrategyRlt> {
	/**
	 * 保存策略结果.
	 * @param strategyRlt 策略结果
	 * @return 保存结果
	 */
	boolean save(StrategyRlt strategyRlt);

	/**
	 * get StrategyRlt.
	 * @param sequence 序列
	 * @param rcvUser 接收用户
	 * @return StrategyRlt
	 */
	StrategyRlt get(long sequence, String rcvUser);

	/**
	 * 更新记录状态通过ID.
	 * @param sequence sequence
	 * @param status 状态
	 * @return 是否成功
	 */
	boolean updateStateById(long sequence, int status);

	/**
	 * 更新记录状态通过AlarmId.
	 * @param alarmId 告警标识
	 * @param status 状态
	 * @return 是否成功
	 */
	boolean updateStateByAlarmId(long alarmId, int status);

	/**
	 * 更新记录发送状态.
	 * @param sequence 序列
	 * @param bitNo 发送完成位
	 * @return 是否成功
	 */
	boolean updateSendStateBit(long sequence, int bitNo);

	/**
	 * 更新发送类型.
	 * @param sequence 序列
	 * @param bitNo 发送类型
	 * @return 是否成功
	 */
	boolean updateTypeBit(long sequence, int bitNo);

	/**
	 * getStrategyRlt 获取一个告警路由策略对象.
	 * @param sequence 序列
	 * @return StrategyRlt
	 */
	StrategyRlt getStrategyRlt(long sequence);

	/**
	 * 获取正在发送的规则.
	 * @return List
	 */
	List<StrategyRlt> getSendingStrategyRltList();

	/**
	 * 获取告警ID对应的告警路由策略结果集.
	 * @param alarmId 关联的告警ID
	 * @return List
	 */
	List<StrategyRlt> getStrategyRltListByAlarmId(long alarmId);

	/***
	 * 按告警ID列表更新记录状态.
	 * @param alarmIds 告警ID列表
	 * @param state 状态
	 * @return int
	 */
	int updateStateByAlarmIds(List<Long> alarmIds, int state);

	/**
	 * getMaxBatchSize 获取保存一批数据最大的条数.
	 * @return int
	 */
	int getMaxBatchSize();

	/**
	 * 设置保存一批数据最大的条数.
	 * @param maxBatchSize 最大条数
	 */
	void setMaxBatchSize(int maxBatchSize);
}
