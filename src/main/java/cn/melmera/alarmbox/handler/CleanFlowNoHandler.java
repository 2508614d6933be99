/*
 * Clears alarms by flow number at the request of a monitor endpoint. handle parses one
 * CleanFlowNo, wraps it in a list and hands it to cleanAlarm. cleanAlarm resolves each flow number
 * to alarm ids, then in batches marks their strategy results clean, writes the cancel fields to
 * the alarms and broadcasts the change through uBroadcast. The reply reports the count cleaned;
 * non-monitors and unparsable packets get failure results instead.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.db.dao.AlarmDao;
import cn.melmera.alarmbox.db.dao.StrategyRltDao;
import cn.melmera.alarmbox.impl.UpdatedBroadcast;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.endpoint.AlarmSegmentInfoList;
import cn.melmera.alarmbox.protocol.monitor.CleanFlowNo;
import cn.melmera.alarmbox.protocol.monitor.CleanFlowNoList;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanFlowNoHandler extends TypeHandler {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CleanFlowNoHandler.class);
	/**
	 * Column order of each update row is state, cancel man, cancel time, and the value lists built
	 * in cleanAlarm follow this order.
	 */
	public static final List<String> FIELD_NAMES = new ArrayList<String>(1);
	static{
		FIELD_NAMES.add("ALARM_STATE");
		FIELD_NAMES.add("CANCEL_MAN");
		FIELD_NAMES.add("CANCEL_TIME");
	}
	private UpdatedBroadcast uBroadcast = null;
	
	@Override
	public int handle(DataPacket protocol, Endpoint endpoint) {
		Result result = new Result();
		CleanFlowNo cleanFlowNo = new CleanFlowNo();
		
		result.setLastDataType(protocol.getDataType());
		if(endpoint.getType() != Endpoint.TYPE_MONITOR){
			return socketSend(endpoint, result, Result.STATUS_FAIL, "你不是监控，没权清除告警");
		}
		try {
			cleanFlowNo.readFromBuffer(new Buffer(protocol.getData(), 0,
					protocol.getDataLen(), false));
		} catch (IOException e) {
			LOGGER.warn("解析出错", e);
			return socketSend(endpoint, result, Result.STATUS_ERROR, "解析包出错");
		}
		CleanFlowNoList cleanFlowNoList = new CleanFlowNoList();
		cleanFlowNoList.addFlowNo(cleanFlowNo);
		
		AlarmDao alarmDao = server.getDaoFactory().getAlarmDao();
		StrategyRltDao strategyRltDao = server.getDaoFactory().getStrategyRltDao();
		

		int num = cleanAlarm(cleanFlowNoList, strategyRltDao, alarmDao, uBroadcast);
		
		
		socketSend(endpoint,result,Result.STATUS_SUCCESS, "清除成功，清除个数是" + num);
		return HANDLE_OK;
	}

	
	/**
	 * Returns the number of alarm ids submitted for update; with no matching ids the loop never
	 * runs, 0 is returned and nothing is broadcast.
	 */
	public static final int cleanAlarm(CleanFlowNoList cleanFlowNoList,
			StrategyRltDao strategyRltDao, AlarmDao alarmDao,
			UpdatedBroadcast uBroadcast) {
		int sucNum = 0;
		int beginIndex = 0;
		int endIndex = 0;
		int oneSize = 1000;
		// 每个告警对应其流水号的清除信息
		List<Long> alarmIds = new ArrayList<Long>();
		List<CleanFlowNo> cleanFlowNos = new ArrayList<CleanFlowNo>();
		for(CleanFlowNo cln : cleanFlowNoList.getFlowNoList()){
			List<Long> ids = alarmDao.getAlarmIds(Collections.singletonList(cln.getFlowNo()));
			alarmIds.addAll(ids);
			// Repeats the flow number entry once per found id so cleanFlowNos stays index-aligned
			// with alarmIds; for example, 3 ids give 3 copies.
			cleanFlowNos.addAll(Collections.nCopies(ids.size(), cln));
		}
		AlarmSegmentInfoList info = null;
		// 按批次更新报警状态并广播
		while (beginIndex < alarmIds.size()) {
			info = new AlarmSegmentInfoList();
			info.setFieldNames(FIELD_NAMES);
			// Batches hold at most 1000 ids: 2500 ids give the ranges 0-1000, 1000-2000 and
			// 2000-2500.
			endIndex = beginIndex + oneSize < alarmIds.size() ? beginIndex
					+ oneSize : alarmIds.size();
			List<Long> sub = alarmIds.subList(beginIndex, endIndex);
			strategyRltDao
			.updateStateByAlarmIds(sub, StrategyRlt.STATE_CLEAN);
			List<List<Object>> segments = new ArrayList<List<Object>>();
			for(int i=beginIndex; i<endIndex;i++){
				CleanFlowNo cleanFlowNo = cleanFlowNos.get(i);
				List<Object> segment = new ArrayList<Object>();
				segment.add(1);
				segment.add(cleanFlowNo.getCancelMan());
				segment.add(cleanFlowNo.getCancelTime());
				segments.add(segment);
			}
			// A copy of FIELD_NAMES is passed, so the shared static list itself is not given to
			// the update.
			alarmDao.update(
					sub, new ArrayList<String>(FIELD_NAMES), segments);
			// The count grows by the batch size after each update call.
			sucNum += sub.size();
			
			for(int j=0; j < sub.size(); j++){
				CleanFlowNo cleanFlowNo = cleanFlowNos.get(j+beginIndex);
				List<Object> segment = new ArrayList<Object>(FIELD_NAMES.size());
				// Broadcast rows put the alarm id before the three field values, the same id-first
				// layout AlarmSegmentInfoList segments use.
				segment.add(sub.get(j));
				segment.add(1);
				segment.add(cleanFlowNo.getCancelMan());
				segment.add(cleanFlowNo.getCancelTime());
				info.addSegment(segment);
			}
			info.setMsg(AlarmSegmentInfoList.MSG_CLEAN);
			uBroadcast.addSegmentInfoList(info);
			
			beginIndex = endIndex;
		}
		return sucNum;
	}


	@Override
	public byte getType() {
		return Constant.PDST_CLEAN_FLOWNO;
	}


	public void setuBroadcast(UpdatedBroadcast uBroadcast) {
		this.uBroadcast = uBroadcast;
	}
	
	
	
}
