/*
 * Holds an ordered list of field names and encodes it as an int count followed by each name as a
 * string. Reading appends names in stream order through addFieldName. equals compares only the
 * name lists, so order matters.
 */
package cn.melmera.alarmbox.protocol.endpoint;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FieldInfoList implements DataStruct
{
    /**
     * readFromBuffer appends here, so reading into a non-empty instance keeps the old names in
     * front of the new ones.
     */
    private List<String> fieldNameList = new ArrayList<String>();

    public FieldInfoList()
    {
    }

    public void addFieldName(String fieldIndex)
    {
        fieldNameList.add(fieldIndex);
    }

    public int getFieldNameNum()
    {
        return fieldNameList.size();
    }

    public Iterator<String> iterator()
    {
        return fieldNameList.iterator();
    }

    public List<String> getFieldNameList()
    {
        return fieldNameList;
    }

    @Override
    public void writeToBuffer(Buffer buffer)
    {
        // A null list yields a count of 0 and no strings.
        int size = (null == fieldNameList) ? 0 : fieldNameList.size();
        buffer.writeInt(size);
        for (int i = 0; i < size; i++)
        {
            buffer.writeString(fieldNameList.get(i));
        }
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException
    {
        // Example: a count of 2 followed by "a" and "b" adds "a", then "b".
        int size = buffer.getInt();

        for (int i = 0; i < size; i++)
        {
            addFieldName(buffer.getString());
        }
    }

    @Override
    public byte getDataType()
    {
        return Constant.PDST_FIELD_INFO_LIST;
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
        FieldInfoList other = (FieldInfoList)obj;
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
