/*
 * Frames typed payloads as length-prefixed packets on a byte stream, with the header layout chosen
 * by a one-byte version. Reading goes through getInstance(InputStream). It reads the fixed 22-byte
 * header, creates the subclass registered for the version byte, sets the reserved fields and data
 * type, then passes the payload to that subclass's parseData. Writing goes the other way:
 * setDataStruct serializes a DataStruct into the data array, and the subclass's write emits the
 * header and payload.
 */
package cn.melmera.alarmbox.protocol;

import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * 数据包协议
 */
public abstract class DataPacket {

    /**
     * 输出缓冲大小
     */
    public static final int   BUFFER_SIZE  = Integer.valueOf(System.getProperty("dataPacket_BUFFER_SIZE", "8192"));
    /**
     * 数据最大长度
     */
    public static final int   MAX_DATA_LEN  = Integer.valueOf(System.getProperty("dataPacket_MAX_DATA_LEN", "16777216"));
    /**
     * 头部长度
     */
    public static final int   BASE_HEAD_LEN  = 22;

    /**
     * Maps each version byte to its packet class. getInstance(byte) creates the instance by
     * reflection, so every registered class needs an accessible no-argument constructor.
     */
    private static final Map<Byte, Class> map = new TreeMap<Byte, Class>();
    static {
        map.put(DataPacketV0.VERSION, DataPacketV0.class);
        map.put(DataPacketV1.VERSION, DataPacketV1.class);
    }

    public static DataPacket getInstance(byte version) {
        Class clazz = map.get(version);
        if (clazz == null) {
            return null;
        }
        try {
            return (DataPacket) clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blocks until the whole header and payload have been read. Example: a totalLen of 30 leaves
     * 30 - 22 = 8 payload bytes. A totalLen below 22, or a payload longer than MAX_DATA_LEN,
     * throws before any payload byte is read.
     */
    public static DataPacket getInstance(InputStream inputStream) throws IOException {
        byte[] bytes = new byte[BASE_HEAD_LEN];
        //只读进指定长度的数据
        read(bytes.length, bytes, 0, inputStream);

        Buffer buffer = new Buffer(bytes, 0, bytes.length, false);
        int totalLen = buffer.getInt();
        byte version = buffer.getByte();
        long reservedBit1 = buffer.getLong();
        long reservedBit2 = buffer.getLong();
        byte dataType = buffer.getByte();

        DataPacket dataPacket = DataPacket.getInstance(version);
        if (dataPacket == null) {
            throw new IOException("version=" + version + "无法找到相应的版本号");
        }

        int dataLen = totalLen - bytes.length;

        if (dataLen < 0) {
            throw new IOException("dataLen < 0");
        }
        if (dataLen > MAX_DATA_LEN) {
            throw new IOException("dataLen > " + MAX_DATA_LEN);
        }

        byte[] data = new byte[totalLen - bytes.length];
        int total = data.length;
        read(total, data, 0, inputStream);

        // The reserved fields and data type must be set before parseData, because V1 takes its
        // check code, compressed flag and decompressed length from them.
        dataPacket.setReservedBit1(reservedBit1);
        dataPacket.setReservedBit2(reservedBit2);
        dataPacket.setDataType(dataType);
        dataPacket.parseData(data);
        return dataPacket;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested. A negative return
     * means end of stream and throws, so a partly filled array is never returned. A total of 0
     * reads nothing.
     */
    static void read(int total, byte[] data, int offset, InputStream dataInputStream) throws IOException {
        int readLen = 0;
        int len = 0;
        while (readLen < total) {
            //只读进指定长度的数据
            len = dataInputStream.read(data, offset + readLen, total - readLen);
            if (len < 0) {
                throw new IOException(" len < 0  exception");
            }
            readLen += len;
        }
    }

    private byte   dataType = 0; //具体数据类型

    private byte[] data     = null;

    public int getTotalLen() {
        return getHeadLen() + getDataLen();
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataStruct(DataStruct dataStruct) throws IOException {
        this.dataType = dataStruct.getDataType();
        Buffer buffer = new Buffer(128);
        dataStruct.writeToBuffer(buffer);
        setData(buffer.toBytes());
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLen() {
        return data == null ? 0 : data.length;
    }

    public void setData(byte[] data) throws IOException {
        this.data = data;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public abstract byte getVersion();

    public abstract long getReservedBit1();

    public abstract void setReservedBit1(long reservedBit1);

    public abstract long getReservedBit2();

    public abstract void setReservedBit2(long reservedBit2);

    protected abstract void parseData(byte[] data) throws IOException;

    public abstract void write(OutputStream outputStream) throws IOException;

    protected abstract int getHeadLen();
}
