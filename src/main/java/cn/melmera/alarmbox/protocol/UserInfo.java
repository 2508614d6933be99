/*
 * Describes a connected user by name and a type byte, and only those two are serialized.
 * lastConnectedTime is kept locally and excluded from both the wire form and equals.
 */
package cn.melmera.alarmbox.protocol;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.util.Buffer;
import cn.melmera.alarmbox.util.StringUtil;

import java.io.IOException;

public class UserInfo implements DataStruct {

    public static final byte UT_SIMPLE  = 1; // 简单连接的user
    public static final byte UT_MONITOR = 0;//表示中断信息监控机

    String                   name            = null;
    
    /**
     * Defaults to 0, which equals UT_MONITOR, so a newly built UserInfo reports isMonitor true
     * until setUserType is called.
     */
    byte                     userType        = 0;
    
    String                   lastConnectedTime = null;

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public byte getUserType() {
        return userType;
    }

    public void setUserType(byte userType) {
        this.userType = userType;
    }

    /**
     * Writes the name and then the type; readFromBuffer reads them in the same order.
     */
    @Override
    public void writeToBuffer(Buffer buffer) {
        buffer.writeString(name);
        buffer.writeByte(userType);
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException {
        name = buffer.getString();
        userType = buffer.getByte();
    }

    /**
     * The name is compared through StringUtil.equals, and both the type and the name must match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserInfo) {
            UserInfo auth = (UserInfo) obj;
            if (userType == auth.userType && StringUtil.equals(name, auth.name)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public String getLastConnectedTime() {
        return lastConnectedTime;
    }


    public void setLastConnectedTime(String lastConnectedTime) {
        this.lastConnectedTime = lastConnectedTime;
    }


    @Override
    public byte getDataType() {
        return Constant.PDST_USER_INFO;
    }

    public boolean isSimple() {
        if (userType == UT_SIMPLE)
            return true;
        return false;
    }

    /**
     * Any type byte other than 0 and 1 makes both isSimple and isMonitor return false.
     */
    public boolean isMonitor() {
        if (userType == UT_MONITOR)
            return true;
        return false;
    }

}
