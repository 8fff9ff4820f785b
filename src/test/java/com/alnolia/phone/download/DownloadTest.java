package com.alnolia.phone.download;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alnolia.event.EventBus;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.AppHost;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.settings.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Downloads: the download path as storage comes and goes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void storageMountedAfterTheStartBecomesTheDownloadPath() throws Exception {
        // the app starts before the device's storage is there: no download path is chosen
        File storage = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "storage0");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        AppHost.launchToMain();
        AppHost.runUntil(() -> PhoneKankanApplication.downloadPathReady, 10000);
        assertEquals(0, AppPrefs.getInstance().getDownloadPath());

        List<String> events = new ArrayList<String>();
        EventBus.getInstance().register((source, event) -> events.add(event), "sdcard_change");
        storage.mkdirs();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
        AppHost.run(200);
        assertEquals(47, AppPrefs.getInstance().getDownloadPath());
        assertEquals(storage.getPath() + PhoneKankanApplication.downloadPath, DownloadEngine.getDownloadPath());
        assertEquals(1, events.size());
    }
}
