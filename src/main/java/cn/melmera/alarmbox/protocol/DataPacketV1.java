/*
 * Implements version 1 of the packet format. On the wire, the place of reservedBit2 holds a CRC32
 * check code and the uncompressed payload length, and the payload is gzipped when asked or when it
 * is larger than 8192 bytes. On read, DataPacket.getInstance first calls setReservedBit2, which
 * splits that header long into check code and length. parseData then verifies the checksum over
 * the received bytes and decompresses them if bit 0 of reservedBit1 is set.
 */
package cn.melmera.alarmbox.protocol;

import cn.melmera.alarmbox.util.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 数据包 协议-V1
 * 4-byte totalLen;//总长度
 *
 * 1-byte version;//版本号
 *
 * 8-byte reservedBit1;//保留位1，用于保存压缩状态等基础标示
 *
 * 4-byte checkCode; //校验码
 *
 * 4-byte decompressLen;//解压后的长度
 *
 * 1-byte dataType;//数据类型（dataType与data 决定是否需要解压等功能）
 *
 * byte[] data;//数据
 */
public class DataPacketV1 extends DataPacket {

    public static final byte VERSION = 1; // 当前版本号

    /**
     * Bit 0 of reservedBit1 marks the payload on the wire as gzip-compressed.
     */
    public static final long RESERVEDBIT1_COMPRESS_BIT = 0x1; // 0x0000000000000001

    private long             reservedBit1                  = 0;                                            //保留位

    private long             reservedBit2                  = 0;                                            //保留位

    private int              checkCode                     = 0;                                            //校验码
    private int              decompressLen                 = 0;                                            //解压后的长度

    public DataPacketV1() {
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

    /**
     * The upper 32 bits become checkCode and the lower 32 bits become decompressLen, matching the
     * two ints that write places where V0 puts reservedBit2.
     */
    @Override
    public void setReservedBit2(long reservedBit2) {
        this.reservedBit2 = reservedBit2;
        this.checkCode = (int) (reservedBit2 >> 32 & 0xFFFFFFFF);
        this.decompressLen = (int) (reservedBit2 & 0xFFFFFFFF);
    }

    /**
     * Example: a 10000-byte payload exceeds 8192, so it is gzipped and the compress bit is set on
     * this object, where it stays set. totalLen becomes the compressed length plus 22, the check
     * code is computed over the compressed bytes, and the length field holds the original 10000.
     */
    @Override
    public void write(OutputStream outputStream) throws IOException {
        byte[] data = getData() == null ? new byte[0] : getData();

        if (wantCompress()) {
            setCompress(); //设置data已压缩标志位
            //压缩数据
            data = compressData(data);
        }

        int totalLen = data.length + getHeadLen();

        Buffer bout = new Buffer(totalLen);
        bout.writeInt(totalLen);
        bout.writeByte(getVersion());
        bout.writeLong(getReservedBit1());
        bout.writeInt(generateCheckNum(data));
        bout.writeInt(getDataLen()); //未解压的长度
        bout.writeByte(getDataType());
        if (data != null) {
            bout.writeBytes(data, 0, data.length);
        }
        bout.writeTo(outputStream, BUFFER_SIZE);
    }

    /**
     * Compares only reservedBit1 and the uncompressed payload. The check code, length field and
     * dataType are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataPacketV1) {
            DataPacketV1 dataPacketV1 = (DataPacketV1) obj;
            if (this.reservedBit1 == dataPacketV1.reservedBit1 && Arrays.equals(this.getData(), dataPacketV1.getData())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The checksum is checked over the bytes as received, before decompression, so it must match
     * what write computed over the compressed form.
     */
    protected void parseData(byte[] data) throws IOException {
        this.checkCode = (int) (reservedBit2 >> 32 & 0xFFFFFFFF);

        if (checkCode != generateCheckNum(data)) {
            throw new IOException("校验码不对");
        }

        if (isCompress()) { //data是压缩过的，需要解压一下
            data = decompressData(data, decompressLen);
        }

        setData(data);
    }

    protected int getHeadLen() {
        return BASE_HEAD_LEN;
    }

    public void setCompress() {
        this.reservedBit1 |= RESERVEDBIT1_COMPRESS_BIT;
    }

    public boolean isCompress() {
        if ((reservedBit1 & RESERVEDBIT1_COMPRESS_BIT) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Non-short-circuit OR of the compress flag and a size test. Payloads of 8192 bytes or less
     * are sent uncompressed unless the flag is already set.
     */
    boolean wantCompress() {
        return isCompress() | (getDataLen() > 8192);
    }

    /**
     * 压缩data数据
     *
     * @param data
     * @return
     * @throws IOException
     */
    byte[] compressData(byte[] data) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut);
        gzipOut.write(data);
        gzipOut.close();
        return byteOut.toByteArray();
    }

    /**
     * 解压压缩data数据
     *
     * @param data
     * @param srcDataLen 源数据的长度
     * @return
     * @throws IOException
     */
    byte[] decompressData(byte[] data, int srcDataLen) throws IOException {
        if (srcDataLen < 0 || srcDataLen > MAX_DATA_LEN) {
            throw new IOException("decompressLen=" + srcDataLen);
        }
        GZIPInputStream zipInput = new GZIPInputStream(new ByteArrayInputStream(data));
        byte[] srcData = new byte[srcDataLen];

        try {
            read(srcDataLen, srcData, 0, zipInput);
        } finally {
            zipInput.close();
        }
        return srcData;
    }

    /**
     * 根据crc32算法生成校验码
     * @param data
     * @return
     */
    int generateCheckNum(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return (int) crc32.getValue();
    }
}
