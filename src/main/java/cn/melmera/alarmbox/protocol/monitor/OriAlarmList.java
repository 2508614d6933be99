/*
 * Carries several raw alarms in one message: an int count followed by that many OriAlarm records.
 * Reading uses OriAlarm.getOriAlarm once per record.
 */
package cn.melmera.alarmbox.protocol.monitor;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 原始告警列表(监控端->服务端)，类型67
 * int count;//告警个数
 *
 * OriAlarm[count] oriAlarms;//格式同OriAlarm
 */
public class OriAlarmList implements DataStruct {
    public static final byte TYPE = Constant.PDST_ORI_ALARM_LIST;

    private List<OriAlarm> oriAlarms = new ArrayList<OriAlarm>();

    public List<OriAlarm> getOriAlarms() {
        return oriAlarms;
    }

    @Override
    public void writeToBuffer(Buffer buffer) throws IOException {
        // The list size goes first, so an empty list writes only the count 0.
        buffer.writeInt(oriAlarms.size());
        for (int i = 0; i < oriAlarms.size(); i++) {
            oriAlarms.get(i).writeToBuffer(buffer);
        }
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException {
        // Records are appended to the existing list; a zero or negative count adds none.
        int size = buffer.getInt();
        for (int i = 0; i < size; i++) {
            oriAlarms.add(OriAlarm.getOriAlarm(buffer));
        }
    }

    @Override
    public byte getDataType() {
        return TYPE;
    }
}
