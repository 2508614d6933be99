/*
 * Handles a monitor's request to clear a batch of alarms by flow number. Only monitor endpoints
 * may use it. It decodes the packet into a CleanFlowNoList, then passes the list to the shared
 * clearing routine in CleanFlowNoHandler together with the strategy-result and alarm DAOs. It
 * replies over the socket with the number of alarms cleared.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.dao.AlarmDao;
import cn.melmera.alarmbox.db.dao.StrategyRltDao;
import cn.melmera.alarmbox.impl.UpdatedBroadcast;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.monitor.CleanFlowNoList;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanFlowNoListHandler extends TypeHandler{
    private static final Logger LOGGER = LoggerFactory.getLogger(CleanFlowNoListHandler.class);
    
    /**
     * Stays null unless setuBroadcast is called, and is passed to the clearing routine as it
     * stands.
     */
    private UpdatedBroadcast uBroadcast = null;

    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) {
        Result result = new Result();
        CleanFlowNoList cleanFList = new CleanFlowNoList();
        // The reply echoes the incoming packet's data type, so the monitor can match it to this
        // request.
        result.setLastDataType(protocol.getDataType());
        // A non-monitor gets a failure reply, and nothing is parsed or cleared.
        if(endpoint.getType() != Endpoint.TYPE_MONITOR){
            return socketSend( endpoint, result ,  Result.STATUS_FAIL, "你不是监控，没权清除告警");
        }
        try {
            cleanFList.readFromBuffer(new Buffer(protocol.getData(), 0, protocol.getDataLen(), false));
        } catch (IOException e) {
            LOGGER.warn("解析出错", e);
            return socketSend( endpoint, result ,  Result.STATUS_ERROR, "解析包出错");
        }
        AlarmDao alarmDao = server.getDaoFactory().getAlarmDao();
        StrategyRltDao strategyRltDao = server.getDaoFactory().getStrategyRltDao();
        // The returned count goes into the success text, for example "清除成功，清除个数是3" when three
        // alarms were cleared.
        int num = CleanFlowNoHandler.cleanAlarm(cleanFList, strategyRltDao, alarmDao, uBroadcast);
        
        // The return value is ignored because socketSend always returns HANDLE_FAIL, even when it
        // sends a success reply.
        socketSend( endpoint, result ,  Result.STATUS_SUCCESS, "清除成功，清除个数是" + num);
        
        return HANDLE_OK;
    }

    @Override
    public byte getType() {
        return Constant.PDST_CLEAN_FLOWNO_LIST;
    }
    public void setuBroadcast(UpdatedBroadcast uBroadcast) {
        this.uBroadcast = uBroadcast;
    }

}
