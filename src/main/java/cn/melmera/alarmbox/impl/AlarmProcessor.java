/*
 * Alarms enter through add or addAll, get a mod value from alarmSerial and wait in one shared
 * queue. A fixed set of worker threads polls that queue and calls dispatchAlarm, which looks up
 * matching strategies, builds one AlarmStruct per receiving user, sends each to the server's
 * dispatchor and records its StrategyRlt through rltSerial. setServer, setAlarmSerial and
 * setRltSerial must all be called before start(). Every access to the queue is synchronized on the
 * queue itself, and that same monitor is used to wake idle workers.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.AlarmStrategy;
import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.db.dao.DaoFactory;
import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.handler.OriAlarmHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 告警调度器
 * 
 *
 */
public class AlarmProcessor extends AbstractLifeCycle implements Serverable {
	private static final Logger LOGGER = LoggerFactory.getLogger(AlarmProcessor.class);
	
	/**
	 * 入队元素
	 * 
	 *
	 */
	public static class Elt {
		Alarm alarm = null;
		/**
		 * Holds the value alarmSerial returned when the alarm was added; it is copied onto every
		 * AlarmStruct built from the alarm.
		 */
		int mod = 0; //队列号
	}
	

	/**
	 * Queue length at or above which single adds wake all waiting workers.
	 */
	private static final int MAX_QUEUE_NOTIFY_SIZE = 200;

	
	/**
	 * 子处理器
	 * 
	 *
	 */
	private static class Worker implements Runnable {
		
		AlarmProcessor processor = null;
		int id = 0;
		

		public Worker(AlarmProcessor processor, int id) {
			this.processor = processor;
			this.id = id;
		}

		@Override
		public void run() {
			//设置线程名
			Thread.currentThread().setName("subprocessor-" + id);
			LOGGER.info("run .....");
			
			Elt elt = null;
			// Workers leave this loop once the state is neither STARTING nor STARTED; stop() sets
			// STOPPING before doStop wakes them.
			while (processor.isStarted() || processor.isStarting()) {
				
				synchronized (processor.queue) {
					elt = processor.queue.poll();
					if (elt == null) {
						try {
							// Bounded wait, threadIdleMinu minutes (5 gives 300000 ms), so a
							// worker rechecks the state even if no notification arrives; the
							// second poll can still return null after a timeout or when another
							// worker took the element.
							processor.queue.wait(processor.threadIdleMinu * 60 * 1000L);
							elt = processor.queue.poll();
						} catch (InterruptedException e) {
							LOGGER.warn("", e);
							// An interrupt is logged and the loop continues, rechecking the state.
							continue;
						}
					}
				}
				
				if (elt == null) {
					continue;
				}
				
				// Runs outside the queue lock so other workers can keep polling; there is no
				// source endpoint on this path.
				processor.dispatchAlarm(elt, null);
			}	
			
			LOGGER.info("run out.....");
		}
	}

	//队列
	private Queue<Elt> queue = null;
	//服务器
	private Server server = null;
	//线程池大小
	private int threadSize = 10;
	//线程重新唤醒时间(分钟)
	private int threadIdleMinu = 5;
	
	private OriAlarmHandler oriAlarmHandler = null;
	private Serial<Alarm> alarmSerial = null;
	private Serial<StrategyRlt> rltSerial = null;

	public AlarmProcessor() {
		// LinkedList is not thread-safe, which is why every queue access below locks the queue.
		queue = new LinkedList<Elt>();
		oriAlarmHandler = new OriAlarmHandler();
	}
	
	/**
	 * 添加告警
	 * @param alarm 告警
	 */
	public void add(Alarm alarm) {
		// Called outside the queue lock and before the element is queued, so the mod is known when
		// the element is built.
		int mod = alarmSerial.add(alarm);
		
		synchronized (queue) {
			Elt elt = new Elt();
			elt.alarm = alarm;
			elt.mod = mod;
			queue.add(elt);
			
			// Size is read while still holding the lock, right after this element was added.
			insideNotify(queue.size());
		}
	}
	
	/**
	 * 添加多条告警
	 * @param c 告警集合
	 */
	public void addAll(Collection<Alarm> c) {
		// The whole collection is registered at once and every element shares the single returned
		// mod.
		int mod = alarmSerial.addCollection(c);
		
		synchronized (queue) {
			Iterator<Alarm> itr = c.iterator();
			while (itr.hasNext()) {
				Elt elt = new Elt();
				elt.alarm = itr.next();
				elt.mod = mod;
				queue.add(elt);
			}
		
			// 一次加入多条时空闲的子处理器也要唤醒
			queue.notifyAll();
		}
	}
	
	/**
	 * 队列比较小或比较大的时候, 唤醒
	 * 优化点
	 * @param size 队列大小
	 */
	private void insideNotify(final int size) {
		// With threadSize 10, a new queue length of 1 to 9 or 200 and above wakes all waiters;
		// from 10 to 199 no one is notified, and waiting workers pick up work only after finishing
		// their current element or when their wait times out.
		if (size < threadSize || size >= MAX_QUEUE_NOTIFY_SIZE) {
			queue.notifyAll();
		}
	}

	@Override
	public void setServer(Server server) {
		this.server = server;
		oriAlarmHandler.setServer(server);
	}
	
	@Override
	protected void doStart() throws Exception {
		LOGGER.info("alarmProcessor dostart");
		
		Worker worker = null;
		// Worker ids run from 1 to threadSize; the count is fixed at start, so setThreadSize
		// afterwards only changes the insideNotify threshold.
		for (int i = 0; i < threadSize; i++) {
			worker = new Worker(this, i + 1);
			server.getThreadPool().execute(worker);
		}
		
		alarmSerial.setServer(server);
		alarmSerial.start();
		
		rltSerial.setServer(server);
		rltSerial.start();
		
	}

