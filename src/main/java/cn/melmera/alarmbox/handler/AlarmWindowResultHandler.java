package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmWindowResultHandler extends TypeHandler {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AlarmWindowResultHandler.class);

	public AlarmWindowResultHandler() {

	}

	@Override
	public int handle(DataPacket protocol, Endpoint endpoint) {
		Result result = new Result();
		if (endpoint.getType() == 1 && "ep_ready".equals(endpoint.getValue("ep_ready"))) {
			try {
				result.readFromBuffer(new Buffer(protocol.getData(), 0,
						protocol.getDataLen(), false));
			} catch (IOException e) {
				LOGGER.warn("解析出错", e);
				return socketSend(endpoint, result, (byte) 2, "解析包出错");
			}
			
			
			if(result.getStatus()!=0){
				return 2;
			}
			
			String content=result.getContent1();
			
			if(content==null){
				LOGGER.warn("endpoint:{} content1为空",endpoint.getFullName());
				return 2;
				
			}
			
			long alarmId=-1;
			
			try {
				alarmId=Long.valueOf(content);
			} catch (Exception e) {
				LOGGER.debug("endpoint:{} 解析alarmid出错",endpoint.getFullName());
			
				return 2;
			} 
			
			Alarm alarm=(Alarm)endpoint.removeValue("real_time_alarm_"+alarmId);
			
			if(alarm==null){
				LOGGER.debug("endpoint:{} content1为空",endpoint.getFullName());
				return 2;
			}
			LOGGER.debug("endpoint:{} 接收alarmId:{}成功",endpoint.getFullName(),alarmId);
			return 1;
			
		} else {
			LOGGER.warn("{}不是终端或没有准备", endpoint.getFullName());
			return 2;

		}
	}

	@Override
	public byte getType() {
		return -95;
	}

}
