/*
 * Drives MainActivity through its tab buttons, its switch methods and the intents it accepts, and
 * checks Back's quit dialog with and without keeping downloads. Every check reads the fragment in
 * content_frame through tab, which first idles the main looper so the fragment changes a click or
 * call queued are applied. ShadowKankanApplication.processEnded tells whether quitting ended the
 * whole app or only closed the screen.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.alnolia.phone.local.LocalDownloadedFragment;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.local.LocalVideoFragment;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.tab.channel.ChannelGridFragment;
import com.alnolia.phone.tab.hot.HotTabFragment;
import com.alnolia.phone.tab.my.MyCenterFragment;
import com.alnolia.phone.tab.recommend.RecommendHomeFragment;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.natives.ShadowKankanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The main tabbed screen: its tabs, tab switching, the intents it reads, Back and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment tab(MainActivity main) {
        // Without this idle the lookup can still return the previous tab, while the switch waits
        // in the looper.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void tabsAndSwitching() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // buttons and pages are parallel arrays: clicking buttons[i] must show an instance of
        // pages[i], so main_tab_local at index 2 must show LocalFragment.
        int[] buttons = {R.id.main_tab_channel, R.id.main_tab_hot, R.id.main_tab_local, R.id.main_tab_my, R.id.main_tab_home};
        Class<?>[] pages = {ChannelGridFragment.class, HotTabFragment.class, LocalFragment.class, MyCenterFragment.class,
                RecommendHomeFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertTrue(pages[i].isInstance(tab(main)));
        }
        main.switchTab("my");
        assertTrue(tab(main) instanceof MyCenterFragment);
        // Index 4 selects the channel tab, and the channel radio button must be checked to match.
        main.switchToTab(4);
        assertTrue(tab(main) instanceof ChannelGridFragment);
        assertTrue(((RadioButton) main.findViewById(R.id.main_tab_channel)).isChecked());

        // a hot category: the hot tab opens on that category once its list has loaded
        main.switchToChannel("yule");
        // The category is a radio button found by its text once the hot list has loaded. The wait
        // passes only when the first match is checked, with a 10000 limit.
        HotTabFragment hot = (HotTabFragment) tab(main);
        AppHost.runUntil(() -> {
            ArrayList<View> found = new ArrayList<View>();
            hot.getView().findViewsWithText(found, "娱乐", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty() && ((RadioButton) found.get(0)).isChecked();
        }, 10000);
    }

    @Test
    public void intentsOpenTheLocalTab() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // a download's "open" (singleTask: the running screen gets the intent) picks the downloads
        // page over the one last shown
        AppPrefs.getInstance().setLocalFragmentCurrentIndex(2);
        // The local extra set to true asks for the downloads page and overrides the stored index
        // 2.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("fragment", "local_fragment").putExtra("local", true));
        assertTrue(((LocalFragment) tab(main)).getCurrentFragment() instanceof LocalDownloadedFragment);
        assertTrue(((RadioButton) main.findViewById(R.id.main_tab_local)).isChecked());
        // signed out, the box's page asked for from the local videos: no box, the local tab goes to its downloads page
        main.findViewById(R.id.local_video).performClick();
        // Runs the looper briefly so the click has taken effect before the next intent arrives.
        AppHost.run(300);
        assertTrue(((LocalFragment) tab(main)).getCurrentFragment() instanceof LocalVideoFragment);
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("fragment", "local_fragment").putExtra("remote", true));
        // Waits rather than asserting at once, because the fallback to the downloads page lands
        // only after the intent has been handled.
        AppHost.runUntil(() -> ((LocalFragment) tab(main)).getCurrentFragment() instanceof LocalDownloadedFragment, 5000);
        AppHost.run(300);

        // A new MainActivity started with main_tab_type 5 must open on the local tab.
        MainActivity other = (MainActivity) AppHost.start(new Intent(main, MainActivity.class).putExtra("main_tab_type", 5));
        assertTrue(tab(other) instanceof LocalFragment);
    }

    @Test
    public void backAsksToQuitAndOkEndsTheApp() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.onBackPressed();
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing the dialog must not end the app; only its OK button does.
        assertFalse(ShadowKankanApplication.processEnded);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(main.isFinishing());
        assertTrue(ShadowKankanApplication.processEnded);
    }

    @Test
    public void quitWithKeepDownloadingOnlyClosesTheScreen() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.onBackPressed();
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_download_bkg)).setChecked(true);

        // With the keep-downloading box checked, OK finishes the screen but leaves the process
        // running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(main.isFinishing());
        assertFalse(ShadowKankanApplication.processEnded);
    }
}
