/*
 * Authenticates an endpoint's user information against the database and registers the endpoint
 * with the server. Monitor logins skip the user checks; other logins must be the simple kind with
 * a user name that the database accepts. A passing endpoint stores its user info, sets its
 * current-handler marker to this handler and is added to the server. The success reply asks to
 * keep the connection; every failure reply asks for it to close.
 */
package cn.melmera.alarmbox.handler;

import cn.melmera.alarmbox.Constant;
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
        ExtraDao extraDao = daoFactory.getExtraDao();
        userInfo = new UserInfo();
        try {
            userInfo.readFromBuffer(new Buffer(protocol.getData(), 0, protocol.getData().length, false));
        } catch (IOException e) {
            LOGGER.warn("解析出错", e);
            socketDispatchor(endpoint, "解析出错",Result.STATUS_ERROR);
            return HANDLE_FAIL;
        }
        
        // Monitors pass with no database check; only non-monitor logins are checked for command
        // form and user name.
        if(!userInfo.isMonitor()){ //如果不是监控的认证的话
            if(!userInfo.isSimple()){
                LOGGER.debug("命令不对");
                socketDispatchor(endpoint, "命令不对",Result.STATUS_ERROR);
                return HANDLE_FAIL;
            }
            // validUser takes the name alone; no other field from the packet is checked here.
            if(!extraDao.validUser(userInfo.getName())){
                String message = "不存在用户名";
                LOGGER.debug(message + "{}", userInfo.getName());
                socketDispatchor(endpoint, message, Result.STATUS_ERROR);
                return HANDLE_FAIL;
            }
        }
        
        
        // A connection that dropped during the checks is closed directly, with no reply, and is
        // never added to the server.
        if(!endpoint.isAlive()){
            LOGGER.debug("{} 已经断开，无法通过验证", endpoint.getFullName());
            endpoint.close();
            return HANDLE_FAIL;
        }
        endpoint.setUserInfo(userInfo);
        // This marker starts the per-endpoint sequence that later handlers check against their own
        // expected predecessor.
        endpoint.addValue(Constant.EPVN_CURRENT_HANDLER, this.getClass().getSimpleName());
        server.addEndpoint(endpoint);
        LOGGER.debug("{} 通过验证", endpoint.getFullName());
        
        socketDispatchor(endpoint, "", Result.STATUS_SUCCESS);
        return HANDLE_OK;
    }

    /**
     * Any status other than STATUS_SUCCESS sets wantClose to true, so both error and fail replies
     * go out with the close flag set.
     */
    public void socketDispatchor(Endpoint endpoint, String content, byte statue){
        Result dataStruct = new Result();
        dataStruct.setContent1(content);
        dataStruct.setStatus(statue);
        dataStruct.setLastDataType(getType());
        boolean wantClose = statue == Result.STATUS_SUCCESS? false:true;
        server.getDispatchor().add(endpoint, dataStruct, null, Constant.SD_TYPE_SOCKET, wantClose);
    }
    
    public byte getType() {
        return Constant.PDST_USER_INFO;
    }
}
