/*
 * Collects alarms per receiving user and hands them to the dispatchor as batched SMS send
 * requests, allowing at most one send per user each intervalMin minutes, and only when one of the
 * collected strategies allows sending now. addSendinfo is called by producers, and run executes on
 * the server's thread pool; both synchronize on map. addSendinfo can flag one user for an
 * immediate send and wake the loop, and the loop also sweeps every user once per interval, sending
 * ready batches and dropping idle users.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.AlarmStrategy;
import cn.melmera.alarmbox.db.StrategyRlt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信发送线程
 * 
 */
public class SmsManager extends AbstractLifeCycle implements Runnable,
        Serverable,AlarmStructManager
{
    private static final Logger LOGGER = LoggerFactory
            .getLogger(SmsManager.class);

    /**
     * Keyed by receiving user; map is also the monitor guarding every Info, curEndpointName and
     * lastVisitTime.
     */
    private Map<String, Info> map = new HashMap<String, SmsManager.Info>();

    private int intervalMin = 10;

    /**
     * Time of the last full sweep; starting at 0 makes the first sweep happen on the loop's first
     * pass.
     */
    private long lastVisitTime = 0;

    /**
     * Single hand-off slot: a second flag before the loop wakes overwrites the first, and that
     * earlier user is then left to the periodic sweep.
     */
    private String curEndpointName = null;

    private Server server = null;
    
    public SmsManager()
    {
    }

    @Override
    public void addSendinfo(AlarmStruct alarmStruct)
    {
        Info info = null;
        Alarm alarm = alarmStruct.getAlarm();
        StrategyRlt strategyRlt = alarmStruct.getStrategyRlt();
        String endpointName = strategyRlt.getRcvUser();
        synchronized (map)
        {
            info = map.get(endpointName);
            if (info == null)
            {
                info = new Info();
                info.name = endpointName;

                // 加到集合中
                map.put(endpointName, info);
            }

            // Alarms and strategies are accumulated even when sending is not yet allowed, so they
            // go out with the next batch.
            info.alarmCounter.addAlarm(alarm);
            
            info.strategies.addAll(alarmStruct.getStrategies());
            
            if(canSend(info))
            {
                // 表示有新的信息要通知dispatchor
                curEndpointName = endpointName;
                
                map.notify();
            }
            
        }
    }

    @Override
    public void run()
    {

        long cur = 0;
        long waitMil = 0;
        Info info = null;
        Thread.currentThread().setName("smsMgr");

        LOGGER.info("smsManager running....");

        // Runs while started or starting; doStop wakes the wait so the loop can see the stopped
        // state.
        while (isStarted() || isStarting())
        {
            cur = System.currentTimeMillis();

            synchronized (map)
            {
                // Immediate path for the user flagged by addSendinfo; the flag is cleared whether
                // or not the entry still exists.
                if (curEndpointName != null
                        )
                {
                    info = map.get(curEndpointName);
                    if(info != null)
                    {
                        // 将告警信息发给dispatchor;
                        LOGGER.debug("endpointName:{} add dispatchor",
                                curEndpointName);
                        server.getDispatchor().add(getSendInfo(info));
                    }
                    
                    curEndpointName = null;
                }

                if(canSend(lastVisitTime))
                {
                    Iterator<Info> itr = map.values().iterator();
                    while(itr.hasNext())
                    {
                        info =  itr.next();

                        // Sends each user whose interval has passed, who has a strategy allowing
                        // sending now and who has pending alarms.
                        if(canSend(info)
                                && info.alarmCounter.size() != 0)
                        {
                            // 将告警信息发给dispatchor;
                            server.getDispatchor().add(getSendInfo(info));
                            continue;
                        }

                        // 如果没有告警发送,则判断该用户发送的时间是否已长远,若长远,则该用户将从集合中清除;
                        if(info.alarmCounter.size() == 0 && canSend(info.sendTime))
                        {
                            itr.remove();
                        }
                    }

                    lastVisitTime = cur;

                    
                }
                // 如果上次时间加上间隙时间后的时间大于当前时间，没有到短信规定的发送时间间隔,则等待；
                waitMil = getTime(lastVisitTime) - cur;
                
                try
                {
                    map.wait(waitMil);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Per-user batch: the alarm counter, the union of strategies that matched, and when this user
     * was last sent to.
     */
    class Info
    {
        String name = null;
       
        AlarmCounter alarmCounter = new AlarmCounter();

        /**
         * A TreeSet without comparator needs AlarmStrategy to be Comparable; strategies that
         * compare equal are kept once.
         */
        Set<AlarmStrategy> strategies = new TreeSet<AlarmStrategy>();
        
        long sendTime = 0;
        
        void reset()
        {
            // A new counter is made instead of clearing the old one, because getSendInfo has just
            // passed the old counter into the SendInfo.
            alarmCounter = new AlarmCounter();
            
            strategies.clear();
            
            sendTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void doStart() throws Exception
    {
        LOGGER.info("smsManager dostart....");
        server.getThreadPool().execute(this);
    }

    @Override
    protected void doStop() throws Exception
    {
        synchronized (map)
        {
            map.notify();
        }

        Thread.sleep(1000);

        LOGGER.info("dostop......");

    }

    public void setIntervalMin(int intervalMin)
    {
        this.intervalMin = intervalMin;
    }

    @Override
    public void setServer(Server server)
    {
        this.server = server;
    }
    
    long getTime(long time)
    {
        // Interval is converted to milliseconds in int arithmetic, so it stays correct for
        // intervalMin up to 35791; e.g. 10 adds 600000 ms.
        return intervalMin * 60 * 1000 + time;
    }
    
    boolean canSend(long time)
    {
        if(getTime(time) <= System.currentTimeMillis())
        {
            return true;
        }
        
        return false;
    }
    
    boolean canSend(Info info)
    {
        // sendTime starts at 0, so a new user passes the time check immediately and only the
        // strategies decide.
        if(!canSend(info.sendTime))
        {
            return false;
        }
        
        Iterator<AlarmStrategy> itr = info.strategies.iterator();
        while(itr.hasNext())
        {
            if(itr.next().canSendNow())
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Caller must hold the map lock: the batch is packaged into a send request and the Info is
     * then reset, starting the user's next interval.
     */
    public SendInfo getSendInfo(Info info)
    {
        SendInfo sendInfo = new SendInfo();
        
        sendInfo.setTo(info.name);
        sendInfo.setExtraInfo1(info.alarmCounter);
        sendInfo.setSendMode(Constant.SD_TYPE_SMS);
        
        // 将info重置
        info.reset();
        
        return sendInfo;
    }

}
