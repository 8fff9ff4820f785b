package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.settings.SettingDialog;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Inline play on the detail page of a catalogue title, and full screen from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailPlayTest {

    /** The detail page as the ranking list opens it. */
    static Activity openDetail(MainActivity main, int id, int type, String title) {
        Intent intent = new Intent(main, DetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("productId", 0);
        intent.putExtra("referer", "100");
        return AppHost.start(intent);
    }

    @Test
    public void firstEpisodePlaysInlineAndGoesFullScreen() throws Exception {
        MainActivity main = AppHost.launchToMain();
        Activity detail = openDetail(main, 2001, 2, "长街旧事");
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying() || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        if (!view.getMediaPlayerController().isPlaying()) {
            // The device is on mobile data: the user goes on past the data-charge prompt.
            ((SettingDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 20000);
        AppHost.screenshot(detail, "detail_play");
        AppHost.run(1000);
        TextView title = (TextView) detail.findViewById(R.id.tv_controller_title);
        assertTrue(title.getText().toString(), title.getText().toString().contains("长街旧事"));

        detail.findViewById(R.id.tv_controller_fullscreen).performClick();
        AppHost.run(500);
        AppHost.screenshot(detail, "detail_fullscreen");
        assertEquals(0, view.getPlayMode());
        View pager = ((ViewGroup) detail.findViewById(R.id.detail_pager_fragment)).getChildAt(0);
        assertEquals(View.GONE, pager.getVisibility());

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.run(300);
        assertEquals(1, view.getPlayMode());
        assertEquals(View.VISIBLE, pager.getVisibility());
    }
}
