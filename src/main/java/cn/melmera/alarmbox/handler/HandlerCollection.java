/*
 * Routes incoming packets by data type to registered handlers, running each one on the server's
 * thread pool. Handlers are kept in a map keyed by type byte. The server reference is given to a
 * handler when it is added and again to all handlers when setServer is called, so either call
 * order works.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.Handler;
import cn.melmera.alarmbox.Server;
import cn.melmera.alarmbox.protocol.DataPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerCollection implements Handler{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(HandlerCollection.class);
    
    /**
     * One handler per type byte; adding a second handler for the same type replaces the first.
     */
    private Map<Byte, Handler> handlerMap = null;

    private Server server = null;
    
    public HandlerCollection(){
        handlerMap = new HashMap<Byte, Handler>(16);
    }
    
    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) {
        byte type = protocol.getDataType();
        Handler handler = handlerMap.get(type);
        if(null != handler){
            // HANDLE_OK here means only that the work was queued; the handler's own result is not
            // returned to the caller.
            server.getThreadPool().execute(new Work(handler, protocol, endpoint));
            return HANDLE_OK;
        }else{
            LOGGER.warn("not find handle, handler.type={}", type);
            return HANDLE_FAIL;
        }
    }
    
    /**
     * If the server is not set yet, this passes null, and the later setServer call fills it in.
     */
    public void addHandler(TypeHandler handler){
        handler.setServer(server);
        handlerMap.put(handler.getType(), handler);
    }
    
    @Override
    public void setServer(Server server) {
        this.server = server;
        Iterator<Handler> itr = handlerMap.values().iterator();         
        while(itr.hasNext()){
            itr.next().setServer(server);
        }
    }
    
    /**
     * Carries one packet, its endpoint and the chosen handler into a pool thread.
     */
    private static class Work implements Runnable{
        Handler handler = null;
        DataPacket protocol = null;
        Endpoint endpoint = null;
        
        public Work(Handler handler, DataPacket protocol, Endpoint endpoint){
            this.handler = handler;
            this.protocol = protocol;
            this.endpoint = endpoint;
        }
        
        @Override
        public void run() {
            String name = endpoint.getFullName();
            if(null != name){
                // The pool thread keeps this name after the task ends, so a later task whose
                // endpoint has no full name runs under the previous name.
                Thread.currentThread().setName(name);
            }
            handler.handle(protocol, endpoint);
        }
    }

}
