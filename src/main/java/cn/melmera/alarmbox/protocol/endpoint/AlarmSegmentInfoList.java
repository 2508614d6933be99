/*
 * Encodes a table of alarm rows whose column names travel with the data: an int name count and the
 * names, an int row count, then per row a long alarm ID and one value per name, and last a msg
 * string. Each name is resolved through alarmTableMapping to a Column that encodes or decodes its
 * value. So both sides need an equivalent mapping set before a call, even though the names are
 * read from the stream. A row is a List<Object> of size names + 1 whose first element is the Long
 * ID.
 */
package cn.melmera.alarmbox.protocol.endpoint;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;
import cn.melmera.alarmbox.util.TableMappingCfg.Column;
import cn.melmera.alarmbox.util.TableMappingCfg.TableMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmSegmentInfoList implements DataStruct
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmSegmentInfoList.class);

    public static final byte TYPE = Constant.PDST_SEGMENT_INFO_LIST;

    public static final String MSG_CONFIG = "1";
    public static final String MSG_CLEAN  = "2";

    /**
     * Starts empty; readFromBuffer appends the names it reads, so names and row values only line
     * up when a reading instance starts with an empty list.
     */
    private List<String> fieldNameList = new ArrayList<String>();

    /**
     * Each entry is one row: index 0 holds the Long alarm ID and index j + 1 holds the value for
     * fieldNameList.get(j).
     */
    private List<List<Object>> segments = new ArrayList<List<Object>>();

    private TableMapping alarmTableMapping = null;
    
    private String msg = null;

    public void setAlarmTableMapping(TableMapping alarmFieldInfoMap)
    {
        this.alarmTableMapping = alarmFieldInfoMap;
    }

    public TableMapping getAlarmTableMapping()
    {
        return alarmTableMapping;
    }

    public List<String> getFieldNames()
    {
        return fieldNameList;
    }

    public void setFieldNames(List<String> fieldNames)
    {
        this.fieldNameList = fieldNames;
    }

    public List<List<Object>> getSegments()
    {
        return segments;
    }

    public void setSegments(List<List<Object>> segments)
    {
        this.segments = segments;
    }
    
    public void addSegment(List<Object> segment)
    {
        segments.add(segment);
    }

    @Override
    public void writeToBuffer(Buffer buffer) throws IOException
    {
        if ((null == fieldNameList) || (null == alarmTableMapping))
        {
            throw new IOException("fieldNameList == null || alarmTableMapping == null");
        }

        // Names go out before any row, so the reader can rebuild the column order before it
        // decodes values.
        buffer.writeInt(fieldNameList.size());
        for (int i = 0; i < fieldNameList.size(); i++)
        {
            buffer.writeString(fieldNameList.get(i));
        }

        //输出分段数据
        int size = (null == segments) ? 0 : segments.size();
        // A null segments list is written as a count of 0.
        buffer.writeInt(size);
        for (int i = 0; i < size; i++)
        {
            List<Object> record = segments.get(i);
            // Example: with names [level, text], each row must look like [42L, levelValue,
            // textValue]; a size other than 3 or a non-Long first element stops the write, after
            // any earlier rows are already in the buffer.
            if ((record.size() != fieldNameList.size() + 1) || !(record.get(0) instanceof Long))
            {
                throw new IOException("个数不对");
            }

            //告警ID
            buffer.writeLong((Long)record.get(0));

            //转义字段
            for (int j = 0; j < fieldNameList.size(); j++)
            {
                String fieldName = fieldNameList.get(j);
                // Resolved for every row and name; a name missing from the mapping aborts with an
                // IOException.
                Column info = alarmTableMapping.getColumn(fieldName);
                if (null == info)
                {
                    LOGGER.warn("{} not find", fieldName);
                    throw new IOException("alarmFieldInfo == null");
                }

                try
                {
                    // Offset by one because index 0 holds the ID.
                    info.write(buffer, record.get(j + 1));
                }
                catch (IOException e)
                {
                    throw new IOException(fieldName + "解析出错", e);
                }
            }
        }
        
        //附加消息
        buffer.writeString(this.msg);
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException
    {
        if ((null == fieldNameList) || (null == alarmTableMapping))
        {
            throw new IOException("fieldNameList == null || alarmTableMapping == null");
        }

        // The count from the stream drives both loops; get(j) reads the j-th name only when the
        // list was empty before this call.
        int fieldNameSize = buffer.getInt();
        for (int i = 0; i < fieldNameSize; i++)
        {
            fieldNameList.add(buffer.getString());
        }

        int segmentSize = buffer.getInt();
        for (int i = 0; i < segmentSize; i++)
        {
            // Capacity for the ID plus one value per name.
            List<Object> record = new ArrayList<Object>(fieldNameSize + 1);

            //告警ID
            record.add(buffer.getLong());

            //转义字段
            for (int j = 0; j < fieldNameSize; j++)
            {
                String fieldName = fieldNameList.get(j);
                Column info = alarmTableMapping.getColumn(fieldName);
                if (null == info)
                {
                    LOGGER.warn("{} not find", fieldName);
                    throw new IOException("alarmFieldInfo == null");
                }

                try
                {
                    record.add(info.read(buffer));
                }
                catch (IOException e)
                {
                    throw new IOException(fieldName + "解析出错", e);
                }
            }
            segments.add(record);
        }
        
        //获取附加消息
        this.msg = buffer.getString();
    }

    @Override
    public byte getDataType()
    {
        return TYPE;
    }

    /**
     * Equal only if mapping, names, msg and rows all match; rows compare through List.equals, so
     * values compare element by element.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AlarmSegmentInfoList other = (AlarmSegmentInfoList)obj;
        if (alarmTableMapping == null)
        {
            if (other.alarmTableMapping != null)
                return false;
        }
        else if (!alarmTableMapping.equals(other.alarmTableMapping))
            return false;
        if (fieldNameList == null)
        {
            if (other.fieldNameList != null)
                return false;
        }
        else if (!fieldNameList.equals(other.fieldNameList))
            return false;
        if (this.msg == null)
        {
            if (other.msg != null)
                return false;
        }
        else if (!this.msg.equals(other.msg))
            return false;
        if (segments == null)
        {
            if (other.segments != null)
                return false;
        }
        else if (!segments.equals(other.segments))
            return false;
        return true;
    }
    
    public String getMsg() 
    {
        return this.msg;
    }
    
    public void setMsg(String msg)
    {
        this.msg = msg;
    }

	/**
	 * Case-insensitive search of the names for "alarm_state"; gives false for a null or empty
	 * list.
	 */
	public boolean containAlarmState() {
		for(int i=0;i<this.getFieldNameListSize();i++)
		{
			if("alarm_state".equalsIgnoreCase(fieldNameList.get(i)) )
			{
				return true;
			}
		}
		return false;
	}

	public int getFieldNameListSize() {
		// A null list counts as zero names.
		return this.fieldNameList == null?0:this.fieldNameList.size();
	}
}
