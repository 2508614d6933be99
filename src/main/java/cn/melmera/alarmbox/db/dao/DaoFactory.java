package cn.melmera.alarmbox.db.dao;

/**
 * DaoFactory
 * 持有各个 dao 对象
 */
public class DaoFactory {
	/**
	 * Each dao stays null until its setter is called, and every getter returns whatever was last
	 * set, so callers get null from a factory that was never filled.
	 */
	private AlarmDao alarmDao = null;

	private AlarmStrategyDao alarmStrategyDao = null;

	private StrategyRltDao strategyRltDao = null;

	private ExtraDao extraDao = null;

	/***
	 * 获取alarmDao
	 * 
	 * @return AlarmDao
	 */
	public AlarmDao getAlarmDao() {
		return alarmDao;
	}

	/**
	 * 
	 * 设置alarmDao
	 * 
	 * @param alarmDao alarmDao
	 */
	public void setAlarmDao(AlarmDao alarmDao) {
		this.alarmDao = alarmDao;
	}

	/***
	 * 获取alarmStrategyDao
	 * 
	 * @return AlarmStrategyDao
	 */
	public AlarmStrategyDao getAlarmStrategyDao() {
		return alarmStrategyDao;
	}

	/***
	 * 设置alarmStrategyDao
	 * 
	 * @param alarmStrategyDao AlarmStrategyDao
	 */
	public void setAlarmStrategyDao(AlarmStrategyDao alarmStrategyDao) {
		this.alarmStrategyDao = alarmStrategyDao;
	}

	/***
	 * 获取strategyRltDao
	 * 
	 * @return strategyRltDao
	 */
	public StrategyRltDao getStrategyRltDao() {
		return strategyRltDao;
	}

	/***
	 * 设置strategyRltDao
	 * 
	 * @param strategyRltDao strategyRltDao
	 */
	public void setStrategyRltDao(StrategyRltDao strategyRltDao) {
		this.strategyRltDao = strategyRltDao;
	}

	/***
	 * 获取extraDao
	 * 
	 * @return extraDao
	 */
	public ExtraDao getExtraDao() {
		return extraDao;
	}

	/***
	 * set extraDao
	 * 
	 * @param extraDao extraDao
	 */
	public void setExtraDao(ExtraDao extraDao) {
		this.extraDao = extraDao;
	}

}
