/*
 * Keeps a list of endpoints and walks it periodically from a loop thread submitted to the server's
 * thread pool. On each pass an endpoint that has been silent for more than interval seconds is
 * removed if it is no longer alive; otherwise it is sent a TCP heartbeat. After a pass the loop
 * waits on the list's monitor for waitmin seconds, and doStop notifies that monitor so the loop
 * checks the lifecycle state sooner.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Endpointable;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳管理 HeartbeatManager.java
 */
public class HeartbeatManager extends AbstractLifeCycle implements Runnable, Serverable, Endpointable.Listener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatManager.class);

	private Server server = null;
	/**
	 * Seconds between passes, read from a system property with default 10; a non-numeric value
	 * throws NumberFormatException when the object is built.
	 */
	private Integer waitmin = Integer.valueOf(System.getProperty("mndpoint_manager_min","10"));
	/**
	 * The list is synchronized, but iterating it still needs its monitor held, as run does.
	 */
	private List<Endpoint> listPoint = Collections.synchronizedList(new LinkedList<Endpoint>());
	private int interval = 10;

	@Override
	public void setServer(Server server)
	{
		this.server = server;
	}

	public Server getServer()
	{
		return this.server;
	}

	@Override
	public void addEndpoint(Endpoint endpoint)
	{
		if(endpoint != null)
		{
			synchronized (this.listPoint) 
			{
				this.listPoint.add(endpoint);
			}
		}
	}

	public void remove() 
	{
	}

	@Override
	public void run()
	{
		while(this.isStarted()||this.isStarting())
		{
			synchronized (listPoint) 
			{
				Endpoint endpoint = null;
				for(Iterator<Endpoint> it = this.listPoint.iterator(); it.hasNext();)
				{
					endpoint = it.next();
					// Endpoints heard from within the last interval seconds are left alone.
					if(!this.isTimeOut(endpoint.getLastCommunionTime())) continue;
					if(!endpoint.isAlive())
					{
						it.remove();
						continue;
					}
					try 
					{
						LOGGER.info("endpoint.sendTcpHeartbeat");
						endpoint.sendTcpHeartbeat();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						// A failed heartbeat is only logged; the endpoint stays in the list for
						// the next pass.
						LOGGER.warn("endpoint.sendTcpHeartbeat() fail");
					}
				}
				
				try 
				{
					// With waitmin 10 this waits 10000 ms; wait releases the monitor, so
					// addEndpoint can proceed meanwhile.
					this.listPoint.wait(this.waitmin*1000);
				} 
				catch (InterruptedException e) 
				{
				}
			}
		}
	}

	public List<Endpoint> getListPoint()
	{
		return listPoint;
	}

	public void setListPoint(List<Endpoint> listPoint)
	{
		this.listPoint = listPoint;
	}

	@Override
	protected void doStart() throws Exception 
	{
		LOGGER.info("run....");
		this.server.getThreadPool().execute(this);
	}

	@Override
	protected void doStop() throws Exception
	{
		synchronized (this.listPoint) 
		{
			this.listPoint.notify();
		}
		Thread.sleep(1000);
	}
	
	boolean isTimeOut(long time)
	{
		// With interval 10 and last contact at t, this is true once the current time passes t +
		// 10000.
		if(System.currentTimeMillis() > this.interval*1000+time)return true;
		return false;
	}

	@Override
	public void removeEndpoint(Endpoint endpoint)
	{
		
	}

}
