package cn.melmera.alarmbox;

import cn.melmera.alarmbox.protocol.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通信端点
 */
public interface Endpoint {
    /**
     * 监控或被监控端点类型
     */
    public final static int TYPE_MONITOR = 0;

    /**
     * 监控且能处理端点的类型
     */
    public final static int TYPE_CONSUMER = 1;

    /**
     * 获取输入流
     * 
     * @return
     * @throws IOException
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * 获取输出流
     * 
     * @return
     * @throws IOException
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * 是否处于存活状态
     * 
     * @return
     */
    public abstract boolean isAlive();

    /**
     * 关闭连接
     * 
     * @return
     */
    public abstract boolean close();

    /**
     * Remote host address of the connection, as returned by the implementation.
     */
    public abstract String getHostAddress();

    /**
     * 获取端点名
     * 
     * @return
     */
    public abstract String getName();

    /**
     * Several endpoints can share the name from getName; Endpointable looks endpoints up by this
     * full name and lists full names per name.
     */
    public abstract String getFullName();

    /**
     * 设置用户信息
     * 
     * @param u
     */
    public abstract void setUserInfo(UserInfo u);

    /**
     * 获取端点类型
     * 
     * @return
     */
    public abstract int getType();

    /**
     * 获取端点变量值
     * 
     * @param key
     * @return
     */
    public abstract Object getValue(String key);

    /**
     * 添加端点变量
     * 
     * @param key
     * @param value
     */
    public abstract void addValue(String key, Object value);

    /**
     * 移除端点变量
     * 
     * @param key
     * @return
     */
    public abstract Object removeValue(String key);

    /**
     * 设置端点集合管理者
     * 
     * @param endpointable
     */
    public abstract void setEndpointable(Endpointable endpointable);

    /**
     * 获取协议的版本
     * 
     * @return
     */
    public abstract byte getProtocolVersion();

    /**
     * 设置协议的版本
     * 
     * @param protocolVersion
     */
    public abstract void setProtocolVersion(byte protocolVersion);

    /**
     * 获取是否就绪
     * 
     * @return
     */
    public abstract boolean isReady();

    /**
     * 获取最新一次通信时间
     * 
     * @return
     */
    public abstract long getLastCommunionTime();

    /**
     * 获取端点id
     * 
     * @return
     */
    public int getId();

    /**
     * 发送tcp心跳包
     * 
     * @throws IOException
     */
    public void sendTcpHeartbeat() throws IOException;

    /**
     * 判断端点是否接收实时告警
     * 
     * @return
     */
    public boolean bRecRealTimeAlarms();
}
