/*
 * Collapses the proxy's connection and registry events into one "something changed" signal. The
 * constructor registers two inner listeners with the inherited proxy. Connect, disconnect and most
 * device events then call notifyChanged, which hands this watcher to the single ChangeListener, if
 * one is set. The proxy updates its device sets on its handler thread before forwarding registry
 * events, so a listener reading getDevices already sees the change.
 */
package com.cyvolio.kankan.dlna.a;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

/**
 * 设备变化的监视器
 */
public class RegistryWatcher extends UpnpServiceProxy
{
    public static interface ChangeListener
    {
        public void onChanged(RegistryWatcher watcher);
    }
    
    /**
     * Only one listener is held; setListener replaces it, and null stops notifications.
     */
    private ChangeListener listener;
    
    private final ConnectionListener serviceListener = new ConnectionListener()
    {
        
        @Override
        public void onDisconnected(UpnpServiceProxy service)
        {
            notifyChanged();
        }
        
        @Override
        public void onConnected(UpnpServiceProxy service)
        {
            notifyChanged();
        }
    };
    
    private final RegistryListener registryListener2 = new RegistryListener()
    {
        
        // Updates are ignored, so changed details of an already known device produce no
        // notification.
        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device)
        {
        }
        
        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
        {
            notifyChanged();
        }
        
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
        {
            notifyChanged();
        }
        
        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex)
        {
            notifyChanged();
        }
        
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device)
        {
            notifyChanged();
        }
        
        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device)
        {
            notifyChanged();
        }
        
        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device)
        {
            notifyChanged();
        }
        
        // Only afterShutdown notifies, after the proxy has already cleared its sets.
        @Override
        public void beforeShutdown(Registry registry)
        {
        }
        
        @Override
        public void afterShutdown()
        {
            notifyChanged();
        }
    };
    
    public RegistryWatcher()
    {
        // The superclass constructor has already created the listener sets, so registering here
        // works before open() is first called and catches the first connection.
        addConnectionListener(serviceListener);
        addRegistryListener(registryListener2);
    }
    
    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(ChangeListener listener)
    {
        this.listener = listener;
    }
    
    private void notifyChanged()
    {
        if (listener != null)
            listener.onChanged(this);
    }
    
}
