/*
 * Handles a batch of raw alarms from a monitor. It decodes the list and converts each entry into
 * an Alarm with its own sequence id. It hands all the successful ones to the alarm processor in
 * one addAll call. The reply lists the flow numbers that were accepted, comma separated, so
 * entries whose id fetch failed are silently left out of both the queue and the reply.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.monitor.OriAlarm;
import cn.melmera.alarmbox.protocol.monitor.OriAlarmList;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 原始告警集合处理器
 *
 */
public class OriAlarmListHandler extends TypeHandler{
    private static final Logger LOGGER = LoggerFactory.getLogger(OriAlarmListHandler.class);

    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) {
        ExtraDao extraDao = server.getDaoFactory().getExtraDao();
        OriAlarmList oriAlarmList = new OriAlarmList();
        Alarm alarm = null;
        List<Alarm> alarms = null;
        Result result = new Result();
        // The last data type comes from the list object itself, not from the incoming packet.
        result.setLastDataType(oriAlarmList.getDataType());
        
        if(endpoint.getType() != Endpoint.TYPE_MONITOR){
            result.setContent1("你不是监控，没权输入告警");
            result.setStatus(Result.STATUS_FAIL);
            server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
            return HANDLE_FAIL;
        }
        
        try {
            oriAlarmList.readFromBuffer(new Buffer(protocol.getData(), 0, protocol.getData().length, false));
        } catch (IOException e) {
            result.setContent1("解释出错");
            result.setStatus(Result.STATUS_FAIL);
            server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
            return HANDLE_FAIL;
        }
        List<OriAlarm> oriAlarms = oriAlarmList.getOriAlarms();
        LOGGER.debug("oriAlarmList size is {}", oriAlarms.size());
        StringBuilder buf = new StringBuilder();
        //预设容量是oriAlarms的个数，每个告警分配一个alarmId
        alarms = new ArrayList<Alarm>(oriAlarms.size());
        // Ids are fetched one at a time, one sequence call per alarm, so a batch of n alarms makes
        // n getSequence calls.
        for(int i = 0; i < oriAlarms.size(); i++){
            alarm = oriAlarms.get(i).transferAlarm();
            long alarmId = extraDao.getSequence();
            // An entry whose id is -1 is skipped, but the loop continues, so one failure does not
            // reject the whole batch.
            if(alarmId != -1){
                alarm.setAlarmId(alarmId);
                alarms.add(alarm);
                buf.append(oriAlarms.get(i).getFlowNo()).append(",");
            }else{
                LOGGER.debug("获取alarmId失败");
            }
        }
        // An empty or fully failed batch still calls addAll, with an empty list.
        server.getAlarmProcessor().addAll(alarms);
        // Drops the trailing comma; for example, flow numbers A, B and C with B failing build
        // "A,C," and then "A,C". An empty batch gives "" and a success status.
        if(buf.length() > 0){
            buf.deleteCharAt(buf.length() - 1);
        }
        result.setContent1(buf.toString());
        result.setStatus(Result.STATUS_SUCCESS);
        server.getDispatchor().add(endpoint, result, System.currentTimeMillis(), Constant.SD_TYPE_SOCKET);
        return 0;
    }
    
    @Override
    public byte getType() {
        return Constant.PDST_ORI_ALARM_LIST;
    }

}
