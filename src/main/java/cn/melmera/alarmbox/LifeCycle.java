package cn.melmera.alarmbox;

/**
 * 生命周期
 */
public interface LifeCycle {

    /**
     * 启动
     * 
     * @throws Exception
     */
    public abstract void start() throws Exception;

    /**
     * 停止
     * 
     * @throws Exception
     */
    public abstract void stop() throws Exception;

    /**
     * 是否已启动
     * 
     * @return
     */
    public abstract boolean isStarted();

    /**
     * 是否在开启中
     * 
     * @return
     */
    public abstract boolean isStarting();

    /**
     * 是否已关闭
     * 
     * @return
     */
    public abstract boolean isStopped();

    /**
     * 是否在关闭中
     * 
     * @return
     */
    public abstract boolean isStopping();

    /**
     * 是否已处在失败状态
     * 
     * @return
     */
    public abstract boolean isFailed();
}
