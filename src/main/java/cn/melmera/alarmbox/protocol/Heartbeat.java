package cn.melmera.alarmbox.protocol;

import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

public class Heartbeat implements DataStruct {

    private static final byte TYPE = 3;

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
