package cn.melmera.alarmbox;

/**
 * 用来完成和外部socket的连接及通信的功能
 * 
 */
public interface Connector extends LifeCycle {

    /**
     * 设置连接端口
     * 
     * @param port
     */
    public void setPort(int port);

    /**
     * 设置内核对象
     * 
     * @param server
     */
    public void setServer(Server server);
}
