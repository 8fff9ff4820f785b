/*
 * Checks the daily sign-in reward dialog on the main screen. The test launches the app, waits for
 * the dialog, inspects its seven day boxes and submits it, which opens the user screen. It then
 * starts the main screen again and expects no dialog the same day.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UserActivity;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily sign-in reward dialog the main screen shows (switch 10). */
@RunWith(RobolectricTestRunner.class)
public class CheckInDialogTest {

    @Test
    public void checkInDialogShowsOnceADayAndTypeTwoOpensSignIn() throws Exception {
        AppHost.startServers();
        AppHost.launch();
        MainActivity main = (MainActivity) AppHost.runUntilStarted(MainActivity.class, 30000);
        AppHost.runUntil(() -> AppHost.checkInDialog() != null, 10000);
        ViewGroup boxes = (ViewGroup) AppHost.checkInDialog().findViewById(R.id.imei_dialog_radio_group);
        // Seven boxes, one per day; only the first is expected to be ticked.
        assertEquals(7, boxes.getChildCount());
        assertTrue(((CheckBox) boxes.getChildAt(0)).isChecked());
        assertTrue(!((CheckBox) boxes.getChildAt(1)).isChecked());

        // Submitting is expected to start UserActivity, the sign-in screen, rather than claim a
        // reward in place.
        AppHost.checkInDialog().findViewById(R.id.imei_dialog_submit_btn).performClick();
        assertEquals(UserActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // the same day the main screen asks the server again but shows no dialog
        AppHost.start(new android.content.Intent(main, MainActivity.class));
        // Runs the looper for two seconds so the repeated check-in request can finish before
        // checking for a dialog.
        AppHost.run(2000);
        assertEquals(null, AppHost.checkInDialog());
    }
}
