package com.cyvolio.kankan.dlna.a;

/**
 * 连接状态变更监听
 */
public interface ConnectionListener
{
    
    /**
     * 连接断开回调
     * 
     * @param service
     *            连接的服务
     */
    public void onDisconnected(UpnpServiceProxy service);
    
    /**
     * 连接成功回调
     * 
     * @param service
     *            连接的服务
     */
    public void onConnected(UpnpServiceProxy service);
    
}
