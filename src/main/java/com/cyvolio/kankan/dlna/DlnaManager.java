/*
 * Holds the DLNA state in two static fields shared by every caller. start creates the
 * RegistryWatcher and searches, and stop closes it. play and disconnect send AVTransport actions
 * through that watcher and report progress through a DlnaCallback. play works only between start
 * and stop; otherwise it fails at once.
 */
package com.cyvolio.kankan.dlna;

import com.cyvolio.kankan.dlna.a.RegistryWatcher;

import java.util.ArrayList;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.STAllHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;

/**
 * DLNA 功能的启停：启动时连接 UPnP 服务并搜索局域网内的全部设备，停止时断开；
 * 投放时把播放地址交给选中的设备并播放
 */
public class DlnaManager
{
    /**
     * Null when DLNA is stopped; getDevices, play and disconnect all check it.
     */
    private static RegistryWatcher watcher;
    
    /** 正在投放的设备 */
    private static Device renderer;
    
    /**
     * 在主线程调用（UpnpServiceProxy 在构造时创建 Handler）；重复调用只搜索一次
     */
    public static void start()
    {
        // Only the first call creates the watcher and searches; later calls do nothing until stop
        // clears it.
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
        // Cleared even when DLNA was never started, so a later disconnect sends no Stop.
        renderer = null;
    }
    
    /**
     * @return 已发现的设备
     */
    public static ArrayList<Device> getDevices()
    {
        // Returns a new list, so callers can change it without touching the watcher; it is empty
        // when stopped.
        return watcher == null ? new ArrayList<Device>() : new ArrayList<Device>(watcher.getDevices());
    }
    
    /**
     * 把地址投放到设备上播放，结果经 onConnectionChanged 回调
     */
    public static void play(Device device, String url, final DlnaCallback callback)
    {
        // Recorded before the actions are sent, so disconnect can stop this device while loading;
        // any failure clears it.
        renderer = device;
        final Service transport = device.findService(new UDAServiceType("AVTransport"));
        callback.onLoadingChanged(true);
        // Two steps: Play is sent only after SetAVTransportURI succeeds, and either failure
        // reports the same disconnected result.
        boolean sent = watcher != null && watcher.execute(new SetAVTransportURI(transport, url)
        {
            @Override
            public void success(ActionInvocation invocation)
            {
                // Uses the same transport service found above for the second action.
                watcher.execute(new Play(transport)
                {
                    @Override
                    public void success(ActionInvocation invocation)
                    {
                        callback.onLoadingChanged(false);
                        callback.onConnectionChanged(true);
                        callback.onPlayingChanged(true);
                    }
                    
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
                    {
                        failed(callback);
                    }
                });
            }
            
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
            {
                failed(callback);
            }
        });
        // Covers a stopped manager or an execute call that returns false; the loading state must
        // still be turned off.
        if (!sent)
        {
            failed(callback);
        }
    }
    
    private static void failed(DlnaCallback callback)
    {
        // Turns loading off and reports disconnected on every failure path, whatever step failed.
        renderer = null;
        callback.onLoadingChanged(false);
        callback.onConnectionChanged(false);
    }
    
    /**
     * 停止设备上的播放并断开
     */
    public static void disconnect(final DlnaCallback callback)
    {
        if (renderer != null && watcher != null)
        {
            // Stop is best effort and its failure is ignored. The local state and callbacks below
            // do not wait for its result.
            watcher.execute(new Stop(renderer.findService(new UDAServiceType("AVTransport")))
            {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
                {
                }
            });
        }
        // Reported at once, even when no device was playing.
        renderer = null;
        callback.onPlayingChanged(false);
        callback.onConnectionChanged(false);
    }
}
