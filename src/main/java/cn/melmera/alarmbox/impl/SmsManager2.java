/*
 * Queues alarms per receiving user and turns them into SMS send requests for the dispatchor on a
 * thread from the server's pool. Each user receives up to `times` single-alarm messages, one per
 * loop pass; once an hour has passed since the user's entry was created, the remaining alarms go
 * out as one summary message and the entry is dropped. addSendinfo and the run loop synchronize on
 * map; each add wakes the loop, which otherwise rechecks every five seconds.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.StrategyRlt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信发送线程
 * 
 */
public class SmsManager2 extends AbstractLifeCycle implements Runnable,
        Serverable, AlarmStructManager
{
    private static final Logger LOGGER = LoggerFactory
            .getLogger(SmsManager2.class);

    private Map<String, Info> map = new HashMap<String, SmsManager2.Info>();

    private Server server = null;

    /**
     * Per-user limit on single-alarm messages; the default 0 means every alarm waits for the
     * hourly summary.
     */
    private int times = 0;

    public SmsManager2()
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

            info.addAlarm(alarm);

            // 有新的告警直接通知，不需要等待
            map.notify();
        }
    }

    @Override
    public void run()
    {

        Info info = null;
        Thread.currentThread().setName("smsMgr");

        LOGGER.info("smsManager2 running....");

        while (isStarted() || isStarting())
        {

            synchronized (map)
            {
                Iterator<Info> itr = map.values().iterator();
                while (itr.hasNext())
                {
                    info = itr.next();

                    // At most one message per user per pass, because getSmsContent takes only one
                    // alarm on the single-message path.
                    if (info.canSend())
                    {
                        // 将告警信息发给dispatchor;
                        server.getDispatchor().add(getSendInfo(info));

                    }

                    // Dropping an entry means the user's next alarm starts a fresh entry, with a
                    // new hour window and sendNum back at 0.
                    if (info.bClear())
                    {
                        itr.remove();
                    }
                }

                try
                {
                    // 为了及时判断是否clear,需要每5秒判断一次
                    map.wait(5000);
                } catch (InterruptedException e)
                {
                    LOGGER.warn("", e);
                }
            }
        }

        LOGGER.info("smsManager2 run out...");
    }

    class Info
    {
        String name = null;

        List<Alarm> alarms = new ArrayList<Alarm>();

        /**
         * The one-hour window is measured from when the entry was created, not from the last send.
         */
        long sendBeginTime = System.currentTimeMillis();

        int sendNum = 0;

        boolean bClear = false;

        void addAlarm(Alarm alarm)
        {
            alarms.add(alarm);
        }

        boolean canSend()
        {
            if (alarms.size() > 0
                    && (sendNum < times || isTimeOut()))
            {
                return true;
            }

            return false;
        }

        String getSmsContent()
        {
            String content = null;
            // Single messages win while quota remains, even after the hour; e.g. with times 3, the
            // first three alarms go out singly, and later ones wait for the hour and are then sent
            // together as a summary.
            if (alarms.size() > 0 && sendNum < times)
            {
                Alarm alarm = alarms.remove(0);
                sendNum++;
                if (alarm.getSmsContent() != null
                        && !alarm.getSmsContent().equals(""))
                {
                    content = alarm.getSmsContent();
                } else
                {
                    // Fallback text built from the element name, event time and grade name when
                    // the alarm has no SMS text of its own.
                    content = alarm.getNeName() + "在" + alarm.getEventTime()
                            + "出现"
                            + AlarmCounter.getGradeName(alarm.getAlarmGrade())
                            + "的告警";
                }
            } else if (alarms.size() > 0 && isTimeOut())
            {
                AlarmCounter alarmCounter = new AlarmCounter();
                alarmCounter.addAlarms(alarms);
                content = alarmCounter.toString();

                // Marks the entry so the run loop removes it in the same pass.
                bClear = true;

                alarms.clear();

            }

            // Content is null only when neither path applies; run calls this only after canSend,
            // so one path applies there.
            if (content != null)
            {
                content = "您好，" + content + "，请知晓！";
            }

            return content;
        }

        boolean isTimeOut()
        {
            // One hour in milliseconds.
            if (System.currentTimeMillis() > sendBeginTime + 60 * 60 * 1000)
            {
                return true;
            }

            return false;
        }

        boolean bClear()
        {
            if (bClear || (alarms.size() == 0 && isTimeOut()))
            {
                return true;
            }

            return false;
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

    @Override
    public void setServer(Server server)
    {
        this.server = server;
    }

    public SendInfo getSendInfo(Info info)
    {
        SendInfo sendInfo = new SendInfo();

        sendInfo.setTo(info.name);
        sendInfo.setExtraInfo1(info.getSmsContent());
        sendInfo.setSendMode(Constant.SD_TYPE_SMS);

        return sendInfo;
    }

    public int getTimes()
    {
        return times;
    }

    public void setTimes(int times)
    {
        this.times = times;
    }
}
