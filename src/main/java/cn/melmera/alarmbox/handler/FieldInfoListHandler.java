package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.endpoint.FieldInfoList;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldInfoListHandler extends TypeHandler{

    private static final Logger LOGGER = LoggerFactory.getLogger(FieldInfoListHandler.class);
    
    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) {
        Result result = new Result();
        result.setLastDataType(this.getType());
        if(endpoint.getType() == 1 && AlarmNumListHandler.class.getSimpleName().equals(endpoint.getValue("current_handler_name"))){
            
            FieldInfoList fieldInfoList = new FieldInfoList();
            try {
                fieldInfoList.readFromBuffer(new Buffer(protocol.getData(), 0, protocol.getData().length, false));
            } catch (IOException e) {
                LOGGER.warn("\u89e3\u6790\u51fa\u9519", e);
                return socketSend( endpoint, result ,  (byte) 2, "\u89e3\u6790\u5305\u51fa\u9519");
            }
         
            endpoint.addValue("field_name_list", fieldInfoList.getFieldNameList());
            endpoint.addValue("current_handler_name", this.getClass().getSimpleName());
            result.setStatus((byte) 0);
            server.getDispatchor().add(endpoint, result, null, (byte)3);
            return 1;
        }else{
            result.setContent1("你不是终端或交互顺序出错");
            result.setStatus((byte) 1);
            server.getDispatchor().add(endpoint, result, null, (byte)3);
            return 2;
        }
    }
    
    public byte getType() {
        return -124;
    }
}
