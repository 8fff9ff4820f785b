/*
 * Shadows Android's ContextImpl so services behave like a small service manager. startService and
 * bindService queue their work on the main looper. There the service class is created once through
 * Robolectric, kept by class name in running, and then given onStartCommand, or onBind followed by
 * the connection's callback. started and bindings record who holds each service; stopService and
 * unbindService drop a holder and destroy the service once no start and no connection remain. All
 * state is static and shared by every context.
 */
package com.alnolia.phone;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's service manager (what Android does): a service the app starts or binds is created
 * once, gets each start, hands its binder to each connection, and ends when nothing holds it.
 * Robolectric itself only records these calls.
 */
@Implements(className = "android.app.ContextImpl")
public class HostServices extends ShadowContextImpl {

    /**
     * Live services keyed by component class name, so there is at most one instance per class.
     */
    private static final Map<String, Service> running = new HashMap<String, Service>();
    private static final Set<String> started = new HashSet<String>();
    private static final Map<ServiceConnection, String> bindings = new HashMap<ServiceConnection, String>();
    /**
     * Start ids for onStartCommand, incremented before use so the first start gets 1; reset does
     * not clear it.
     */
    private static int startId;

    @Resetter
    public static void reset() {
        running.clear();
        started.clear();
        bindings.clear();
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        // The super call keeps Robolectric's own record of the start, so tests can still read the
        // started intent.
        ComponentName component = super.startService(intent);
        // The start runs later on the main looper: the service sees it only when the test idles or
        // runs the looper, not inside this call.
        post(new Runnable() {
            @Override
            public void run() {
                started.add(intent.getComponent().getClassName());
                obtain(intent).onStartCommand(intent, 0, ++startId);
            }
        });
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        String name = intent.getComponent().getClassName();
        started.remove(name);
        // Destroys the service now unless a connection still binds it.
        endIfUnused(name);
        return running.containsKey(name);
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        post(new Runnable() {
            @Override
            public void run() {
                // onBind is called for every bindService call, not only the first. The binding is
                // stored before onServiceConnected, so a connection that unbinds from inside its
                // callback is found.
                IBinder binder = obtain(intent).onBind(intent);
                bindings.put(connection, intent.getComponent().getClassName());
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // A connection that was never bound, or is already unbound, gives null and changes
        // nothing.
        String name = bindings.remove(connection);
        if (name != null) {
            endIfUnused(name);
        }
    }

    @SuppressWarnings("unchecked")
    private static Service obtain(Intent intent) {
        // Every path here reads getComponent().getClassName(), so intents must name their
        // component explicitly.
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            try {
                // Builds the service for the intent and runs its onCreate before it is stored; a
                // class name that cannot be loaded becomes an IllegalStateException.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, service);
        }
        return service;
    }

    private static void endIfUnused(String name) {
        // Example: a service that is both started and bound survives stopService while it is
        // bound. It is destroyed by the unbindService that removes its last connection.
        if (!started.contains(name) && !bindings.containsValue(name) && running.containsKey(name)) {
            // The service is removed from running before onDestroy, so anything onDestroy triggers
            // no longer finds it running.
            running.remove(name).onDestroy();
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
