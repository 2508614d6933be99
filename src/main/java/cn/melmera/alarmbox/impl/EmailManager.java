/*
 * Batches alarms per receiving user and turns each batch into one email SendInfo for the
 * dispatcher. addSendinfo files an alarm and its strategies under the receiver name; when that
 * receiver is due it records the name and wakes the loop thread, which then dispatches that batch.
 * Every waitMin minutes the loop also sweeps all batches, sending those that are due and dropping
 * empty ones. The batch map and the pending endpointName are only touched under the map's monitor.
 * A batch is due once waitMin minutes have passed since its last send and at least one of its
 * strategies reports canSendNow.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.AlarmStrategy;
import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.util.EamilaAtachmentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警邮件类 EmailManager.java
 */
public class EmailManager extends AbstractLifeCycle implements Runnable, Serverable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(EmailManager.class);
	
	private Server server = null;
	private String endpointName = null;
	/**
	 * Minutes that must pass both between two sends to the same receiver and between two full
	 * sweeps.
	 */
	private Integer waitMin = 10;
	/**
	 * Time of the last full sweep; starting at 0 makes the first loop pass sweep at once.
	 */
	private long lastVisitTime = 0l;
	private Map<String, Info> map = new HashMap<>();

	public EmailManager()
	{
		super();
	}

	public void addSendinfo(AlarmStruct alarmStruct)
	{
		Info info = null;
		Alarm alarm = alarmStruct.getAlarm();
		StrategyRlt strategyRlt = alarmStruct.getStrategyRlt();
		String endpointName = strategyRlt.getRcvUser();
		synchronized (this.map) 
		{
			info = this.map.get(endpointName);
			if(info==null)
			{
				info = new Info();
				info.name = endpointName;
				this.map.put(endpointName, info);
			}
			info.alarms.add(alarm);
			info.strategies.addAll(alarmStruct.getStrategies());
			if(this.canSend(info))
			{
				// Only one pending name is held: if another receiver becomes due before the loop
				// runs, this name is overwritten and the earlier receiver waits for the periodic
				// sweep.
				this.endpointName = endpointName;
				this.map.notify();
			}
		}
	}

	@Override
	public void run()
	{
		long cur = 0l;
		long timeout = 0l;
		Info info = null;
		Thread.currentThread().setName("emailMgr");
		LOGGER.info("emailManager running....");
		while(this.isStarted()||this.isStarting())
		{
			cur = System.currentTimeMillis();
			synchronized (this.map) 
			{
				if(this.endpointName!=null)
				{
					info = this.map.get(endpointName);
					if(info!=null)
					{
						LOGGER.debug("endpointName:{} add dispatchor", this.endpointName);
						// The targeted send does not check canSend again; getSendInfo empties the
						// batch and stamps its send time.
						this.server.getDispatchor().add(this.getSendInfo(info));
					}
					this.endpointName = null;
				}
				
				if(this.canSend(this.lastVisitTime))
				{
					for(Iterator<Info> itr = this.map.values().iterator(); itr.hasNext();)
					{
						info = itr.next();
						// Batches that are due and hold alarms are sent.
						if(this.canSend(info) && info.alarms.size()!=0)
						{
							this.server.getDispatchor().add(this.getSendInfo(info));
						}
						else if(info.alarms.size()==0 && this.canSend(info.sendTime))
						{
							itr.remove();
						}
					}
					this.lastVisitTime = cur;
				}
				// Remaining time until the next sweep; with waitMin 10 and a sweep just done it is
				// 600000 ms, and less when no sweep ran this pass.
				timeout = this.getTime(this.lastVisitTime)-cur;
				try 
				{
					this.map.wait(timeout);
				} 
				catch (InterruptedException e) 
				{
				}
			}
		}
	}

	/**
	 * Builds an email SendInfo addressed to the batch's name with its alarms attached, then resets
	 * the batch: the alarm list is replaced rather than cleared, so the list passed to the
	 * attachment helper is left as it is. Callers hold the map's monitor.
	 */
	private SendInfo getSendInfo(Info info)
	{
		SendInfo sendInfo = new SendInfo();
		sendInfo.setTo(info.name);
		EamilaAtachmentUtil util = new EamilaAtachmentUtil();
		util.attachment(sendInfo, info.alarms);
		sendInfo.setSendMode(Constant.SD_TYPE_EMAIL);
		info.alarms = new ArrayList<>();
		info.strategies.clear();
		info.sendTime = System.currentTimeMillis();
		return sendInfo;
	}

	long getTime(long time)
	{
		// Adds the wait in milliseconds to a timestamp, e.g. waitMin 10 and time t gives t +
		// 600000.
		return this.waitMin*60*1000+time;
	}

	private boolean canSend(long time)
	{
		if(this.getTime(time)<=System.currentTimeMillis())return true;
		return false;
	}

	/**
	 * A batch with no strategies is never due here.
	 */
	private boolean canSend(Info info)
	{
		if(!this.canSend(info.sendTime))return false;
		for (Iterator<AlarmStrategy> itr = info.strategies.iterator(); itr.hasNext();)
		{
			if(itr.next().canSendNow())return true;
		}
		return false;
	}

	class Info
	{
		String name = null;
		List<Alarm> alarms = new ArrayList<>();
		/**
		 * TreeSet orders strategies by their natural ordering, so strategies that compare equal
		 * are stored once.
		 */
		Set<AlarmStrategy> strategies = new TreeSet<>();
		long sendTime = 0l;
	}

	@Override
	protected void doStart() throws Exception
	{
		this.server.getThreadPool().execute(this);
	}

	@Override
	protected void doStop() throws Exception
	{
		synchronized (this.map) 
		{
			this.map.notify();
		}
		// Gives the woken loop a second to see the stopped state before stop returns.
		Thread.sleep(1000l);
		LOGGER.info("dostop......");
	}

	public Integer getWaitMin()
	{
		return waitMin;
	}

	public void setWaitMin(Integer waitMin)
	{
		this.waitMin = waitMin;
	}

	public Server getServer()
	{
		return server;
	}

	@Override
	public void setServer(Server server)
	{
		this.server = server;
	}

	public Map<String, Info> getMap()
	{
		return map;
	}

	public void setMap(Map<String, Info> map)
	{
		this.map = map;
	}
}
