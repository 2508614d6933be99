/*
 * Implements version 0 of the packet format, where the header carries both reserved longs
 * unchanged and the payload is sent as-is. parseData keeps the bytes read by
 * DataPacket.getInstance as they are. write emits the 22-byte header followed by the payload, in
 * the field order listed above.
 */
package cn.melmera.alarmbox.protocol;

import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 数据包 协议-V0
 * 4-byte totalLen;//总长度
 *
 * 1-byte version;//版本号
 *
 * 8-byte reservedBit1;//保留位1，用于保存压缩状态等基础标示
 *
 * 8-byte reservedBit2;//保留位2，可作为扩展使用
 *
 * 1-byte dataType;//数据类型（dataType与data 决定是否需要解压等功能）
 *
 * byte[] data;//数据
 *
 */
public class DataPacketV0 extends DataPacket {

    
    public static final byte VERSION = 0;// 当前版本号
    
    private long reservedBit1 = 0; //保留位

    private long reservedBit2 = 0; //保留位

    public DataPacketV0() {

    }

    @Override
    public byte getVersion() {
        return VERSION;
    }

    @Override
    public long getReservedBit1() {
        return reservedBit1;
    }

    @Override
    public void setReservedBit1(long reservedBit1) {
        this.reservedBit1 = reservedBit1;
    }

    @Override
    public long getReservedBit2() {
        return reservedBit2;
    }

    @Override
    public void setReservedBit2(long reservedBit2) {
        this.reservedBit2 = reservedBit2;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        // The buffer is sized to the full packet, so totalLen is 22 plus the payload length. A
        // null payload gives a totalLen of 22 and no payload bytes.
        Buffer bout = new Buffer(getTotalLen());
        bout.writeInt(getTotalLen());
        bout.writeByte(VERSION);
        bout.writeLong(reservedBit1);
        bout.writeLong(reservedBit2);
        bout.writeByte(getDataType());
        if (getData() != null) {
            bout.writeBytes(getData(), 0, getDataLen());
        }
        bout.writeTo(outputStream, BUFFER_SIZE);
    }

    /**
     * Equality covers the total length, both reserved longs and the payload contents. The dataType
     * is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataPacketV0) {
            DataPacketV0 dataPacketV1 = (DataPacketV0) obj;
            if (this.getTotalLen() == dataPacketV1.getTotalLen()
                    && this.reservedBit1 == dataPacketV1.reservedBit1
                        && this.reservedBit2 == dataPacketV1.reservedBit2
                            && Arrays.equals(this.getData(), dataPacketV1.getData())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * This version has no checksum or decompression step, so the received array is stored directly
     * as the payload.
     */
    protected void parseData(byte[] data) throws IOException {
        setData(data);
    }

    protected int getHeadLen() {
        return BASE_HEAD_LEN;
    }
}
