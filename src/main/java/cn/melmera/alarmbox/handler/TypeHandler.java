/*
 * Base class for handlers bound to one packet type byte. It holds the shared Server reference that
 * handlers use for DAOs and the dispatcher. Its socketSend helpers fill in a Result's status and
 * content and queue it for the endpoint.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Handler;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.protocol.Result;

public abstract class TypeHandler implements Handler{
    
    /**
     * Null until setServer is called; handle methods dereference it, so a handler must be given
     * the server before it receives packets.
     */
    protected Server server = null;
    
    abstract public byte getType();
    
    public void setServer(Server server){
        this.server = server;
    }
    
    public Server getServer(){
        return server;
    }
    
    /**
     *发送结果信息给终端
     */
    protected int socketSend(Endpoint endpoint, Result result,  byte status, String content){
        result.setStatus(status);
        result.setContent1(content);
        server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
        // The return is HANDLE_FAIL whatever the status, so callers that send a success reply
        // ignore it and return their own code.
        return HANDLE_FAIL;
    }
    
    /**
     *发送结果信息给终端
     */
    protected int socketSend(Endpoint endpoint, Result result,  byte status, String content1, String content2){
        result.setStatus(status);
        result.setContent1(content1);
        result.setContent2(content2);
        server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
        return HANDLE_FAIL;
    }
}
