/*
 * Drives the video player at the top of a detail screen and links it to the detail pager below.
 * updateData stores the movie, episode list and pager, and then startPlayback builds a play intent
 * from the bundle, turns it into a playlist and starts the player view. Player callbacks come back
 * here and go on to the pager, which is hidden in fullscreen and shown again afterwards. External
 * play and pause broadcasts and follow-status events reach the player only while the fragment is
 * resumed, tracked by the paused flag and the event bus registration. Some player callbacks open
 * the pay, login or personal detail page instead.
 */
package com.alnolia.phone.tab.detail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.KankanFragment;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.ProductAuthority;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.pay.ui.PayWaysFragment;
import com.alnolia.phone.player.EpisodeItem2;
import com.alnolia.phone.player.EpisodePlayer;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.PlaybackSession;
import com.alnolia.phone.player.PlayerFactory;
import com.alnolia.phone.player.Playlist;
import com.alnolia.phone.settings.PlayActions;
import com.alnolia.phone.tab.my.MyDetailActivity;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.core.KankanPlayerView;

/**
 * 详情页上部的播放器控制层
 */

public class PlayerFragment extends KankanFragment implements EventListener, KankanPlayerView.PlayerViewCallback{
    
    private KankanPlayerView playerView;
    
    private Movie movie;
    private EpisodeList episodeList;
    /**
     * Index into episodeList of the episode being played; seeded from the bundle in updateData and
     * moved on by onPlayItemChanged.
     */
    private int currentPlayItem = 0; 
    /**
     * Read from the bundle's mMovieState. In buildPlayIntent, 1 selects the options start, 2 and 3
     * auto-play at once, and any other value auto-plays without starting at once.
     */
    private int movieState;
    
    /** 当前播放内容。*/
    private Playlist playList;
    
    // state
    private boolean paused = false;
    /**
     * Set only by updateData; the fullscreen and play-state callbacks below call into it, and
     * playback itself only starts from updateData.
     */
    private DetailViewPagerFragment detailPagerFragment;
    private ProductAuthority productAuthority;
    /**
     * Kept so that a listener set before onCreateView can still be handed to the player view once
     * the view exists.
     */
    DialogInterface.OnClickListener noNetworkContinueListener;
    /**
     * Registered in onCreateView and unregistered in onDestroy; relays outside play and pause
     * requests to the media controller.
     */
    private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            // Ignores broadcasts once the view is torn down, or while the player view has no child
            // views yet.
            if (playerView == null || playerView.getChildCount() == 0) {
                return;
            }
            // The isPlay extra picks play or pause, and a missing extra counts as pause; nothing
            // is forwarded while the fragment is paused.
            if (intent.getBooleanExtra("isPlay", false)) {
                if(!paused)
                    playerView.getMediaPlayerController().onExternalPlay();
            } else {
                if(!paused)
                    playerView.getMediaPlayerController().onExternalPause();
            }

        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        playerView = (KankanPlayerView) view.findViewById(R.id.player_view_kankan);
        WindowManager wManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int width = wManager.getDefaultDisplay().getWidth();
        
