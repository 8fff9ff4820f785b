/*
 * Hosts a KankanPlayerView and starts playback on one of two routes. On the first,
 * KankanPlayerActivity passes in an Intent, an ad flag and a Playlist; loadAd then waits for the
 * interstitial listener or starts playback at once. On the second, the arguments carry playFrom
 * "hotVideo", and a HotVideoBean entry is turned into a one-episode EpisodeList. That list is
 * published through PlaybackSession before startPlayer gets a playlist from PlayerFactory. Every
 * exit goes through KankanPlayerActivity.finishPlayer, which for hot videos calls saveResult to
 * send index and position back to the caller.
 */
package com.cyvolio.kankan.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alnolia.phone.advertisement.util.AdLoadTask;
import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.mini.window.MiniWindowManager;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.PlaybackSession;
import com.alnolia.phone.player.PlayerFactory;
import com.alnolia.phone.player.Playlist;
import com.alnolia.phone.tab.hot.data.HotVideoBean;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.cyvolio.kankan.player.floatview.FloatVideoData;
import com.cyvolio.kankan.player.floatview.FloatVideoManager;

public class KanKanPlayerFragment extends Fragment implements KankanPlayerView.PlayerViewCallback {
    /**
     * Set only from the "hotVideoData" argument; its video_list is read at index.
     */
    private HotVideoBean hotVideo;
    /**
     * Entry of hotVideo.video_list to play and, when fullScreenReady, the item startPlayer
     * selects; onPlayFinished moves it on and saveResult reports it.
     */
    private int index;
    /**
     * Milliseconds to seek to when play starts, taken from the arguments; each quit path
     * overwrites it with the current position, and saveResult reports it.
     */
    private int position;
    private EpisodeList episodeList;
    private KankanPlayerView playerView;
    private String playFrom;
    /**
     * Playlist handed in by the activity; when null, handlePlayFailure treats playback as failed
     * instead of starting it.
     */
    private Playlist playList;
    private Intent intent;
    private boolean adEnabled;
    /**
     * From the "inner_launch_player" extra; handlePlayFailure uses it to choose play() over
     * startPlayback(true).
     */
    private boolean innerLaunch;
    /**
     * When true, onCreateView calls startPlayer directly without building an EpisodeList, and
     * startPlayer selects item index instead of 0.
     */
    private boolean fullScreenReady;
    /**
     * Playlist built by startPlayer; saveResult reads its current index when fullScreenReady.
     */
    private Playlist tempPlayList;
    /**
     * Kept only so onDestroy can reset a pending resolve.
     */
    private FloatVideoManager floatView;

    public KanKanPlayerFragment() {
        super();

        // Default value; onCreateView may override it from the arguments.
        fullScreenReady = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kankan_player_fragment, null);

        // Runs before the arguments are read, so playerView exists when startPlayer or
        // playHotVideo runs just below.
        initPlayerView(v);

        if (getArguments() != null) {
            playFrom = getArguments().getString("playFrom");
            if ("hotVideo".equals(playFrom)) {
                // play from hotVideoList
                hotVideo = (HotVideoBean) getArguments().getSerializable("hotVideoData");
                index = getArguments().getInt("index", 0);
                position = getArguments().getInt("position", 0);
                fullScreenReady = getArguments().getBoolean("isFullScreenEpisodesReady", false);

                // Arguments without playFrom "hotVideo" start nothing here; that playback depends
                // on setPlayList or initPlayerView finding a playlist.
                if (fullScreenReady) {
                    startPlayer();
                } else {
                    playHotVideo();
                }
            }
        }

