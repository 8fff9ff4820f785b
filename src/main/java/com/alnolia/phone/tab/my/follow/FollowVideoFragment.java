/*
 * Shows the user's followed videos in a grid backed by VideoFollowAdapter, with an edit mode for
 * picking entries and deleting them, and a login prompt kept current by UserManager callbacks.
 * onActivityCreated wires views, listeners and the "sync_data_finish" subscription, onResume
 * reloads the rows and refreshes the menu and prompt, and onDestroy undoes the registrations. Menu
 * item 102 starts a cloud fetch, and the syncing flag marks which QUERY result is handed to
 * CloudRecordManager.syncFollowRecords. Deleting removes rows from the adapter, then the local
 * VideoFollowDao, then the cloud. The editing flag and the adapter mode change together, and only
 * inside enterEditMode and exitEditMode.
 */
package com.alnolia.phone.tab.my.follow;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.VideoFollow;
import com.alnolia.data.local.VideoFollowDao;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.playrecord.bean.CloudRecordReportAction;
import com.alnolia.phone.playrecord.bean.CloudRecordReportType;
import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;
import com.alnolia.phone.playrecord.util.CloudRecordListener;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.my.follow.cloud.CloudRecordManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class FollowVideoFragment extends CustomActionBarFragment implements
        View.OnClickListener, EventListener, UserManager.UserListener {



    private GridView gridView;
    private VideoFollowAdapter adapter;
    private View bottomLayout;

    private TextView deleteSomeText;
    private View deleteAllLayout;
    private View deleteSomeLayout;
    private View loginLayout;
    private TextView loginTitleText;
    private TextView loginButtonText;
    private CommonEmptyView emptyView;
    /**
     * Set when menu item 102 starts a fetch and cleared by the next QUERY result, so only that
     * result is synced; later QUERY results only refresh the menu and login prompt.
     */
    private boolean syncing;
    /**
     * Serves as both the id and the order of the edit item created in addEditMenuItem; being a
     * constant, it can also be a switch case label.
     */
    private final int editMenuId = 108;
    /**
     * Kept in step with the adapter mode: true goes with mode 2, false with mode 0.
     */
    private boolean editing = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_my_video_follow,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // UserManager.getInstance() can be null here, so registering as a user-state listener is
        // skipped in that case.
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().addUserStateListener(this);
        }
        initViews();

        initBottomViews();

        // Puts the bottom bar, delete label, grid choices and adapter mode into their non-editing
        // state; it uses gridView and bottomLayout, so it must run after initViews and
        // initBottomViews.
        exitEditMode();
        PushManager.addActivity(getActivity());

        // onEvent reacts to this event by showing the loading page and reloading the adapter.
        EventBus.getInstance().register(this,
                "sync_data_finish");

    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("追剧", true);
        // reloadData is asynchronous; the grid only changes once the background load posts its
        // result.
        adapter.reloadData();
        refreshActionbarMenu();
        refreshLoginState();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().removeUserStateListener(this);
        }
        PushManager.removeActivity(getActivity());
        // Drops cloudRecordListener, which syncState may have registered while a cloud sync was
        // running.
        CloudRecordManager.getInstance().unregister(cloudRecordListener);

        EventBus.getInstance().unregister(this,
                "sync_data_finish");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addRefreshMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The edit item exists only while the adapter has rows; it is added on demand, and its
        // title shows which of the two states a tap will switch to.
        if (adapter != null && adapter.getCount() != 0) {
            if (menu.findItem(editMenuId) == null) {
                addEditMenuItem(menu);
            }
            if (editing) {
                menu.findItem(editMenuId).setTitle("取消");
            } else {
                menu.findItem(editMenuId).setTitle("编辑");
            }
        } else {
            if (menu.findItem(editMenuId) != null) {
                menu.removeItem(editMenuId);
            }
        }

        // Item 102 is visible only when a user object exists; the menu must already contain item
        // 102, because findItem's result is used directly.
        if (UserManager.getInstance() != null&&UserManager.getInstance().getUser()!=null) {
            menu.findItem(102).setVisible(true);
        } else {
            menu.findItem(102).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the edit and 102 cases; only the default branch asks the superclass.
        boolean consumed = true;
        // With an empty list the edit item is reported consumed and does nothing.
        if ((adapter == null||adapter.getCount()==0) && item.getItemId() == editMenuId) {
            return consumed;
        }
        switch (item.getItemId()) {
        case 102:
            // Without a user nothing is fetched, but the item is still reported consumed.
            if (UserManager.getInstance() != null&&UserManager.getInstance().getUser()!=null) {
                syncing = true;
                CloudRecordManager.getInstance().fetchRecords(getActivity(), CloudRecordManager.pageSize, cloudRecordListener);
            }
            break;
        case editMenuId:
            if (editing) {
                exitEditMode();
            } else {
                enterEditMode();
            }
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }

        return consumed;
    }

    private void addEditMenuItem(Menu menu) {
        // Adds the item with the same value as its id and its order.
        MenuItem item = menu.add(0, editMenuId, editMenuId, "编辑");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Needs the view from onCreateView, since every lookup goes through getView().
     */
    private void initViews() {
        loginLayout = getView().findViewById(R.id.collection_login_ll);
        loginButtonText = (TextView) getView().findViewById(
                R.id.collection_login_tv);
        loginTitleText = (TextView) getView().findViewById(
                R.id.collection_login_tv_title);
        gridView = (GridView) getView().findViewById(
                R.id.follow_video_grid_view);

        // The adapter constructor loads the rows synchronously, so the grid has data before any
        // reload finishes.
        adapter = new VideoFollowAdapter(getActivity());

        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);

        gridView.setAdapter(adapter);
        emptyView = (CommonEmptyView) getView().findViewById(R.id.empty_view);
        // GridView shows emptyView on its own whenever the adapter reports zero items.
        gridView.setEmptyView(emptyView);
        // With pauseOnScroll true and pauseOnFling false, image loading pauses during touch
        // scrolling but continues during flings.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(), true, false));
        loginButtonText.setOnClickListener(this);
    }

    private void initBottomViews() {
        bottomLayout = getView().findViewById(
                R.id.my_center_playrecord_bottom_layout);
        deleteSomeText = (TextView) getView().findViewById(
                R.id.my_center_playrecord_bottom_tv_deleteSome);
        deleteAllLayout = (View) getView().findViewById(
                R.id.my_center_playrecord_bottom_tv_deleteAll_ll);
        deleteSomeLayout = (View) getView().findViewById(
                R.id.my_center_playrecord_bottom_tv_deleteSome_ll);
        // Starts at zero selected, with the delete-some control disabled.
        updateDeleteSomeText(0);
        deleteAllLayout.setOnClickListener(this);
        deleteSomeLayout.setOnClickListener(this);
    }

    private void refreshLoginState() {
        // The login prompt appears only when AppUtils.hasNeonSupport() is true and a user manager
        // exists; otherwise it stays hidden whatever the login state.
        if (AppUtils.hasNeonSupport() && UserManager.getInstance() != null) {
            // Three outcomes: logged in hides the prompt; logging in shows the in-progress title
            // without the button; anything else shows the notice and the login button.
            if (UserManager.getInstance().isLoggedIn()) {
                loginLayout.setVisibility(View.GONE);
            } else if (UserManager.getInstance().isLoggingIn()) {
                loginLayout.setVisibility(View.VISIBLE);
                loginTitleText.setText(R.string.member_logining);
                loginButtonText.setVisibility(View.GONE);
            } else {
                loginLayout.setVisibility(View.VISIBLE);
                loginTitleText.setText(R.string.follow_video_nologin_notice);
                loginButtonText.setVisibility(View.VISIBLE);
            }
        } else {
            loginLayout.setVisibility(View.GONE);
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode a tap flips the row's selection and refreshes the count; otherwise it
            // opens the detail page.
            if (editing) {
                adapter.toggleItem(position);
                int num = adapter.countSelected();
                updateDeleteSomeText(num);
                adapter.notifyDataSetChanged();
            } else {
                // The position must be inside the list, since getFollow returns null past the end
                // and follow is used without a check.
                VideoFollow follow = adapter.getFollow(position);
                Movie video = new Movie();
                video.id = follow.movieId;
                video.type = follow.type;
                video.title = follow.name;
                video.productId = follow.productId;
                // For isOnline == 1 the notified flag is cleared, saved, and reported to the
                // cloud, and the grid is redrawn so the adapter stops showing the update badge,
                // which depends on notified == 1.
                if(follow.isOnline==1){
                    follow.notified=0;
                    new VideoFollowDao().save(follow);
                     CloudRecordManager.getInstance().notifyRecord(getActivity(), follow,CloudRecordReportAction.REPORT,CloudRecordReportType.ONLINE);
                     adapter.notifyDataSetChanged();
                }
                CloudRecordUtils.openDetailForMovie(getActivity(),video);
            }
        }
    };



    /**
     * The count is formatted into the string resource; for example num = 3 shows 3 and enables the
     * control, while num = 0 disables the label and makes its layout non-clickable.
     */
    private void updateDeleteSomeText(int num) {
        String str = String.format(getString(R.string.bottom_delete_select_some),
                num);
        deleteSomeText.setText(str);
        if (num == 0) {
            deleteSomeText.setEnabled(false);
            deleteSomeLayout.setClickable(false);
        } else {
            deleteSomeText.setEnabled(true);
            deleteSomeLayout.setClickable(true);
        }
    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
            boolean consumed = false;
            // Only the first long press does anything, and it returns true; while editing, it
            // returns false and leaves the press unhandled.
            if (!editing) {
                // Must come before toggleItem: toggleItem flips a row only in mode 2, and in mode
                // 0 it clears the whole selection.
                enterEditMode();
                adapter.toggleItem(position);
                adapter.notifyDataSetChanged();
                updateDeleteSomeText(adapter.countSelected());
                consumed = true;
            }
            return consumed;
        }
    };

    private void enterEditMode() {
        editing = true;
        // Mode 2 is the value getView and toggleItem treat as selection mode.
        adapter.setMode(2);
        bottomLayout.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        refreshActionbarMenu();
    }

    private void exitEditMode() {
        editing = false;
        bottomLayout.setVisibility(View.GONE);
        updateDeleteSomeText(0);
        
        // Before Honeycomb, each visible child is cast to Checkable and unchecked; a child that is
        // not Checkable throws, and the exception is caught and printed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    Checkable view = (Checkable) gridView.getChildAt(i);
                    view.setChecked(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            gridView.clearChoices();
        }
        gridView.requestLayout();
        // Mode 0 and an empty selection make getView hide the cover and checkbox on every row at
        // the following notifyDataSetChanged.
        adapter.setMode(0);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        // Flips the edit item's title back through onPrepareOptionsMenu.
        refreshActionbarMenu();
    }


    @Override
    public void onClick(View v) {
        // Resets the label first; the select-all case overwrites it with the new count, and the
        // other cases leave it at zero.
        updateDeleteSomeText(0);
        switch (v.getId()) {
        case R.id.my_center_playrecord_bottom_tv_deleteAll_ll:
            // This layout selects every row instead of deleting; deletion only happens through the
            // delete-some layout.
            int num = adapter.selectAll();
            updateDeleteSomeText(num);
            break;
        case R.id.my_center_playrecord_bottom_tv_deleteSome_ll:
            deleteSelected();
            break;

        case R.id.collection_login_tv:
            UserManager.getInstance().setState(3);
            Intent intent = new Intent(getActivity(), FragmentActivity.class);
            // FragmentActivity is told which fragment to host through the "intent_fragment_name"
            // extra.
            intent.putExtra("intent_fragment_name", LoginFragment.class.getName());
            getActivity().startActivity(intent);
            break;

        default:
            break;
        }
    }

    private void deleteSelected() {

        // Rows are collected before removeFollows, because removing rows shifts positions. For
        // example, checked {0:true, 2:false, 4:true} gathers the rows at 0 and 4, skipping entries
        // toggled back off.
        List<VideoFollow> followsList = new ArrayList<VideoFollow>();
        SparseBooleanArray checkedItems = adapter.getCheckedItems();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                followsList.add(adapter.getFollow(checkedItems.keyAt(i)));
            }
        }
        if(followsList.size()==adapter.getCount()){
        }
        adapter.removeFollows(followsList);
        adapter.clearSelection();
        // Local rows are deleted by movieId; the cloud deletion then reports back through
        // cloudRecordListener's DELETE branch.
        VideoFollowDao followDao = new VideoFollowDao();
        for (VideoFollow follow : followsList) {
            followDao.deleteByMovieId(follow.movieId);
        }

        CloudRecordManager.getInstance().deleteRecords(getActivity(), followsList,
                cloudRecordListener);
        // Leaves edit mode only after the selection has been used, since exitEditMode clears it.
        exitEditMode();
        if (adapter.getCount() == 0) {
            showEmptyView(false);
        }
    }

    @Override
    public void onEvent(Object argument, String eventType) {
        // Only the subscribed event type is handled; the argument is ignored.
        if (eventType.equals("sync_data_finish")) {
            showLoading();
            adapter.reloadData();
        }
    }

    private void refreshActionBarAndLogin() {
        refreshActionbarMenu();
        refreshLoginState();
    }

    /**
     * Reads CloudRecordManager's static syncing flag. While a sync runs, it shows the empty notice
     * and loading page and registers the listener for callbacks; otherwise it hides both, reloads
     * the rows and unregisters. It runs after every QUERY result and after a successful login.
     */
    private void syncState() {
        if (CloudRecordManager.syncing) {
            showEmptyView(true);
            showLoading();
            CloudRecordManager.getInstance().register(cloudRecordListener);
        } else {
            showEmptyView(false);
            adapter.reloadData();
            hideLoading();
            CloudRecordManager.getInstance().unregister(cloudRecordListener);
        }

    }

    private CloudRecordListener cloudRecordListener = new CloudRecordListener() {

        @Override
        public void onRequestStart(CloudRecordRequestType type) {

            // The loading page appears only for a logged-in user.
            if (UserManager.getInstance() != null && UserManager.getInstance().isLoggedIn()) {
                showLoading();
            }

        }

        @Override
        public void onRequestFinish(CloudRecordRequestType type, CloudRecordResponse response) {

            switch (type) {
            case QUERY:
                // The first QUERY result after a fetch from item 102 shows a toast and passes the
                // response to syncFollowRecords; any other QUERY result hides the login prompt and
                // refreshes the menu.
                if (syncing) {
                    syncing = false;
                    Toast.makeText(getActivity(), "正在同步", Toast.LENGTH_SHORT).show();
                    CloudRecordManager.getInstance().syncFollowRecords(getActivity(),response, false);
                } else {
                    loginLayout.setVisibility(View.GONE);
                    refreshActionBarAndLogin();
                }
                syncState();
                break;
            case DELETE:
                // After a deletion request finishes, the loading page is hidden and the menu and
                // prompt are redrawn.
                hideLoading();
                refreshActionBarAndLogin();
                if (response != null && response.code != 0) {
                }
                break;
            default:
                break;
            }
        }
    };

    private void showEmptyView(boolean show) {
        if (show) {

            emptyView.showEmptyNotice();
        } else {
            emptyView.hideEmptyNotice();
        }
    }

    private void showLoading() {
        emptyView.showLoadingPage();

    }

    private void hideLoading() {
       emptyView.hideLoadingIndicator();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode; only a back press outside edit mode finishes the hosting
        // activity.
        if (editing) {
            exitEditMode();
        } else {
            super.onBackPressed();
            getActivity().finish();
        }
    }

    @Override
    public void onLoginStart() {
        refreshLoginState();
    }

    @Override
    public void onLoginSuccess(User user) {
        refreshLoginState();
        // If a cloud sync is running at login, syncState shows the loading page and listens for
        // it; otherwise it reloads the rows.
        syncState();
        refreshActionBarAndLogin();
        
    }

    @Override
    public void onLoginFailed(int statusCode, String msg) {
        refreshLoginState();
        
    }

    @Override
    public void onLogout() {

    }

}
