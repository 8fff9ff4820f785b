/*
 * Loads a movie's episode list and then opens the player. It allows at most one load and one
 * progress dialog at a time, because both are held in static fields shared by every caller. play
 * cancels any earlier load and starts a new MovieEpisodeLoader, which shows the dialog when
 * loading starts. When loading finishes, the dialog is dismissed and either a PlaybackSession
 * starts at episode 0 and KankanPlayerActivity opens, or a toast explains the failure. Cancelling
 * the dialog, whether by the user or through dismissLoadingDialog, runs cancelListener and so
 * drops the pending load.
 */
package com.alnolia.phone.tab.channel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.player.PlaybackSession;
import com.alnolia.phone.settings.AppUtils;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.KankanPlayerActivity;

/**
 * 对点播影片的读取，读取完成后启动播放Activity
 * 
 */
public class MoviePlayLauncher {

    /**
     * Holds the dialog for every call; it is null when no dialog is showing, so the next
     * showLoadingDialog builds a new one with the context given then.
     */
    private static ProgressDialog loadingDialog;
    private static MovieEpisodeLoader currentLoader;

    /**
     * Dialog.cancel() also fires this listener, so both the user cancelling the dialog and
     * dismissLoadingDialog clear the current loader.
     */
    private static DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelLoader();
        }
    };

    public static void play(final Context context, Movie movie,final String referer) {

        // Cancelling first means a second request made before the first load ends leaves only the
        // newest request alive.
        cancelLoader();
        currentLoader = new MovieEpisodeLoader(context,
                new MovieEpisodeLoader.EpisodeLoadListener() {

                    @Override
                    public void onLoadStart() {
                        showLoadingDialog(context);
                    }

                    @Override
                    public void onLoadFinish(EpisodeList episodeList) {
                        dismissLoadingDialog();
                        // A null list counts as a load failure and is reported with the network
                        // error text; a list that is not null but cannot be played gets its own
                        // toast.
                        if (episodeList != null) {
                            if (episodeList.isSupportPlay()) {
                                // 设置播放会话信息
                                PlaybackSession.start(episodeList, 0, 0);
                                // 启动播放Activity
                                startPlayerActivity(context,referer);
                            } else {
                                Toast.makeText(context, "无法播放此视频",
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {

                            Toast.makeText(
                                    context,
                                    context.getString(R.string.tips_play_error_with_network_error),
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                });
        // Only the movie's type and id are sent; the loader reports back through onLoadStart and
        // onLoadFinish above.
        currentLoader.loadEpisodes(movie.type, movie.id);
    }

    private static void cancelLoader() {
        if (currentLoader != null) {
            currentLoader.cancelLoad();
            currentLoader = null;
        }
    }

    public static void cancelPlay() {
        dismissLoadingDialog();
    }

    private static void startPlayerActivity(Context context,String referer) {

        Intent intent = new Intent();
        intent.putExtra("PLAY_MODE", 0);
        //添加referer参数
        intent.putExtra("referer", referer);
        intent.putExtra("inner_launch_player", true);
        if (AppUtils.hasNeonSupport()) {
            intent.setClass(context, KankanPlayerActivity.class);
            context.startActivity(intent);
        } else {
            intent.setClass(context, KankanPlayerActivity.class);
            context.startActivity(intent);
        }
    }

    private static void showLoadingDialog(Context context) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setCancelable(true);
            loadingDialog.setMessage(context.getResources().getString(
                    R.string.loading));
            loadingDialog.setOnCancelListener(cancelListener);
            loadingDialog.setIndeterminateDrawable(context.getResources()
                    .getDrawable(R.anim.progress_drawable_animation));
        }
        loadingDialog.show();
    }

    private static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            // cancel() is used rather than dismiss() so that cancelListener runs; the field is
            // then cleared so a later show builds a fresh dialog.
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }
}
