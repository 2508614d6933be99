package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *终端发送ready状态过来，此状态主要是通知终端已经准备完毕
 */
public class EndpointReadyHandler extends TypeHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EndpointReadyHandler.class);

    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) {
        Result result = new Result();
        result.setLastDataType(this.getType());
        if(endpoint.getType() == 1 
                && AliveAlarmListHandler.class.getSimpleName().equals(endpoint.getValue("current_handler_name"))){
            List<Alarm> alarmList = (List<Alarm>) endpoint.removeValue("alive_alarm_list");
            if(alarmList != null){
                alarmList.clear();
            }
            LOGGER.info("alive total time is {}ms", System.currentTimeMillis() - ((Long)endpoint.getValue("ep_alive_begin_time")).longValue());
            endpoint.addValue("ep_ready", "ep_ready");
            result.setStatus((byte) 0);
            server.getDispatchor().add(endpoint, result, null, (byte)3);
            return 0;
        }else{
            result.setContent1("你不是终端或交互顺序出错");
            result.setStatus((byte) 1);
            server.getDispatchor().add(endpoint, result, null, (byte)3);
            return 2;
        }
    }

    @Override
    public byte getType() {
        return -126;
    }

}
