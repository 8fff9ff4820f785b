/*
 * Shows the user's offline task list, or the sub-tasks of one BT task, with paging, login and VIP
 * checks, and play or download actions. On resume it registers with OfflineTaskManager and calls
 * refreshLoginState, which either shows a notice or starts a load. That load runs through the
 * OfflineTaskLoader kept for this fragment's taskId, and the loader answers through onTasksLoaded
 * or onError. Scrolling to the last row while idle requests the next 30-row page after a 2 second
 * delay, and the loading flag blocks overlapping requests. Tapping a BT row opens a nested
 * instance of this fragment; tapping any other row asks OfflineManager to play it, and the results
 * arrive in onPlayInfo or onMessage.
 */
package com.alnolia.phone.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.download.DownloadHelper;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.yunbo.XLYB_PLAYINFO;
import com.cyvolio.kankan.player.common.KankanPlayerLauncher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OfflineFragment extends CustomActionBarFragment implements AbsListView.OnScrollListener,
                AdapterView.OnItemClickListener, OfflineTaskManager.OfflineListener,
                OfflineTaskLoader.TaskCallback, VideoUrlFetcher.PlayCallback {
    private OfflineTaskAdapter adapter;

    private ListView listView;

    private CommonEmptyView emptyView;

    /**
     * Key of this list's loader in OfflineTaskManager: 0 for the top-level list, or a BT task id
     * when this fragment was opened from a BT row.
     */
    private long taskId;
    /**
     * Read from the arguments of a BT sub-list; when true, loadTasks puts the loader into BT mode
     * with taskId before loading.
     */
    private boolean deleteTask;

    /**
     * Zero-based page number for load-more requests; the request offset is pageIndex * 30.
     */
    private int pageIndex;
    /**
     * True from the start of a request until onLoadFinished; it blocks both refresh and load-more,
     * so only one request runs at a time.
     */
    private boolean loading;

    private boolean active;

    /**
     * Set once a page returns fewer than 30 rows or none; it stops load-more until
     * refreshLoginState clears it.
     */
    private boolean noMore;

    private LinearLayout moreLayout;

    private LinearLayout msgLayout;

    private LinearLayout loginLayout;

    private TextView loginText, loginMsgText;

    /**
     * Decides whether the refresh menu item is visible; it is cleared when the user is not a VIP
     * or the network is down.
     */
    private boolean vipActive;

    private ProgressDialog progressDialog;

    /**
     * Rows per request, normally 30; a refresh after more than 30 rows were loaded reloads all of
     * them as one page.
     */
    private int pageSize;

    /**
     * URL of the parent BT task; the adapter uses it as the save path, and OfflineManager receives
     * it when a row is played.
     */
    private String btUrl;

    /**
     * Separates load-more, which appends rows read at offset pageIndex * 30, from a first or
     * refresh load, which replaces the rows starting at offset 0.
     */
    private boolean loadingMore;

    /**
     * Row count in the adapter after the last non-empty page; it starts at 30.
     */
    private int loadedCount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (OfflineTaskManager.getInstance() != null) {
            OfflineTaskManager.getInstance().setListener(this);
        }

        this.setTitle(true, "", null, null);

        refreshLoginState();
    }

    // 未授权
    private void showNoVipNotice() {
        // Used when the user is not logged in: the same notice as showNoVip, but with the login
        // prompt shown.
        emptyView.setTopText(R.string.offline_novip_top_empty_notice);
        emptyView.setBottomText(R.string.offline_novip_bottom_empty_notice);

        loginLayout.setVisibility(View.VISIBLE);

        setEmptyState(false);
    }

    // 未授权
    private void showNoVip() {
        // Used when the user is logged in without VIP, so the login prompt stays hidden.
        emptyView.setTopText(R.string.offline_novip_top_empty_notice);
        emptyView.setBottomText(R.string.offline_novip_bottom_empty_notice);

        loginLayout.setVisibility(View.GONE);

        setEmptyState(false);
    }

    // 授权，但无离线资源
    private void showNoTasks() {
        emptyView.setTopText(R.string.offline_none_top_empty_notice);
        emptyView.setBottomText(R.string.offline_none_bottom_empty_notice);

        loginLayout.setVisibility(View.GONE);

        setEmptyState(false);
    }

    /**
     * Called from checkNetwork and onError; it replaces the list with the network error notice.
     */
    private void showNetError() {
        emptyView.setTopText(R.string.net_error_top_empty_notice);
        emptyView.setBottomText(R.string.net_error_bottom_empty_notice);

        loginLayout.setVisibility(View.GONE);

        setEmptyState(false);
    }

    /**
     * true shows the loading page, as startLoading does; false shows the notice texts the caller
     * has just set. In both cases the list is hidden.
     */
    private void setEmptyState(boolean showEmptyView) {
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        if (showEmptyView) {
            loginLayout.setVisibility(View.GONE);
            msgLayout.setVisibility(View.GONE);
            ((CommonEmptyView) emptyView).showLoadingPage();
        } else {
            msgLayout.setVisibility(View.VISIBLE);
            ((CommonEmptyView) emptyView).showEmptyNotice();
            ((CommonEmptyView) emptyView).hideLoadingIndicator();
        }
    }

    private void showList() {
        ((CommonEmptyView) emptyView).hideLoadingIndicator();

        emptyView.setVisibility(View.GONE);
        msgLayout.setVisibility(View.GONE);

        listView.setVisibility(View.VISIBLE);
    }

    /**
     * The footer appears only when requested and no load is running, so onScrollStateChanged must
     * call this before it sets loading.
     */
    private void setMoreVisible(boolean visible) {
        if (visible && !loading) {
            moreLayout.setVisibility(View.VISIBLE);
        } else {
            moreLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (OfflineTaskManager.getInstance() != null) {
            // Drops the manager's reference to this fragment while paused; onResume sets it again.
            OfflineTaskManager.getInstance().setListener((OfflineTaskManager.OfflineListener) null);
        }

        active = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Id 102 is the refresh action; onOptionsItemSelected and onPrepareOptionsMenu look it up
        // by the same id.
        menu.add(Menu.NONE, 102, 0, R.string.menu_refresh).setIcon(R.drawable.local_scan)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case 102:
                if (!loading) {
                    // Clearing the loader's cache makes the next load fetch from the server
                    // instead of serving cached rows; the click is ignored while a load runs.
                    OfflineTaskManager.getInstance().getTaskLoader(taskId).reset();
                    refreshLoginState();
                }

                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The refresh action is shown only while the user is known to be a VIP and the last
        // network check passed.
        if (vipActive) {
            if (menu.findItem(102) != null) {
                menu.findItem(102).setVisible(true);
            }
        } else {
            menu.findItem(102).setVisible(false);
        }
    }

    /**
     * Chooses the screen from login and VIP state. A user who is not logged in sees a login
     * notice, or a logging-in message. A logged-in user whose cached VipInfo is missing or not VIP
     * sees the no-VIP notice. A VIP starts a load. VIP status comes only from VipInfoCache, so a
     * missing entry counts as no VIP.
     */
    private void refreshLoginState() {
        if (UserManager.getInstance().isLoggedIn()) {
            VipInfo vipInfo = VipInfoCache.getInstance().getVipInfo(UserManager.getInstance().getUser());

            if ((vipInfo == null) || !vipInfo.isXLVip()) {
                vipActive = false;
                showNoVip();
            } else {
                // Keeps the rows already shown after a refresh: with 60 loaded, pageSize becomes
                // 60 and startLoading requests offset 0 with size 60. With 30 or fewer loaded,
                // paging restarts at page 0.
                if (loadedCount > 30) {
                    pageSize = loadedCount;
                } else {
                    pageIndex = 0;
                }

                noMore = false;

                vipActive = true;

                startLoading();
            }
        } else {
            vipActive = false;

            if (UserManager.getInstance().isLoggingIn()) {
                loginText.setVisibility(View.GONE);
                loginMsgText.setText(R.string.member_logining);
            } else {
                loginText.setVisibility(View.VISIBLE);
                loginMsgText.setText(R.string.offline_txt_line_login);
            }

            showNoVipNotice();
        }

        refreshActionbarMenu();
    }

    /**
     * Shows the loading page and marks this as a replacing load, so loadTasks requests from offset
     * 0.
     */
    private void startLoading() {
        setEmptyState(true);

        loadingMore = false;
        loading = true;
        loadTasks();
    }

    private void initArguments() {
        deleteTask = false;
        btUrl = "";
        pageIndex = 0;
        loadedCount = 30;
        pageSize = 30;
        taskId = 0;
        loading = false;
        loadingMore = false;
        active = true;
        noMore = false;
        vipActive = true;

        // Arguments are present when onItemClick opened this fragment from a BT row; they carry
        // the BT task id, the BT flag and the BT URL.
        if (getArguments() != null) {
            taskId = getArguments().getLong("taskId", 0);
            deleteTask = getArguments().getBoolean("", false);
            btUrl = getArguments().getString("urlBt");
        }
    }

    private void loadTasks() {
        // Logout releases the manager and marks it uninitialized, so the screen closes instead of
        // loading.
        if (!OfflineTaskManager.getInstance().isInitialized()) {
            Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            if (checkNetwork()) {
                // Puts the loader into BT mode before its first fetch, so it fetches this BT
                // task's sub-tasks.
                if (deleteTask) {
                    OfflineTaskManager.getInstance().getTaskLoader(taskId).setBtTaskId(taskId);
                }

                // The callback is set again on every load because loaders live in the singleton
                // manager, keyed by taskId, and outlive this fragment.
                OfflineTaskManager.getInstance().getTaskLoader(taskId).setCallback(this);

                if (!loadingMore) {
                    OfflineTaskManager.getInstance().getTaskLoader(taskId).loadPage(0, pageSize);
                } else {
                    // The load-more offset is pageIndex * 30: page 2 requests rows 60 to 89.
                    OfflineTaskManager.getInstance().getTaskLoader(taskId).loadPage(pageIndex * 30, pageSize);
                }
            }
        }
    }

    private void initViews(View view) {
        emptyView = (CommonEmptyView) view.findViewById(R.id.fragment_offline_empty_view);

        listView = (ListView) view.findViewById(R.id.fragment_offline_lst);

        // btUrl is already read at this point because onCreate, which calls initArguments, runs
        // before onCreateView.
        adapter = new OfflineTaskAdapter(getActivity(), this, this.btUrl);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        moreLayout = (LinearLayout) view.findViewById(R.id.fragment_offline_lin_more);

        msgLayout = (LinearLayout) view.findViewById(R.id.fragment_offlint_lin_msg);
        loginLayout = (LinearLayout) view.findViewById(R.id.fragment_offlint_lin_login);
        loginText = (TextView) view.findViewById(R.id.fragment_offlint_txt_login);
        loginMsgText = (TextView) view.findViewById(R.id.fragment_offlint_txt_login_msg);
        // Opens the login screen in a FragmentActivity; when the user returns, onResume checks the
        // login state again.
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FragmentActivity.class);
                intent.putExtra("intent_fragment_name", LoginFragment.class.getName());
                getActivity().startActivity(intent);
            }
        });

        // Non-cancelable. onReset shows it while a play or download request runs, and onPlayInfo
        // or onMessage dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
        progressDialog.setMessage("");
    }

    /**
     * Handles a page from the loader: rows are appended for load-more and replace the list
     * otherwise. A page shorter than 30 ends paging; for example, 12 rows after 60 gives
     * loadedCount 72 and sets noMore. An empty page keeps an existing list and ends paging, or
     * shows the no-tasks notice when nothing has been loaded.
     */
    @Override
    public void onTasksLoaded(List<XLLixianTask> tasks) {
        if ((tasks != null) && (tasks.size() > 0)) {
            // The casts hold because the loader builds every page it delivers as a new ArrayList.
            if (loadingMore) {
                adapter.appendTasks((ArrayList<XLLixianTask>) tasks);
            } else {
                adapter.setTasks((ArrayList<XLLixianTask>) tasks);
            }

            adapter.notifyDataSetChanged();

            showList();

            if (tasks.size() < 30) {
                noMore = true;
            }

            loadedCount = adapter.getCount();
        } else {
            if (adapter.getTasks().size() > 0) {
                noMore = true;
                showList();
            } else {
                showNoTasks();
            }
        }

        onLoadFinished();
    }

    /**
     * Any loader error code replaces the screen with the network error notice.
     */
    @Override
    public void onError(int errorCode) {
        showNetError();

        onLoadFinished();
    }

    /**
     * Clears loading so refresh and load-more can run again, and hides the load-more footer.
     */
    private void onLoadFinished() {
        loading = false;
        setMoreVisible(false);
    }

    /**
     * Without a network, this returns false and switches to the error screen with the refresh
     * action hidden; callers then skip their request.
     */
    private boolean checkNetwork() {
        boolean result = false;
        if (!NetworkStateManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(getActivity(), "没有可用网络", Toast.LENGTH_SHORT).show();

            vipActive = false;

            showNetError();

            refreshActionbarMenu();
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (checkNetwork()) {
            // The row is an OfflineItemView because the adapter creates only that view type.
            XLLixianTask task = ((OfflineItemView) view).getData();

            // A BT task opens its sub-tasks in a new instance of this fragment; its arguments give
            // it a separate loader, keyed by the BT task id and put into BT mode.
            if (task.isBtTask()) {
                Bundle bundle = new Bundle();
                bundle.putLong("taskId", task.getTaskId());
                bundle.putBoolean("", true);
                bundle.putString("urlBt", task.getDetailInfo().url);

                replaceFragment(this, OfflineFragment.class, R.id.content_frame, bundle);
            } else {
                // Shows the progress dialog before the play request; onPlayInfo or onMessage
                // dismisses it.
                onReset();

                // 1: play
                OfflineManager.peekInstance().startTask(1, task, this.btUrl, this);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 0 is AbsListView.SCROLL_STATE_IDLE, so paging is checked only when scrolling stops with
        // the last row visible.
        if (scrollState == 0) {
            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                if (!loading && !noMore) {
                    // This is called while loading is still false, so the footer shows; setting
                    // loading next blocks further requests until onLoadFinished.
                    setMoreVisible(true);
                    pageIndex++;
                    loading = true;
                    loadingMore = true;
                    // Restores the normal page size, which a refresh may have enlarged.
                    pageSize = 30;
                    // The fetch waits 2 seconds while the footer shows; loadingMore makes
                    // loadTasks request offset pageIndex * 30.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadTasks();
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * Ends a play or download request with a message: it dismisses the progress dialog, catching
     * any exception from dismiss, then shows the text as a toast.
     */
    @Override
    public void onMessage(String msg) {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * For playtype 1, this launches the player with one URL per resolution type 0, 1 and 2, plus
     * the download URL when it is not blank, and the gcid and cid. Other resolution types are not
     * passed. For playtype 2, it shows the quality dialog instead. Any other playtype only
     * dismisses the progress dialog.
     */
    @Override
    public void onPlayInfo(final XLYB_PLAYINFO playInfo, final String taskName, int playtype, String downloadUrl) {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (playtype) {
            case 1:
                Bundle playBundle = new Bundle();
                playBundle.putString("video_display_title", taskName);

                for (int count = 0; count < playInfo.videoList.length; count++) {
                    switch (playInfo.videoList[count].resolution_type) {
                        case 0:
                            playBundle.putString("video_url_quality_smooth_320p",
                                            playInfo.videoList[count].vod_url + "");
                            break;
                        case 1:
                            playBundle.putString("video_url_quality_normal_480p",
                                            playInfo.videoList[count].vod_url + "");
                            break;
                        case 2:
                            playBundle.putString("video_url_quality_high_720p",
                                            playInfo.videoList[count].vod_url + "");
                            break;
                    }
                }

                if (StringUtils.isNotBlank(downloadUrl)) {
                    playBundle.putString("video_url_quality_low", downloadUrl + "");
                }
                
                playBundle.putString("gcid", playInfo.reqdata.gcid);
                playBundle.putString("", playInfo.reqdata.cid);

                KankanPlayerLauncher.getInstance().launch(getActivity(), playBundle);

                break;
            case 2:
                showQualityDialog(playInfo, taskName);

                break;
        }
    }

    @Override
    public void onReset() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Builds one label per videoList entry in the same order, so the index the user picks selects
     * the same entry; resolution types outside 0 to 3 keep the initial label. The chosen entry's
     * gcid and vod_url, together with the task name, go to DownloadHelper.addVideoDownload.
     */
    private void showQualityDialog(final XLYB_PLAYINFO playInfo, final String taskName) {
        String[] list = new String[playInfo.videoList.length];
        for (int count = 0; count < list.length; count++) {
            String quality = "";
            switch (playInfo.videoList[count].resolution_type) {
                // 流畅
                case 0:
                    quality = getResources().getString(R.string.profile_smooth);
                    break;

                // 标清
                case 1:
                    quality = getResources().getString(R.string.profile_base);
                    break;

                // 高清
                case 2:
                    quality = getResources().getString(R.string.profile_high);
                    break;
                // 超清
                case 3:
                    quality = getResources().getString(R.string.profile_super);
                    break;
            }

            list[count] = quality;
        }

        SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
        builder.setTitleResource(R.string.please_select_quality);
        builder.setItems(list, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                String url = playInfo.videoList[which].gcid;
                String name = playInfo.videoList[which].vod_url;
                
                DownloadHelper.addVideoDownload(getActivity(), "" + url + "" + taskName, name, null);
            }
        }).create().show();
    }
}
