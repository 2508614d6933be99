/*
 * Answers a consumer's request for alarm counts by severity, but only when the endpoint's current
 * handler marker names UserInfoHandler, that is, right after the user info step. On success it
 * reads the counts for the endpoint name from the alarm DAO, queues them to the socket and moves
 * the marker to this handler, so a repeated request fails. Otherwise it queues a failed Result
 * tagged with this handler's type.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.dao.AlarmDao;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.endpoint.AlarmNumList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//报警数量获取处理类
public class AlarmNumListHandler extends TypeHandler {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AlarmNumListHandler.class);

	public AlarmNumListHandler() {

	}

	@Override
	public int handle(DataPacket protocol, Endpoint endpoint) {
		Result result = new Result();
		if (endpoint.getType() == Endpoint.TYPE_CONSUMER
				&& (UserInfoHandler.class.getSimpleName())
						.equals(endpoint
								.getValue(Constant.EPVN_CURRENT_HANDLER))) {
			AlarmDao alarmDao = server.getDaoFactory().getAlarmDao();
			int[] nums = alarmDao.getAlarmNumList(endpoint.getName());
			
			AlarmNumList alarmNumList = new AlarmNumList();
			// The DAO array is ordered serious, medium, slight at indexes 0, 1 and 2.
			alarmNumList.setSlightNum(nums[2]);
			alarmNumList.setMediumNum(nums[1]);
			alarmNumList.setSeriousNum(nums[0]);
			
			endpoint.addValue(Constant.EPVN_CURRENT_HANDLER,
					AlarmNumListHandler.class.getSimpleName());
			server.getDispatchor().add(endpoint, alarmNumList, null,
					Constant.SD_TYPE_SOCKET);
			LOGGER.debug("{} get alarmNums成功,{}", 
					     endpoint.getFullName(), alarmNumList);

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

	@Override
	public byte getType() {
		return Constant.PDST_REQUEST_NUM_LIST;
	}



}
