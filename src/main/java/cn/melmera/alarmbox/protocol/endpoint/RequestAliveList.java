/*
 * Carries a minimum alarm ID and an alarm count, encoded as a long followed by an int;
 * readFromBuffer reads them back in that same order.
 */
package cn.melmera.alarmbox.protocol.endpoint;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

public class RequestAliveList implements DataStruct
{
    private long minAlarmId = 0L;

    private int alarmNum = 0;

    public long getMinAlarmId()
    {
        return minAlarmId;
    }

    public void setMinAlarmId(long minAlarmId)
    {
        this.minAlarmId = minAlarmId;
    }

    /**
     * The long must come first; changing this order without changing readFromBuffer would misalign
     * both fields.
     */
    public void writeToBuffer(Buffer buffer)
    {
        buffer.writeLong(getMinAlarmId());

        buffer.writeInt(alarmNum);
    }

    public void readFromBuffer(Buffer buffer) throws IOException
    {
        setMinAlarmId(buffer.getLong());

        this.alarmNum = buffer.getInt();
    }

    public byte getDataType()
    {
        return Constant.PDST_REQUEST_ALIVE_LIST;
    }

    public int getAlarmNum()
    {
        return alarmNum;
    }

    public void setAlarmNum(int alarmNum)
    {
        this.alarmNum = alarmNum;
    }
}
