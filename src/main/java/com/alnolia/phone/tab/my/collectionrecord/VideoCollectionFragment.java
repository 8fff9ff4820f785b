/*
 * Shows the saved-video grid with an edit mode for multi-delete, a login prompt and a cloud sync
 * menu action. onActivityCreated builds the adapter and bottom bar before exitEditMode puts the
 * screen in its normal state, and onResume reloads records each time the screen returns. In edit
 * mode, taps and long presses mark positions in the adapter and the bottom bar shows the mark
 * count. Deleting then removes the marked records from the adapter, the local store and the cloud.
 * Login callbacks, recordListener for cloud requests and the sync_data_finish event drive the
 * loading view, the login prompt and the menu.
 */
package com.alnolia.phone.tab.my.collectionrecord;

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
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.data.MovieType;
import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.playrecord.bean.CloudRecordReportAction;
import com.alnolia.phone.playrecord.bean.CloudRecordReportType;
import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;
import com.alnolia.phone.playrecord.util.CloudRecordListener;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.tab.detail.shortvideoflow.ShortVideoFlowFragment;
import com.alnolia.phone.tab.my.collectionrecord.cloudsync.CloudRecordSyncManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏夹界面.
 *
 */
public class VideoCollectionFragment extends CustomActionBarFragment implements View.OnClickListener,EventListener,UserManager.UserListener{
	private GridView gridView;
	private VideoCollectionAdapter adapter;
	private TextView deleteSomeText;
	private View bottomLayout;
	private View deleteAllLayout;
	private View deleteSomeLayout;

	private View loginLayout;
	private TextView loginTitleText;
	private TextView loginButton;
	private CommonEmptyView emptyView;
	/**
	 * Set when the user picks the sync menu item, so the next QUERY response starts a collection
	 * sync instead of a plain refresh.
	 */
	private boolean syncing;

    /**
     * Serves as both the id and the order of the edit menu item.
     */
    private final int editMenuId = 108;
    
