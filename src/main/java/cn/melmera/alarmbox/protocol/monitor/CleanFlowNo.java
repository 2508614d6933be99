package cn.melmera.alarmbox.protocol.monitor;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

/**
 * 按流水号清除告警(监控端->服务端)，类型69
 * string flowNo;//流水号(alarm_id_org)
 *
 * string cancleMan;//清除人
 *
 * string cancleTime;//清除时间 yyyy-MM-dd HH:mm:ss
 */
public class CleanFlowNo implements DataStruct {
    public static final byte TYPE = Constant.PDST_CLEAN_FLOWNO;

    private String flowNo = null;
    private String cancleMan = null;
    private String cancleTime = null;

    public String getFlowNo() {
        return flowNo;
    }

    public String getCancleMan() {
        return cancleMan;
    }

    public String getCancleTime() {
        return cancleTime;
    }

    @Override
    public void writeToBuffer(Buffer buffer) throws IOException {
        buffer.writeString(flowNo);
        buffer.writeString(cancleMan);
        buffer.writeString(cancleTime);
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException {
        flowNo = buffer.getString();
        cancleMan = buffer.getString();
        cancleTime = buffer.getString();
    }

    @Override
    public byte getDataType() {
        return TYPE;
    }
}