        return v;
    }

    /**
     * Does nothing unless index is within video_list and that entry is non-null. If episodeList
     * already has an episode at index with a first URL, it plays that episode directly. Otherwise
     * it builds FloatVideoData from the hot video entry and plays it now or after resolving.
     */
    public void playHotVideo() {
        if (hotVideo == null || hotVideo.video_list == null || hotVideo.video_list.size() <= index || hotVideo.video_list.get(index) == null)
            return;

        if (episodeList != null) {
            Episode episode = episodeList.getEpisodeByIndex(index);
            if (episode != null && episode.getPartByIndex(0) != null && episode.getPartByIndex(0).urls != null && episode.getPartByIndex(0).urls[0] != null
                    && episode.getPartByIndex(0).urls[0].url != null) {
                // The session gets the existing list before PlayerFactory builds a playlist, and
                // selectItem(index) then picks the episode that was just checked.
                PlaybackSession.start(episodeList, 0, 0);

                Intent intent = new Intent();
                intent.putExtra("PLAY_MODE", 0);
                Playlist playlist = PlayerFactory.create(intent);
                playlist.selectItem(index);

                playerView.setmNeedSavePlayRecord(false);
                playerView.setVideoPlayList(playlist);
                playerView.play();
                // Seeking before start resumes at the position passed in the arguments, for
                // example 0 for a fresh item.
                playerView.getMediaPlayerController().seekTo(position);
                playerView.getMediaPlayerController().start();

                return;
            }
        } else
            episodeList = new EpisodeList(1);

        final FloatVideoData videoData = new FloatVideoData();
        final HotVideoBean.HotVideo video = hotVideo.video_list.get(index);
        if (video != null) {
            videoData.setVideoId(video.videoid);
            videoData.setTitle(video.title);
            videoData.setPlayUrl(video.url_play);
            videoData.setDisplayLevel(video.display_level);
            videoData.setMovieType(video.playType);

            // With a direct URL the item plays at once; without one a FloatVideoManager is set up
            // and playback waits for its onReady callback.
            if (videoData.getPlayUrl() != null)
                playFloatVideo(videoData);
            else {
                // The listener reacts only to onReady; loading, failure and no-video leave the
                // player idle with nothing shown.
                floatView = new FloatVideoManager(getActivity(), videoData);

                floatView.resolve(new FloatVideoManager.FloatVideoListener() {

                    @Override
                    public void onLoading() {
                    }

                    @Override
                    public void onFailed(int errorCode) {
                    }

                    @Override
                    public void onNoVideo() {
                    }

                    @Override
                    public void onReady() {
                        playFloatVideo(videoData);
                    }
                });
            }
        }
    }

    /**
     * Turns videoData into a one-part episode at slot 0 whose single URL carries the display level
     * as its profile. It fills episodeList's title, type and id, publishes the list through
     * PlaybackSession and starts the player.
     */
    protected void playFloatVideo(FloatVideoData videoData) {
        // onDestroy nulls playerView, so an onReady that arrives after the fragment is gone stops
        // here before it touches the list.
        if (playerView == null)
            return;

        Episode episode = new Episode(1);
        episodeList.addEpisode(episode, 0);

        Episode.Part part = new Episode.Part(1);
        Episode.Part.URL url = new Episode.Part.URL();
        url.profile = videoData.getDisplayLevel();
        url.url = videoData.getPlayUrl();
        part.addURL(url, 0);
        part.index = 0;
        try {
            // A video id that is not a number, such as "abc", is logged and part.id keeps the
            // value it had.
            part.id = Integer.parseInt(videoData.getVideoId());
        } catch (Exception e) {
            Log.e("KanKanPlayerFragment", e.getMessage());
        }
        episode.addPart(part, 0);
        episode.index = 0;
        episode.label = "";
        episode.title = videoData.getTitle();
        episodeList.title = "";
        episodeList.productId = 0;
        episodeList.type = videoData.getMovieType();
        try {
            episodeList.id = Integer.parseInt(videoData.getVideoId());
        } catch (Exception e) {
            Log.e("KanKanPlayerFragment", e.getMessage());
        }

        episodeList.downloadable = false;

        // Publishes the one-episode list, position 0, before startPlayer asks PlayerFactory for a
        // playlist.
        PlaybackSession.start(episodeList, 0, 0);

        startPlayer();
    }

    /**
     * Builds a PLAY_MODE 0 playlist and binds it to the view without saving play records, then
     * seeks to position and starts. The float route leaves a single episode at slot 0, so item 0
     * is selected unless fullScreenReady asks for index.
     */
    protected void startPlayer() {
        Intent intent = new Intent();
        intent.putExtra("PLAY_MODE", 0);

        tempPlayList = PlayerFactory.create(intent);
        tempPlayList.selectItem(fullScreenReady ? index : 0);

        playerView.setmNeedSavePlayRecord(false);
        playerView.setVideoPlayList(tempPlayList);
        playerView.play();
        playerView.getMediaPlayerController().seekTo(position);
        playerView.getMediaPlayerController().start();
    }

    /**
     * When the view does not exist yet, only the field is set and initPlayerView applies it later.
     * Otherwise the playlist is bound now and loadAd runs, so setAdEnabled must be called first.
     */
    public void setPlayList(Playlist playList) {
        this.playList = playList;
        if (playerView != null) {
            playerView.setVideoPlayList(this.playList);
            this.loadAd();
        }
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
        // The intent is dereferenced here, so it must not be null.
        this.innerLaunch = this.intent.getBooleanExtra("inner_launch_player", false);
        if (playerView != null)
            playerView.setIntentInfo(this.intent);
    }

    public void setAdEnabled(boolean enabled) {
        this.adEnabled = enabled;
    }

    /**
     * Mirrors adEnabled into AdManager. When ads are on, it reads movie id, part id, duration,
     * channel name, episode label and the live flag from the current item. It then requests an
     * interstitial, and playback starts from the listener; when ads are off, playback starts at
     * once. Needs a non-null playList with a current item when adEnabled is true.
     */
    public void loadAd() {
        AdManager.getInstance().setEnabled(this.adEnabled);
        if (this.adEnabled) {
            final PlayableItem current = playList.getCurrent();
            final int vid = current.getMovieId();
            final int pid = current.getPartId();
            final long playtimemillis = current.getDuration();
            final String channel = ChannelType.getName(current.getMovieType());
            final String episode = playList.getEpisodeList().label;
            final boolean live = playList.needsRefresh();

            AdvertisementManager.getInstance().showInterstitialAd(vid, pid, channel, episode, live, playtimemillis, new AdLoadTask.AdLoadListener() {
                @Override
                public void onStart() {
                    playerView.playVideoInner(current.getName());
                }

                @Override
                public void onLoaded(Advertisement advertisement) {
                    // A null advertisement turns AdManager's ads off, so playback then goes on
                    // with no ad.
                    AdManager.getInstance().setEnabled(advertisement != null);

                    AdManager.getInstance().setFlashAd(advertisement);
                    // Playback starts only once the ad request has answered.
                    handlePlayFailure();
                }
            });
        } else
            handlePlayFailure();
    }

    protected void initPlayerView(View v) {
        // Clears ad state left from an earlier session before the view is bound.
        AdManager.getInstance().setFlashAd((Advertisement) null);
        AdManager.getInstance().setEnabled(false);
        AdManager.getInstance().setOfflineAd(null);

        playerView = (KankanPlayerView) v.findViewById(R.id.player_view_kankan);
        playerView.setPlayerViewCallback(this);
        playerView.setPlayNextNeedAd(false);
        // Applies an intent or playlist that the activity set before this view existed.
        if (intent != null)
            playerView.setIntentInfo(intent);

        if (playList != null) {
            playerView.setVideoPlayList(playList);
            this.loadAd();
        }
    }

    /**
     * With a playlist, it starts playback: startPlayback(true) for an outside launch and play()
     * for an inner launch. Without one, and while attached, it records the position, hides the
     * video, finishes the activity and shows a failure toast. Detached with no playlist, it does
     * nothing.
     */
    private void handlePlayFailure() {
        if (playList != null) {
            if (!innerLaunch)
                playerView.startPlayback(true);
            else
                playerView.play();
        } else if (getActivity() != null) {
            position = playerView.getMediaPlayerController().getCurrentPosition();
            playerView.setVideoViewDisplay(false);
            ((KankanPlayerActivity) getActivity()).finishPlayer();
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.player_play_failure), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Releases the mini window before this player resumes.
        MiniWindowManager.getInstance().release();
        if (playerView != null)
            playerView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (playerView != null)
            playerView.onPause();
    }

    @Override
    public void onDestroy() {
        // Resetting the resolver and nulling playerView stop later callbacks from driving a
        // destroyed view.
        if (floatView != null)
            floatView.reset();

        if (playerView != null) {
            playerView.onDestroy();
            playerView.removeAllViews();
            playerView = null;
        }
        playList = null;
        intent = null;

        super.onDestroy();
    }

    /**
     * Only for hot-video launches while attached. With fullScreenReady, the index comes from
     * whichever item the playlist ended on. The code -1 equals Activity.RESULT_OK.
     */
    public void saveResult() {
        if (getActivity() != null && "hotVideo".equals(playFrom)) {
            Intent data = new Intent();
            data.putExtra("position", position);
            if (fullScreenReady && tempPlayList != null)
                index = tempPlayList.getCurrentIndex();

            data.putExtra("index", index);
            getActivity().setResult(-1, data);
        }
    }

    /**
     * The player view gets the key first. An unhandled back key-down records the position and
     * quits. Other unhandled keys return false so the activity can handle them.
     */
    public boolean dispatchKey(KeyEvent event) {
        boolean processed = false;
        if (playerView.dispatchKeyEvent(event))
            processed = true;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            position = playerView.getMediaPlayerController().getCurrentPosition();
            playerView.setVideoViewDisplay(false);
            ((KankanPlayerActivity) getActivity()).finishPlayer();
            processed = true;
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

    /**
     * Same steps as a back press: the position is saved before the view is hidden and the activity
     * finishes.
     */
    @Override
    public void onQuitPlayer(int cause) {
        position = playerView.getMediaPlayerController().getCurrentPosition();
        playerView.setVideoViewDisplay(false);
        ((KankanPlayerActivity) getActivity()).finishPlayer();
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
        // Moves to the next item for the caller, which then starts from position 0.
        index++;
        // With index 2 and fullScreenReady false, saveResult reports index 3 and position 0. With
        // fullScreenReady true, saveResult replaces index with the playlist's current index.
        position = 0;
        if (playerView.getCoverView() != null)
            playerView.getCoverView().setVisibility(View.GONE);
        playerView.setVideoViewDisplay(false);
        saveResult();
        ((KankanPlayerActivity) getActivity()).finishPlayer();
    }
}
