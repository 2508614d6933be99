/*
 * Closes the alive-alarm exchange with a consumer endpoint. It acts only when the endpoint's
 * current-handler marker says AliveAlarmListHandler ran last. It then drops the per-endpoint alive
 * alarm list, logs how long the exchange took and marks the endpoint ready. Any other endpoint or
 * sequence gets a failure reply.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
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
        if(endpoint.getType() == Endpoint.TYPE_CONSUMER 
                && AliveAlarmListHandler.class.getSimpleName().equals(endpoint.getValue(Constant.EPVN_CURRENT_HANDLER))){
            // Removing the list both detaches it from the endpoint and frees its contents, so the
            // alarms are not held after the exchange ends.
            List<Alarm> alarmList = (List<Alarm>) endpoint.removeValue(Constant.EPVN_ALIVE_ALARM_LIST);
            if(alarmList != null){
                alarmList.clear();
            }
            // Requires EPV_ALIVE_BEGIN_TIME to hold a Long set earlier in the exchange, because
            // the elapsed time is measured from that value.
            LOGGER.info("alive total time is {}ms", System.currentTimeMillis() - ((Long)endpoint.getValue(Constant.EPV_ALIVE_BEGIN_TIME)).longValue());
            // The current-handler marker is left unchanged, so only the ready flag records that
            // this step completed.
            endpoint.addValue(Constant.EPVN_EP_READY, Constant.EPV_EP_READY);
            result.setStatus(Result.STATUS_SUCCESS);
            server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
            return 0;
        }else{
            result.setContent1("你不是终端或交互顺序出错");
            result.setStatus(Result.STATUS_FAIL);
            server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
            return HANDLE_FAIL;
        }
    }

    @Override
    public byte getType() {
        return Constant.PDST_READY_INFO;
    }

}
