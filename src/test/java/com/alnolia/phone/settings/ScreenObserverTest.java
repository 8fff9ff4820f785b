/*
 * Sends the screen-off, screen-on and user-present broadcasts after the app has started, and
 * checks that each reaches the analytics as an event named after it, in the order sent.
 */
package com.alnolia.phone.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.alnolia.phone.AppHost;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screen on/off analytics from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScreenObserverTest {

    @Test
    public void screenOffOnAndUnlockReachTheAnalytics() throws Exception {
        AppHost.launchToMain();
        // Drops the events logged during launch, so only the broadcasts' events are compared.
        MobclickAgent.clearEvents();
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        }
        // Gives the receivers time to log their events before they are read.
        AppHost.run(200);
        List<String> events = new ArrayList<String>();
        for (MobclickAgent.Event event : MobclickAgent.getEvents()) {
            // Only ids starting with "on" are kept, so other events logged meanwhile cannot break
            // the exact list comparison.
            if (event.eventId != null && event.eventId.startsWith("on")) {
                events.add(event.eventId);
            }
        }
        assertEquals(Arrays.asList("onScreenOff", "onScreenOn", "onUserPresent"), events);
    }
}
