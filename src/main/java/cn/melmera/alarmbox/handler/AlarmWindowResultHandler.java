/*
 * Handles a consumer's acknowledgement of a real-time alarm once the endpoint is flagged ready.
 * The packet is read as a Result whose content1 holds the alarm id, and the Alarm stored on the
 * endpoint under EPVN_REAL_TIME_ALARM followed by that id is removed. Only a parse error gets a
 * reply. A non-success status, missing or non-numeric content, no stored alarm, or an endpoint
 * that is not ready all just return HANDLE_FAIL.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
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
		if (endpoint.getType() == Endpoint.TYPE_CONSUMER && Constant.EPV_EP_READY.equals(endpoint.getValue(Constant.EPVN_EP_READY))) {
			try {
				result.readFromBuffer(new Buffer(protocol.getData(), 0,
						protocol.getDataLen(), false));
			} catch (IOException e) {
				LOGGER.warn("解析出错", e);
				return socketSend(endpoint, result, Result.STATUS_ERROR, "解析包出错");
			}
			
			
			if(result.getStatus()!=Result.STATUS_SUCCESS){
				return HANDLE_FAIL;
			}
			
			String content=result.getContent1();
			
			if(content==null){
				LOGGER.warn("endpoint:{} content1为空",endpoint.getFullName());
				return HANDLE_FAIL;
				
			}
			
			long alarmId=-1;
			
			try {
				alarmId=Long.valueOf(content);
			} catch (Exception e) {
				LOGGER.debug("endpoint:{} 解析alarmid出错",endpoint.getFullName());
			
				return HANDLE_FAIL;
			} 
			
			// The key is built by string concatenation, so id 42 looks up the key constant
			// followed by "42"; because the value is removed, a repeated acknowledgement finds
			// nothing and fails.
			Alarm alarm=(Alarm)endpoint.removeValue(Constant.EPVN_REAL_TIME_ALARM+alarmId);
			
			if(alarm==null){
				LOGGER.debug("endpoint:{} content1为空",endpoint.getFullName());
				return HANDLE_FAIL;
			}
			LOGGER.debug("endpoint:{} 接收alarmId:{}成功",endpoint.getFullName(),alarmId);
			return HANDLE_OK;
			
		} else {
			LOGGER.warn("{}不是终端或没有准备", endpoint.getFullName());
			return HANDLE_FAIL;

		}
	}

	@Override
	public byte getType() {
		return Constant.PDST_ALARM_INFO_LIST;
	}

}
