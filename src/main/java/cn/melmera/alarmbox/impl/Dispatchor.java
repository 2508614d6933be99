/*
 * Queues SendInfo items from producers and drains them on one loop thread that doStart submits to
 * the server's thread pool. For each item the loop looks up a Sender by the item's send mode and
 * hands the pair to a Worker run on the same pool. The queue's own monitor guards every access
 * from add, run and doStop, and doStop's notify wakes a waiting loop so it can see the lifecycle
 * state and exit. The server must be set before doStart, since both doStart and the loop use its
 * thread pool.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Sender;
import cn.melmera.alarmbox.Server;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警派发类 Dispatchor.java
 */
public class Dispatchor extends AbstractLifeCycle implements Runnable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(Dispatchor.class);
	
	protected Queue<SendInfo> queue = null;
	
	/**
	 * Senders keyed by their type byte, matched against SendInfo.getSendMode(); addSender replaces
	 * any earlier sender of the same type.
	 */
	Map<Byte,Sender> senderMap = null;
	
	Server server = null;
	
	public Dispatchor()
	{
		this.queue = new LinkedList<SendInfo>();
		this.senderMap = new HashMap<>();
	}
	
	public void add(SendInfo sendInfo)
	{
		if(sendInfo == null)return;
		synchronized (this.queue) 
		{
			this.queue.add(sendInfo);
			// The loop waits only after finding the queue empty, so a wake-up is needed only when
			// the queue goes from empty to one item; later items are taken by the next poll.
			if(this.queue.size()==1)this.queue.notify();
		}
	}
	
	public void add(Endpoint endpoint, Object extraInfo1, Object extraInfo2, byte sendMode, boolean wantClose)
	{
		SendInfo sendInfo = new SendInfo();
		sendInfo.setExtraInfo1(extraInfo1);
		sendInfo.setExtraInfo2(extraInfo2);
		sendInfo.setBelongEndpoint(endpoint);
		sendInfo.setSendMode(sendMode);
		sendInfo.setWantClose(wantClose);
		this.add(sendInfo);
	}
	
	public void add(Endpoint endpoint, Object extraInfo1, Object extraInfo2, byte sendMode)
	{
		this.add(endpoint, extraInfo1, extraInfo2, sendMode, false);
	}

	@Override
	public void run()
	{
		SendInfo sendInfo = null;
		Sender sender = null;
		Thread.currentThread().setName("dispatchorThread");
		LOGGER.info("dispatchorThread run.....");
		// The loop keeps running while the lifecycle is starting or started; doStop's notify lets
		// it reach this check again.
		while(isStarted()||isStarting())
		{
			synchronized (this.queue) 
			{
				sendInfo = this.queue.poll();
				if(sendInfo==null)
				{
					try 
					{
						this.queue.wait();
						// Polls once after waking; the result is null when doStop woke the thread
						// with nothing queued.
						sendInfo = this.queue.poll();
					} 
					catch (InterruptedException e) 
					{
						LOGGER.warn("线程在活动期间处于正在等待、休眠或占用状态时，该线程被中断。");
						// An interrupt ends the dispatch loop for good.
						break;
					}
				}
			}

			// woken up without anything queued (e.g. on stop)
			if(sendInfo == null)continue;

			//找询sender
			sender = this.senderMap.get(sendInfo.getSendMode());
			if(sender == null)
			{
				LOGGER.debug("找到不sender");
				// Items whose send mode has no registered sender are dropped after a debug log.
				continue;
			}
			
			//提交线程池—异步处理
			server.getThreadPool().execute(new Worker(this, sender, sendInfo));
		}
		LOGGER.info("run out!!!");
	}
	
	public void addSender(Sender sender)
	{
		this.senderMap.put(sender.getType(), sender);
	}

	public void setServer(Server server)
	{
		this.server = server;
	}
	
	/**
	 * Performs one send on a pool thread, naming the thread after the endpoint's full name when
	 * the item has an endpoint, and passes the dispatcher's server to the sender.
	 */
	private static class Worker implements Runnable
	{
		Dispatchor dispatchor = null;
		Sender sender = null;
		SendInfo sendInfo = null;
		
		public Worker(Dispatchor dispatchor, Sender sender, SendInfo sendInfo)
		{
			super();
			this.dispatchor = dispatchor;
			this.sender = sender;
			this.sendInfo = sendInfo;
		}
		
		public void run() 
		{
			if(this.sendInfo.getBelongEndpoint()!=null)
				Thread.currentThread().setName(this.sendInfo.getBelongEndpoint().getFullName());
			this.sender.send(this.dispatchor.server, this.sendInfo);
		}
	}

	@Override
	protected void doStart() throws Exception 
	{
		LOGGER.info("dispatchor doStart");
		// The loop itself runs on a pool thread and holds it for as long as the dispatcher is
		// started.
		this.server.getThreadPool().execute(this);
	}

	@Override
	protected void doStop() throws Exception 
	{
		synchronized (this.queue) 
		{
			this.queue.notify();
		}
	}
}
