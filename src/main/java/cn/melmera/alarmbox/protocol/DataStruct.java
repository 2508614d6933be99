package cn.melmera.alarmbox.protocol;

import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

/**
 * Implementations must read fields in the same order writeToBuffer writes them. getDataType
 * becomes the packet's dataType.
 */
public interface DataStruct {

    /**
     * 将数据填充到buffer内
     * @param buffer
     * @throws IOException
     */
    public void writeToBuffer(Buffer buffer) throws IOException;

    /**
     * 读取buffer
     * @param buffer
     * @throws IOException
     */
    public void readFromBuffer(Buffer buffer) throws IOException;

    /**
     * 数据类型
     */
    public byte getDataType();

}
