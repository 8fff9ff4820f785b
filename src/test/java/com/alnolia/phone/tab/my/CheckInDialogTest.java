package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.UserActivity;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The daily sign-in reward dialog the main screen shows when switch 10 is on. */
@RunWith(RobolectricTestRunner.class)
public class CheckInDialogTest {

    private static Dialog checkInDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.imei_dialog_radio_group) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void checkInDialogShowsOnceADayAndTypeTwoOpensSignIn() throws Exception {
        SparseBooleanArray switches = ReflectionHelpers.getStaticField(FeatureSwitch.class, "switches");
        switches.put(10, true);
        try {
            MainActivity main = AppHost.launchToMain();
            AppHost.runUntil(() -> checkInDialog() != null, 10000);
            ViewGroup boxes = (ViewGroup) checkInDialog().findViewById(R.id.imei_dialog_radio_group);
            assertEquals(7, boxes.getChildCount());
            assertTrue(((CheckBox) boxes.getChildAt(0)).isChecked());
            assertTrue(!((CheckBox) boxes.getChildAt(1)).isChecked());

            checkInDialog().findViewById(R.id.imei_dialog_submit_btn).performClick();
            assertEquals(UserActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

            // the same day the main screen asks the server again but shows no dialog
            AppHost.start(new android.content.Intent(main, MainActivity.class));
            AppHost.run(2000);
            assertEquals(null, checkInDialog());
        } finally {
            switches.delete(10);
        }
    }
}
