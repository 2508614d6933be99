package cn.melmera.alarmbox.handler;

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
		if (endpoint.getType() == 1 && lastNames.contains(endpoint
			       .getValue("current_handler_name"))) {
			
			
			RequestAliveList requestAliveList = new RequestAliveList();
			try {
				requestAliveList.readFromBuffer(new Buffer(protocol.getData(),
						0, protocol.getDataLen(), false));
			} catch (IOException e) {
				LOGGER.warn("解析出错", e);
				return socketSend(endpoint, result, (byte) 2, "解析包出错");
			}

			List<Alarm> alarmList = null;
			int index = 0;
			if (isFirstTime(endpoint)) {
				AlarmDao alarmDao = server.getDaoFactory().getAlarmDao();
				alarmList = alarmDao
						.getAliveAlarmList(endpoint.getName());
				endpoint.addValue("alive_alarm_list", alarmList);
				endpoint.addValue("alarmFieldInfoMap", this.alarmTableMapping);
				endpoint.addValue("ep_alive_begin_time", System.currentTimeMillis());
			} else {
				alarmList = (List<Alarm>) endpoint.getValue("alive_alarm_list");
				index = (Integer)endpoint.getValue("alive_alarm_list_index");
				index +=requestAliveList.getAlarmNum();
			}
			
			AlarmInfoList alarmInfoList = new AlarmInfoList();
			alarmInfoList.setAlarmTableMapping(this.alarmTableMapping);
			List<String> fieldInfoList = ((List<String>) endpoint
					.getValue("field_name_list"));
			alarmInfoList.setFieldNameList(fieldInfoList);
			// 分批发送，剩余报警时设置后续标志
			if(index!=0 || this.sizeOfPack<=alarmList.size()){
				int endIndex = index + this.sizeOfPack > alarmList.size() ?
						alarmList.size(): index + this.sizeOfPack;
				for(int i=index;i<endIndex;i++){
					alarmInfoList.addAlarm(alarmList.get(i));
				}
				if(endIndex<alarmList.size())
					alarmInfoList.setbHad(true);
			}else{
				alarmInfoList.setAlarmList(alarmList);
			}
			
			LOGGER.debug("alive alarms size:{}, index:{}", alarmList.size(), index);
			endpoint.addValue("alive_alarm_list_index", index);
			endpoint.addValue("current_handler_name", getClass()
					.getSimpleName());
			server.getDispatchor().add(endpoint, alarmInfoList, null,
					(byte) 3);
		} else {
			result.setLastDataType(getType());
			result.setContent1("你不是终端或交互顺序出错");
			result.setStatus((byte) 1);
			server.getDispatchor().add(endpoint, result, null,
					(byte) 3);
			return 2;
		}
		return 1;
	}
	boolean isFirstTime(Endpoint endpoint){
		return lastNames.get(0).equals(endpoint.getValue("current_handler_name"));
	}

	@Override
	public byte getType() {
		return -127;
	}
	
	
	public void setSizeofPack(int sizeofPack){
		this.sizeOfPack = sizeofPack;
	}



	public void setAlarmTableMapping(TableMappingCfg.TableMapping alarmTableMapping) {
		this.alarmTableMapping = alarmTableMapping;
	}

}
