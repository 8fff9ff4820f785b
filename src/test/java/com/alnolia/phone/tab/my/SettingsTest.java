/*
 * Tests the settings page opened through RecordsTest.openRow. Each test changes one item and
 * checks both the value shown and what it sets off: push stopping, play profile, decoder, pausing
 * downloads, or the download folder. The two pick helpers open a setting's choice dialog and click
 * one item, and the confirming tip dialogs some choices show are found afterwards as the newest
 * dialog.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.event.EventBus;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.download.DownloadTest;
import com.alnolia.phone.setting.AboutActivity;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

/** The settings page from the my tab: each item's value and what it sets off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingDialog pick(FragmentActivity page, int item) {
        // Defaults to the play quality row, so pick(page, 3) chooses quality index 3.
        return pick(page, R.id.default_play_quality, item);
    }

    private static SettingDialog pick(FragmentActivity page, int row, int item) {
        page.findViewById(row).performClick();
        SettingDialog list = (SettingDialog) ShadowDialog.getLatestDialog();
        ListView items = (ListView) list.findViewById(R.id.setting_dialog_list);
        // Clicks the item using a view built by the adapter, with the index as both position and
        // id. The returned list dialog lets callers tell it apart from a tip dialog opened after
        // it.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        return list;
    }

    @Test
    public void settingsChangeTheirValuesAndSideEffects() throws Exception {
        FragmentActivity page = RecordsTest.openRow(AppHost.launchToMain(), R.id.my_center_setting_tv);
        AppPrefs prefs = AppPrefs.getInstance();

        // disabling push stops it, enabling it again resumes it
        page.findViewById(R.id.disable_jpush_checkbox).performClick();
        // Each click both saves the setting and stops or resumes push at once.
        assertTrue(prefs.isDisableReceiveJpush());
        assertTrue(JPushInterface.isPushStopped());
        page.findViewById(R.id.disable_jpush_checkbox).performClick();
        assertFalse(prefs.isDisableReceiveJpush());
        assertFalse(JPushInterface.isPushStopped());

        // 1080P the first time asks first, then is set without asking
        SettingDialog list = pick(page, 3);
        // The first 1080P pick opens a separate tip dialog, and the profile changes only when its
        // positive button is pressed.
        SettingDialog tip = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip != list);
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Index 3 maps to profile 4 and index 1 to profile 2, so the stored profile is the index
        // plus one.
        assertEquals(4, prefs.getPlayProfile());
        String[] names = page.getResources().getStringArray(R.array.quality_string_array);
        assertEquals(names[3], ((TextView) page.findViewById(R.id.default_play_quality_value)).getText().toString());
        pick(page, 1);
        assertEquals(2, prefs.getPlayProfile());
        list = pick(page, 3);
        // The tip is shown only the first time, so on the second pick the list is still the newest
        // dialog and the profile changes right away.
        assertSame(list, ShadowDialog.getLatestDialog());
        assertEquals(4, prefs.getPlayProfile());

        page.findViewById(R.id.about_us).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decoderSwitchBackToHardwareAsksWithItsTip() throws Exception {
        // an Arm device with a hardware H.264 decoder: hardware decoding is on from the start
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.vendor.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        FragmentActivity page = RecordsTest.openRow(AppHost.launchToMain(), R.id.my_center_setting_tv);
        AppPrefs prefs = AppPrefs.getInstance();
        TextView value = (TextView) page.findViewById(R.id.default_player_decoding_method_value);
        String[] names = page.getResources().getStringArray(R.array.player_decoder_string_array);
        assertEquals(names[0], value.getText().toString());

        // software is set at once
        pick(page, R.id.default_player_decoding_method, 1);
        assertFalse(prefs.isUsedVideoHardwareDecoder());
        assertEquals(names[1], value.getText().toString());
        // back to hardware: its tip first, whose button sets it
        SettingDialog list = pick(page, R.id.default_player_decoding_method, 0);
        SettingDialog tip = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip != list);
        // While the tip is open the setting is still software; only the tip's button switches it.
        assertFalse(prefs.isUsedVideoHardwareDecoder());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(prefs.isUsedVideoHardwareDecoder());
        assertEquals(names[0], value.getText().toString());
    }

    @Test
    public void mobileDownloadOffPausesRunningTasks() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // an origin that never answers: the download stays under way
        try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + origin.getLocalPort() + "/clip.mp4";
            // Lets pending main-thread work run before the task manager is used.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ITaskManager tasks = MediaServerManager.getInstance().getTaskManager();
            tasks.createTask(url, "clip", true);
            long id = tasks.getTaskIdByUrl(url);
            ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network becomes mobile, so turning mobile download off applies to the
            // running task.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

            FragmentActivity page = RecordsTest.openRow(main, R.id.my_center_setting_tv);
            CheckBox mobileDownload = (CheckBox) page.findViewById(R.id.settings_mobile_download_checkbox);
            // Makes sure the box is checked first, so the next click always turns it off whatever
            // the stored starting value.
            if (!mobileDownload.isChecked()) {
                mobileDownload.performClick();
            }
            assertNotEquals(2, tasks.getTaskById(id).state);
            mobileDownload.performClick();
            assertFalse(AppPrefs.getInstance().isMobileDownload());
            // The task must be in state 2 only after the setting is turned off.
            assertEquals(2, tasks.getTaskById(id).state);
        }
    }

    @Test
    public void downloadPathSwitchesBetweenTheCardAndThePhone() throws Exception {
        // the device has an SD card besides its own storage
        File card = DownloadTest.insertCard();
        FragmentActivity page = RecordsTest.openRow(AppHost.launchToMain(), R.id.my_center_setting_tv);
        AppPrefs prefs = AppPrefs.getInstance();
        TextView value = (TextView) page.findViewById(R.id.download_path);
        String[] names = page.getResources().getStringArray(R.array.download_path_choice);

        // Stored values paired with the choice indexes. other is the index not currently stored:
        // with 77 stored, other is 1, the label shows names[0], and picking 1 stores 47.
        int[] types = {77, 47};
        int other = prefs.getDownloadPath() == 77 ? 1 : 0;
        assertEquals(names[1 - other], value.getText().toString());
        SettingDialog list = pick(page, R.id.download_path_chooser, other);
        assertEquals(types[other], prefs.getDownloadPath());
        assertEquals(names[other], value.getText().toString());
        // Choice 0 is the card and choice 1 the phone's external storage, and the engine's folder
        // must sit under the chosen root and exist.
        String root = other == 0 ? card.getPath() : Environment.getExternalStorageDirectory().getPath();
        assertTrue(DownloadEngine.getDownloadPath().startsWith(root));
        assertTrue(new File(DownloadEngine.getDownloadPath()).isDirectory());
        ListView items = (ListView) list.findViewById(R.id.setting_dialog_list);
        // each place with its free space
        assertTrue(((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.setting_dialog_item_summary))
                .getText().toString().startsWith("剩余:"));

        // the card set and then taken out: "sdcard_change" (as SDCardReceiver posts it) re-reads the places
        if (prefs.getDownloadPath() != 77) {
            // Makes sure the card is selected, so removing it makes the label show that the card
            // is unavailable.
            pick(page, R.id.download_path_chooser, 0);
        }
        DownloadTest.removeCard();
        // Posting the event is what makes the page read the places again after the card is
        // removed.
        EventBus.getInstance().post(this, "sdcard_change");
        AppHost.run(1500);
        assertEquals("SD卡不可用", value.getText().toString());
    }
}
