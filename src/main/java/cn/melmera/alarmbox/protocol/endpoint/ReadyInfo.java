/*
 * Carries one long, maxAlarmId, written and read as a single long in the buffer; equals compares
 * that value alone.
 */
package cn.melmera.alarmbox.protocol.endpoint;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

public class ReadyInfo implements DataStruct
{
    /**
     * Stays 0 until set or read, so an untouched instance writes 0.
     */
    private long maxAlarmId = 0L;

    @Override
    public void writeToBuffer(Buffer buffer)
    {
        buffer.writeLong(maxAlarmId);
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException
    {
        // Replaces any earlier value with the next long in the buffer.
        maxAlarmId = buffer.getLong();
    }

    @Override
    public byte getDataType()
    {
        return Constant.PDST_READY_INFO;
    }

    public long getMaxAlarmId()
    {
        return maxAlarmId;
    }

    public void setMaxAlarmId(long maxAlarmId)
    {
        this.maxAlarmId = maxAlarmId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ReadyInfo other = (ReadyInfo)obj;
        if (maxAlarmId != other.maxAlarmId)
            return false;
        return true;
    }
}
