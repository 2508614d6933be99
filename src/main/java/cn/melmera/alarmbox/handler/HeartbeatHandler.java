/*
 * Answers each heartbeat packet with a new Heartbeat sent back to the same endpoint over the
 * socket; it does no role check and no parsing.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Heartbeat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatHandler extends TypeHandler{
    private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatHandler.class);

    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) { 
        
        // It always returns 0, so the caller never receives a failure from this handler.
        server.getDispatchor().add(endpoint, new Heartbeat(), null, Constant.SD_TYPE_SOCKET);
 
        return 0;
    }

    @Override
    public byte getType() {
        return Constant.PDST_HEARTBEAT;
    }

}
