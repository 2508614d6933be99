/*
 * Delivers a batch of alarms to one named receiver's real-time alarm window over a socket. send
 * takes the receiver name from the SendInfo and looks up its Endpoint on the server.
 * makeUpSendInfo then checks that the endpoint can take alarms and wraps the list in an
 * AlarmInfoList inside a copy of the SendInfo. Each alarm is recorded on the endpoint before the
 * copy goes to the SocketSender. send returns 1 in every path, so its result never reports a
 * skipped or failed delivery.
 */
package cn.melmera.alarmbox.sender;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.SendInfo;
import cn.melmera.alarmbox.Sender;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.protocol.endpoint.AlarmInfoList;
import cn.melmera.alarmbox.util.TableMappingCfg;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmWindowSender implements Sender {

	public static final byte TYPE = 4; 
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AlarmWindowSender.class);
	
	private SocketSender socketSender = new SocketSender();
	@Override
	public int send(Server server, SendInfo sendInfo) {
		// A null or empty receiver skips all work and still returns 1.
		String rcv = sendInfo.getTo();
		if (rcv != null && !rcv.equals("")) {
			@SuppressWarnings("unchecked")
			List<Alarm> alarms = (List<Alarm>) sendInfo.getExtraInfo1();
			Endpoint endpoint = server.getEndpoint(rcv);
			SendInfo newSendInfo = makeUpSendInfo(endpoint, alarms, sendInfo);
			if (newSendInfo == null) {
				// 用户不在线or用户不是终端or用户没有活动or没有准备好，无法接收实时告警
				LOGGER.info(
						"user {}  用户不在线or用户不是终端or用户没有活动or没有准备好，无法接收实时告警 ",
						endpoint == null ? rcv : endpoint.getFullName());
				return 1;
			}
			// Alarms are stored on the endpoint under EPVN_REAL_TIME_ALARM plus the alarm id
			// before the socket send, so they are recorded even when the send fails.
			for (Alarm alarm : alarms) {
				endpoint.addValue(Constant.EPVN_REAL_TIME_ALARM + alarm.getAlarmId(), alarm);
			}
			int ret = socketSender.send(server, newSendInfo);
			// Only a SocketSender result of 1 counts as success; any other value is just logged.
			if (ret == 1) {
				LOGGER.debug("user{} 实时告警发送成功, 个数为{}", endpoint.getFullName(),
						alarms.size());
			} else {
				LOGGER.debug("user{} 实时告警发送失败，返回值：{}！！", endpoint.getFullName(), ret);
			}

		}
		return 1;
	}
	
	/**
	 * 用户在线&&活着&&已经准备好！
	 * @param endpoint
	 * @param alarms
	 */
	@SuppressWarnings("unchecked")
	SendInfo makeUpSendInfo(Endpoint endpoint, List<Alarm> alarms,SendInfo srcSendInfo){
		 
		// All four checks must pass: the endpoint exists, is a consumer, is alive, and has its
		// ready value equal to EPV_EP_READY; otherwise the caller gets null.
		if (endpoint != null && endpoint.getType() == Endpoint.TYPE_CONSUMER
				&& endpoint.isAlive()
				&& Constant.EPV_EP_READY.equals(endpoint.getValue(Constant.EPVN_EP_READY))) {
			// The field name list and the table mapping are read from values already stored on the
			// endpoint and passed on unchanged.
			List<String> fieldIndexList = (List<String>) endpoint.getValue(Constant.EPVN_FIELD_NAME_LIST);
			TableMappingCfg.TableMapping alarmFieldInfoMap = (TableMappingCfg.TableMapping) endpoint.getValue(Constant.EPVN_ALARM_FIELD_INFO_MAP);
			AlarmInfoList alarmInfoList = new AlarmInfoList();
			alarmInfoList.setAlarmTableMapping(alarmFieldInfoMap);
			alarmInfoList.setAlarmList(alarms);
			alarmInfoList.setFieldNameList(fieldIndexList);
			SendInfo newSendInfo = new SendInfo();
			// copyFrom keeps the source fields, then extraInfo1 is replaced by the AlarmInfoList,
			// so the original SendInfo keeps its raw alarm list.
			newSendInfo.copyFrom(srcSendInfo);
			newSendInfo.setExtraInfo1(alarmInfoList);
			newSendInfo.setBelongEndpoint(endpoint);
			return newSendInfo;
		}
		return null;
	}

	@Override
	public byte getType() {
		return TYPE;
	}

	public void setSocketSender(SocketSender socketSender) {
		this.socketSender = socketSender;
	}

}
