package cn.melmera.alarmbox;

import cn.melmera.alarmbox.protocol.DataPacket;

/**
 * 消息处理类
 */
public interface Handler {

    /**
     * 处理成功标识
     */
    public final static int HANDLE_OK = 1;

    /**
     * 处理失败标识
     */
    public final static int HANDLE_FAIL = 2;

    /**
     * 处理相关动作
     * 
     * @param dp 数据包
     * @param ep 监控端点抽象类
     * @return 不定,根据具体协议处理后返回的标识
     */
    public abstract int handle(DataPacket dp, Endpoint ep);

    /**
     * 设置内核对象
     * 
     * @param server
     */
    public abstract void setServer(Server server);

}
