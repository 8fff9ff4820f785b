/*
 * Launches the app, reports Wi-Fi as the active network, and asks MoviePlayLauncher to play
 * teleplay 2001 with a given referer. It then waits for the player activity. One test checks that
 * plain play reaches play mode 0 on episode 1. The other checks that referer 104 plays an
 * interstitial ad first and only then the episode.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.tab.channel.MoviePlayLauncher;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The full-screen player for a catalogue title (MoviePlayLauncher.play → KankanPlayerActivity, PLAY_MODE 0). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CataloguePlayTest {

    /** Launches the app on Wi-Fi and plays the teleplay full screen as a list with the given referer would. */
    private static Activity play(String referer) throws Exception {
        MainActivity main = AppHost.launchToMain();
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set as active, so the launcher sees a Wi-Fi connection when
        // it decides how to play.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        Movie movie = new Movie();
        // Only the id and type are set. 2001 with type 2 is the teleplay whose first episode the
        // assertions name.
        movie.id = 2001;
        movie.type = 2;
        MoviePlayLauncher.play(main, movie, referer);
        // Waits up to 20000 for KankanPlayerActivity to start and returns it.
        return AppHost.runUntilStarted(KankanPlayerActivity.class, 20000);
    }

    @Test
    public void catalogueTitlePlaysFullScreenFromItsFirstEpisode() throws Exception {
        Activity player = play("100");
        KankanPlayerView view = LocalPlayTest.playerView(player);
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 20000);
        // Once play starts, a further run lets the controller show its title before the
        // screenshot.
        AppHost.run(1000);
        AppHost.screenshot(player, "catalogue_play");
        assertEquals(0, view.getPlayMode());
        assertEquals("长街旧事 第1集", ((TextView) player.findViewById(R.id.tv_controller_title)).getText().toString());
    }

    @Test
    public void referer104ShowsTheInterstitialAdBeforeTheEpisode() throws Exception {
        Activity player = play("104");
        KankanPlayerView view = LocalPlayTest.playerView(player);
        // With referer 104 the ad must start first, and the content must not be playing while it
        // runs.
        AppHost.runUntil(view::isAdPlaying, 20000);
        AppHost.run(1000);
        AppHost.screenshot(player, "catalogue_play_ad");
        assertTrue(player.findViewById(R.id.layout_advertisement).isShown());
        assertFalse(view.getMediaPlayerController().isPlaying());

        // The content must start by itself once the ad ends; the longer wait covers the ad's
        // length.
        AppHost.runUntil(() -> !view.isAdPlaying() && view.getMediaPlayerController().isPlaying(), 30000);
        assertEquals("长街旧事 第1集", ((TextView) player.findViewById(R.id.tv_controller_title)).getText().toString());
    }
}