	@Override
	protected void doStop() throws Exception {
		synchronized (queue) {
			// By now the state is STOPPING, so the woken workers exit their loops.
			queue.notifyAll();
		}
		
		alarmSerial.stop();
		rltSerial.stop();
		
	}

	public int getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(int threadSize) {
		this.threadSize = threadSize;
	}

	public int getThreadIdleMinu() {
		return threadIdleMinu;
	}

	public void setThreadIdleMinu(int threadIdleMinu) {
		this.threadIdleMinu = threadIdleMinu;
	}

	public void setAlarmSerial(Serial<Alarm> alarmSerial) {
		this.alarmSerial = alarmSerial;
	}

	public void setRltSerial(Serial<StrategyRlt> rltSerial) {
		this.rltSerial = rltSerial;
	}

	/**
	 * 分拣告警
	 * @param elt 入队元素
	 * @param endpoint 消息来源
	 * @return 是否分拣成功
	 */
	public boolean dispatchAlarm( Elt elt, Endpoint endpoint) {
		List<AlarmStrategy> strategies = null;
		Alarm alarm = elt.alarm;
		strategies = server.getStrategyMgr().getAlarmStrategies(alarm);
		AlarmStrategy alarmStrategy = null;
		Map<String, AlarmStruct> strategyRlts = new HashMap<String, AlarmStruct>();
		Map<String, AlarmStruct> hadStrategyRlts = new HashMap<String, AlarmStruct>();
		for (int i = 0; i < strategies.size(); i ++) {
			
				alarmStrategy = strategies.get(i);
				String rcvUsers = alarmStrategy.getRcvUser();
				// A value such as "u1,u2" yields two receivers; an empty piece, as in "u1,,u2", is
				// ignored by dispatch.
				String[] rcvUserArray = rcvUsers.split(",");
				for (int j = 0; j < rcvUserArray.length; j ++) {
					//strategy包含的接收人
					dispatch(hadStrategyRlts, strategyRlts, rcvUserArray[j], alarm, alarmStrategy);
				}
			
		}
		AlarmStruct alarmStruct = null;
		if (hadStrategyRlts != null){
			Iterator<AlarmStruct> itr = hadStrategyRlts.values().iterator();
			while (itr.hasNext()) {
				alarmStruct = itr.next();
				//加入待转发队列
				if (alarmStruct != null){
					alarmStruct.setMod(elt.mod);
					server.getDispatchor().add(endpoint, alarmStruct, null, Constant.SD_TYPE_COMPLEX);
				}
			}
		}
		// Each receiver's struct is forwarded with the element's mod, and its StrategyRlt is
		// passed to rltSerial.
		if (strategyRlts != null){
			Iterator<AlarmStruct> itr = strategyRlts.values().iterator();
			while (itr.hasNext()) {
				alarmStruct = itr.next();
				//加入待转发队列
				if (alarmStruct != null){
					alarmStruct.setMod(elt.mod);
					server.getDispatchor().add(endpoint, alarmStruct, null, Constant.SD_TYPE_COMPLEX);
					rltSerial.add(alarmStruct.getStrategyRlt());
				}
			}
		}
		
		return true;
	}

	/**
	 * 消息转发
	 * @param hadStrategyRlts 已经针对一个用户生成strategyRlt的map
	 * @param strategyRlts 本次需要转发的map
	 * @param rcvUser 转发的用户
	 * @param alarm 告警
	 * @param strategy 匹配的策略
	 * @return 关联记录
	 */
	protected StrategyRlt dispatch(Map<String, AlarmStruct> hadStrategyRlts, Map<String, AlarmStruct> strategyRlts, String rcvUser, Alarm alarm,
		AlarmStrategy strategy) {
		DaoFactory daoFactory = server.getDaoFactory();
		ExtraDao extraDao = daoFactory.getExtraDao();

		AlarmStruct alarmStruct = null; 
		StrategyRlt strategyRlt = null;
		int strategyType = strategy.getSendMode();
		
		//一个告警针对某个用户可能有多个策略,strategyType是它们的'或'
		if (rcvUser != null && !rcvUser.equals("")){
			// A later strategy for a receiver who already has a struct in this pass is merged into
			// that struct instead of creating a new record, so each alarm gets at most one
			// StrategyRlt per receiver.
			alarmStruct = strategyRlts.get(rcvUser);
			if (alarmStruct != null && alarmStruct.getStrategyRlt() != null){
				strategyRlt = alarmStruct.getStrategyRlt();
				strategyRlt.setStrategyTypeBit(strategyType);
				alarmStruct.addAlarmStrategy(strategy);
				
				return strategyRlt;
			}
					
			// A result of -1 means no record is made for this receiver and strategy; a later
			// strategy for the same receiver tries again.
			long id = extraDao.getSequence();
			if (id == -1)
				return null;
			
			strategyRlt = new StrategyRlt();
			strategyRlt.setId(id);
			strategyRlt.setAlarmId(alarm.getAlarmId());
			strategyRlt.setRcvUser(rcvUser);
			strategyRlt.setStrategyType(strategyType);
			
			alarmStruct = new AlarmStruct();
			alarmStruct.setAlarm(alarm);
			alarmStruct.addAlarmStrategy(strategy);
			alarmStruct.setStrategyRlt(strategyRlt);
			// Keyed by receiver, so the lookup above finds this struct on the next strategy.
			strategyRlts.put(strategyRlt.getRcvUser(), alarmStruct);
		}
		return strategyRlt;
	}

}
