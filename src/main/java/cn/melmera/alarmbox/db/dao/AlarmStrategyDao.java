package cn.melmera.alarmbox.db.dao;

import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.AlarmStrategy;

import java.util.List;

/**
 * AlarmStrategyDao 路由策略的访问接口
 * 
 */
public interface AlarmStrategyDao {

	/**
	 * getValidStrategyList 获取告警对应的有效路由策略
	 * 
	 * @param alarm Alarm
	 * @return List
	 * */
	List<AlarmStrategy> getValidStrategyList(Alarm alarm);

	/**
	 * getStrategyList 获取所有的策略
	 * 
	 * @return List
	 * */
	List<AlarmStrategy> getStrategyList();
}
