/*
 * Fans out alarm segment batches to consumer endpoints on a background thread. addSegmentInfoList
 * stamps each batch with the configured table mapping and queues it; run polls the queue, fetches
 * each segment's forwarding relations by the alarm id in its first column, resolves each
 * relation's receiving user to endpoint full names, and groups segments per endpoint into new
 * lists carrying the batch's mapping and field names. Endpoints that are missing, not ready, not
 * alive or not consumers are left out, and send passes each group to the server dispatcher as
 * socket traffic before the map is cleared for the next batch.
 */
package cn.melmera.alarmbox.impl;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.Serverable;
import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.db.dao.StrategyRltDao;
import cn.melmera.alarmbox.protocol.endpoint.AlarmSegmentInfoList;
import cn.melmera.alarmbox.util.TableMappingCfg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatedBroadcast extends AbstractLifeCycle implements Serverable,
		Runnable {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(UpdatedBroadcast.class);
	private Server server = null;
	/**
	 * Unbounded, so add never blocks the caller.
	 */
	private BlockingQueue<AlarmSegmentInfoList> queue = new LinkedBlockingQueue<AlarmSegmentInfoList>();
	private TableMappingCfg.TableMapping alarmFieldInfoMap = null;

	public void addSegmentInfoList(AlarmSegmentInfoList infoList) {
		infoList.setAlarmTableMapping(this.alarmFieldInfoMap); // 设置映射关系
		queue.add(infoList);
	}

	@Override
	public void setServer(Server server) {
		this.server = server;
	}

	@Override
	public void run() {
		Thread.currentThread().setName("updatedBroadcast");
		LOGGER.info("updatedBroadcast run.....");
		StrategyRltDao rltDao = server.getDaoFactory().getStrategyRltDao(); // 超转关系查询
		Map<String, AlarmSegmentInfoList> map = new HashMap<String, AlarmSegmentInfoList>();
		StrategyRlt rlt;
		AlarmSegmentInfoList asiList = null;
		List<List<Object>> segments;
		List<StrategyRlt> strategyRlts;
		List<Object> segment;
		List<String> epNames;
		Endpoint endpoint;
		AlarmSegmentInfoList infoList;

		// 遍历所有推送的告警，定位所有转发规则对应的EndPoint，不可发送的直接删除
		while (isStarted() || isStarting()) {
			// Reset so that an interrupted poll skips processing in this round.
			infoList = null;
			try {
				// The one-second timeout lets the loop recheck the lifecycle state when no batch
				// arrives.
				infoList = queue.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			if (infoList != null) {
				segments = infoList.getSegments();
				for (int k = 0; k < segments.size(); k++) {
					segment = segments.get(k); // 获取一条segment消息
					// The first column of a segment must be a Long alarm id, or the cast throws.
					strategyRlts = rltDao.getStrategyRltListByAlarmId((Long) segment
							.get(0)); // 获取一条告警对应的超转关系
					for (int i = 0; i < strategyRlts.size(); i++) { // 给所有用户发
						rlt = strategyRlts.get(i);
						// 根据接收用户找到所有端点全名
						epNames = server.getEndpointFullNameList(rlt
								.getRcvUser());
						for (int j = 0; j < epNames.size(); j++) {
							endpoint = server.getEndpoint(epNames.get(j)); // 查找endPoint判断类型
							if (isUnSend(endpoint)) {
								// Removing the name also drops segments already grouped for that
								// endpoint earlier in this batch.
								map.remove(epNames.get(j)); // 依然要去掉
							} else {
								asiList = map.get(epNames.get(j));
								if (asiList == null) {
									asiList = new AlarmSegmentInfoList();
									asiList.setAlarmTableMapping(infoList
											.getAlarmTableMapping());
									asiList.setFieldNames(infoList
											.getFieldNames());
									map.put(epNames.get(j), asiList);
								}
								// 同一告警的几个超转关系指向同一端点时只加一次，它就是最后加入的那条
								List<List<Object>> added = asiList.getSegments();
								// Relations of one alarm are handled consecutively, so checking
								// only the last added segment by identity is enough to add it once
								// per endpoint.
								if (added.isEmpty() || added.get(added.size() - 1) != segment) {
									asiList.addSegment(segment);// 填充asiList集合
								}
							}
						}
					}
				}
				// send checks isUnSend again, since an endpoint's state can change while the batch
				// is grouped.
				send(server, map); // 发到每一个端点
				map.clear();
			}

			try {
				// One batch per round plus this pause caps the rate at about five batches per
				// second.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		LOGGER.info("run out....");
	}

	@Override
	protected void doStart() throws Exception {
		LOGGER.info("updatedBroadcast doStart");
		server.getThreadPool().execute(this);
	}

	@Override
	protected void doStop() throws Exception {
		synchronized (this) {
			notify();
		}
	}

	public static boolean isUnSend(Endpoint endpoint) {
		if (endpoint == null || !endpoint.isReady() || !endpoint.isAlive()
				|| endpoint.getType() != Endpoint.TYPE_CONSUMER) {
			return true;
		} else {
			return false;
		}
	}

	// 将数据发送到各端点
	public static void send(Server server, Map<String, AlarmSegmentInfoList> map) {
		Endpoint endpoint = null;
		for (Iterator<Map.Entry<String, AlarmSegmentInfoList>> itr = map
				.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, AlarmSegmentInfoList> entry = itr.next();
			endpoint = server.getEndpoint(entry.getKey());
			if (isUnSend(endpoint))
				continue;
			server.getDispatchor().add(endpoint, entry.getValue(), null,
					Constant.SD_TYPE_SOCKET);
		}
	}

	public void setAlarmFieldInfoMap(TableMappingCfg.TableMapping alarmFieldInfoMap) {
		this.alarmFieldInfoMap = alarmFieldInfoMap;
	}
}
