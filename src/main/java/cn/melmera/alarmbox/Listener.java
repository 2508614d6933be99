package cn.melmera.alarmbox;

/**
 * 定义监听接口
 * 
 */
public interface Listener {
    /**
     * 接口方法
     * 
     * @param type
     * @param data
     */
    public void notify(int type, Object data);
}
