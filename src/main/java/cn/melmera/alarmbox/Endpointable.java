package cn.melmera.alarmbox;

import java.util.List;

/**
 * 注册/注销Endpoint类
 */
public interface Endpointable {

    /**
     * 增加端点
     * 
     * @param endpoint
     */
    public Endpoint addEndpoint(Endpoint endpoint);

    /**
     * 移除端点
     * 
     * @param endpoint
     */
    public void removeEndpoint(Endpoint endpoint);

    /**
     * 获取端点
     * 
     * @param fullName
     * @return
     */
    public Endpoint getEndpoint(String fullName);

    /**
     * 获取所有endpoint的fullname(相同epname下)
     * 
     * @param epname
     * @return
     */
    public List<String> getEndpointFullNameList(String epname);

    /**
     * 添加端点集合监听器
     * 
     * @param listener
     */
    public void addListener(Endpointable.Listener listener);

    /**
     * 端点集合监听者
     * 
     */
    public interface Listener {
        /**
         * 端点添加后事件
         * 
         * @param endpoint
         */
        public void addEndpoint(Endpoint endpoint);

        /**
         * 端点移除事件
         * 
         * @param endpoint
         */
        public void removeEndpoint(Endpoint endpoint);
    }

}
