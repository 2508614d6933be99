package cn.melmera.alarmbox.impl;

/**
 * 告警struct管理
 * 
 *
 */
public interface AlarmStructManager {
	
	/**
	 * 添加待转发告警
	 * @param alarmStruct 待转发的告警struct
	 */
	void addSendinfo(AlarmStruct alarmStruct);
}
