package com.alnolia.phone;

import com.alnolia.data.local.KankanDatabaseHelper;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.settings.AppPrefs;
import com.quavelio.kankan.stub.CoreEndpoints;
import com.quavelio.kankan.stub.RemoteEndpoints;
import com.quavelio.kankan.stub.natives.ShadowKankanApplication;
import com.quavelio.kankan.stub.natives.ShadowMediaServer;
import com.quavelio.kankan.stub.natives.ShadowTaskManager;
import com.quavelio.kankan.stub.natives.ShadowVodTaskManager;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Clears the host's and the stand-ins' state after each test (Robolectric resets only through
 * ShadowProviders); the shadows themselves are listed in robolectric.properties.
 */
public class HostReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        HostServices.reset();
        CoreEndpoints.reset();
        RemoteEndpoints.reset();
        ShadowMediaServer.reset();
        ShadowTaskManager.reset();
        ShadowVodTaskManager.reset();
        ShadowKankanApplication.processEnded = false;
        // each test is a new process: the app's preferences, database and download-path state open anew
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(KankanDatabaseHelper.class, "sInstance", null);
        PhoneKankanApplication.downloadPathReady = false;
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
