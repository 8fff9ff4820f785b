/*
 * Runs a video's detail page: a cover image, a row of download, share, collect or follow and
 * comment buttons, and child fragments for movie info, episodes, comments, recommendations and a
 * yunying panel. The host passes data in through setMovie, setEpisodes or setMovieAndEpisodes,
 * each with a Bundle. Each of these stores the Bundle, parses it into fields and attaches the
 * matching child fragments. The collect and follow toggles run as AsyncTasks that write a local
 * DAO record, report to a cloud manager and then re-read the stored state through
 * FollowCollectionLoader, which sets both the button and the options-menu icon. The recommend and
 * yunying tasks fetch from DataProxy in the background, then insert a fragment or hide its
 * container; onDestroyView cancels both.
 */
package com.alnolia.phone.tab.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.MovieType;
import com.alnolia.data.local.BaseInfo;
import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.data.local.VideoFollow;
import com.alnolia.data.local.VideoFollowDao;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.KankanFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.ProductAuthority;
import com.alnolia.phone.data.RecommendResponse;
import com.alnolia.phone.data.YunyingResponseInfo;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.playrecord.bean.CloudRecordReportAction;
import com.alnolia.phone.playrecord.bean.CloudRecordReportType;
import com.alnolia.phone.playrecord.util.CloudRecordListener;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.share.MoviePosterInterface;
import com.alnolia.phone.share.ShareInfo2ThirdManager;
import com.alnolia.phone.tab.detail.subfragment.CommentFragment;
import com.alnolia.phone.tab.detail.subfragment.EpisodeFragment;
import com.alnolia.phone.tab.detail.subfragment.MovieInfoFragment;
import com.alnolia.phone.tab.detail.subfragment.RecommentFragment;
import com.alnolia.phone.tab.detail.subfragment.YunyingFragment;
import com.alnolia.phone.tab.my.collectionrecord.cloudsync.CloudRecordSyncManager;
import com.alnolia.phone.tab.my.follow.cloud.CloudRecordManager;
import com.alnolia.phone.user.UserManager;
import com.alnolia.util.StringUtils2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailViewPagerFragment extends KankanFragment implements View.OnClickListener, EventListener,MoviePosterInterface, CommentFragment.CommentCountListener {

    /**
     * Holds the poster shown by loadPoster; getMoviePoster reads its current drawable back as a
     * Bitmap for sharing.
     */
    private ImageView coverImage;

    /**
     * Built in onActivityCreated with the same placeholder for an empty URI, a failed load and a
     * load in progress; loadPoster hands it to the image loader.
     */
    private DisplayImageOptions posterOptions;

    /**
     * A new manager is made on each share() call; onDestroyView unregisters its Weixin hookup and
     * clears the field.
     */
    ShareInfo2ThirdManager shareManager;
    private View rootView;
    private RelativeLayout topLayout;
    private View tabLayout;
    private TextView downloadButton;
    private ViewGroup downloadLayout;
    private TextView shareButton;
    private ViewGroup shareLayout;
    private TextView collectButton;
    private ViewGroup collectLayout;
    private TextView followButton;
    private TextView commentButton;
    private ViewGroup collectContainer;
    /**
     * Stays null until onCreateOptionsMenu runs, so the two menu-state setters do nothing before
     * the menu exists.
     */
    private Menu optionsMenu;

    private ViewGroup commentLayout;
    private ScrollView scrollView;
    private MovieInfoFragment movieInfoFragment;
    private EpisodeFragment episodeFragment;
    private CommentFragment commentFragment;
    private RecommentFragment recommendFragment;
    private YunyingFragment yunyingFragment;

    /**
     * The follow and collect checks, both toggle tasks and download() require episodeList and
     * movie to be non-null together.
     */
    private EpisodeList episodeList;

    private Movie movie;

    private ProductAuthority productAuthority;
    /**
     * Read from the "mMovieState" argument and passed on to EpisodeFragment.
     */
    private int movieState;
    private String title;

    /**
     * Read from the "id" argument; used as the key for follow and collection records and for the
     * recommend request.
     */
    private int movieId;
    /**
     * Read from the "type" argument and chooses the short-video layout. The follow-or-collect
     * choice uses movie.type instead.
     */
    private int movieType;

    /**
     * Only the latest task is kept: startRecommendTask cancels any earlier one before it starts a
     * new one.
     */
    private RecommendTask recommendTask;
    private YunyingTask yunyingTask;
    /**
     * Defaults to -1 when the Bundle has no "productId" key; it is copied into new follow and
     * collection records.
     */
    private int productId;

    /**
     * The Bundle from the most recent setter call, which replaces any earlier one. It is handed to
     * the comment and recommend fragments and to the share manager, and its "title" names new
     * records.
     */
    private Bundle arguments;

    /**
     * Counts ACTION_MOVE events since the last ACTION_UP. A value above zero means the gesture was
     * a drag rather than a tap.
     */
    private int touchMoveCount = 0;

    /** 播放器当前播放的集 */
    private int playingIndex;

    /**
     * Inflates the layout and binds the views. The action buttons start disabled until a movie
     * arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_detail_viewpager,
                container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        posterOptions = ImageLoaderHelper
                .getDefaultOptionsBuilder()
                .showImageForEmptyUri(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder)
                .showImageOnLoading(R.drawable.common_movie_place_holder)
                .build();
    }

    /**
     * Cancelling both tasks here means their results are not applied to the views of a layout that
     * is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shareManager != null) {
            shareManager.unregistWeixin();
            shareManager = null;
        }

        if (recommendTask != null) {
            recommendTask.cancel(true);
            recommendTask = null;
        }

        if (yunyingTask != null) {
            yunyingTask.cancel(true);
            yunyingTask = null;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Re-checks the follow or collect state every time the page comes back, for example after
     * returning from the login screen. It listens for "refresh_follow_status" only while resumed;
     * onPause removes the listener.
     */
    public void onResume() {
        super.onResume();
        refreshFollowStatus();
        EventBus.getInstance().register(this, "refresh_follow_status");
        hideKeyboard();
    }

    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this, "refresh_follow_status");
    }

    /**
     * Missing int keys read as 0, following Bundle.getInt, except productId, which defaults to -1.
     * Nothing is read when no Bundle was given.
     */
    private void parseArguments() {
        Bundle b = arguments;

        if (b != null) {
            movieId = b.getInt("id");
            movieType = b.getInt("type");
            productId = b.getInt("productId", -1);
            movieState = b.getInt("mMovieState");
            playingIndex = b.getInt("currentPlayItem");
            if (!TextUtils.isEmpty(title)) {
                setTitle(Html.fromHtml(title));
            }
        }
    }

    private void bindViews(View view) {
        coverImage = (ImageView) view.findViewById(R.id.detail_movie_cover);
        scrollView = (ScrollView) view.findViewById(R.id.detail_scroll);

        // After a drag gesture ends, check whether the comment list should load more
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        touchMoveCount++;
                        break;
                }
                // A tap with no moves leaves the counter at zero, so only the end of a drag checks
                // for more comments.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (touchMoveCount > 0) {
                        touchMoveCount = 0;
                        loadCommentsIfAtBottom(v);
                    }
                }
                return false;
            }
        });

        topLayout = (RelativeLayout) view.findViewById(R.id.detail_topLayout);
        tabLayout = view.findViewById(R.id.detail_tab_Layout);
        downloadButton = (TextView) view.findViewById(R.id.detail_downloadVideo);
        shareButton = (TextView) view.findViewById(R.id.detail_shareVideo);
        shareLayout = (ViewGroup) view.findViewById(R.id.detail_shareVideo_layout);
        // Share, collect, comment and download all start disabled; setMovie and
        // setMovieAndEpisodes enable them once a non-null movie arrives.
        shareButton.setEnabled(false);
        shareLayout.setEnabled(false);
        collectButton = (TextView) view.findViewById(R.id.detail_collectVideo);
        collectLayout = (ViewGroup) view.findViewById(R.id.detail_collectVideo_layout);
        collectButton.setEnabled(false);
        collectLayout.setEnabled(false);
        followButton = (TextView) view.findViewById(R.id.detail_followVideo);
        commentButton = (TextView) view.findViewById(R.id.detail_commentVideo);
        commentLayout = (ViewGroup) view.findViewById(R.id.detail_commentVideo_layout);
        commentButton.setEnabled(false);
        commentLayout.setEnabled(false);
        commentLayout.setOnClickListener(this);
        Drawable d = shareButton.getBackground();

        shareLayout.setOnClickListener(this);

        // Where the player is unsupported, the download row is hidden, but it is still bound and
        // given a click listener below.
        if (!AppUtils.isPlayerSupported()) {
            view.findViewById(R.id.detail_downloadVideo_layout).setVisibility(
                    View.GONE);
        }

        downloadLayout = (ViewGroup) view
                .findViewById(R.id.detail_downloadVideo_layout);
        downloadLayout.setOnClickListener(this);
        downloadButton.setEnabled(false);
        downloadLayout.setEnabled(false);

        // collectContainer is the same view as collectLayout. Follow and collect share this one
        // click target, and onClick chooses between them from the movie.
        collectContainer = collectLayout;
        collectContainer.setOnClickListener(this);

    }

    /**
     * updateDownloadState reads movie directly, so it runs only inside the null check. The Bundle
     * is parsed and the info, comment, recommend and yunying parts are set up even when m is null.
     */
    public void setMovie(Movie m, Bundle b) {
        this.movie = m;
        if (this.movie != null) {
            updateDownloadState();
            commentButton.setEnabled(true);
            commentLayout.setEnabled(true);
            shareButton.setEnabled(true);
            shareLayout.setEnabled(true);
            collectButton.setEnabled(true);
            collectLayout.setEnabled(true);
        }
        this.arguments = b;
        parseArguments();
        setupMovieInfo();
    }

    /**
     * Expects a non-null movie to be set already, because updateDownloadState reads
     * movie.isDownloadable() without a null check. It also needs a non-null Bundle, because the
     * episode setup reads "currentPlayItem" from arguments.
     */
    public void setEpisodes(EpisodeList l, ProductAuthority p, Bundle b) {
        this.episodeList = l;
        this.productAuthority = p;
        this.arguments = b;
        parseArguments();
        setupEpisodeFragment();
        updateDownloadState();
        updateActionButtons();
    }

    /**
     * The download state is updated again after the fragments are set up. That second call has no
     * null check, so m must be non-null. Unlike setMovie, this path starts only the recommend task
     * and not the yunying task.
     */
    public void setMovieAndEpisodes(Movie m, EpisodeList l, ProductAuthority p,
            Bundle b) {
        this.movie = m;
        if (this.movie != null) {
            updateDownloadState();
            commentButton.setEnabled(true);
            commentLayout.setEnabled(true);
            shareButton.setEnabled(true);
            shareLayout.setEnabled(true);

            collectButton.setEnabled(true);
            collectLayout.setEnabled(true);
        }

        this.episodeList = l;
        this.productAuthority = p;
        this.arguments = b;
        parseArguments();
        setupAllFragments();
        updateDownloadState();
        updateActionButtons();
    }

    // Unfinished TV series (type 2) get a follow button, everything else a collect button
    private void updateActionButtons() {
        // Nothing changes until both the movie and the episode list are present, so the first
        // setter to arrive leaves the buttons as laid out.
        if (movie != null && episodeList != null) {
            if (movie.isFinished == 0 && movie.type == 2) {
                collectButton.setVisibility(View.GONE);
                followButton.setVisibility(View.VISIBLE);
                loadFollowStatus();
            } else {
                followButton.setVisibility(View.GONE);
                collectButton.setVisibility(View.VISIBLE);
                refreshCollectState();
            }
        }
    }

    /**
     * Makes the same follow-or-collect choice as updateActionButtons but leaves visibility alone.
     * Called from onResume and onPrepareOptionsMenu.
     */
    private void refreshFollowStatus() {
        if (movie != null && episodeList != null) {
            if (movie.isFinished == 0 && movie.type == 2) {
                loadFollowStatus();
            } else {
                refreshCollectState();
            }
        }
    }

    /**
     * The callback treats a record that isNewRecord() as "not followed", because the DAO has no
     * stored row for this movieId. setFollowMenuState also removes the collection menu item.
     */
    private void loadFollowStatus() {
        if (movie != null && episodeList != null) {
            FollowCollectionLoader.getInstance().requestFollow(movieId,
                    new FollowCollectionLoader.LoadCallback() {
                        @Override
                        public void onLoadStart() {

                        }

                        @Override
                        public void onLoadFinished(BaseInfo baseInfo) {
                            VideoFollow follow = (VideoFollow) baseInfo;
                            boolean followed = !follow.isNewRecord();
                            if (followed) {
                                followButton.setSelected(true);
                                setFollowMenuState(true);
                            } else {
                                followButton.setSelected(false);
                                setFollowMenuState(false);
                            }
                        }
                    });
        }
    }

    /**
     * The download button and its row are enabled together, following movie.isDownloadable(). They
     * are the only gate download() relies on for the toast.
     */
    private void updateDownloadState() {
        if (movie.isDownloadable()) {
            downloadButton.setEnabled(true);
            downloadLayout.setEnabled(true);
        } else {
            downloadButton.setEnabled(false);
            downloadLayout.setEnabled(false);
        }
    }

    /**
     * Stores the index so the play callbacks below can send it again later. It is forwarded only
     * once an EpisodeFragment exists.
     */
    public void onEpisodeIndexChanged(int index) {
        playingIndex = index;
        if (episodeFragment != null) {
            episodeFragment.onEpisodeIndexChanged(index);
        }
    }

    // 播放器状态变化时刷新剧集列表的当前集和观看记录
    public void onPlayPrepared() {
        onEpisodeIndexChanged(playingIndex);
    }

    public void onPlayStarted() {
        onEpisodeIndexChanged(playingIndex);
    }

    public void onPlayFailed() {
        onEpisodeIndexChanged(playingIndex);
    }

    /**
     * For short video the comment button is hidden and the episode container removed, and no child
     * fragment or task starts. Otherwise everything here waits for a fragment manager, which is
     * null while detached. commitAllowingStateLoss avoids the exception a plain commit throws
     * after state has been saved.
     */
    private void setupMovieInfo() {

        if (MovieType.isShortVideo(movieType)) {
            commentLayout.setVisibility(View.INVISIBLE);
            View v = rootView.findViewById(R.id.detail_episode_layout);
            v.setVisibility(View.GONE);
        } else {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                movieInfoFragment = new MovieInfoFragment();
                movieInfoFragment.setMovie(movie, movieType);
                fm.beginTransaction()
                        .replace(R.id.detail_movieinfo_layout, movieInfoFragment)
                        .commitAllowingStateLoss();

                commentFragment = new CommentFragment();
                commentFragment.setArguments(arguments);
                fm.beginTransaction()
                        .replace(R.id.detail_comment_layout, commentFragment)
                        .commitAllowingStateLoss();
                // The count listener is set on the new instance after its transaction is queued;
                // the comment fragment reports counts back through onCommentCountChanged.
                commentFragment.setCountListener(this);

                startRecommendTask();
                startYunyingTask();
            }
        }

    }

    /**
     * For short video the episode list goes into the recommend container, because the episode
     * container is hidden. Unlike setupMovieInfo, this does not check the fragment manager for
     * null.
     */
    private void setupEpisodeFragment() {
        if (MovieType.isShortVideo(movieType)) {
            commentLayout.setVisibility(View.INVISIBLE);
            episodeFragment = new EpisodeFragment();
            episodeFragment.setData(
                    episodeList,
                    movie,
                    productAuthority,
                    movieType,
                    arguments.getInt("currentPlayItem"),
                    movieState);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_recommend_layout, episodeFragment)
                    .commitAllowingStateLoss();

            View v = rootView.findViewById(R.id.detail_episode_layout);
            v.setVisibility(View.GONE);
        } else {
            episodeFragment = new EpisodeFragment();
            episodeFragment.setData(
                    episodeList,
                    movie,
                    productAuthority,
                    movieType,
                    arguments.getInt("currentPlayItem"),
                    movieState);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_episode_layout, episodeFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Combines the episode setup with the info and comment fragments. The short-video branch
     * matches setupEpisodeFragment, and the other branch starts the recommend task.
     */
    private void setupAllFragments() {
        if (MovieType.isShortVideo(movieType)) {
            commentLayout.setVisibility(View.INVISIBLE);
            episodeFragment = new EpisodeFragment();
            episodeFragment.setData(
                    episodeList,
                    movie,
                    productAuthority,
                    movieType,
                    arguments.getInt("currentPlayItem"),
                    movieState);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_recommend_layout, episodeFragment)
                    .commitAllowingStateLoss();

            View v = rootView.findViewById(R.id.detail_episode_layout);
            v.setVisibility(View.GONE);
        } else {
            movieInfoFragment = new MovieInfoFragment();
            movieInfoFragment.setMovie(movie, movieType);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_movieinfo_layout, movieInfoFragment)
                    .commitAllowingStateLoss();

            episodeFragment = new EpisodeFragment();
            episodeFragment.setData(
                    episodeList,
                    movie,
                    productAuthority,
                    movieType,
                    arguments.getInt("currentPlayItem"),
                    movieState);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_episode_layout, episodeFragment)
                    .commitAllowingStateLoss();

            commentFragment = new CommentFragment();
            commentFragment.setArguments(arguments);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_comment_layout, commentFragment)
                    .commitAllowingStateLoss();
            commentFragment.setCountListener(this);

            startRecommendTask();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_commentVideo_layout:
                if (scrollView != null) {
                    // Posted so that it runs after the current message, when the comment
                    // container's getTop() reflects its laid-out position inside the scroll
                    // content.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            int y = rootView
                                    .findViewById(R.id.detail_comment_layout)
                                    .getTop();
                            scrollView.scrollTo(0, y);
                        }
                    });
                }
                break;
            case R.id.detail_downloadVideo_layout:
                download();
                break;
            // Unfinished series (isFinished 0, type 2) follow; everything else collects. This
            // mirrors the button choice in updateActionButtons.
            case R.id.detail_collectVideo_layout:
                if (movie != null && movie.isFinished == 0 && movie.type == 2) {
                    toggleFollow();
                } else {
                    toggleCollection();
                }
                break;
            case R.id.detail_shareVideo_layout:
                share();
                break;
        }

    }

    /**
     * Waits 1000 ms so a fling can settle before the position is read. off is the content height
     * minus the bottom of the viewport. For example, content 3000, scrollY 2200 and height 800
     * give off 0, so the next page loads. The new Handler posts to the calling thread, here the UI
     * thread.
     */
    public void loadCommentsIfAtBottom(final View view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (commentFragment != null) {
                    ScrollView sc = (ScrollView) view;
                    int off = sc.getChildAt(0).getMeasuredHeight()
                            - (sc.getScrollY() + sc.getHeight());
                    if (off <= 0) {
                        commentFragment.loadNextPage();
                    }
                }

            }
        }, 1000);
    }

    /**
     * getString needs an attached fragment, so a zero count falls back to a fixed string when the
     * fragment is detached. A non-zero count while detached leaves the text unchanged.
     */
    @Override
    public void onCommentCountChanged(int c) {
        if (commentButton != null) {
            if (c == 0) {
                commentButton.setText(isAdded() ? getString(R.string.no_comment) : "暂无评论");
            } else if (isAdded()) {
                commentButton.setText(getString(R.string.detail_comment_count,
                        c));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
    }

    /**
     * In short-video mode every item is consumed and nothing happens. Unlike onClick, the
     * collection item always collects and the follow item always follows, without checking the
     * movie.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MovieType.isShortVideo(movieType)) {
            return true;
        }

        boolean consume = true;
        switch (item.getItemId()) {
            case R.id.menu_tab_movie_download:
                download();
                break;
            case R.id.menu_tab_movie_share:
                share();
                break;
            case R.id.menu_tab_movie_collection:
                toggleCollection();
                break;
            case R.id.menu_tab_movie_follow:
                toggleFollow();
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    /**
     * Each time the menu is prepared, the state is refreshed. The resulting menu-state call
     * removes whichever of the collect or follow items does not apply.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        refreshFollowStatus();
    }

    public void toggleCollection() {
        startCollectionTask();
    }

    /**
     * Only following needs a signed-in user; collecting works signed out. The positive button
     * opens FragmentActivity with LoginFragment named by class, and the negative button only
     * closes the dialog.
     */
    public void toggleFollow() {
        if (UserManager.getInstance().getUser() != null) {
            startFollowTask();
        } else {
            SettingDialog dialog = new SettingDialog.Builder(getActivity())
                    .setMessage(getString(R.string.follow_dialog_message))
                    .setPositiveButton("去登陆",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    di.dismiss();

                                    Intent intent = new Intent(getActivity(),
                                            FragmentActivity.class);
                                    intent.putExtra("intent_fragment_name",
                                            LoginFragment.class.getName());
                                    getActivity().startActivity(intent);
                                }
                            })
                    .setNegativeButton("取消追剧",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {

                                    di.dismiss();
                                }
                            }).create();
            dialog.show();
        }
    }

    /**
     * loadPoster runs first so that coverImage holds the poster that the share manager later pulls
     * back through getMoviePoster, because this fragment is passed as the MoviePosterInterface.
     * Type 1 gets a fixed update label.
     */
    public void share() {
        if (movie != null) {
            loadPoster();
            shareManager = new ShareInfo2ThirdManager(getActivity(), this, rootView ,arguments);
            if (movie != null) {
                shareManager.updateMovieDetailInfo(movie);
                if (movie.type == 1) {
                    shareManager.updateMovieUpdateInfo("正片");
                }
                shareManager.showSharePopWindow();
            }
        }
    }

    /**
     * A TransitionDrawable, such as one from a fade-in, keeps the loaded image as layer 1. A
     * failed cast is caught and gives null, as does a missing drawable or any other drawable type.
     */
    @Override
    public Bitmap getMoviePoster() {
        Bitmap bmp = null;
        try {
            Drawable d = coverImage.getDrawable();
            if (d instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable) d).getBitmap();
            } else if (d instanceof TransitionDrawable) {
                BitmapDrawable dd = (BitmapDrawable) ((TransitionDrawable) d).getDrawable(1);
                bmp = dd.getBitmap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * Short videos use the poster URL for their movie type. A blank URL leaves the cover
     * unchanged, and an OutOfMemoryError while decoding is logged instead of crashing.
     */
    private void loadPoster() {
        String url = null;

        if (MovieType.isShortVideo(movieType)) {
            url = movie.getShortVideoPosterUrl(movieType);
        } else {
            url = movie.getPosterUrl();
        }
        if (!StringUtils2.isBlank(url)) {
            try {

                ImageLoaderHelper.getImageLoader().displayImage(url, coverImage,
                        posterOptions);

            } catch (OutOfMemoryError e) {
                Log.e("ImgLoader", "error = " + e.getMessage());
            }
        }
    }

    /**
     * Before Honeycomb, execute() already runs tasks in parallel. From Honeycomb on, execute() is
     * serial, so the explicit pool keeps this toggle from waiting behind the recommend and yunying
     * tasks.
     */
    @TargetApi(11)
    private void startFollowTask() {
        ToggleFollowTask task = new ToggleFollowTask();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @TargetApi(11)
    private void startCollectionTask() {
        CollectionToggleTask task = new CollectionToggleTask();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The same pattern as loadFollowStatus: a new, unsaved record means "not collected", and both
     * the button and the menu icon are updated from it.
     */
    private void refreshCollectState() {
        if (movie != null && episodeList != null) {
            FollowCollectionLoader.getInstance().requestCollection(movieId,
                    new FollowCollectionLoader.LoadCallback() {
                        @Override
                        public void onLoadStart() {

                        }

                        @Override
                        public void onLoadFinished(BaseInfo baseInfo) {
                            VideoCollection col = (VideoCollection) baseInfo;
                            boolean collected = !col.isNewRecord();
                            if (collected) {
                                collectButton.setSelected(true);
                                setCollectionMenuState(true);
                            } else {
                                collectButton.setSelected(false);
                                setCollectionMenuState(false);
                            }
                        }
                    });
        }
    }

    /**
     * Removing the follow item leaves only the collection item in this menu instance; findItem
     * guards against the item already being gone.
     */
    private void setCollectionMenuState(boolean collected) {
        if (optionsMenu != null) {
            optionsMenu.removeItem(R.id.menu_tab_movie_follow);
            MenuItem item = optionsMenu.findItem(R.id.menu_tab_movie_collection);
            if (item != null) {
                if (collected) {
                    item.setIcon(R.drawable.detail_tab_menu_collection_selected);
                } else {
                    item.setIcon(R.drawable.detail_tab_menu_collection_normal);
                }
            }
        }
    }

    private void setFollowMenuState(boolean followed) {
        if (optionsMenu != null) {
            optionsMenu.removeItem(R.id.menu_tab_movie_collection);
            MenuItem item = optionsMenu.findItem(R.id.menu_tab_movie_follow);
            if (item != null) {
                if (followed) {
                    item.setIcon(R.drawable.detail_tab_follow_tv_selected);
                } else {
                    item.setIcon(R.drawable.detail_tab_follow_tv_normal);
                }
            }
        }
    }

    /**
     * Packs the episode list and movie type for the download screen, which FragmentActivity hosts
     * by the fragment's class name.
     */
    private void openDownloadPage(EpisodeList episodes) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("local_video", true);
        bundle.putBoolean("fresh", true);
        bundle.putSerializable("episode_detail", episodes);
        bundle.putInt("movie_type", movieType);
        Intent intent = new Intent(getActivity(), FragmentActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("intent_fragment_name", DownloadFragment.class.getName());
        getActivity().startActivity(intent);
    }

    /**
     * Does nothing until both the movie and the episodes are loaded. The download page is opened
     * only from the Runnable handed to the network check, not directly.
     */
    public void download() {
        if (movie != null && episodeList != null) {
            if (movie.isDownloadable()) {
                NetworkStateManager.getInstance().checkNetwork(getActivity(), 1, new Runnable() {
                    @Override
                    public void run() {
                        openDownloadPage(episodeList);
                    }
                });
            } else {
                Toast.makeText(getActivity(), getString(R.string.tips_unsupport_download), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The "refresh_follow_status" event redoes visibility as well as state, unlike the onResume
     * refresh.
     */
    @Override
    public void onEvent(Object data, String eventName) {
        if (eventName.equals("refresh_follow_status")) {
            updateActionButtons();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) PhoneKankanApplication.appContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(null, 0);
    }

    // Result codes: 1 added, 2 adding failed, 3 removed, 4 no movie data
    private class ToggleFollowTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return toggle(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onToggleResult(result);
        }

        /**
         * The DAO returns a record either way; isNewRecord() decides the direction. A new record
         * is filled in, saved and read back to confirm the save before it is reported online.
         * isOnline is always 1 because toggleFollow requires a signed-in user.
         */
        protected Integer toggle(Void... params) {
            if (movie != null && episodeList != null) {
                int result = 0;
                VideoFollowDao dao = new VideoFollowDao();
                VideoFollow follow = dao.getVideoFollow(movieId);
                boolean isNew = follow.isNewRecord();
                if (isNew) {
                    follow.type = movieType;
                    follow.name = arguments.getString("title");
                    follow.productId = productId;
                    follow.poster = movie.getPosterUrl();
                    follow.isOnline = 1;
                    follow.photoGallery = movie.getPosterUrl();
                    follow.viewType = CloudRecordUtils.getViewTypeName(movie.type);
                    dao.save(follow);
                    VideoFollow newFollow = dao.getVideoFollow(movieId);
                    if (newFollow != null) {
                        CloudRecordManager.getInstance().reportRecord(
                                getActivity(),
                                newFollow,
                                CloudRecordReportAction.REPORT,
                                CloudRecordReportType.ONLINE);
                        result = 1;
                    } else {
                        result = 2;
                    }
                } else {

                    // Removal deletes the local row, then sends the old record object to the cloud
                    // manager for deletion, with no listeners.
                    dao.deleteByMovieId(movieId);
                    List<VideoFollow> list = new ArrayList<VideoFollow>();
                    list.add(follow);
                    CloudRecordManager.getInstance().deleteRecords(
                            getActivity(),
                            list,
                            new CloudRecordListener[] {});
                    result = 3;
                }
                return result;
            } else {
                return 4;
            }
        }

        /**
         * Runs on the UI thread. Whatever the result, loadFollowStatus re-reads the stored state
         * afterwards, so the button ends up matching the database even after a failure.
         */
        protected void onToggleResult(Integer result) {
            if (result != null && !isCancelled()) {
                switch (result.intValue()) {
                    case 1:
                        Toast.makeText(getActivity(), "添加追剧成功", Toast.LENGTH_LONG)
                                .show();
                        followButton.setSelected(true);
                        break;
                    case 2:
                        Toast.makeText(getActivity(), "添加追剧失败", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 3:
                        Toast.makeText(getActivity(), "已取消追剧", Toast.LENGTH_LONG)
                                .show();
                        followButton.setSelected(false);
                        break;
                    case 4:
                        break;
                }
                loadFollowStatus();
            }
        }
    }

    // Result codes: 0 no record, 1 added, 2 adding failed, 3 removed, 4 no movie data
    private class CollectionToggleTask extends
            AsyncTask<Void, Void, Integer> {
        /**
         * Shared between the background toggle and onToggleResult, which sends this record to the
         * cloud sync manager. After a removal it still holds the deleted record.
         */
        VideoCollection collection = null;
        /**
         * Captured once at the start of the toggle. A value of 1 marks new records online and
         * gates the cloud report or delete in onToggleResult.
         */
        int onlineState = 0;

        @Override
        protected Integer doInBackground(Void... params) {
            return toggle(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onToggleResult(result);
            // the favourites are the push tags, read once the toggle is stored
            PushManager.syncAliasAndTags(getActivity());
        }

        protected Integer toggle(Void... params) {
            onlineState = UserManager.getInstance() != null && UserManager.getInstance().isLoggedIn() ? 1
                    : 0;

            Integer result;
            if (movie != null && episodeList != null) {
                VideoCollectionDao dao = new VideoCollectionDao();
                collection = dao.getVideoCollection(movieId);
                // A null record gives result 0, which has no case in onToggleResult, so no toast
                // appears, but the state is still refreshed.
                if (collection != null) {
                    boolean isNew = collection.isNewRecord();
                    if (isNew) {
                        collection.type = movieType;
                        collection.name = arguments.getString("title");
                        collection.productId = productId;
                        collection.poster = movie.getPosterUrl();
                        collection.isOnline = onlineState;
                        collection.photoGallery = movie.getPosterUrl();
                        collection.viewType = CloudRecordUtils.getViewTypeName(movie.type);
                        dao.save(collection);
                        // Re-reading replaces the in-memory record with the stored one, so the
                        // cloud report uses what was saved. A null re-read gives result 2.
                        collection = dao.getVideoCollection(movieId);
                        if (collection != null) {
                            result = 1;
                        } else {
                            result = 2;
                        }
                    } else {

                        dao.deleteByMovieId(movieId);
                        result = 3;
                    }
                } else {
                    result = 0;
                }

            } else {
                result = 4;
            }

            return result;
        }

        /**
         * Cloud sync happens here on the UI thread, and only for a signed-in user at toggle time.
         * refreshCollectState then re-reads the stored state whatever the result was.
         */
        protected void onToggleResult(Integer result) {
            if (result != null && !isCancelled()) {
                switch (result) {
                    case 1:
                        Toast.makeText(getActivity(), "收藏成功", Toast.LENGTH_LONG)
                                .show();
                        collectButton.setSelected(true);
                        if (onlineState == 1) {
                            CloudRecordSyncManager
                                    .getInstance()
                                    .reportRecord(
                                            getActivity(),
                                            collection,
                                            CloudRecordReportAction.REPORT,
                                            CloudRecordReportType.ONLINE);
                        }
                        break;
                    case 2:
                        Toast.makeText(getActivity(), "收藏失败", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 3:
                        Toast.makeText(getActivity(), "已取消收藏", Toast.LENGTH_LONG)
                                .show();
                        collectButton.setSelected(false);

                        if (onlineState == 1) {
                            List<VideoCollection> list = new ArrayList<VideoCollection>();
                            list.add(collection);
                            CloudRecordSyncManager
                                    .getInstance()
                                    .deleteRecords(
                                            getActivity(),
                                            list,
                                            new CloudRecordListener[] {});
                        }
                        break;
                    case 4:
                        break;
                }
                refreshCollectState();
            }
        }
    }

    /**
     * Cancelling with true also interrupts the old fetch, and its result is then not shown. Only
     * the newest task is kept in the field for onDestroyView.
     */
    public void startRecommendTask() {
        if (this.recommendTask != null) {
            this.recommendTask.cancel(true);
            this.recommendTask = null;
        }
        recommendTask = new RecommendTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            recommendTask.execute();
        } else {
            recommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void startYunyingTask() {
        if (this.yunyingTask != null) {
            this.yunyingTask.cancel(true);
            this.yunyingTask = null;
        }
        yunyingTask = new YunyingTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            yunyingTask.execute();
        } else {
            yunyingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fetches yunying messages and shows only the first one in its own fragment; an empty or
     * missing response hides the container.
     */
    private class YunyingTask extends AsyncTask<Void, Void, List<YunyingResponseInfo>> {
        @Override
        protected List<YunyingResponseInfo> doInBackground(Void... params) {
            return fetchYunying(params);
        }

        @Override
        protected void onPostExecute(List<YunyingResponseInfo> result) {
            showYunying(result);
        }

        protected List<YunyingResponseInfo> fetchYunying(Void... params) {
            List<YunyingResponseInfo> list = null;
            // Cancellation is checked before the network call, so a task cancelled early skips the
            // fetch.
            if (!isCancelled()) {
                YunyingResponseInfo[] yunyingResponseInfos = DataProxy
                        .getInstance().getYunYingMessage();
                if (yunyingResponseInfos != null) {
                    // The array is wrapped in a fixed-size list; only result.get(0) is used
                    // afterwards.
                    list = Arrays.asList(yunyingResponseInfos);
                }
            }
            return list;
        }

        protected void showYunying(List<YunyingResponseInfo> result) {
            if (!isCancelled()) {
                if (result != null && result.size() > 0) {
                    yunyingFragment = new YunyingFragment();
                    yunyingFragment.setInfo(result.get(0));
                    View v = rootView.findViewById(R.id.detail_yunying_layout);
                    v.setVisibility(View.VISIBLE);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.detail_yunying_layout, yunyingFragment)
                            .commitAllowingStateLoss();
                } else {
                    View v = rootView.findViewById(R.id.detail_yunying_layout);
                    v.setVisibility(View.GONE);
                    yunyingFragment = null;
                }
            }
        }
    }

    /**
     * Fetches recommendations for movieId and movieType; with no data the recommend container is
     * hidden.
     */
    private class RecommendTask extends
            AsyncTask<Void, Void, RecommendResponse> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected RecommendResponse doInBackground(Void... params) {
            return fetchRecommend(params);
        }

        @Override
        protected void onPostExecute(RecommendResponse result) {
            showRecommend(result);
        }

        protected RecommendResponse fetchRecommend(Void... params) {
            RecommendResponse response = null;
            if (!isCancelled()) {
                response = DataProxy
                        .getInstance().getMovieRecommendData(movieId, movieType);
            }
            return response;
        }

        protected void showRecommend(RecommendResponse result) {
            if (!isCancelled()) {
                if (result != null && result.data != null) {
                    recommendFragment = new RecommentFragment();
                    recommendFragment.setArguments(arguments);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.detail_recommend_layout,
                                    recommendFragment)
                            .commitAllowingStateLoss();
                    // Runs the queued replace right away so the fragment is added before
                    // setResponse hands it the data.
                    getFragmentManager().executePendingTransactions();
                    recommendFragment.setResponse(result);
                } else {
                    View v = rootView.findViewById(R.id.detail_recommend_layout);
                    v.setVisibility(View.GONE);
                    recommendFragment = null;
                }
            }
        }
    }

}