    /**
     * Mirrors the adapter's check mode; enterEditMode and exitEditMode keep the two in step.
     */
    private boolean editMode = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_my_video_collection,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The manager instance can be null, so registration is guarded; onDestroy removes the
		// listener with the same guard.
		if(UserManager.getInstance()!=null) 
            UserManager.getInstance().addUserStateListener(this);
		initViews();
		initBottomBar();
		// Must follow initViews and initBottomBar because it touches the grid, the bottom bar and
		// the adapter; it hides the bar and leaves the adapter in normal mode.
		exitEditMode();
		EventBus.getInstance().register(this, "sync_data_finish");
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle("收藏", true);
		// Reloads on every resume so records changed on other screens appear.
		adapter.reloadRecords();
		refreshActionbarMenu();
		refreshLoginState();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(UserManager.getInstance()!=null) 
            UserManager.getInstance().removeUserStateListener(this);
		EventBus.getInstance().unregister(this, "sync_data_finish");
	}

	private void initViews() {
		// 列表区域.
		loginLayout = getView().findViewById(R.id.collection_login_ll);
		loginButton =(TextView) getView().findViewById(R.id.collection_login_tv);
		loginTitleText = (TextView)getView().findViewById(R.id.collection_login_tv_title);
		
		gridView = (GridView) getView().findViewById(
				R.id.collection_grid_view);
		adapter = new VideoCollectionAdapter(getActivity());
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemLongClickListener(itemLongClickListener);
		gridView.setAdapter(adapter);
		// Image loading pauses while the grid is dragged but continues during a fling.
		gridView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoaderHelper.getImageLoader(), true, false));
		initEmptyView();
		loginButton.setOnClickListener(this);
	}

	private void initBottomBar() {
		bottomLayout = getView().findViewById(R.id.my_center_playrecord_bottom_layout);
		deleteSomeText = (TextView) getView().findViewById(R.id.my_center_playrecord_bottom_tv_deleteSome);
		deleteAllLayout = getView().findViewById(R.id.my_center_playrecord_bottom_tv_deleteAll_ll);
		deleteSomeLayout = getView().findViewById(R.id.my_center_playrecord_bottom_tv_deleteSome_ll);
		
		updateDeleteCount(0);
		
		deleteAllLayout.setOnClickListener(this);
		deleteSomeLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// The count is zeroed first; only the delete-all branch sets it again, after marking every
		// record.
		updateDeleteCount(0);
		if(v == deleteAllLayout){
			
			updateDeleteCount(adapter.checkAll());
			
		}else if( v == deleteSomeLayout){

			deleteSelected();
		}else if( v == loginButton){
		    UserManager.getInstance().setState(2);
            // The login screen is hosted in FragmentActivity, which is told the fragment class
            // through the intent_fragment_name extra.
            Intent intent = new Intent(getActivity(), FragmentActivity.class);
            intent.putExtra("intent_fragment_name", LoginFragment.class.getName());
            getActivity().startActivity(intent);
		}
	}
	
	/**
	 * Writes the count into the delete label's format string and disables the delete-selected
	 * label and its layout when the count is zero.
	 */
	private void updateDeleteCount(int count){
		String text  = String.format(getString(R.string.bottom_delete_select_some),count);
		deleteSomeText.setText(text);
		
		if(count == 0){
			deleteSomeText.setEnabled(false);
			deleteSomeLayout.setClickable(false);
		}else{
			deleteSomeText.setEnabled(true);
			deleteSomeLayout.setClickable(true);
		}
	}
	
	private void initEmptyView() {
		emptyView = (CommonEmptyView) getView().findViewById(
				R.id.play_record_empty_view);
		gridView.setEmptyView(emptyView);
	}
	
	/**
	 * Records are collected by position before removeRecords, because removal shifts every later
	 * position and the marks would then point at other records.
	 */
	private void deleteSelected() {
		
		List<VideoCollection> deleted = new ArrayList<VideoCollection>();
		SparseBooleanArray checkedStates = adapter.getCheckedStates();
		// Only entries whose value is true are deleted; keys toggled back to false are skipped.
		for(int i = 0; i < checkedStates.size(); i++){
			if(checkedStates.valueAt(i)){
				
				deleted.add(adapter.getCollection(checkedStates.keyAt(i)));
			}
		}
		
		boolean deleteAll = (deleted.size() == adapter.getCount());
		 
		// The adapter list, the marks, the local store (by movieId) and the cloud are updated in
		// that order; marks are cleared right after removal because they no longer match
		// positions.
		adapter.removeRecords(deleted);
		adapter.clearChecked();
		
		VideoCollectionDao dao = new VideoCollectionDao();
		for(VideoCollection record : deleted){
			dao.deleteByMovieId(record.movieId);
		}
		
		// 删除云端记录
		CloudRecordSyncManager.getInstance().deleteRecords(getActivity(), deleted, new CloudRecordListener[]{recordListener});
		
		// With nothing left, the empty view switches to its empty notice rather than a loading
		// page.
		if(adapter.getCount() == 0){
			setLoading(false);
		}
		exitEditMode();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addRefreshMenu(menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// 设置编辑按钮
		if (adapter == null || adapter.getCount() == 0) {
			if (menu.findItem(editMenuId) != null)
				menu.removeItem(editMenuId);
		} else {
			if (menu.findItem(editMenuId) == null)
				addEditMenu(menu);
			
			if(editMode){
				menu.findItem(editMenuId).setTitle("取消");
			}else{
				menu.findItem(editMenuId).setTitle("编辑");
			}
		}
		
		// Item 102, the sync action, is visible only while a user is logged in.
		if(UserManager.getInstance()!=null && UserManager.getInstance().getUser() !=null){
            menu.findItem(102).setVisible(true);
        }else{
            menu.findItem(102).setVisible(false);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;
		// Every item is consumed without action until the adapter exists, and the edit item also
		// while the list is empty.
		if (adapter != null && (adapter.getCount() != 0 || item.getItemId() != editMenuId)) {
			switch(item.getItemId()) {
			case editMenuId:
				if(editMode){
					exitEditMode();
				}else{
					enterEditMode();
				}
				break;
			case 102:
				if(UserManager.getInstance()!=null && UserManager.getInstance().getUser() !=null){
					// The flag is set before the query so the QUERY callback treats the response
					// as a sync.
					syncing = true;
					CloudRecordSyncManager.getInstance().queryRecords(getActivity(), CloudRecordSyncManager.pageSize,
							new CloudRecordListener[]{recordListener});
					
				}
				break;
			default:
				consume = super.onOptionsItemSelected(item);
				break;
			}
		}
		return consume;
	}

	private void addEditMenu(Menu menu) {
		// editMenuId is also used as the order value; the item sits in the action bar when there
		// is room.
		menu.add(0, editMenuId, editMenuId, "编辑")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	/**
	 * Changing the adapter mode alone does not redraw cells, so notifyDataSetChanged follows; the
	 * menu refresh turns the edit title into cancel.
	 */
	private void enterEditMode() {

		editMode = true;
		adapter.setMode(VideoCollectionAdapter.MODE_CHECK);
		bottomLayout.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		refreshActionbarMenu();
	}

	private void exitEditMode() {

		editMode = false;
		bottomLayout.setVisibility(View.GONE);
		updateDeleteCount(0);

		// Below API 11 clearChoices is unavailable, so each visible child is unchecked through
		// Checkable; a child that is not Checkable throws, and the exception is only printed.
		if (Build.VERSION.SDK_INT < 11) {
			try{
				for (int i = 0; i < gridView.getChildCount(); i++) {
					((Checkable)gridView.getChildAt(i)).setChecked(false);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		} else {
			gridView.clearChoices();
		}
		gridView.requestLayout();
		// Mode, marks and redraw are reset together so no cell keeps a tick after leaving edit
		// mode.
		adapter.setMode(VideoCollectionAdapter.MODE_NORMAL);
		adapter.clearChecked();
		adapter.notifyDataSetChanged();
		refreshActionbarMenu();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode; only outside it does back close the hosting activity.
		if (editMode) {
			exitEditMode();
		} else {
			super.onBackPressed();
			getActivity().finish();
		}
	}
	
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (!editMode) {

				VideoCollection collection = adapter.getCollection(position);

				Movie movie = new Movie();
				movie.id = collection.movieId;
				movie.type = collection.type;
				movie.title = collection.name;
				movie.productId = collection.productId;

				// Opening an online record clears its notified flag, saves it locally, reports it
				// to the cloud and redraws, so the update label disappears.
				if(collection.isOnline == 1){
					collection.notified = 0;
					new VideoCollectionDao().save(collection);
					CloudRecordSyncManager.getInstance().notifyRecord(getActivity(), collection, CloudRecordReportAction.REPORT, CloudRecordReportType.ONLINE);
				
					adapter.notifyDataSetChanged();
				}

				// Type -1 and short-video types open the short video flow screen with productId
				// fixed at -1; all other types go to the detail page.
				if (movie.type == -1 || MovieType.isShortVideo(movie.type)) {
					Intent intent = new Intent(getActivity(), FragmentActivity.class);
					intent.putExtra("id", movie.id);
					intent.putExtra("title", movie.title);
					intent.putExtra("type", movie.type);
					intent.putExtra("productId", -1);
					intent.putExtra("intent_fragment_name", ShortVideoFlowFragment.class.getName());

					getActivity().startActivity(intent);
				} else {
					CloudRecordUtils.openDetailForMovie(getActivity(), movie);
				}
			} else {
				// In edit mode a tap flips the mark and the bottom label shows the new count.
				adapter.toggleChecked(position);
				int count = adapter.countChecked();
				updateDeleteCount(count);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			boolean result = false;
			// A long press outside edit mode enters it with the pressed item already marked and
			// returns true to consume the press; in edit mode it returns false.
			if (!editMode) {
				enterEditMode();
				adapter.toggleChecked(position);
				int count = adapter.countChecked();
				updateDeleteCount(count);
				adapter.notifyDataSetChanged();
				result = true;
			}
			return result;
		}

	};
	
	private void refreshLoginState(){
		// 判断是否登录
        if(AppUtils.isMemberFeatureEnabled()){
        	if(UserManager.getInstance().isLoggedIn()){
        		loginLayout.setVisibility(View.GONE);
        	}else if(UserManager.getInstance().isLoggingIn()){
        		loginLayout.setVisibility(View.VISIBLE);
        		loginTitleText.setText(R.string.member_logining);
        		loginButton.setVisibility(View.GONE);
        	}else{
        		loginLayout.setVisibility(View.VISIBLE);
        		loginTitleText.setText(R.string.collection_nologin_notice);
        		loginButton.setVisibility(View.VISIBLE);
        	}
        }else{
        	loginLayout.setVisibility(View.GONE);
        }
	}
	
	private void refreshMenuState(){
		refreshActionbarMenu();
		refreshLoginState();
	}
	
	private void updateSyncState(){
		// While a cloud sync runs, the loading page shows and recordListener is attached for its
		// callbacks. Once no sync runs, the list reloads, the empty notice replaces the loading
		// page and the listener is detached.
		if(CloudRecordSyncManager.syncInProgress){
			setLoading(true);
			showLoading();
			CloudRecordSyncManager.getInstance().addListener(recordListener);
		} else {
			setLoading(false);
			adapter.reloadRecords();
			hideLoading();
			CloudRecordSyncManager.getInstance().removeListener(recordListener);
		}
	}
	
	private void setLoading(boolean loading){
		// Only picks which page the empty view holds; the grid displays that view only when the
		// adapter is empty.
		if(loading)
			emptyView.showLoadingPage();
		else
			emptyView.showEmptyNotice();
	}
	
	private void showLoading(){
		emptyView.showLoadingPage();
	}
	
	private void hideLoading(){
		emptyView.hideLoadingIndicator();
	}
	
	@Override
    public void onLoginStart() {
		refreshLoginState();
    }
	
	@Override
    public void onLoginSuccess(User user) {
		refreshLoginState();
		// A sync may already be running after login, so the sync state decides between waiting and
		// reloading.
		updateSyncState();
		refreshMenuState();
    }

    @Override
    public void onLoginFailed(int error, String msg) {
    	refreshLoginState();
    }

    @Override
    public void onLogout() {

    }

    private CloudRecordListener recordListener = new CloudRecordListener() {
		@Override
		public void onRequestStart(CloudRecordRequestType type) {
			// The loading page appears only for logged-in users.
			if(UserManager.getInstance().isLoggedIn())
				showLoading();
		}

		@Override
		public void onRequestFinish(CloudRecordRequestType type,
				CloudRecordResponse response) {
			switch(type){
			case QUERY:
				// A query started from the sync menu item merges the response via syncCollections;
				// any other query only hides the login prompt and refreshes the menu.
				// updateSyncState runs in both cases to show loading or reload.
				if(syncing){
					syncing = false;
					Toast.makeText(getActivity(), "正在同步", Toast.LENGTH_SHORT).show();
					CloudRecordSyncManager.getInstance().syncCollections(getActivity(), response, false);
				} else {
					loginLayout.setVisibility(View.GONE);
					refreshMenuState();
				}
				updateSyncState();
				break;
			case DELETE:
				// After a cloud delete the loading indicator is hidden and the menu refreshed,
				// which removes the edit item if the list is now empty.
				hideLoading();
				refreshMenuState();
				if(response == null || response.code == 0){
					
				}else{
					
				}
				break;
			
			}
				
		}
	};
	
    @Override
    public void onEvent(Object sender, String event) {
        // When a sync elsewhere finishes, the loading page shows and the list reloads; the new
        // list replaces the old one when the background load completes.
        if(event.equals("sync_data_finish")){
            showLoading();
            adapter.reloadRecords();
        }
    }
    
}
