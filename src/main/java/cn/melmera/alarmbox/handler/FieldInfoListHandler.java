/*
 * Accepts a consumer's list of field names, but only directly after the AlarmNumListHandler step,
 * as shown by the endpoint's current-handler marker. It stores the decoded names on the endpoint
 * and advances the marker to this handler. The next handler in the sequence can therefore check
 * that this step happened.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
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
        // The sequence check compares simple class names, so renaming AlarmNumListHandler changes
        // which endpoints pass.
        if(endpoint.getType() == Endpoint.TYPE_CONSUMER && AlarmNumListHandler.class.getSimpleName().equals(endpoint.getValue(Constant.EPVN_CURRENT_HANDLER))){
            
            FieldInfoList fieldInfoList = new FieldInfoList();
            try {
                // The buffer spans the whole data array (getData().length), not getDataLen().
                fieldInfoList.readFromBuffer(new Buffer(protocol.getData(), 0, protocol.getData().length, false));
            } catch (IOException e) {
                LOGGER.warn("解析出错", e);
                return socketSend( endpoint, result ,  Result.STATUS_ERROR, "解析包出错");
            }
         
            // The field-name list is stored before the marker moves, so any step that sees this
            // marker also finds the list.
            endpoint.addValue(Constant.EPVN_FIELD_NAME_LIST, fieldInfoList.getFieldNameList());
            endpoint.addValue(Constant.EPVN_CURRENT_HANDLER, this.getClass().getSimpleName());
            result.setStatus(Result.STATUS_SUCCESS);
            server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
            return HANDLE_OK;
        }else{
            result.setContent1("你不是终端或交互顺序出错");
            result.setStatus(Result.STATUS_FAIL);
            server.getDispatchor().add(endpoint, result, null, Constant.SD_TYPE_SOCKET);
            return HANDLE_FAIL;
        }
    }
    
    public byte getType() {
        return Constant.PDST_FIELD_INFO_LIST;
    }
}
