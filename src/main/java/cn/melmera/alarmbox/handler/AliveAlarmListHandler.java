/*
 * Sends a consumer its alive alarms in batches. A request is accepted only right after the field
 * info step or after an earlier call to this handler. The first call loads the list from the DAO
 * and caches it on the endpoint with the table mapping and a start time; later calls resume from
 * the cached list. Each call stores the batch start index, marks this handler as current, then
 * queues an AlarmInfoList to the socket.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.dao.AlarmDao;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.endpoint.AlarmInfoList;
import cn.melmera.alarmbox.protocol.endpoint.RequestAliveList;
import cn.melmera.alarmbox.util.Buffer;
import cn.melmera.alarmbox.util.TableMappingCfg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: AliveAlarmListHandler
 * @Description: 请求未清除报警列表的协议处理类，分批发送给客户端
 */
public class AliveAlarmListHandler extends TypeHandler {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AliveAlarmListHandler.class);
	/**
	 * Accepted values of the endpoint's current handler marker; the entry at index 0 also
	 * identifies a first request in isFirstTime.
	 */
	private List<String> lastNames = new ArrayList<String>();
	
	//每个包发送的报警数量
	private int sizeOfPack = Integer.valueOf(System.getProperty("aliveAlarmListHandler_sizeOfPack", "100"));
	private TableMappingCfg.TableMapping alarmTableMapping = null;
	public AliveAlarmListHandler() {
		lastNames.add(FieldInfoListHandler.class.getSimpleName());
		lastNames.add(this.getClass().getSimpleName());
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public int handle(DataPacket protocol, Endpoint endpoint) {
		Result result = new Result();
		if (endpoint.getType() == Endpoint.TYPE_CONSUMER && lastNames.contains(endpoint
			       .getValue(Constant.EPVN_CURRENT_HANDLER))) {
			
			
			RequestAliveList requestAliveList = new RequestAliveList();
			try {
				requestAliveList.readFromBuffer(new Buffer(protocol.getData(),
						0, protocol.getDataLen(), false));
			} catch (IOException e) {
				LOGGER.warn("解析出错", e);
				return socketSend(endpoint, result, Result.STATUS_ERROR, "解析包出错");
			}

			List<Alarm> alarmList = null;
			int index = 0;
			// Only the first call queries the DAO, so alarms raised later in the session are not
			// in this list.
			if (isFirstTime(endpoint)) {
				AlarmDao alarmDao = server.getDaoFactory().getAlarmDao();
				alarmList = alarmDao
						.getAliveAlarmList(endpoint.getName());
				endpoint.addValue(Constant.EPVN_ALIVE_ALARM_LIST, alarmList);
				endpoint.addValue(Constant.EPVN_ALARM_FIELD_INFO_MAP, this.alarmTableMapping);
				endpoint.addValue(Constant.EPV_ALIVE_BEGIN_TIME, System.currentTimeMillis());
			} else {
				alarmList = (List<Alarm>) endpoint.getValue(Constant.EPVN_ALIVE_ALARM_LIST);
				index = (Integer)endpoint.getValue(Constant.EPVN_ALIVE_ALARM_LIST_INDEX);
				// The client's alarm count advances the start: with 250 alarms and packs of 100,
				// the starts go 0, 100, 200 when each request reports 100.
				index +=requestAliveList.getAlarmNum();
			}
			
			AlarmInfoList alarmInfoList = new AlarmInfoList();
			alarmInfoList.setAlarmTableMapping(this.alarmTableMapping);
			List<String> fieldInfoList = ((List<String>) endpoint
					.getValue(Constant.EPVN_FIELD_NAME_LIST));
			alarmInfoList.setFieldNameList(fieldInfoList);
			// 分批发送，剩余报警时设置后续标志
			if(index!=0 || this.sizeOfPack<=alarmList.size()){
				// The end is capped at the list size: at start 200 of 250 it is 250 and bHad stays
				// false, telling the client nothing remains. A start past the size yields an empty
				// batch.
				int endIndex = index + this.sizeOfPack > alarmList.size() ?
						alarmList.size(): index + this.sizeOfPack;
				for(int i=index;i<endIndex;i++){
					alarmInfoList.addAlarm(alarmList.get(i));
				}
				if(endIndex<alarmList.size())
					alarmInfoList.setbHad(true);
			}else{
				// On a first call, a list shorter than one pack goes out whole without the
				// continuation flag.
				alarmInfoList.setAlarmList(alarmList);
			}
			
			LOGGER.debug("alive alarms size:{}, index:{}", alarmList.size(), index);
			// The stored index is this batch's start, to which the next request's count is added.
			endpoint.addValue(Constant.EPVN_ALIVE_ALARM_LIST_INDEX, index);
			endpoint.addValue(Constant.EPVN_CURRENT_HANDLER, getClass()
					.getSimpleName());
			server.getDispatchor().add(endpoint, alarmInfoList, null,
					Constant.SD_TYPE_SOCKET);
		} else {
			result.setLastDataType(getType());
			result.setContent1("你不是终端或交互顺序出错");
			result.setStatus(Result.STATUS_FAIL);
			server.getDispatchor().add(endpoint, result, null,
					Constant.SD_TYPE_SOCKET);
			return HANDLE_FAIL;
		}
		return HANDLE_OK;
	}
	boolean isFirstTime(Endpoint endpoint){
		return lastNames.get(0).equals(endpoint.getValue(Constant.EPVN_CURRENT_HANDLER));
	}

	@Override
	public byte getType() {
		return Constant.PDST_REQUEST_ALIVE_LIST;
	}
	
	
	public void setSizeofPack(int sizeofPack){
		this.sizeOfPack = sizeofPack;
	}



	public void setAlarmTableMapping(TableMappingCfg.TableMapping alarmTableMapping) {
		this.alarmTableMapping = alarmTableMapping;
	}

}
