/*
 * Gives Robolectric a hook that runs between tests. Robolectric calls reset on each ShadowProvider
 * after every test, and this one puts the host's service tables, the endpoint servers, the native
 * shadows and the app's own static singletons back to their start. That way each test begins like
 * a fresh process of the app. It provides no packages or shadows of its own.
 */
package com.alnolia.phone;

import com.alnolia.data.local.KankanDatabaseHelper;
import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.advertisement.util.AdPreferences;
import com.alnolia.phone.advertisement.util.AdStorage;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.pay.alipay.AlipayChecker;
import com.alnolia.phone.pay.alipay.AlipayPayer;
import com.alnolia.phone.settings.AppPrefs;
import com.cyvolio.kankan.player.WakeLockHelper;
import com.quavelio.kankan.stub.AccountEndpoints;
import com.quavelio.kankan.stub.AdEndpoints;
import com.quavelio.kankan.stub.CoreEndpoints;
import com.quavelio.kankan.stub.DetailEndpoints;
import com.quavelio.kankan.stub.LixianEndpoints;
import com.quavelio.kankan.stub.MyEndpoints;
import com.quavelio.kankan.stub.RemoteEndpoints;
import com.quavelio.kankan.stub.natives.ShadowKankanApplication;
import com.quavelio.kankan.stub.natives.ShadowMediaServer;
import com.quavelio.kankan.stub.natives.ShadowTaskManager;
import com.quavelio.kankan.stub.natives.ShadowVodTaskManager;
import com.quavelio.kankan.stub.natives.ShadowWifiDirectRadio;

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
        // Clears the running, started and bound tables that HostServices keeps in static fields.
        HostServices.reset();
        CoreEndpoints.reset();
        DetailEndpoints.reset();
        AccountEndpoints.reset();
        // Alipay counts as not installed and no order is remembered, so a test that pays has to
        // set these up itself.
        AlipayChecker.setInstalled(false);
        AlipayPayer.lastOrderInfo = null;
        RemoteEndpoints.reset();
        LixianEndpoints.reset();
        MyEndpoints.reset();
        ShadowMediaServer.reset();
        ShadowTaskManager.reset();
        ShadowVodTaskManager.reset();
        ShadowWifiDirectRadio.reset();
        ShadowKankanApplication.processEnded = false;
        // each test is a new process of the app: no ad loaded in an earlier one is left
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        // The singletons are reached by field name through reflection, so renaming instance in
        // these classes breaks this reset without a compile error.
        ReflectionHelpers.setStaticField(AdStorage.class, "instance", null);
        // nor a report it kept for a retry, nor one the ad server received from it
        AdPreferences kept = ReflectionHelpers.getStaticField(AdPreferences.class, "instance");
        // If AdPreferences was never created, the loop runs over an empty set; otherwise every
        // kept key is removed one at a time.
        for (String report : kept == null ? Collections.<String>emptySet() : kept.getAllKeys()) {
            kept.removeKey(report);
        }
        AdEndpoints.reset();
        // each test's app is a new process: its settings, screen lock, database and download-path
        // state do not outlive it
        // (a thread the ended app left running, such as a fragment's timer, must not open its
        // settings again for the next one)
        PhoneKankanApplication.appContext = null;
        // The settings, wake-lock and database holders are nulled by field name for the same
        // reason as the ad singletons: one test's values must not reach the next.
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(WakeLockHelper.class, "wakeLock", null);
        ReflectionHelpers.setStaticField(KankanDatabaseHelper.class, "sInstance", null);
        // Set back to false so the next test starts with the download path not marked ready.
        PhoneKankanApplication.downloadPathReady = false;
    }

    @Override
    public String[] getProvidedPackageNames() {
        // No packages and no shadows: this provider exists only for its reset.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
