/*
 * Binds to DLNAUpnpServiceImpl as a cling AndroidUpnpService and keeps a live picture of the
 * devices in its registry. open binds the service. Once connected, the proxy attaches its own
 * registry listener, tells the ConnectionListeners, and runs any search that search2 queued before
 * the bind finished. Each registry event arrives on a cling thread and is posted to the Handler.
 * There it updates the device sets and is forwarded to the registered RegistryListeners. close and
 * a service disconnect both call cleanUp, which drops pending posts, empties the sets and detaches
 * from the registry.
 */
package com.cyvolio.kankan.dlna.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alnolia.logging.Log2;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.cyvolio.kankan.dlna.DLNAUpnpServiceImpl;
import com.cyvolio.kankan.dlna.device.DeviceLabel;

import java.util.HashSet;
import java.util.Set;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

/**
 * 用来枚举设备的代理
 */
public class UpnpServiceProxy
{
    /**
     * Tied to the Looper of the constructing thread; constructing on a thread without a Looper
     * throws. All set changes from registry events run through it.
     */
    private final Handler handler;
    /**
     * Non-null only between onServiceConnected and cleanUp; execute and search2 use it to tell
     * whether the service is usable.
     */
    private AndroidUpnpService upnpService;
    /**
     * Holds at most one queued search; a second search2 before connection replaces the first, so
     * only the last header is searched.
     */
    private ServiceReadyCallback pendingWatcher;
    
    /**
     * Union of local and remote devices as tracked by add and remove events; getDevices returns
     * this set itself.
     */
    private HashSet<Device> devices;
    private HashSet<LocalDevice> localDevices;
    private HashSet<LocalDevice> localDeviceCache;
    private HashSet<RemoteDevice> remoteDevices;
    /**
     * Remote devices whose discovery has started but not yet completed or failed; entries leave on
     * add or failure.
     */
    private HashSet<RemoteDevice> discoveringDevices;
    
    private HashSet<ConnectionListener> connectionListeners;
    private HashSet<RegistryListener> registryListeners;
    /**
     * Set from bindService's return value, so it means a bind was accepted, not that
     * onServiceConnected has run yet.
     */
    private boolean bound = false;
    
    public UpnpServiceProxy()
    {
        Log2.debug("UpnpServiceProxy construction");
        handler = new Handler();
        upnpService = null;
        devices = new HashSet<Device>();
        localDevices = new HashSet<LocalDevice>();
        localDeviceCache = new HashSet<LocalDevice>();
        remoteDevices = new HashSet<RemoteDevice>();
        discoveringDevices = new HashSet<RemoteDevice>();
        connectionListeners = new HashSet<ConnectionListener>();
        registryListeners = new HashSet<RegistryListener>();
        bound = false;
    }
    
    /**
     * 服务连接成功后执行的回调接口
     */
    interface ServiceReadyCallback
    {
        public void onReady();
    }
    
