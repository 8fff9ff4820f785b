/*
 * Runs the player SDK under TestApplication and drives its own test screens. The first test fills
 * TestMainActivity's id, type, product id and title fields and presses play, then waits for
 * DetailActivity and its controller title, which must name the first episode. The second clicks
 * the movie, TV and short-video sample buttons in turn, and each must open a detail page whose
 * playing title contains the matching name. The third adds a float player to
 * FloatViewTestActivity's container, waits for it to play, and removes it again.
 */
package com.alnolia.phone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.tab.detail.DetailTest;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.cyvolio.kankan.player.floatview.FloatPlayerView;
import com.cyvolio.kankan.player.floatview.FloatViewTestActivity;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Player SDK mode: the SDK's own application and its test screen, which opens a title's detail page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestApplication.class)
public class PlayerSdkTest {

    @Test
    public void enteredTitleOpensItsDetailPageUnderTheSdkApplication() throws Exception {
        AppHost.startServers();
        // The fields take text, so the id 2001, type 2 and product id 0 reach the screen just as
        // typed input would.
        Activity test = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), TestMainActivity.class));
        ((EditText) test.findViewById(R.id.id_input)).setText("2001");
        ((EditText) test.findViewById(R.id.type_input)).setText("2");
        ((EditText) test.findViewById(R.id.productid_input)).setText("0");
        ((EditText) test.findViewById(R.id.title_input)).setText("长街旧事");
        test.findViewById(R.id.play).performClick();

        Activity detail = AppHost.runUntilStarted(DetailActivity.class, 10000);
        // The controller title stays empty until the episode data arrives, so the wait is for any
        // text before it is compared with the first episode's label.
        AppHost.runUntil(() -> ((TextView) detail.findViewById(R.id.tv_controller_title)).getText().length() > 0, 20000);
        AppHost.screenshot(detail, "sdk_detail");
        assertEquals("长街旧事 第1集", ((TextView) detail.findViewById(R.id.tv_controller_title)).getText().toString());
    }

    @Test
    public void sampleButtonsPlayTheirTitles() throws Exception {
        AppHost.startServers();
        // DetailTest.onWifi is given the application context before any detail page opens, so
        // every sample title plays under the same network state.
        DetailTest.onWifi(RuntimeEnvironment.getApplication());
        Activity test = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), TestMainActivity.class));
        String[] titles = {"限时追捕", "大汉情缘之云中歌", "解读中国古老的“床上文化”"};
        int[] buttons = {R.id.test_movie, R.id.test_tv, R.id.test_short_video};
        // titles and buttons are paired by index, so both arrays must keep the same order and
        // length; each click opens a new DetailActivity, and the 40000 ms wait also covers any
        // front ad before playback.
        for (int i = 0; i < buttons.length; i++) {
            test.findViewById(buttons[i]).performClick();
            Activity detail = AppHost.runUntilStarted(DetailActivity.class, 10000);
            KankanPlayerView view = (KankanPlayerView) detail.findViewById(R.id.player_view_kankan);
            AppHost.runUntil(() -> !view.isAdPlaying() && view.getMediaPlayerController().isPlaying(), 40000);
            String shown = ((TextView) detail.findViewById(R.id.tv_controller_title)).getText().toString();
            // contains rather than equals, since the controller title can carry more than the
            // name, as the episode label in the first test shows; the message argument reports the
            // actual title on failure.
            assertTrue(shown, shown.contains(titles[i]));
        }
    }

    @Test
    public void floatTestScreenAddsAPlayingFloatPlayerAndRemovesIt() throws Exception {
        AppHost.startServers();
        Activity test = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FloatViewTestActivity.class));
        ViewGroup container = (ViewGroup) test.findViewById(R.id.layout_container);
        test.findViewById(R.id.btn_add).performClick();
        // The add click must put the FloatPlayerView in the container's first slot at once, since
        // it is read without any wait.
        FloatPlayerView player = (FloatPlayerView) container.getChildAt(0);
        AppHost.runUntil(() -> player.playerControl.isPlaying(), 20000);
        // The extra 500 ms after playback starts lets the view settle before the screenshot and
        // the title check.
        AppHost.run(500);
        AppHost.screenshot(test, "float_view_test");
        assertEquals("城市夜景延时", ((TextView) test.findViewById(R.id.video_title_view)).getText().toString());


        // Removing must empty the container and stop the removed player's playback, with 300 ms of
        // run time given for both.
        test.findViewById(R.id.btn_remove).performClick();
        AppHost.run(300);
        assertEquals(0, container.getChildCount());
        assertFalse(player.playerControl.isPlaying());
    }
}
