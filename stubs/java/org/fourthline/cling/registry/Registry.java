// Stand-in for the Cling UPnP library: the registry of known devices, in memory; listeners are called on the caller's thread.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Registry {
    private final Set<RegistryListener> listeners = new CopyOnWriteArraySet<RegistryListener>();
    private final Set<RemoteDevice> remoteDevices = new LinkedHashSet<RemoteDevice>();

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /** Test hook: a renderer appearing on the network (the stand-in has no network). */
    public void addDevice(RemoteDevice device) {
        boolean added;
        synchronized (remoteDevices) {
            added = remoteDevices.add(device);
        }
        for (RegistryListener listener : listeners) {
            if (added) {
                listener.remoteDeviceAdded(this, device);
            } else {
                listener.remoteDeviceUpdated(this, device);
            }
        }
    }

    /** Test hook: a renderer leaving the network. */
    public boolean removeDevice(RemoteDevice device) {
        boolean removed;
        synchronized (remoteDevices) {
            removed = remoteDevices.remove(device);
        }
        if (removed) {
            for (RegistryListener listener : listeners) {
                listener.remoteDeviceRemoved(this, device);
            }
        }
        return removed;
    }

    public void shutdown() {
        for (RegistryListener listener : listeners) {
            listener.beforeShutdown(this);
        }
        synchronized (remoteDevices) {
            remoteDevices.clear();
        }
        for (RegistryListener listener : listeners) {
            listener.afterShutdown();
        }
        listeners.clear();
    }
}
