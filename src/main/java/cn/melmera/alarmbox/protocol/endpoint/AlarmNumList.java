/*
 * Carries three alarm counts, serious, medium and slight, as consecutive ints in that order, and
 * readFromBuffer consumes them in the same order. equals compares all three counts, and toString
 * prints them as labelled pairs.
 */
package cn.melmera.alarmbox.protocol.endpoint;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

public class AlarmNumList implements DataStruct
{
    private int seriousNum = 0;

    private int mediumNum = 0;

    private int slightNum = 0;

    public int getSeriousNum()
    {
        return seriousNum;
    }

    public void setSeriousNum(int seriousNum)
    {
        this.seriousNum = seriousNum;
    }

    public int getMediumNum()
    {
        return mediumNum;
    }

    public void setMediumNum(int mediumNum)
    {
        this.mediumNum = mediumNum;
    }

    public int getSlightNum()
    {
        return slightNum;
    }

    public void setSlightNum(int slightNum)
    {
        this.slightNum = slightNum;
    }

    /**
     * The write order here defines the wire layout, and readFromBuffer must match it: serious,
     * medium, slight.
     */
    public void writeToBuffer(Buffer buffer)
    {
        buffer.writeInt(getSeriousNum());
        buffer.writeInt(getMediumNum());
        buffer.writeInt(getSlightNum());
    }

    /**
     * Example: ints 5, 2, 0 in the buffer set seriousNum 5, mediumNum 2 and slightNum 0.
     */
    public void readFromBuffer(Buffer buffer) throws IOException
    {
        setSeriousNum(buffer.getInt());
        setMediumNum(buffer.getInt());
        setSlightNum(buffer.getInt());
    }

    public byte getDataType()
    {
        return Constant.PDST_ALARM_NUM_LIST;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        AlarmNumList other = (AlarmNumList)obj;
        if (mediumNum != other.mediumNum)
        {
            return false;
        }
        if (seriousNum != other.seriousNum)
        {
            return false;
        }
        if (slightNum != other.slightNum)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // For counts 5, 2 and 0 this builds "seriousNum:5 mediumNum:2 slightNum:0".
        StringBuilder sb = new StringBuilder();
        sb.append("seriousNum:");
        sb.append(seriousNum);
        sb.append(" ");

        sb.append("mediumNum:");
        sb.append(mediumNum);
        sb.append(" ");

        sb.append("slightNum:");
        sb.append(slightNum);

        return sb.toString();
    }
}
