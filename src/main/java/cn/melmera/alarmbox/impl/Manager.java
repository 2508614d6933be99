/*
 * Holds alarms that could not be sent yet, grouped by a mod number, and releases them when
 * notified. add files an alarm in its mod's group, creating the group's list and recording its
 * position in missAlarms on first use. notify gathers the groups whose mod is below the given
 * count, removes them, and queues the combined alarms as one SendInfo with this manager's type for
 * the dispatcher. One ReentrantLock guards the map and the list together.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Listener;
import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.Alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送报警管理类 
 * Manager.java
 */
public class Manager implements Listener, Serverable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(Manager.class);

	/**
	 * Maps a mod number to the position of its alarm list in missAlarms.
	 */
	private Map<Integer,Integer> modIndexMap = new TreeMap<>();
	private List<List<Alarm>> missAlarms = new ArrayList<>();
	private Server server = null;
	private Lock lock = new ReentrantLock();
	private byte type = 0;

	public Manager(byte type)
	{
		this.type = type;
	}

	public void add(Alarm alarm, int mod)
	{
		this.lock.lock();
		List<Alarm> list = null;
		try 
		{
			Integer index = this.modIndexMap.get(mod);
			if(index==null)
			{
				// A new group takes the next position, e.g. with two groups stored it gets index
				// 2.
				index = this.missAlarms.size();
				list = new ArrayList<>();
				this.missAlarms.add(list);
				this.modIndexMap.put(mod, index);
			}
			else
			{
				list = this.missAlarms.get(index);
			}
			list.add(alarm);
		}
		finally
		{
			this.lock.unlock();
		}
	}

	@Override
	public void notify(int modCount, Object object)
	{

		List<Alarm> alarmList = new ArrayList<>();
		Map.Entry<Integer, Integer> entry = null;
		this.lock.lock();
		try 
		{
			for(Iterator<Map.Entry<Integer, Integer>> itr = this.modIndexMap.entrySet().iterator(); itr.hasNext();)
			{
				entry = itr.next();
				// E.g. modCount 5 releases groups 3 and 4 but keeps groups 5 and 7.
				if(modCount>entry.getKey())
				{
					List<Alarm> list = this.missAlarms.get(entry.getValue());
					alarmList.addAll(list);
					this.missAlarms.remove(entry.getValue());
					// The alarms have already been copied into alarmList, so clearing the stored
					// list does not lose them.
					list.clear();
					itr.remove();
				}
			}
		} 
		finally
		{
			this.lock.unlock();
		}
		// Queued outside the lock, and queued even when no group was released and alarmList is
		// empty.
		this.server.getDispatchor().add(this.getSendInfo(alarmList));
	}

	public SendInfo getSendInfo(List<Alarm> alarmList)
	{
		SendInfo sendInfo = new SendInfo();
		sendInfo.setExtraInfo1(alarmList);
		sendInfo.setSendMode(this.type);
		return sendInfo;
	}

	@Override
	public void setServer(Server server)
	{
		this.server = server;
	}
}
