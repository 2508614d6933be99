/*
 * Applies field updates sent for a batch of alarms and reports the outcome for each alarm. handle
 * parses the packet into segments whose first element is the alarm id and whose rest are field
 * values, and splits them into parallel id and value lists. It runs AlarmDaoImpl.loopUpdate with a
 * fail set, then builds the reply with getResultStr. Failed alarms are dropped from every list, so
 * only successful ones get their strategy results cleaned and are broadcast through uBroadcast,
 * which must be set before handle runs.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.db.dao.AlarmDao;
import cn.melmera.alarmbox.db.dao.impl.AlarmDaoImpl;
import cn.melmera.alarmbox.impl.UpdatedBroadcast;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.endpoint.AlarmSegmentInfoList;
import cn.melmera.alarmbox.util.Buffer;
import cn.melmera.alarmbox.util.TableMappingCfg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmSegmentInfoListHandler extends TypeHandler {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(AlarmSegmentInfoListHandler.class);
	//成功
	public static final char CH_SUC = '1';
	//失败
	public static final char CH_FAIL = '0';
	
	private UpdatedBroadcast uBroadcast = null;
	private TableMappingCfg.TableMapping alarmTableMapping = null;


	/**
	 * Walks ids and value lists in step, writing "id,1;" or "id,0;" per alarm and removing failed
	 * pairs from both lists; for ids [7, 8] with failSet {8} it returns "7,1;8,0;" and leaves
	 * alarmIds as [7]. It stops at the end of the shorter list.
	 */
	public static String getResultStr(List<Long> alarmIds,
			List<List<Object>> segments, Set<Long> failSet) {
		StringBuilder buf = new StringBuilder();
		Iterator<Long> lItr = alarmIds.iterator();
		Iterator<List<Object>> sItr = segments.iterator();
		while (lItr.hasNext() && sItr.hasNext()) {
			Long alarmId = lItr.next();
			sItr.next();
			if (failSet.contains(alarmId)) {
				buf.append(alarmId + "," + CH_FAIL + ";");
				lItr.remove();
				sItr.remove();
			} else {
				buf.append(alarmId + "," + CH_SUC + ";");
			}
		}


		return buf.toString();
	}

	@Override
	public int handle(DataPacket protocol, Endpoint endpoint) {
		Result result = new Result();
		AlarmSegmentInfoList alarmSegmentInfo = new AlarmSegmentInfoList();
		result.setLastDataType(protocol.getDataType());
		alarmSegmentInfo.setAlarmTableMapping(this.alarmTableMapping);
		try {
			alarmSegmentInfo.readFromBuffer(new Buffer(protocol.getData(), 0,
					protocol.getDataLen(), false));
		} catch (IOException e) {
			LOGGER.warn("解析出错", e);
			return socketSend(endpoint, result, Result.STATUS_ERROR, "解析包出错");
		}

		AlarmDao alarmDao = server.getDaoFactory().getAlarmDao();

		List<List<Object>> fullSegment = alarmSegmentInfo.getSegments();
		List<Long> alarmIds = new ArrayList<Long>(fullSegment.size());
		List<List<Object>> segments = new ArrayList<List<Object>>(
				fullSegment.size());
		Set<Long> failSet = new HashSet<Long>();
		for (int i = 0; i < fullSegment.size(); ++i) {
			List<Object> elt = fullSegment.get(i);
			alarmIds.add((Long)elt.get(0));
			// subList is a view on the parsed segment, so the values are not copied; only the
			// outer list is new.
			segments.add(elt.subList(1, elt.size()));
		}
		AlarmDaoImpl.loopUpdate(alarmDao, alarmIds,
				alarmSegmentInfo.getFieldNames(), segments, failSet);
		// Must run before the strategy update below, because this call is what removes failed ids
		// from alarmIds.
		String resultStr = getResultStr(alarmIds, segments, failSet);
		// Failed segments are also removed from the parsed packet so the broadcast carries only
		// applied changes.
		for (Iterator<List<Object>> fItr = fullSegment.iterator(); fItr.hasNext();) {
			if (failSet.contains(fItr.next().get(0))) {
				fItr.remove();
			}
		}
		if (alarmSegmentInfo.containAlarmState()) {
			server.getDaoFactory().getStrategyRltDao()
					.updateStateByAlarmIds(alarmIds, StrategyRlt.STATE_CLEAN);
		}
		uBroadcast.addSegmentInfoList(alarmSegmentInfo);
		LOGGER.debug(resultStr);
		
		return socketSend(endpoint, result, Result.STATUS_SUCCESS, resultStr,

		alarmSegmentInfo.getMsg());
	}

	@Override
	public byte getType() {
		return Constant.PDST_SEGMENT_INFO_LIST;
	}

	public UpdatedBroadcast getuBroadcast() {
		return uBroadcast;
	}

	public void setuBroadcast(UpdatedBroadcast uBroadcast) {
		this.uBroadcast = uBroadcast;
	}

	public void setAlarmTableMapping(TableMappingCfg.TableMapping alarmTableMapping) {
		this.alarmTableMapping = alarmTableMapping;
	}

}
