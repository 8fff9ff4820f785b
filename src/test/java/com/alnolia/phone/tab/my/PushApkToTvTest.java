/*
 * Drives the my tab's push-to-TV dialog against a stub adb whose state lives in plain files under
 * ADB_STUB_DIR. The devices file names the only TV that can be reached. The test checks that a
 * malformed address is refused in the dialog itself. It checks that a reachable address leads to a
 * success toast, a downloaded APK in the app's files dir and a started TV activity. It checks that
 * an unlisted address ends in a connect-failed toast. isValidIp is also called directly on edge
 * cases.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.PushApkToTv;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Push the app to a TV from the my tab: the TV app's update check, its APK, and the TV's adb. */
@RunWith(RobolectricTestRunner.class)
public class PushApkToTvTest {

    /**
     * Opens the dialog from the my tab, types the address and presses OK. It returns the same
     * dialog so callers can read its tips or check that it closed.
     */
    private static SettingDialog push(MainActivity main, String ip) {
        main.findViewById(R.id.my_center_push_apk_to_remote).performClick();
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.push_edit_text)).setText(ip);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void pushInstallsTheLatestTvAppOnANamedTvAndFailsForOthers() throws Exception {
        // The stub reads its devices list and writes its connected, started and installed files
        // here. Deleting the output files first means what is read later was written by this run.
        File adb = new File(System.getenv("ADB_STUB_DIR"));
        adb.mkdirs();
        Files.write(new File(adb, "devices").toPath(), "10.20.30.40\n".getBytes(StandardCharsets.UTF_8));
        new File(adb, "connected").delete();
        new File(adb, "started").delete();
        new File(adb, "installed").delete();
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(300);

        // a bad address is refused before anything runs
        SettingDialog dialog = push(main, "10.20.30.256");
        assertEquals(main.getString(R.string.push_apk_to_tv_invalid_tips),
                ((TextView) dialog.findViewById(R.id.push_tips_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        dialog = push(main, "10.20.30.40");
        String success = main.getString(R.string.push_apk_to_tv_install_success_tips);
        AppHost.runUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(dialog.isShowing());
        // the APK is kept where only the app can write it between its download and its install
        File apk = new File(main.getFilesDir(), "kankan.apk");
        // A size above 300 KB shows a whole APK was written, not an empty or cut-off file.
        assertTrue(apk.length() > 300 * 1024);
        // The stub writes the device address followed by the component it was asked to start.
        assertEquals("10.20.30.40 com.cyvolio.kankan.tv/com.alnolia.tv.StartupActivity",
                new String(Files.readAllBytes(new File(adb, "started").toPath()), StandardCharsets.UTF_8).trim());

        // isValidIp: four numbers, each below 255, spaces around allowed
        PushApkToTv pusher = new PushApkToTv(main);
        assertTrue(pusher.isValidIp(" 192.168.1.254 "));
        assertFalse(pusher.isValidIp("192.168.1.255"));
        assertFalse(pusher.isValidIp("192.168.1"));
        assertFalse(pusher.isValidIp("192.168.a.1"));

        // The address is well formed but not listed in the stub's devices file, so connecting
        // fails.
        push(main, "10.20.30.41");
        String failed = main.getString(R.string.push_apk_to_tv_connect_failed_tips);
        AppHost.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
