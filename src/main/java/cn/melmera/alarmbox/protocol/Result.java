/*
 * Carries a reply made of the data type it answers, a status, two int flags and two strings. These
 * are serialized to and from a Buffer in a fixed field order. Reader and writer must list the
 * fields identically so that one can parse the other's output.
 */
package cn.melmera.alarmbox.protocol;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

public class Result implements DataStruct {

    /**
     * Only SUCCESS and ERROR have test methods. FAIL can only be recognized by comparing getStatus
     * against it.
     */
    public static final byte STATUS_SUCCESS = 0; //正确的
    public static final byte STATUS_FAIL    = 1; //逻辑性的错误
    public static final byte STATUS_ERROR   = 2; //真正的error

    /**
     * Data type of the request this result answers. It defaults to 0, as status does, so a freshly
     * built Result reports success.
     */
    byte                     lastDataType   = 0;
    byte                     status         = 0;
    int                      flag1          = 0;
    int                      flag2          = 0;
    String                   content1       = null;
    String                   content2       = null;

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte statue) {
        this.status = statue;
    }

    public int getFlag1() {
        return flag1;
    }

    public void setFlag1(int flag1) {
        this.flag1 = flag1;
    }

    public int getFlag2() {
        return flag2;
    }

    public void setFlag2(int flag2) {
        this.flag2 = flag2;
    }

    public String getContent2() {
        return content2;
    }

    public void setContent2(String content2) {
        this.content2 = content2;
    }

    public String getContent1() {
        return content1;
    }

    public void setContent1(String content) {
        this.content1 = content;
    }

    public byte getLastDataType() {
        return lastDataType;
    }

    public void setLastDataType(byte lastDataType) {
        this.lastDataType = lastDataType;
    }

    /**
     * The field order here must match readFromBuffer exactly: byte, byte, int, int, string,
     * string. Adding a field means changing both methods at the same position.
     */
    @Override
    public void writeToBuffer(Buffer buffer) {
        buffer.writeByte(getLastDataType());
        buffer.writeByte(getStatus());
        buffer.writeInt(getFlag1());
        buffer.writeInt(getFlag2());
        buffer.writeString(getContent1());
        buffer.writeString(getContent2());
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException {
        setLastDataType(buffer.getByte());
        setStatus(buffer.getByte());
        setFlag1(buffer.getInt());
        setFlag2(buffer.getInt());
        setContent1(buffer.getString());
        setContent2(buffer.getString());

    }

    @Override
    public byte getDataType() {
        return Constant.PDST_RESULT;
    }

    /**
     * A null string is equal only to null; otherwise the strings are compared with String.equals.
     * All six fields must match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Result)) {
            return false;
        }
        Result other = (Result) obj;
        if (content1 == null) {
            if (other.content1 != null) {
                return false;
            }
        } else if (!content1.equals(other.content1)) {
            return false;
        }
        if (content2 == null) {
            if (other.content2 != null) {
                return false;
            }
        } else if (!content2.equals(other.content2)) {
            return false;
        }
        if (flag1 != other.flag1) {
            return false;
        }
        if (flag2 != other.flag2) {
            return false;
        }
        if (lastDataType != other.lastDataType) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for status 0 only. FAIL, ERROR or any other byte gives false.
     */
    public boolean isSuccessful() {
        if (getStatus() == STATUS_SUCCESS) {
            return true;
        }
        return false;
    }

    public boolean isError() {
        if (getStatus() == STATUS_ERROR) {
            return true;
        }
        return false;
    }

    /**
     * Shows only the two content strings, separated by a carriage return. Status and flags are
     * left out.
     */
    @Override
    public String toString() {
        return "result-content1:" + getContent1() + "\r content2:" + getContent2();
    }
}
