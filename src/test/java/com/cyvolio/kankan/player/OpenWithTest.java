/*
 * Opens video files the way another app would. An ACTION_VIEW intent is resolved through the
 * package manager to the single matching player activity, and the file must play with its name as
 * the title. A second intent, delivered through onNewIntent, must replace the playing file. A
 * content URI must match no activity at all. AppHost.startServers() runs before the activity
 * starts.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;

/** A video file opened from another app (ACTION_VIEW → KankanPlayerExportActivity). */
@RunWith(RobolectricTestRunner.class)
public class OpenWithTest {

    /** The intent another app sends, resolved as Android does. */
    private static Intent view(Uri data) {
        // Exactly one activity may match the file intent. Its class is then set on the intent, so
        // AppHost.start launches the activity Android would have chosen.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(data, "video/mp4");
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        return intent.setClassName(app, found.get(0).activityInfo.name);
    }

    /**
     * The controller title shows the name of the opened file.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_controller_title)).getText().toString();
    }

    @Test
    public void openedFilePlaysAndTheNextOneReplacesIt() throws Exception {
        AppHost.startServers();
        File first = LocalPlayTest.videoFile("holiday.mp4");
        File second = LocalPlayTest.videoFile("concert.mkv");
        // Uri.fromFile gives a file: URI, the only form the player is registered for here.
        Activity player = AppHost.start(view(Uri.fromFile(first)));
        KankanPlayerView view = LocalPlayTest.playerView(player);
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 10000);
        assertEquals("holiday.mp4", title(player));

        // onNewIntent is protected on Activity, so it is called by reflection on the running
        // instance, the way a second intent reaches an activity that is already open.
        ReflectionHelpers.callInstanceMethod(Activity.class, player, "onNewIntent",
                ClassParameter.from(Intent.class, view(Uri.fromFile(second))));
        // The wait needs both the new title and playback running again.
        AppHost.runUntil(() -> "concert.mkv".equals(title(player)) && view.getMediaPlayerController().isPlaying(), 10000);

        // a content address is not offered to the player, which opens file paths only
        assertTrue(player.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://media/external/video/media/7"), "video/mp4"), 0).isEmpty());
    }
}
