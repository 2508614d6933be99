/*
 * Keeps an in-memory copy of alarm strategies keyed by strategy id, plus one Index per ne level
 * that maps the result rows of each strategy's SQL to the strategies using them, so alarms are
 * matched without a query per alarm. doStart obtains the DAOs from the server if none were
 * injected, loads everything once through updateAll, then hands this object to the server thread
 * pool, where run reloads every scanTime seconds. Each reload passes every strategy through
 * update, which compares it with the stored version and cleans or inserts index entries only when
 * level, validity, SQL or SQL rows changed. SQL rows are cached in sqlResultMap, which is swapped
 * for a fresh map about every six hours; the previous map then serves as the baseline of what to
 * remove. getAlarmStrategies is the read path used for incoming alarms.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.AlarmStrategy;
import cn.melmera.alarmbox.db.dao.AlarmStrategyDao;
import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动作策略的管理，一个定时线程更新策略；
 * 该类中也对索引建立策略进行了管理
 */
public class StrategyMgr extends AbstractLifeCycle implements Runnable,
		Serverable {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(StrategyMgr.class);
	private ExtraDao extraDao = null;
	private AlarmStrategyDao strategyDao = null;
	/**
	 * Searched and appended only while holding readWriteLock, inside getIndex.
	 */
	private List<Index> indexList = new ArrayList<Index>();
	/**
	 * Strategy id to latest loaded strategy; written by the scan thread while getAlarmStrategies
	 * reads it.
	 */
	private Map<Integer, AlarmStrategy> strategyMap = new ConcurrentHashMap<Integer, AlarmStrategy>();
	/**
	 * Multiplied by 1000 for wait, so 300 gives a 300000 ms pause between reloads.
	 */
	private int scanTime = 300;// 秒
	private Server server = null;
	/** 存储strategyList中sql对应的得到字符串列表；每6小时自动清除一次该数据 */
	private Map<String, List<String[]>> sqlResultMap = new HashMap<String, List<String[]>>();
	/** 最近一次清理sqlResultMap的时间戳(单位：毫秒) */
	private long lastClearTime = 0L;

	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	/**
	 * Linear search by level under the read lock; if nothing matches and bCreate is set, a new
	 * Index is appended under the write lock, otherwise null is returned. The read lock is
	 * released first because a ReentrantReadWriteLock cannot upgrade a held read lock to a write
	 * lock.
	 */
	private Index getIndex(int neLevel, boolean bCreate) {
		Index index = null;

		Lock readLock = readWriteLock.readLock();
		readLock.lock();
		try {
			for (int i = 0; i < indexList.size(); i++) {
				index = indexList.get(i);
				if (index.getNeLevel() == neLevel) {
					return index;
				}
			}
		} finally {
			readLock.unlock();
		}

		if (bCreate) {
			index = new Index(neLevel);
			Lock writeLock = readWriteLock.writeLock();

			writeLock.lock();
			try {
				indexList.add(index);
				return index;
			} finally {
				writeLock.unlock();
			}
		} else {
			return null;
		}
	}

	@Override
	protected void doStart() throws Exception {
		LOGGER.info("开始初始化....");

		if (extraDao == null) {
			extraDao = server.getDaoFactory().getExtraDao();
		}

		if (strategyDao == null) {
			strategyDao = server.getDaoFactory().getAlarmStrategyDao();
		}
		
		// Set before the first load; with the initial 0 the elapsed time would exceed six hours
		// and the very first updateAll would clear the cache.
		this.lastClearTime = System.currentTimeMillis();
		updateAll(); // 初始化
		LOGGER.info("初始化完成，启动线程....");
		server.getThreadPool().execute(this);
	}

	private void updateAll() {
		AlarmStrategy cur = null;
		List<AlarmStrategy> list = null;
		boolean bClean = isClearCacheSqlResultMap();
		// Without a clear, oldMap and sqlResultMap are the same object, so an unchanged SQL is
		// served from cache and compares equal by reference. After a clear, the fresh map forces a
		// re-query whose rows are compared with the old rows.
		Map<String, List<String[]>> oldMap = this.sqlResultMap;

		if (bClean) {
			this.sqlResultMap = new HashMap<String, List<String[]>>();
			this.lastClearTime = System.currentTimeMillis();
		}

		list = strategyDao.getStrategyList();
		for (int i = 0; i < list.size(); i++) {
			cur = list.get(i);
			update(cur, this.sqlResultMap, oldMap);
		}

		// Emptied only after the loop, because update reads oldMap lists to know which index
		// entries to clean.
		if (bClean) {
			clearMap(oldMap);
		}
	}

	/**
	 * The new version is stored first in every case; the branches below then decide what index
	 * work follows from comparing it with the previous version.
	 */
	public void update(AlarmStrategy strategy,
			Map<String, List<String[]>> newMap, Map<String, List<String[]>> oldMap) {
		AlarmStrategy old = null;
		Index index = null;

		old = strategyMap.put(strategy.getStrategyId(), strategy);
		// An invalid strategy only removes entries that its previous valid, SQL-bearing version
		// had indexed, and only when something differs.
		if (!strategy.isValid()) {
			if (old != null && (!isEquals(strategy, old))) {
				if (old.isValid() && (old.getNeSql() != null)) {
					List<String[]> oldList = getListStrings(oldMap,
							old.getNeSql());
					index = getIndex(old.getNeLevel(), true);
					index.clean(old.getStrategyId(), oldList);
				}
			}
			return;
		}

		if (old != null) {
			// Same level, validity and SQL text: re-index only if the query rows changed, which
			// can only show up after a cache swap.
			if (isEquals(strategy, old)) {
				List<String[]> newList = getListStringsSelect(newMap,
						strategy.getNeSql());
				List<String[]> oldList = getListStrings(oldMap,
						old.getNeSql());
				if (!equalList(newList, oldList)) {
					index = getIndex(old.getNeLevel(), true);
					index.clean(old.getStrategyId(), oldList);
					if (!index.insert(strategy.getStrategyId(), newList)) {
						LOGGER.warn("索引插入失败，sql:{}", strategy.getNeSql());
					}
				}
				return;
			} else {
				if (old.isValid() && old.getNeSql() != null) {
					List<String[]> newList = getListStringsSelect(newMap,
							strategy.getNeSql());
					List<String[]> oldList = getListStrings(oldMap,
							old.getNeSql());
					// If only the SQL text changed but the rows and level are the same, nothing is
					// re-indexed.
					if (!equalList(newList, oldList) || old.getNeLevel() != strategy.getNeLevel()) {
						index = getIndex(old.getNeLevel(), true);
						index.clean(old.getStrategyId(), oldList);
						index = getIndex(strategy.getNeLevel(), true);
						if (!index.insert(strategy.getStrategyId(), newList)) {
							LOGGER.warn("索引插入失败，sql:{}", strategy.getNeSql());
						}
					}
					return;
				}
			}
		}

		// Reached for a new strategy, or when the previous version was invalid or had no SQL, so
		// nothing old needs cleaning.
		if (strategy.getNeSql() != null) {
			List<String[]> newList = getListStringsSelect(newMap,
					strategy.getNeSql());
			index = getIndex(strategy.getNeLevel(), true);
			if (!index.insert(strategy.getStrategyId(), newList)) {
				LOGGER.warn("索引插入失败，sql:{}", strategy.getNeSql());
			}
		}
	}

	@Override
	protected void doStop() throws Exception {
		synchronized (this) {
			// Wakes run from its wait; updateAll still runs once more before the loop condition is
			// checked again.
			notify();
		}
		LOGGER.info("strategyMgr doStop");
	}

	/**
	 * Only level, validity flag and SQL text count; other fields may differ and still compare
	 * equal.
	 */
	boolean isEquals(AlarmStrategy first, AlarmStrategy second) {
		boolean isEq = true;

		if ((first.getNeLevel() != second.getNeLevel())
				|| (first.getIsValid() != second.getIsValid())
				|| (!StringUtil.equals(first.getNeSql(), second.getNeSql()))) {
			isEq = false;
		}

		return isEq;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("StrategyMgr");

		// Waits before reloading because doStart has already done the first load. With scanTime 0,
		// wait(0) waits until notified.
		while (isStarted() || isStarting()) {
			LOGGER.info("更新内存中的发送策略，扫描时间间隔：{}秒", scanTime);
			synchronized (this) {
				try {
					wait(scanTime * 1000);
				} catch (InterruptedException e) {
				}
			}
			updateAll();
		}
		LOGGER.info("StrategyMgr thread out!!");
	}

	public void setExtraDao(ExtraDao extraDao) {
		this.extraDao = extraDao;
	}

	public void setStrategyDao(AlarmStrategyDao strategyDao) {
		this.strategyDao = strategyDao;
	}

	/**
	 * Returns an empty list when no index exists for the alarm's level (none is created here) or
	 * when the index has no entry for its ne sys id.
	 */
	public List<AlarmStrategy> getAlarmStrategies(Alarm alarm) {
		AlarmStrategy alarmStrategy = null;
		AlarmStrategy copy = null;
		List<AlarmStrategy> list = new ArrayList<AlarmStrategy>();

		Index index = getIndex(alarm.getNeLevel(), false);
		if (index == null) {
			return list;
		}
		Index.Element ids = index.find(alarm.getNeSysId());
		if (ids == null) {
			return list;
		}

		// Names and strategy ids are read while holding the element's monitor.
		synchronized (ids) {
			String rcvUser = ids.getNames();
			for (Iterator<Integer> itr = ids.strategyIdItr(); itr.hasNext();) {
				alarmStrategy = this.strategyMap.get(itr.next());
				// An id may map to no strategy or to an invalid one; either is skipped. Every
				// condition must hold, including an exact alarm int id match.
				if (alarmStrategy != null
						&& alarmStrategy.isValid()
						&& alarmStrategy.containAlarmGrade(alarm
								.getAlarmGrade())
						&& alarmStrategy
								.containAlarmType(alarm.getAlarmType())
						&& alarmStrategy.containNeType(alarm.getNeType())
						&& alarmStrategy.containAlarmType2(alarm
								.getAlarmType2())
						&& alarmStrategy.getAlarmIntId() == alarm.getAlarmIntId()) {
					// Works on a copy so setting rcvUser leaves the shared cached strategy
					// untouched.
					copy = new AlarmStrategy();
					alarmStrategy.copyTo(copy);
					copy.setRcvUser(rcvUser);
					list.add(copy);
				}
			}
		}

		return list;
	}

	@Override
	public void setServer(Server server) {
		this.server = server;
	}

	public int getScanTime() {
		return scanTime;
	}

	public void setScanTime(int scanTime) {
		this.scanTime = scanTime;
	}

	/**
	 * 根据key从map中读取结果列表，不存在时返回空列表
	 */
	public List<String[]> getListStrings(Map<String, List<String[]>> map,
			String key) {
		List<String[]> el = map.get(key);
		return el != null ? el : new LinkedList<String[]>();
	}

	/**
	 * 根据sql字符串返回结果列表；从map中读取，如果不存在，再从extraDao中查并放入map
	 */
	public List<String[]> getListStringsSelect(Map<String, List<String[]>> map,
			String key) {
		// Null or empty SQL yields a new empty list that is not cached; any other SQL is queried
		// once and its rows are cached under the SQL text.
		List<String[]> el = map.get(key);
		if (el == null) {
			if (key == null || key.equals("")) {
				return new LinkedList<String[]>();
			}
			el = extraDao.getStringsList(key);
			map.put(key, el);
		}
		return el;
	}

	// 比较两个list<String[]>内容是否相等
	public static boolean equalList(List<String[]> list1, List<String[]> list2) {
		// Order matters and rows are compared with Arrays.equals: [["a"],["b"]] equals a new
		// [["a"],["b"]], but not [["b"],["a"]].
		if (list1 == list2)
			return true; // 短路
		if (list1.size() != list2.size())
			return false; // 长度不等

		for (int i = 0; i < list1.size(); i++) {
			String[] array1 = list1.get(i);
			String[] array2 = list2.get(i);
			if (!Arrays.equals(array1, array2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断是否需要清理全局的Map（sqlResultMap）
	 * 
	 * @return
	 */
	private boolean isClearCacheSqlResultMap() {
		// 启动后默认每过6小时清理一次sqlResultMap
		if (System.currentTimeMillis() - this.lastClearTime > 6 * 3600 * 1000) {
			// 6 * 3600 * 1000 = 21600000 ms, which fits in an int.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 清理缓存数据
	 * 
	 * @param sqlResultMap
	 */
	private static void clearMap(Map<String, List<String[]>> sqlResultMap) {
		// Each cached list is emptied in place too, so any holder of those list references sees
		// them empty afterwards.
		Iterator<List<String[]>> itr = sqlResultMap.values().iterator();
		while (itr.hasNext()) {
			itr.next().clear();
		}
		sqlResultMap.clear();
	}
}