    /**
     * 打开服务的连接
     */
    public void open()
    {
        Log2.debug("UpnpServiceProxy try open");
        // The guard keeps the same ServiceConnection from being bound twice.
        if (!isBound())
        {
            Log2.debug("UpnpServiceProxy open");
            // Uses the application context, so the binding is not tied to any activity's lifetime.
            bound = PhoneKankanApplication.appContext.bindService(new Intent(PhoneKankanApplication.appContext,
                    DLNAUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * 关闭服务的连接
     */
    public void close()
    {
        Log2.debug("UpnpServiceProxy try close");
        if (isBound())
        {
            Log2.debug("UpnpServiceProxy close");
            // unbindService does not call onServiceDisconnected, so cleanUp must run here to
            // detach the registry listener and empty the sets on a normal close.
            cleanUp();
            PhoneKankanApplication.appContext.unbindService(serviceConnection);
            bound = false;
        }
    }
    
    /**
     * 实现搜索，服务未连接时先连接再搜索
     * 
     * @param header
     *            搜索条件
     */
    public void search2(final UpnpHeader header)
    {
        Log2.debug("UpnpServiceProxy try search header");
        // Both checks are needed: bound turns true as soon as bindService returns, while
        // upnpService stays null until onServiceConnected.
        if (isBound() && (upnpService != null))
        {
            Log2.debug("UpnpServiceProxy search header");
            upnpService.getControlPoint().search(header);
        }
        else
        {
            // If already bound but not yet connected, open() does nothing and this callback waits
            // for onServiceConnected, which runs it once and clears it.
            pendingWatcher = new ServiceReadyCallback()
            {
                @Override
                public void onReady()
                {
                    upnpService.getControlPoint().search(header);
                }
            };
            open();
        }
    }
    
    /**
     * 添加连接状态变更监听器
     * 
     * @param listener
     *            监听器
     */
    public void addConnectionListener(ConnectionListener listener)
    {
        connectionListeners.add(listener);
    }
    
    /**
     * 去掉连接状态变更监听器
     * 
     * @param listener
     *            监听器
     */
    public void removeConnectionListener(ConnectionListener listener)
    {
        connectionListeners.remove(listener);
    }
    
    /**
     * 添加注册监听
     * 
     * @param registryListener
     *            监听器
     */
    public void addRegistryListener(RegistryListener registryListener)
    {
        registryListeners.add(registryListener);
    }
    
    /**
     * 向设备发送一个动作；服务未连接时不发送
     */
    public boolean execute(ActionCallback callback)
    {
        // Unlike search2, this returns false without queuing when disconnected; the caller must
        // retry.
        if (upnpService == null)
        {
            return false;
        }
        // cling's control point runs the action asynchronously, and results arrive through the
        // callback.
        upnpService.getControlPoint().execute(callback);
        return true;
    }
    
    public Set<Device> getDevices()
    {
        // Returns the live set, which the handler thread keeps changing; copy it to keep a
        // snapshot.
        return devices;
    }
    
    /**
     * @return the bound
     */
    public boolean isBound()
    {
        return bound;
    }
    
    /**
     * 服务连接状态回调
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Log2.debug("UpnpServiceProxy onServiceDisconnected");
            // Sets are emptied before listeners hear of the disconnect, so they see no devices.
            // bound stays true, and with BIND_AUTO_CREATE Android calls onServiceConnected again
            // if the service restarts.
            cleanUp();
            for (ConnectionListener listener : connectionListeners)
            {
                listener.onDisconnected(UpnpServiceProxy.this);
            }
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log2.debug("UpnpServiceProxy onServiceConnected");
            // The binder is cast directly, so the bound service's binder must implement
            // AndroidUpnpService.
            upnpService = (AndroidUpnpService) service;
            if (upnpService != null)
            {
                upnpService.getRegistry().addListener(registryListener);
                for (ConnectionListener listener : connectionListeners)
                {
                    listener.onConnected(UpnpServiceProxy.this);
                }
                // The queued search runs last, after the registry listener is attached, so devices
                // it finds are reported.
                if (pendingWatcher != null)
                {
                    pendingWatcher.onReady();
                    pendingWatcher = null;
                }
            }
        }
    };
    
    /**
     * 注册表监听，在主线程更新设备集合并转发给注册的监听器
     */
    private final RegistryListener registryListener = new RegistryListener()
    {
        
        @Override
        public void remoteDeviceUpdated(final Registry registry, final RemoteDevice device)
        {
            Log2.debug("UpnpServiceProxy remoteDeviceUpdated : %s ", DeviceLabel.getDeviceLabel(device));
            // Posting moves delivery off cling's thread; updates only forward and don't touch the
            // sets.
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.remoteDeviceUpdated(registry, device);
                    }
                }
            });
        }
        
        @Override
        public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device)
        {
            Log2.debug("UpnpServiceProxy remoteDeviceRemoved : %s ", DeviceLabel.getDeviceLabel(device));
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    // The sets change before listeners run, so a listener reading getDevices sees
                    // the new state.
                    devices.remove(device);
                    remoteDevices.remove(device);
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.remoteDeviceRemoved(registry, device);
                    }
                }
            });
        }
        
        @Override
        public void remoteDeviceDiscoveryStarted(final Registry registry, final RemoteDevice device)
        {
            Log2.debug("UpnpServiceProxy remoteDeviceDiscoveryStarted : %s ", DeviceLabel.getDeviceLabel(device));
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    discoveringDevices.add(device);
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.remoteDeviceDiscoveryStarted(registry, device);
                    }
                }
            });
        }
        
        @Override
        public void remoteDeviceDiscoveryFailed(final Registry registry, final RemoteDevice device,
                final Exception exception)
        {
            Log2.debug("UpnpServiceProxy remoteDeviceDiscoveryFailed : %s ", DeviceLabel.getDeviceLabel(device));
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    discoveringDevices.remove(device);
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.remoteDeviceDiscoveryFailed(registry, device, exception);
                    }
                }
            });
        }
        
        @Override
        public void remoteDeviceAdded(final Registry registry, final RemoteDevice device)
        {
            Log2.debug("UpnpServiceProxy remoteDeviceAdded : %s ", DeviceLabel.getDeviceLabel(device));
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    devices.add(device);
                    remoteDevices.add(device);
                    // A completed discovery moves the device from discoveringDevices into devices
                    // and remoteDevices. HashSet membership follows the device's equals and
                    // hashCode, so a repeated add leaves one entry.
                    discoveringDevices.remove(device);
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.remoteDeviceAdded(registry, device);
                    }
                }
            });
        }
        
        @Override
        public void localDeviceRemoved(final Registry registry, final LocalDevice device)
        {
            Log2.debug("UpnpServiceProxy localDeviceRemoved : %s ", DeviceLabel.getDeviceLabel(device));
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    devices.remove(device);
                    localDevices.remove(device);
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.localDeviceRemoved(registry, device);
                    }
                }
            });
        }
        
        @Override
        public void localDeviceAdded(final Registry registry, final LocalDevice device)
        {
            Log2.debug("UpnpServiceProxy localDeviceAdded : %s ", DeviceLabel.getDeviceLabel(device));
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    devices.add(device);
                    localDevices.add(device);
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.localDeviceAdded(registry, device);
                    }
                }
            });
        }
        
        @Override
        public void beforeShutdown(final Registry registry)
        {
            Log2.debug("UpnpServiceProxy beforeShutdown");
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.beforeShutdown(registry);
                    }
                }
            });
        }
        
        @Override
        public void afterShutdown()
        {
            Log2.debug("UpnpServiceProxy afterShutdown");
            handler.post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    // All four tracked sets are emptied before listeners run; localDeviceCache is
                    // left as is here.
                    devices.clear();
                    localDevices.clear();
                    remoteDevices.clear();
                    discoveringDevices.clear();
                    for (RegistryListener listener : registryListeners)
                    {
                        listener.afterShutdown();
                    }
                }
            });
        }
    };
    
    private void cleanUp()
    {
        Log2.debug("UpnpServiceProxy try cleanUpnpService");
        // If the service never connected, nothing is cleared or detached.
        if (upnpService != null)
        {
            Log2.debug("UpnpServiceProxy cleanUpnpService");
            // Dropping every pending post discards registry events not yet delivered, so a stale
            // add cannot refill the sets after they are cleared.
            handler.removeCallbacksAndMessages(null);
            devices.clear();
            localDevices.clear();
            localDeviceCache.clear();
            remoteDevices.clear();
            discoveringDevices.clear();
            // Detaching stops further cling events. With upnpService null, execute returns false
            // and search2 queues its search and rebinds.
            upnpService.getRegistry().removeListener(registryListener);
            upnpService = null;
        }
    }
    
}
