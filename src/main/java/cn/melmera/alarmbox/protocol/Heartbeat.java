/*
 * Carries no payload: both buffer methods do nothing, so a heartbeat packet consists only of its
 * header and the heartbeat data type.
 */
package cn.melmera.alarmbox.protocol;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

public class Heartbeat implements DataStruct {

    private static final byte TYPE = Constant.PDST_HEARTBEAT;

    @Override
    public void writeToBuffer(Buffer buffer) throws IOException {


    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException {

    }

    @Override
    public byte getDataType() {
        return TYPE;
    }

}
