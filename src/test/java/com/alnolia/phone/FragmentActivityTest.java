/*
 * Checks that FragmentActivity builds the fragment whose class name arrives in the
 * intent_fragment_name extra, and that Back closes the screen. The play-record link on the My tab
 * supplies the intent, so the test uses the same extras the app really sends.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alnolia.phone.tab.my.playrecord.PlayRecordFragment;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The generic screen host: opens the fragment its intent names and routes Back to it. */
@RunWith(RobolectricTestRunner.class)
public class FragmentActivityTest {

    @Test
    public void hostsTheNamedFragment() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.switchToTab(3);
        // Idles the main looper so the tab's fragment is committed and its views exist before the
        // click looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.my_center_play_record_tv).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayRecordFragment.class.getName(), next.getStringExtra("intent_fragment_name"));

        FragmentActivity screen = (FragmentActivity) AppHost.start(next);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayRecordFragment);
        // The hosted fragment is the whole screen, so Back has to finish the activity itself.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
