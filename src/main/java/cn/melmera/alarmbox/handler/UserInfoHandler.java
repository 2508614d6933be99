package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Endpoint;
import cn.melmera.alarmbox.db.dao.DaoFactory;
import cn.melmera.alarmbox.db.dao.ExtraDao;
import cn.melmera.alarmbox.protocol.DataPacket;
import cn.melmera.alarmbox.protocol.Result;
import cn.melmera.alarmbox.protocol.UserInfo;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户验证的handler
 * 直接查询数据库做验证
 *
 */
public class UserInfoHandler extends TypeHandler{
    private static final Logger LOGGER = LoggerFactory.getLogger(UserInfoHandler.class);
    
    @Override
    public int handle(DataPacket protocol, Endpoint endpoint) {
        UserInfo userInfo = null;
        DaoFactory daoFactory = server.getDaoFactory();
        ExtraDao otherDao = daoFactory.getOtherDao();
        userInfo = new UserInfo();
        try {
            userInfo.readFromBuffer(new Buffer(protocol.getData(), 0, protocol.getData().length, false));
        } catch (IOException e) {
            LOGGER.warn("解析出错", e);
            socketDispatchor(endpoint, "解析出错",(byte) 2);
            return 2;
        }
        
        if(!userInfo.isMonitor()){ //如果不是监控的认证的话
            if(!userInfo.isSimple()){
                LOGGER.debug("命令不对");
                socketDispatchor(endpoint, "命令不对",(byte) 2);
                return 2;
            }
            if(!otherDao.validUser(userInfo.getName())){
                String message = "不存在用户名";
                LOGGER.debug(message + "{}", userInfo.getName());
                socketDispatchor(endpoint, message, (byte) 2);
                return 2;
            }
        }
        
        
        if(!endpoint.isAlive()){
            LOGGER.debug("{} 已经断开，无法通过验证", endpoint.getFullName());
            endpoint.close();
            return 2;
        }
        endpoint.setUserInfo(userInfo);
        endpoint.addValue("current_handler_name", this.getClass().getSimpleName());
        server.addEndpoint(endpoint);
        LOGGER.debug("{} 通过验证", endpoint.getFullName());
        
        socketDispatchor(endpoint, "", (byte) 0);
        return 1;
    }

    public void socketDispatchor(Endpoint endpoint, String content, byte statue){
        Result dataStruct = new Result();
        dataStruct.setContent1(content);
        dataStruct.setStatus(statue);
        dataStruct.setLastDataType((getType()));
        boolean wantClose = statue == 0? false:true;
        server.getDispatchor().add(endpoint, dataStruct, null, (byte)3, wantClose);
    }
    
    public byte getType() {
        return 1;
    }
}
