package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.setting.AboutActivity;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings page from the my tab: each item's value and what it sets off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingDialog pick(FragmentActivity page, int item) {
        page.findViewById(R.id.default_play_quality).performClick();
        SettingDialog list = (SettingDialog) ShadowDialog.getLatestDialog();
        ListView items = (ListView) list.findViewById(R.id.setting_dialog_list);
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        return list;
    }

    @Test
    public void settingsChangeTheirValuesAndSideEffects() throws Exception {
        FragmentActivity page = RecordsTest.openRow(AppHost.launchToMain(), R.id.my_center_setting_tv);
        AppPrefs prefs = AppPrefs.getInstance();

        // disabling push stops it, enabling it again resumes it
        page.findViewById(R.id.disable_jpush_checkbox).performClick();
        assertTrue(prefs.isDisableReceiveJpush());
        assertTrue(JPushInterface.isPushStopped());
        page.findViewById(R.id.disable_jpush_checkbox).performClick();
        assertFalse(prefs.isDisableReceiveJpush());
        assertFalse(JPushInterface.isPushStopped());

        // 1080P the first time asks first, then is set without asking
        SettingDialog list = pick(page, 3);
        SettingDialog tip = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip != list);
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(4, prefs.getPlayProfile());
        String[] names = page.getResources().getStringArray(R.array.quality_string_array);
        assertEquals(names[3], ((TextView) page.findViewById(R.id.default_play_quality_value)).getText().toString());
        pick(page, 1);
        assertEquals(2, prefs.getPlayProfile());
        list = pick(page, 3);
        assertSame(list, ShadowDialog.getLatestDialog());
        assertEquals(4, prefs.getPlayProfile());

        page.findViewById(R.id.about_us).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
