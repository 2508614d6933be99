package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.AlarmStrategy;
import cn.melmera.alarmbox.db.StrategyRlt;

import java.util.Set;
import java.util.TreeSet;

/**
 * 告警struct
 * 
 *
 */
public class AlarmStruct {
	
	Alarm alarm = null;
	/**
	 * TreeSet: AlarmStrategy must be Comparable, and strategies that compare equal are kept once.
	 */
	Set<AlarmStrategy> strategies = new TreeSet<AlarmStrategy>();//匹配的告警策略
	
	StrategyRlt strategyRlt = null;
	
	/**
	 * Set by AlarmProcessor from the queued element before the struct goes to the dispatchor.
	 */
	int mod = 0;

	/**
	 * @return the alarm
	 */
	public Alarm getAlarm() {
		return alarm;
	}

	/**
	 * @param alarm the alarm to set
	 */
	public void setAlarm(Alarm alarm) {
		this.alarm = alarm;
	}
	
	public void addAlarmStrategy(AlarmStrategy alarmStrategy) {
		strategies.add(alarmStrategy);
	}
	
	public Set<AlarmStrategy> getStrategies() {
		return strategies;
	}

	/**
	 * @return the strategyRlt
	 */
	public StrategyRlt getStrategyRlt() {
		return strategyRlt;
	}

	/**
	 * @param strategyRlt the strategyRlt to set
	 */
	public void setStrategyRlt(StrategyRlt strategyRlt) {
		this.strategyRlt = strategyRlt;
	}

	/**
	 * @return the mod
	 */
	public int getMod() {
		return mod;
	}

	/**
	 * @param mod the mod to set
	 */
	public void setMod(int mod) {
		this.mod = mod;
	}
	
}
