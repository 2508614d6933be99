/*
 * Serializes a list of Alarm beans to and from a Buffer as a flag byte, an int count and then, for
 * each alarm, one value per field name in fieldNameList order. Each name is looked up in
 * alarmTableMapping to get a Column, which gives the bean property used with BeanUtil's reflective
 * getter or setter and encodes or decodes the value itself. Field names are not written to the
 * stream, so writer and reader must be given the same fieldNameList and an equivalent mapping
 * before either method runs. Both methods throw IOException if either of them is null.
 */
package cn.melmera.alarmbox.protocol.endpoint;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.BeanUtil;
import cn.melmera.alarmbox.util.Buffer;
import cn.melmera.alarmbox.util.TableMappingCfg.Column;
import cn.melmera.alarmbox.util.TableMappingCfg.TableMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmInfoList implements DataStruct
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmInfoList.class);

    /**
     * Wire values for the bHad flag; on reading, only a byte equal to 1 gives true.
     */
    private static final byte BHAD_HAD = 1;

    private static final byte BHAD_UNHAD = 0;

    /**
     * Names of the columns to transfer, in wire order; both read and write need it.
     */
    private List<String> fieldNameList = null;

    private TableMapping alarmTableMapping = null;

    /**
     * Starts as an empty list; readFromBuffer appends decoded alarms to whatever it already holds.
     */
    private List<Alarm> alarmList = new ArrayList<Alarm>();

    /**
     * Sent as the first byte of the encoded form; this class only carries it and does not act on
     * it.
     */
    private boolean bHad = false;

    public List<String> getFieldNameList()
    {
        return fieldNameList;
    }

    public void setFieldNameList(List<String> fieldINameList)
    {
        this.fieldNameList = fieldINameList;
    }

    public TableMapping getAlarmTableMapping()
    {
        return alarmTableMapping;
    }

    public void setAlarmTableMapping(TableMapping alarmFieldInfoMap)
    {
        this.alarmTableMapping = alarmFieldInfoMap;
    }

    public List<Alarm> getAlarmList()
    {
        return alarmList;
    }

    public void setAlarmList(List<Alarm> alarmList)
    {
        this.alarmList = alarmList;
    }

    public void addAlarm(Alarm alarm)
    {
        alarmList.add(alarm);
    }

    @Override
    public void writeToBuffer(Buffer buffer) throws IOException
    {
        Alarm alarm = null;
        Column alarmFieldInfo = null;
        if (null == fieldNameList || null == alarmTableMapping)
        {
            throw new IOException("fieldNameList == null || alarmTableMapping == null");
        }

        buffer.writeByte(bHad ? BHAD_HAD : BHAD_UNHAD);

        // A null alarmList encodes the same as an empty one: the flag byte, then a count of 0.
        if (null == alarmList)
        {
            buffer.writeInt(0);
            return;
        }

        // Example: two alarms and fieldNameList [x, y] give the flag, count 2, then x1, y1, x2,
        // y2, each encoded by its Column.
        buffer.writeInt(alarmList.size());
        for (int i = 0; i < alarmList.size(); i++)
        {
            alarm = alarmList.get(i);
            for (Iterator<String> itr = fieldNameList.iterator(); itr.hasNext();)
            {
                String fieldName = itr.next();
                // The lookup is repeated for every alarm; an unknown name stops the write partway,
                // after the flag, the count and earlier values are already in the buffer.
                alarmFieldInfo = alarmTableMapping.getColumn(fieldName);
                if (null == alarmFieldInfo)
                {
                    LOGGER.warn("{} not find", fieldName);
                    throw new IOException("alarmFieldInfo == null");
                }

                Object value = null;
                try
                {
                    // Any failure of the reflective getter or the column encoder is rethrown as an
                    // IOException whose message is the property name.
                    value = BeanUtil.runGetMethod(alarm, alarmFieldInfo.getProperty());
                    alarmFieldInfo.write(buffer, value);
                }
                catch (Exception e)
                {
                    throw new IOException(alarmFieldInfo.getProperty(), e);
                }
            }
        }
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException
    {
        Alarm alarm = null;
        Column alarmFieldInfo = null;
        if ((null == fieldNameList) || (null == alarmTableMapping))
        {
            throw new IOException("fieldNameList == null || alarmTableMapping == null");
        }
        // Any byte other than 1 reads as false.
        bHad = (buffer.getByte() == BHAD_HAD);
        // The count is used as read; a count of 0 or less adds no alarms.
        int size = buffer.getInt();
        for (int i = 0; i < size; i++)
        {
            // A fresh Alarm per record; only the listed properties are set, and the rest stay as
            // new Alarm() left them.
            alarm = new Alarm();
            for (Iterator<String> itr = fieldNameList.iterator(); itr.hasNext();)
            {
                String name = itr.next();
                alarmFieldInfo = alarmTableMapping.getColumn(name);
                if (null == alarmFieldInfo)
                {
                    throw new IOException(name + " not find ");
                }

                Object value = null;
                try
                {
                    // Values must come in the same field order the writer used, because the stream
                    // carries no field names.
                    value = alarmFieldInfo.read(buffer);
                    BeanUtil.runSetMethod(alarm, alarmFieldInfo.getProperty(), value);
                }
                catch (Exception e)
                {
                    throw new IOException(alarmFieldInfo.getProperty(), e);
                }
            }
            alarmList.add(alarm);
        }
    }

    @Override
    public byte getDataType()
    {
        return Constant.PDST_ALARM_INFO_LIST;
    }

    public boolean isbHad()
    {
        return bHad;
    }

    public void setbHad(boolean bHad)
    {
        this.bHad = bHad;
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
        AlarmInfoList other = (AlarmInfoList)obj;
        // All four fields take part, so lists with the same alarms but a different mapping, field
        // list or flag are not equal.
        if (alarmTableMapping == null)
        {
            if (other.alarmTableMapping != null)
            {
                return false;
            }
        }
        else if (!alarmTableMapping.equals(other.alarmTableMapping))
        {
            return false;
        }
        if (alarmList == null)
        {
            if (other.alarmList != null)
            {
                return false;
            }
        }
        else if (!alarmList.equals(other.alarmList))
        {
            return false;
        }
        if (bHad != other.bHad)
        {
            return false;
        }
        if (fieldNameList == null)
        {
            if (other.fieldNameList != null)
            {
                return false;
            }
        }
        else if (!fieldNameList.equals(other.fieldNameList))
        {
            return false;
        }
        return true;
    }
}
