/*
 * Receives Result packets that endpoints send back and passes them on to a sub-handler chosen by
 * the Result's last data type. The packet is decoded once here to choose a target. The untouched
 * original packet is then handed to that sub-handler. Error results are only logged. setServer
 * passes the server to every registered sub-handler as well as to this handler.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Handler;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultHandler extends TypeHandler{
    private static final Logger LOGGER = LoggerFactory.getLogger(ResultHandler.class);
    
    //handler仓库
    Map<Byte, TypeHandler> handlerMap = new HashMap<Byte, TypeHandler>();
    
    /**
     * Registration happens in the constructor, so the AlarmWindowResultHandler is already in the
     * map when setServer passes the server on.
     */
    public ResultHandler() {
         //alarmwindow的handler
        addHandler(new AlarmWindowResultHandler());
    }
    
    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) {
        Result result = new Result();
        try {
            result.readFromBuffer(new Buffer(protocol.getData(), 0, protocol.getDataLen(), false));
        } catch (IOException e) {
            LOGGER.warn("解析出错", e);
            return socketSend( endpoint, result ,  Result.STATUS_ERROR, "解析包出错");
        }
        
        // An error result is logged and counted as handled, so no sub-handler sees it and no reply
        // is sent.
        if(result.isError()){
            LOGGER.warn(result.toString());
            return HANDLE_OK;
        }
        
        byte type = result.getLastDataType();
        Handler handler = handlerMap.get(type);
        if(null == handler){
            LOGGER.warn("not find handler, type is {}", type);
            return HANDLE_FAIL;
        }
        // The sub-handler receives the raw packet, not the decoded Result, so it must decode the
        // data itself.
        return handler.handle(protocol, endpoint);
    }
    

    public byte getType() {
        return Constant.PDST_RESULT;
    }
    
    /**
     * A handler added after setServer has run does not receive the server, because only setServer
     * passes it to the map's entries.
     */
    public void addHandler(TypeHandler typeHandler){
        handlerMap.put(typeHandler.getType(), typeHandler);
    }
    
    @Override
    public void setServer(Server server){
        super.setServer(server);
        Iterator<TypeHandler> itr = handlerMap.values().iterator(); 
        while(itr.hasNext()){
            itr.next().setServer(server);
        }
        
    }
}
