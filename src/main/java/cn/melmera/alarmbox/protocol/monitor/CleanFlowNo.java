/*
 * Decodes one clear-by-flow-number request from the monitor: flow number, canceller and cancel
 * time, read from the buffer in that order. Without setters, the fields are only filled by
 * readFromBuffer, and getters expose them to the handler.
 */
package cn.melmera.alarmbox.protocol.monitor;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

/**
 * 按流水号清除告警(监控端->服务端)，类型69
 * string flowNo;//流水号(alarm_id_org)
 *
 * string cancelMan;//清除人
 *
 * string cancelTime;//清除时间 yyyy-MM-dd HH:mm:ss
 */
public class CleanFlowNo implements DataStruct {
    public static final byte TYPE = Constant.PDST_CLEAN_FLOWNO;

    private String flowNo = null;
    private String cancelMan = null;
    private String cancelTime = null;

    public String getFlowNo() {
        return flowNo;
    }

    public String getCancelMan() {
        return cancelMan;
    }

    public String getCancelTime() {
        return cancelTime;
    }

    @Override
    public void writeToBuffer(Buffer buffer) throws IOException {
        // The write order must stay identical to readFromBuffer. A new instance with nothing read
        // yet writes three null strings.
        buffer.writeString(flowNo);
        buffer.writeString(cancelMan);
        buffer.writeString(cancelTime);
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException {
        // Reads straight into the fields. A fresh object is needed per record, because reading
        // again overwrites the earlier values.
        flowNo = buffer.getString();
        cancelMan = buffer.getString();
        cancelTime = buffer.getString();
    }

    @Override
    public byte getDataType() {
        return TYPE;
    }
}
