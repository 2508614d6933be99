/*
 * Buffers real-time alarms per online endpoint and hands them to the server's dispatchor in
 * batches of at most upperLimitSize. Producers call addRealTimeAlarm, which appends an alarm to
 * the buffer of each live endpoint of a receiver. The run thread, started by doStart on the
 * server's thread pool, sweeps all buffers every interval seconds. Both sides share map and
 * fullName under map's monitor. When an add makes a buffer due, it records that endpoint in
 * fullName and notifies, and run sends that buffer at once through dealfullName before its
 * periodic sweep.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Endpointable;
import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.Alarm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关于该组件说明：如下地方对map锁住，没有在重量级的地方加锁，在仅仅往map里加入时需要加锁
 */
public class RealTimeAlarmManager extends AbstractLifeCycle implements Runnable,Serverable,Endpointable.Listener{

	private static final Logger LOGGER = LoggerFactory.getLogger(RealTimeAlarmManager.class);

	private Map<String, Info> map = new HashMap<String, Info>();
	/**
	 * Seconds between sends to one endpoint, and between sweeps.
	 */
	private int interval = 40;
	private long lastVisitTime = 0;
	private String fullName = null;
	private Server server = null;
	/**
	 * Largest number of alarms in one SendInfo, from the aliveAlarmListHandler_sizeOfPack system
	 * property, or 100 if unset.
	 */
	private int upperLimitSize = Integer.valueOf(System.getProperty("aliveAlarmListHandler_sizeOfPack", "100"));
	/**
	 * 向接收者所有在线终端添加实时告警
	 * @param rcvName
	 * @param alarm
	 */
	public void addRealTimeAlarm(String rcvName,Alarm alarm){
		Info info = null;
		List<String> fullNames = server.getEndpointFullNameList(rcvName);	
		if(fullNames.size()==0){
			LOGGER.debug("{}没有任何用户在线",rcvName);
			return;
		}
		synchronized(map){
			for(int i=0;i<fullNames.size();i++){
				String fullName = fullNames.get(i);
				Endpoint endpoint = server.getEndpoint(fullName);
				// A missing or dead endpoint loses its buffer and, if the server still knows it,
				// is removed from the server.
				if((endpoint == null) || (!endpoint.isAlive())){
					info = map.remove(fullName);
					if(info!=null)
						info.clean();
					if(endpoint!=null)
						server.removeEndpoint(endpoint);	
					LOGGER.debug("{}不在线", fullName);
					continue;
				}
				if(!endpoint.bRecRealTimeAlarms()){
					LOGGER.debug("{}不能创建",fullName);
					continue;
				}
				info = map.get(fullName);
				if (info == null) {
					info = new Info();
					info.name = fullName;
					map.put(info.name, info);
				}
				// The same Alarm object is shared by the buffers of all of the receiver's
				// endpoints.
				info.alarms.add(alarm);
				// fullName holds only one endpoint, so if several become due before run wakes, the
				// earlier ones wait for the next sweep.
				if(canSend(info)){
					this.fullName = fullName;
					map.notify();
				}
			}
		}
	}
	
	public void run() {
		long cur = 0, waitMil =0;
	    Info info = null;
		Thread.currentThread().setName("rtaMgr");
		LOGGER.info("realTimeAlarmManager running....");
		while(this.isStarted() || this.isStarting()){
			cur = System.currentTimeMillis();					
			synchronized (map) {
				dealfullName();
				if (canSend(lastVisitTime)) {// 发送告警
					for (Iterator<Info> itr=map.values().iterator(); itr.hasNext();) {
						info = itr.next();
						if (!info.isValid(server)) {
							itr.remove();
							info.clean();
							continue;
						}
						if (canSend(info)) {
							SendInfo sendInfo = getSendInfo(info);
							server.getDispatchor().add(sendInfo);
						}
					}
					lastVisitTime = cur;
				}
				// Waits until the next sweep is due; right after a sweep this is the full
				// interval, 40000 ms for the default 40 s, and an interval of 0 waits until
				// notified.
				waitMil = getTime(lastVisitTime) - cur;
				try {
					map.wait(waitMil);
				} catch (InterruptedException e) {}
			}
		}//while
	}

	/**
	 * Sends the buffer named by an add without waiting for the sweep, or drops it if its endpoint
	 * is gone, then clears the slot.
	 */
	private void dealfullName() {
		if(this.fullName != null){
			Info info = map.get(this.fullName);
			if(info != null){
				if(info.isValid(server)){
					LOGGER.debug("endpointName:{} add dispatchor", fullName);
					server.getDispatchor().add(getSendInfo(info));	
				}else{
					map.remove(fullName);
					info.clean();
				}
			}
			fullName = null;
		}
	}
	
	class Info {
		String name = null;
		List<Alarm> alarms = new ArrayList<Alarm>();
		/**
		 * Time of the last send to this endpoint; the start value 0 makes the first alarm due at
		 * once.
		 */
		long sendTime = 0;
		public void clean() {
			alarms.clear();
		}
		public boolean isValid(Server server){
			Endpoint endpoint = server.getEndpoint(name);
			if(endpoint == null || (!endpoint.isAlive())){	
				return false;
			}
			return true;
		}
	}
	
	@Override
	protected void doStart() throws Exception {
		LOGGER.info("realTimeAlarmManager dostart....");
		server.getThreadPool().execute(this);
	}

	/**
	 * Wakes run so it sees the stopped state and leaves its loop, then allows it a second to
	 * finish.
	 */
	protected void doStop() throws Exception {	
		synchronized(map){
			map.notify();
		}
		Thread.sleep(1000);
		LOGGER.info("dostop......");
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public void setServer(Server server) {
		this.server = server;	
	}

	private long getTime(long time){
		return interval*1000+time;
	}
	
	private boolean canSend(long time){
		if(getTime(time)<= System.currentTimeMillis()){
			return true;
		}
		return false;
	}
	
	private boolean canSend(Info info){
		if(canSend(info.sendTime) && info.alarms.size()>0)
			return true;
		return false;
	}
	
	/**
	 * Moves up to upperLimitSize alarms from the head of the buffer into a new list; with 250
	 * buffered and a limit of 100, 100 are sent and 150 remain. Resetting sendTime makes the rest
	 * wait a full interval.
	 */
	public SendInfo getSendInfo(Info info){
		SendInfo sendInfo = new SendInfo();
		sendInfo.setTo(info.name);
		sendInfo.setSendMode(Constant.SD_TYPE_ALARM_WINDOW);
		if(info.alarms.size()>upperLimitSize){
			List<Alarm> subList = info.alarms.subList(0,upperLimitSize);
			sendInfo.setExtraInfo1(new ArrayList<Alarm>(subList));
			subList.clear();
		}else{
			sendInfo.setExtraInfo1(new ArrayList<Alarm>(info.alarms));
			info.alarms.clear();
		}
		info.sendTime = System.currentTimeMillis();
		return sendInfo;
	}

	@Override
	public void addEndpoint(Endpoint endpoint) {
	}

	public void removeEndpoint(Endpoint endpoint) {
		synchronized(map){
			Info info = map.remove(endpoint.getFullName());
			if(info != null){
				info.clean();
			}
		}	
	}
}
