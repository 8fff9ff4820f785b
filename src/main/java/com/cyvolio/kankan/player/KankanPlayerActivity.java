/*
 * Turns the launch intent into an optional Playlist, then creates or reuses KanKanPlayerFragment
 * in R.id.container. There are three launch cases. An inner launch builds the playlist from the
 * extras, with ads on only for referer "104". A hot-video launch builds no playlist here, because
 * the fragment builds its own from the arguments. An outside launch whose data names a local path
 * is rewritten into a single-item PLAY_MODE 1 intent. finishPlayer is the shared exit for the
 * fragment and for key handling.
 */
package com.cyvolio.kankan.player;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.player.PlayerFactory;
import com.alnolia.phone.player.Playlist;
import com.quavelio.kankan.R;

import java.io.File;
import java.util.Locale;

public class KankanPlayerActivity extends FragmentActivity {
    private KanKanPlayerFragment fragment;
    private Playlist playList;
    private boolean innerLaunch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kankan_player_activity);

        boolean adEnabled = false;
        if (getIntent() != null) {

            // The extra chooses between the outside-launch case and the inner-launch case in the
            // else branch.
            this.innerLaunch = getIntent().getBooleanExtra("inner_launch_player", false);
            if (!innerLaunch) {
                String playFrom = getIntent().getStringExtra("playFrom");
                if (!"hotVideo".equals(playFrom)) {
                    Uri uri = getIntent().getData();
                    String myDataStr;
                    // Prefers the URI path and falls back to the whole data string when there is
                    // no URI or its path is empty.
                    if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                        myDataStr = uri.getPath();
                    } else {
                        myDataStr = getIntent().getDataString();
                    }

                    if (!TextUtils.isEmpty(myDataStr) && !myDataStr.toLowerCase(Locale.US).startsWith("http://")
                            && !myDataStr.toLowerCase(Locale.US).startsWith("https://")) {
                        if (myDataStr.toLowerCase(Locale.US).startsWith("file://")) {
                            myDataStr = myDataStr.replace("file://", "");
                        }
                        File file = new File(myDataStr);
                        getIntent().putExtra("PLAY_MODE", 1);
                        // The title is the last path element, for example "a.mp4", and the URL
                        // array holds the one path at index 0.
                        getIntent().putExtra("TITLE", new String[] { file.getName() });
                        getIntent().putExtra("URL", new String[] { myDataStr });
                        getIntent().putExtra("index", 0);
                        getIntent().putExtra("referer", "105");

                        this.playList = PlayerFactory.create(getIntent());
                    }
                }

            } else {
                adEnabled = "104".equals(getIntent().getStringExtra("referer"));
                this.playList = PlayerFactory.create(getIntent());
            }
        }

        // After the activity is recreated, the restored fragment is found and reused, so it is not
        // added twice; the setters below run in either case.
        fragment = (KanKanPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        boolean restored = fragment != null;
        if (!restored)
            fragment = (KanKanPlayerFragment) Fragment.instantiate(this, KanKanPlayerFragment.class.getName(), getIntent().getExtras());

        fragment.setIntent(getIntent());
        // Set before setPlayList, because for a restored fragment with a view setPlayList calls
        // loadAd at once.
        fragment.setAdEnabled(adEnabled);
        fragment.setPlayList(playList);

        // Allowing state loss lets the commit go through even after state has been saved.
        if (!restored)
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the fragment explicitly and drops the reference.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragment = null;
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reports the hot-video result, clears ad state so the next session starts with none, then
     * finishes.
     */
    public void finishPlayer() {
        if (fragment != null && "hotVideo".equals(getIntent().getStringExtra("playFrom")))
            fragment.saveResult();
        AdManager.getInstance().setFlashAd((Advertisement) null);
        AdManager.getInstance().setEnabled(false);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns true for keys that the fragment or the back branch handled; other keys go to the
        // superclass.
        boolean processed = true;
        if (fragment == null || !fragment.dispatchKey(event)) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                finishPlayer();
            else
                processed = super.dispatchKeyEvent(event);
        }

        return processed;
    }
}
