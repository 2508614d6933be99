/*
 * Takes one raw alarm from a monitor endpoint and converts it into an Alarm. It assigns the Alarm
 * an id from the database sequence and queues it on the server's alarm processor. It then replies
 * with the alarm's flow number. A wrong role, a parse error or a failed sequence each produce a
 * failure reply instead.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.monitor.OriAlarm;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 原始告警处理器
 *
 */
public class OriAlarmHandler extends TypeHandler{
    private static final Logger LOGGER = LoggerFactory.getLogger(OriAlarmHandler.class);

    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) {
        OriAlarm oriAlarm = null;
        Alarm alarm = null; 
        Result result = new Result();
        result.setLastDataType(Constant.PDST_ORIALARM);
        if(endpoint.getType() != Endpoint.TYPE_MONITOR){
            result.setContent1("你不是监控，没权输入告警");
            result.setStatus(Result.STATUS_FAIL);
            server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
            return HANDLE_FAIL;
        }
        try {
            // The static factory reads the whole data array; a decode IOException becomes a
            // failure reply and no alarm is created.
            oriAlarm = OriAlarm.getOriAlarm(new Buffer(protocol.getData(), 0, protocol.getData().length, false));
        } catch (IOException e) {
            result.setContent1("输入的命令格式无法解析");
            result.setStatus(Result.STATUS_FAIL);
            server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
            return HANDLE_FAIL;
        }
        LOGGER.debug("oriAlarm flowNo is {}", oriAlarm.getFlowNo());
        ExtraDao extraDao = server.getDaoFactory().getExtraDao();
        alarm = oriAlarm.transferAlarm();
        // -1 from getSequence marks a failed id fetch; in that case the alarm is not queued and
        // the monitor gets a failure reply.
        long alarmId = extraDao.getSequence();
        if(alarmId != -1){
            alarm.setAlarmId(alarmId);
            server.getAlarmProcessor().add(alarm);
        }else{
            LOGGER.debug("获取alarmId失败");
            return socketSend(endpoint, result, Result.STATUS_FAIL, "获取alarmId失败");
        }
        // On success the reply content is the flow number, which lets the monitor tell which alarm
        // was accepted.
        result.setContent1(oriAlarm.getFlowNo());
        result.setStatus(Result.STATUS_SUCCESS);
        // Unlike the failure replies, this one passes the current time as the third dispatch
        // argument rather than null.
        server.getDispatchor().add(endpoint, result, System.currentTimeMillis(), Constant.SD_TYPE_SOCKET);
        return 0;
    }

    @Override
    public byte getType() {
        return Constant.PDST_ORIALARM;
    }
}
