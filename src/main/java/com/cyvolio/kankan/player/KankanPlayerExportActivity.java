package com.cyvolio.kankan.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alnolia.logging.Log2;
import com.alnolia.phone.BaseStartupActivity;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.PlayerFactory;
import com.alnolia.phone.player.Playlist;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.core.KankanPlayerView;

import java.io.File;
import java.util.Locale;

public class KankanPlayerExportActivity extends BaseStartupActivity implements KankanPlayerView.PlayerViewCallback {

    private KankanPlayerView playerView;
    /**
     * Stays null when the data is empty or remote; then no view is created and nothing plays.
     */
    private Playlist playList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();

        Log2.debug("KankanPlayerExportActivity onCreate");
        if (getIntent() != null) {
            Uri uri = getIntent().getData();
            String myDataStr;
            // Prefers the URI path and falls back to the whole data string when the path is empty.
            if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                myDataStr = uri.getPath();
            } else {
                myDataStr = getIntent().getDataString();
            }

            if (!TextUtils.isEmpty(myDataStr) && !myDataStr.toLowerCase(Locale.US).startsWith("http://") && !myDataStr.toLowerCase(Locale.US).startsWith("https://")) {
                if (myDataStr.toLowerCase(Locale.US).startsWith("file://")) {
                    myDataStr = myDataStr.replace("file://", "");
                }

                File file = new File(myDataStr);
                getIntent().putExtra("PLAY_MODE", 1);
                getIntent().putExtra("TITLE", new String[] { file.getName() });
                getIntent().putExtra("URL", new String[] { myDataStr });
                getIntent().putExtra("index", 0);
                getIntent().putExtra("referer", "105");

                // PlayerFactory reads the mode, title, URL and index extras that were just
                // written.
                this.playList = PlayerFactory.create(getIntent());
            }
        }

        // Without a playlist no content view is set and playerView stays null; every later
        // playerView use checks for that.
        if (playList != null) {
            this.setContentView(R.layout.kankan_player_fragment);
            playerView = (KankanPlayerView) findViewById(R.id.player_view_kankan);
            playerView.setPlayerViewCallback(this);
            playerView.setVideoPlayList(playList);
            playerView.setIntentInfo(getIntent());
            // Playback starts as soon as the view is bound, with no ad step.
            playerView.startPlayback(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log2.debug("KankanPlayerExportActivity onResume");
        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log2.debug("KankanPlayerExportActivity onPause");
        if (playerView != null) {
            playerView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log2.debug("KankanPlayerExportActivity onDestroy");
        // Forwarded after super.onDestroy, and only when a view was ever created.
        if (playerView != null) {
            playerView.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log2.debug("KankanPlayerExportActivity onNewIntent");
        Playlist aPlayList = null;
        if (intent != null) {
            Uri uri = intent.getData();
            String myDataStr;
            if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                myDataStr = uri.getPath();
            } else {
                myDataStr = intent.getDataString();
            }

            if (!TextUtils.isEmpty(myDataStr) && !myDataStr.toLowerCase(Locale.US).startsWith("http://") && !myDataStr.toLowerCase(Locale.US).startsWith("https://")) {
                if (myDataStr.toLowerCase(Locale.US).startsWith("file://")) {
                    myDataStr = myDataStr.replace("file://", "");
                }

                File file = new File(myDataStr);
                getIntent().putExtra("PLAY_MODE", 1);
                getIntent().putExtra("TITLE", new String[] { file.getName() });
                getIntent().putExtra("URL", new String[] { myDataStr });
                getIntent().putExtra("index", 0);
                getIntent().putExtra("referer", "105");

                aPlayList = PlayerFactory.create(getIntent());
            }
        }
        // A new intent that is empty or remote leaves the current playlist and playback as they
        // were.
        if (aPlayList != null) {
            playList = aPlayList;
            // Builds the view here when onCreate had no playlist and left playerView null.
            if (playerView == null) {
                this.setContentView(R.layout.kankan_player_fragment);
                playerView = (KankanPlayerView) findViewById(R.id.player_view_kankan);
                playerView.setPlayerViewCallback(this);
                playerView.setIntentInfo(getIntent());
            }
            playerView.setVideoPlayList(playList);
            playerView.startPlayback(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void finishActivity() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets the key first; an unhandled back key-down finishes the activity,
        // and other keys go to the superclass.
        boolean processed = true;
        if (playerView == null || !playerView.dispatchKeyEvent(event)) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                finishActivity();
            else
                processed = super.dispatchKeyEvent(event);
        }

        return processed;
    }

    @Override
    public void onEnterFullscreen() {
    }

    @Override
    public void onExitFullscreen() {
    }

    @Override
    public void onPlayItemChanged(PlayableItem item) {
    }

    @Override
    public void onPlayItemLoaded(PlayableItem item) {
    }

    @Override
    public void onPlayItemSelected(PlayableItem item) {
    }

    @Override
    public void onPlayItemPrepared(PlayableItem item) {
    }

    @Override
    public void onPlayItemCompleted(PlayableItem item) {
    }

    @Override
    public void onPlayItemFailed(PlayableItem item) {
    }

    @Override
    public void onPlayItemStarted(PlayableItem item) {
    }

    @Override
    public void onQuitPlayer(int cause) {
        // Quitting from the player closes the activity, with nothing to report back.
        finishActivity();
    }

    @Override
    public void onDanmuToggled(boolean hidden) {
    }

    @Override
    public void onBackPressed2() {
    }

    @Override
    public void onPlayPaused() {
    }

    @Override
    public void onPlayFinished() {
    }

}
