/*
 * Has no payload: both buffer methods do nothing, so this struct consists only of its type code.
 */
package cn.melmera.alarmbox.protocol.endpoint;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

public class RequestNumList implements DataStruct
{
    @Override
    public void writeToBuffer(Buffer buffer)
    {

    }

    @Override
    public void readFromBuffer(Buffer buffer)
    {

    }

    @Override
    public byte getDataType()
    {
        return Constant.PDST_REQUEST_NUM_LIST;
    }
}