        // With a positive width, the player height becomes 9/16 of it, truncated: a 1080-pixel
        // width gives 1080*9/16 = 607.5, so 607. A zero or negative width leaves the inflated
        // layout params as they are.
        if(width <= 0){
        }else{
            // 16:9 player area
            int height = (int) (((double)width*9)/((double)16));
             
            RelativeLayout.LayoutParams wrapper = (RelativeLayout.LayoutParams)playerView.getLayoutParams();
            // Builds full-width params only when the view has none; otherwise only the height is
            // replaced.
            if(wrapper == null){
                wrapper = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            }else{  //根据屏幕大小探测来
                wrapper.height = height; 
            }
            
            playerView.setLayoutParams(wrapper);
        }
        // Applies any listener that setNoNetworkContinueListener2 stored before the view existed.
        playerView.setNoNetworkContinueListener(noNetworkContinueListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayActions.playAction);
        // From API 33 a receiver must state whether other apps may reach it; RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(playStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(playStateReceiver,filter);
        }
        return view;
    }
    
    /**
     * Works before or after onCreateView: the listener is stored for onCreateView to apply, and is
     * passed on at once if the player view already exists.
     */
    public void setNoNetworkContinueListener2(DialogInterface.OnClickListener noNetworkContinueListener) {
        this.noNetworkContinueListener = noNetworkContinueListener;
        if (playerView != null)
            playerView.setNoNetworkContinueListener(this.noNetworkContinueListener);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Cleared before the super call so that broadcasts arriving from now on reach the player.
        paused = false;
        super.onResume();
        playerView.onResume();
        // Paired with the unregistration in onPause, so onEvent only runs while the fragment is
        // resumed.
        EventBus.getInstance().register(this, "refresh_follow_status");
    }
    
    @Override
    public void onPause() {
        paused = true;
        super.onPause();
        playerView.onPause();
        EventBus.getInstance().unregister(this, "refresh_follow_status");
    }
    
    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreateView, then tears down the player view and
        // drops the reference; seekTo and setNoNetworkContinueListener2 check for null and do
        // nothing to the view afterwards.
        getActivity().unregisterReceiver(playStateReceiver);
        playerView.onDestroy();
        playerView.removeAllViews();
        playerView = null;
        super.onDestroy();
    }
    
    /**
     * 退出播放器播放。
     */
    public void stopPlayer() {
        // Needs playerView, which onDestroy clears, so it has to run before the fragment is
        // destroyed.
        playerView.reportAdBreakOnExit();
    }
    
    @Override
    public void finish() {
        super.finish();
        // When the fragment finishes, clears the flash and offline ads and disables the ad
        // manager.
        AdManager.getInstance().setFlashAd((Advertisement)null);
        AdManager.getInstance().setOfflineAd(null);
        AdManager.getInstance().setEnabled(false);
    }
    
    public boolean handleKeyEvent(KeyEvent event) {
        // Returns whether the player view consumed the key event.
        return playerView.dispatchKeyEvent(event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onEnterFullscreen() {
        // Fullscreen hides the detail pager, and leaving fullscreen shows it again.
        setDetailVisible(false);
    }

    @Override
    public void onExitFullscreen() {
        setDetailVisible(true);
    }
    
    public void setDetailVisible(boolean visible) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (visible) {
            ft.show(detailPagerFragment);
        } else {
            ft.hide(detailPagerFragment);
        }
        // commitAllowingStateLoss lets the show or hide go through even after the activity has
        // saved its state, where commit would throw.
        ft.commitAllowingStateLoss();
    }
    
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton("确定", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    public void updateData(Movie mMovie, EpisodeList playeList, ProductAuthority productAuthority, DetailViewPagerFragment mFragment, Bundle bundle) {
        // Rejects the call without touching any field when the movie, list, pager or bundle is
        // null; productAuthority may be null.
        if (mMovie == null || playeList == null || mFragment == null || bundle == null) {
            Log.e("PlayerFragment", "updataData,参数非法");
            return;
        }

        this.movie = mMovie;
        this.episodeList = playeList;
        this.productAuthority = productAuthority;
        this.detailPagerFragment = mFragment;
        // Missing keys read as 0, so a bundle without them starts at index 0 with movie state 0.
        movieState = bundle.getInt("mMovieState");
        currentPlayItem = bundle.getInt("currentPlayItem");
        startPlayback(bundle);
    }

    /**
     * 可以指定播放第几集
     *
     * @param episodeItem
     */
    public void seekTo(int episodeItem){
        if (playerView != null)
            playerView.playEpisode(episodeItem);
    }

    /**
     * Relies on the fields set by updateData, since buildPlayIntent reads movieState, episodeList
     * and currentPlayItem. The callback is attached before the playlist and the start so that the
     * first item events reach this fragment. If PlayerFactory returns no playlist, nothing starts
     * and no dialog is shown.
     */
    public void startPlayback(Bundle bundle){
        Intent playIntent = buildPlayIntent(bundle);
        if (playIntent != null) {
            playList = PlayerFactory.create(playIntent);
            if (playList != null) {
                playerView.setPlayerViewCallback(this);
                playerView.setVideoPlayList(playList);

                playerView.setIntentInfo(playIntent);
                playerView.startPlay();
                // isBuyFromWX starts the purchase flow on the controller right after playback
                // begins.
                if (bundle.getBoolean("isBuyFromWX", false)) {
                    playerView.getMediaPlayerController().handlePurchase(0);
                }
            }
        } else {
            showMessageDialog("提示","无法播放该视频");
            return;
        }
    }

    public void setSourceIndex(int mode) {
        // Only an EpisodePlayer playlist carries a mode; with any other playlist, or none, the
        // call does nothing.
        if (playList != null)
            if(playList instanceof EpisodePlayer) {
                EpisodePlayer episodePlayer = (EpisodePlayer) playList;
                episodePlayer.mode = mode;
            }
    }

    private Intent buildPlayIntent(Bundle bundle) {
        Intent playIntent;

        // Both branches look up the episode at currentPlayItem, start a PlaybackSession with that
        // episode's own index and stream 0, and build the same intent; they differ only in how the
        // session is started.
        if(1 == movieState){
            if(episodeList == null) {
                return null;
            }
            // Returns null when no episode is found at currentPlayItem, and startPlayback then
            // shows the cannot-play dialog.
            Episode episode = episodeList.getEpisodeByIndex(currentPlayItem);
            if(episode==null){
                return null;
            }
            int startedEpisodeId = episode.index;
            int startedStreamId = 0;
            // movieState 1 starts the session with explicit options instead of auto-play.
            PlaybackSession.startWithOptions(episodeList, startedEpisodeId,
                    startedStreamId, false, true);

            String referer = bundle.getString("referer");
            playIntent = new Intent();
            playIntent.putExtra("PLAY_MODE", 0);
            playIntent.putExtra("referer", referer);
            if(bundle.containsKey("other_referer"))
                playIntent.putExtra("other_referer", bundle.getString("other_referer"));

            // playFrom and plateName are copied together, and only when the bundle has playFrom.
            if(bundle.containsKey(UMengEventUtil.playFromKey)) {
                playIntent.putExtra(UMengEventUtil.playFromKey, bundle.getSerializable(UMengEventUtil.playFromKey));
                playIntent.putExtra(UMengEventUtil.plateNameKey, bundle.getString(UMengEventUtil.plateNameKey));
            }
            return playIntent;
        }else {
            if(episodeList == null) {
                return null;
            }
            Episode episode = episodeList.getEpisodeByIndex(currentPlayItem);
            if(episode==null){
                return null;
            }
            int startedEpisodeId = episode.index;
            int startedStreamId = 0;
            // States 2 and 3 start at once; for example, movieState 0 or 4 auto-plays with
            // immediately set to false.
            boolean immediately = (movieState == 2 || movieState == 3);
            PlaybackSession.startAutoPlay(episodeList, startedEpisodeId,
                    startedStreamId, immediately);

            String referer = bundle.getString("referer");
            playIntent = new Intent();
            playIntent.putExtra("PLAY_MODE", 0);
            playIntent.putExtra("referer", referer);
            if(bundle.containsKey("other_referer"))
                playIntent.putExtra("other_referer", bundle.getString("other_referer"));

            if(bundle.containsKey(UMengEventUtil.playFromKey)) {
                playIntent.putExtra(UMengEventUtil.playFromKey, bundle.getSerializable(UMengEventUtil.playFromKey));
                playIntent.putExtra(UMengEventUtil.plateNameKey, bundle.getString(UMengEventUtil.plateNameKey));
            }
            return playIntent;
        }
    }

    @Override
    public void onPlayItemChanged(PlayableItem item) {
        // An EpisodeItem2 that is not from the episode list moves the pager's selection but leaves
        // currentPlayItem unchanged; every other item updates both, so an item at index 3 sets
        // both to 3.
        if(item instanceof EpisodeItem2){
            EpisodeItem2 episodeItem2 = (EpisodeItem2)item;
            if(!episodeItem2.isFromEpisodes()){
                detailPagerFragment.onEpisodeIndexChanged(item.getIndex());
                return;
            }
        }
        detailPagerFragment.onEpisodeIndexChanged(item.getIndex());
        currentPlayItem = item.getIndex();
    }


    @Override
    public void onPlayItemSelected(PlayableItem item) {

    }

    @Override
    public void onPlayItemCompleted(PlayableItem item) {
    }

    @Override
    public void onPlayFinished() {
    }


    @Override
    public void onQuitPlayer(int sequenceFlag) {
        // Leaves through the activity's back handling; skipped when the fragment is detached.
        if(getActivity()!=null){
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onPlayItemLoaded(PlayableItem item) {

    }

    @Override
    public void onPlayItemFailed(PlayableItem item) {
        // Failed, prepared and started events are passed to the detail pager unchanged.
        detailPagerFragment.onPlayFailed();
    }

    @Override
    public void onPlayItemPrepared(PlayableItem item) {
        detailPagerFragment.onPlayPrepared();
    }

    @Override
    public void onPlayItemStarted(PlayableItem item) {
        detailPagerFragment.onPlayStarted();
    }

    @Override
    public void onDanmuToggled(boolean toOpen) {
        // In play mode 0, the player switches to position 1 before another screen opens;
        // onBackPressed2 and onPlayPaused begin with the same step.
        if(playerView.getPlayMode() == 0){
            playerView.setPosition(1);
        }
        // Closing opens the personal detail page with the movie and type 2, adding the first
        // part's id as submovie_id when the current episode has one; opening goes to the pay ways
        // page.
        if(toOpen == false){
            Intent intent = new Intent(getActivity(),MyDetailActivity.class);
            intent.putExtra("movie", movie);
            if(episodeList!=null){
                Episode episode = episodeList.getEpisodeByIndex(currentPlayItem);
                if(episode!=null){
                    Episode.Part part = episode.getPartByIndex(0);
                    if(part!=null){
                        intent.putExtra("submovie_id", part.id );
                    }
                }
            }
            if(toOpen == false){
                intent.putExtra("type", 2);
            }
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), FragmentActivity.class);
            intent.putExtra("intent_fragment_name",PayWaysFragment.class.getName());
            getActivity().startActivity(intent);
        }
    }
    @Override
    public void onBackPressed2() {
        if(playerView.getPlayMode() == 0){
            playerView.setPosition(1);
        }
        // Opens the pay ways page hosted in FragmentActivity.
        Intent intent = new Intent(getActivity(), FragmentActivity.class);
        intent.putExtra("intent_fragment_name", PayWaysFragment.class.getName());
        if (intent != null) {
            getActivity().startActivity(intent);
        }
    }
    @Override
    public void onPlayPaused() {
        if(playerView.getPlayMode() == 0){
            playerView.setPosition(1);
        }
        Intent intent = new Intent(getActivity(), FragmentActivity.class);
        // Opens the login page hosted in FragmentActivity.
        intent.putExtra("intent_fragment_name",LoginFragment.class.getName());
        if(intent!=null){
            getActivity().startActivity(intent);
        }
    }


    @Override
    public void onEvent(Object sender, String type) {
        // Only the follow-status event is handled, and it resumes the player after the switch.
        if(type.equals("refresh_follow_status")){
            playerView.resumeAfterSwitch();
        }

    }
}
