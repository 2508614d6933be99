package cn.melmera.alarmbox.handler;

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
		if (endpoint.getType() == 1
				&& (UserInfoHandler.class.getSimpleName())
						.equals(endpoint
								.getValue("current_handler_name"))) {
			AlarmDao alarmDao = server.getDaoFactory().getAlarmDao();
			int[] nums = alarmDao.getAlarmNumList(endpoint.getName());
			
			AlarmNumList alarmNumList = new AlarmNumList();
			alarmNumList.setSlightNum(nums[2]);
			alarmNumList.setMediumNum(nums[1]);
			alarmNumList.setSeriousNum(nums[0]);
			
			endpoint.addValue("current_handler_name",
					AlarmNumListHandler.class.getSimpleName());
			server.getDispatchor().add(endpoint, alarmNumList, null,
					(byte) 3);
			LOGGER.debug("{} get alarmNums成功,{}", 
					     endpoint.getFullName(), alarmNumList);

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

	@Override
	public byte getType() {
		return -128;
	}



}
