/*
 * Runs as a pooled thread that periodically cleans active alarms of one type. Each cycle passes
 * expiredHour and the type to the alarm DAO to fetch timed-out ids, then, if the active count
 * exceeds maxNum, fetches the excess ids, and hands both lists to cleanAlarm. cleanAlarm marks the
 * related strategy records and alarm rows as cleaned in batches of up to 1000 and queues the same
 * changes on the UpdatedBroadcast. setServer must be called before start(); stop() wakes the
 * sleeping thread so it can exit. When no broadcaster is set, the ids are still fetched, but
 * nothing is updated.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.db.dao.AlarmDao;
import cn.melmera.alarmbox.db.dao.DaoFactory;
import cn.melmera.alarmbox.db.dao.StrategyRltDao;
import cn.melmera.alarmbox.protocol.endpoint.AlarmSegmentInfoList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliveAlarmCleaner extends AbstractLifeCycle implements
		Runnable, Serverable {
	
	/**
	 * Column names in the order matching each value row: state, operator, time.
	 */
	public static final List<String> FIELD_NAMES;
	
	static {
		FIELD_NAMES = new ArrayList<String>(1);
		FIELD_NAMES.add("ALARM_STATE");
		FIELD_NAMES.add("CONFIG_MAN");
		FIELD_NAMES.add("CONFIG_TIME");
	}

	private Logger logger = LoggerFactory.getLogger(AliveAlarmCleaner.class);
	

	private Server server = null;
	
	private String alarmTypeName = null;
	private int expiredHour = 12;
	//扫描间隔(分钟)
	private int scanMin = 5;
	
	private UpdatedBroadcast uBroadcast = null;
	private int maxNum = 0;
	private int alarmType = 0;
	
	/**
	 * @param alarmType 告警类型
	 * @param expiredHour 超时小时数
	 * @param maxNum 活动告警最大数
	 */
	public AliveAlarmCleaner(int alarmType, int expiredHour, int maxNum) {
		this.alarmType = alarmType;
		// The resolved name is used in the thread name and in log lines.
		alarmTypeName = Alarm.getAlarmTypeName(alarmType);
		this.expiredHour = expiredHour;
		this.maxNum = maxNum;
	}

	
	@Override
	public void run(){
		DaoFactory daoFactory = server.getDaoFactory();
		AlarmDao alarmDao = daoFactory.getAlarmDao();
		StrategyRltDao strategyRltDao = daoFactory.getStrategyRltDao();
		
		List<Long> alarmIds = null;
		int num = 0;
		
		Thread.currentThread().setName("alarmCleaner-" + alarmTypeName);
		logger.debug(alarmTypeName + "Thread start....");
		
		while (isStarted() || isStarting()){
			logger.info("开始清除活动告警");
			alarmIds = alarmDao.getTimeOutAliveIdList(expiredHour,alarmType);
			logger.info("要清除的超时告警个数是{}", alarmIds.size());
			// With no broadcaster set, cleanAlarm is skipped entirely, so no database rows change
			// either.
			if( uBroadcast!=null )
				cleanAlarm(alarmIds, strategyRltDao, alarmDao,uBroadcast);
			alarmIds.clear();
			
				num = alarmDao.getAliveAlarmNum(alarmType);
				// Example: maxNum 1000 and 1250 active alarms asks the DAO for 250 ids to clean.
				if (num > maxNum){
					alarmIds = alarmDao.getCleanAliveIdList(alarmType, num - maxNum);
					String format = "总数%s,清除%s";
					logger.info(String.format(format, num, alarmIds.size()));
					if( uBroadcast!=null )
						cleanAlarm(alarmIds, strategyRltDao, alarmDao,uBroadcast);
					alarmIds.clear();
				}
			
			logger.info("休息{}分",scanMin);
			
			synchronized (this) {
			      try{
			    		  // Sleeps scanMin minutes (5 gives 300000 ms); doStop's notify cuts this
			    		  // short, and any exception from the wait is ignored.
			    		  wait(60000*scanMin);
			      }catch(Exception e){
			      }
			}
		}// end while
		
		logger.info(" run out!!!");
	}
	
	@Override
	public void setServer(Server server) {
		this.server = server;
	}
	
	public void setScanMin (int min){
		this.scanMin = min;
	}

	@Override
	protected void doStart() throws Exception {
		logger.info(alarmTypeName + " aliveAlarmCleaner doStart");
		
		if (uBroadcast == null){
			logger.info("uBroadcast == null");
		}
		server.getThreadPool().execute(this);
	}

	@Override
	protected void doStop() throws Exception {
		
		synchronized (this) {
			try{
			     // At this point the state is already STOPPING, so the woken loop ends after this
			     // pass.
			     notify();
			}catch(Exception e){
			}
		}
		logger.info("aliveAlarmCleaner doStop");
	}

	public int getExpiredHour() {
		return expiredHour;
	}

	public void setExpiredHour(int expiredHour) {
		this.expiredHour = expiredHour;
	}	
	
	/**
	 * 更新告警
	 * @param alarmIds 活动告警id
	 */
	public static final int cleanAlarm(List<Long> alarmIds, StrategyRltDao strategyRltDao, AlarmDao alarmDao,
			UpdatedBroadcast uBroadcast ) {
		int sucNum = 0; 
		int beginIndex = 0, endIndex = 0, oneSize = 1000;
		AlarmSegmentInfoList info = null;
		// One timestamp is shared by every batch in a single call.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		while ( beginIndex < alarmIds.size() ){
			info = new AlarmSegmentInfoList();
			info.setFieldNames(FIELD_NAMES);
			// Example: 2500 ids are processed as [0,1000), [1000,2000), [2000,2500).
			endIndex = beginIndex+oneSize < alarmIds.size() ? beginIndex+oneSize : alarmIds.size();
			List<Long> sub = alarmIds.subList(beginIndex, endIndex);
			// Strategy records for the batch are marked cleaned before the alarm rows are updated.
			strategyRltDao.updateStateByAlarmIds(sub, StrategyRlt.STATE_CLEAN);
			
			List<List<Object>> segments = new ArrayList<List<Object>>();
			for (int i = 0; i < sub.size(); i ++){
				List<Object> segment = new ArrayList<Object>();
				// Values follow the FIELD_NAMES order, and each alarm in the batch gets an
				// identical row.
				segment.add(Integer.valueOf(2));
				segment.add("system");
				segment.add(time);
				segments.add(segment);
			}
			// The dao receives its own copy of the field names rather than the shared static list.
			alarmDao.update(sub,new ArrayList<String>(FIELD_NAMES), segments);
			
			for (int j = 0; j < sub.size(); j ++){
				List<Object> segment = new ArrayList<Object>(FIELD_NAMES.size());
				// Broadcast rows start with the alarm id, followed by the same three values
				// written to the database.
				segment.add(sub.get(j));
				segment.add(Integer.valueOf(2));
				segment.add("system");
				segment.add(time);
				info.addSegment(segment);
			}
			
			info.setMsg(AlarmSegmentInfoList.MSG_CLEAN);
			uBroadcast.addSegmentInfoList(info);
			beginIndex = endIndex;
		}

		return sucNum;
	}


	/**
	 * @param uBroadcast the uBroadcast to set
	 */
	public void setuBroadcast(UpdatedBroadcast uBroadcast) {
		this.uBroadcast = uBroadcast;
	}
	
}
