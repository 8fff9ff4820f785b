package com.cyvolio.kankan.dlna;

import com.cyvolio.kankan.dlna.a.RegistryWatcher;

import org.fourthline.cling.model.message.header.STAllHeader;

/**
 * DLNA 功能的启停：启动时连接 UPnP 服务并搜索局域网内的全部设备，停止时断开
 */
public class DlnaManager
{
    private static RegistryWatcher watcher;
    
    /**
     * 在主线程调用（UpnpServiceProxy 在构造时创建 Handler）；重复调用只搜索一次
     */
    public static void start()
    {
        if (watcher == null)
        {
            watcher = new RegistryWatcher();
            watcher.search2(new STAllHeader());
        }
    }
    
    public static void stop()
    {
        if (watcher != null)
        {
            watcher.close();
            watcher = null;
        }
    }
}
