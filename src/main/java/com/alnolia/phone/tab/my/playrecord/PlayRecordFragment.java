/*
 * Shows the locally stored play records in three grids split by update day (today, yesterday,
 * earlier), lets the user select and delete them, and syncs them with a cloud record service.
 * LoadRecordsTask reads and sorts the records off the UI thread, then showRecords buckets them and
 * binds each bucket to its adapter, sizing each grid to fit all of its rows. The shared editStatus
 * drives the action bar title, the bottom delete bar, the adapters' mode and what item clicks do.
 * syncListener takes query and delete results from PlayRecordSyncManager, and UserManager login
 * callbacks refresh the login banner. initViews must run before initBottomBar, because
 * updateSelectedCount walks the adapters list that initViews fills.
 */
package com.alnolia.phone.tab.my.playrecord;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.playrecord.bean.CloudRecordReportAction;
import com.alnolia.phone.playrecord.bean.CloudRecordReportType;
import com.alnolia.phone.playrecord.bean.CloudRecordRequestType;
import com.alnolia.phone.playrecord.bean.CloudRecordResponse;
import com.alnolia.phone.playrecord.util.CloudRecordListener;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.my.playrecord.cloud.PlayRecordSyncManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.NoSlipGridView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlayRecordFragment extends CustomActionBarFragment implements
		View.OnClickListener, UserManager.UserListener {

	/**
	 * Created in onActivityCreated; getRecordDao also creates it on demand, and the background
	 * load and deletes go through that getter.
	 */
	private PlayRecordDao recordDao;

	private CommonEmptyView emptyView;

	private TextView deleteSomeText;
	private View bottomLayout, deleteAllLayout, deleteSomeLayout, todayLayout,
			yesterdayLayout, moreLayout;
	private TextView todayLabel, yesterdayLabel, moreLabel;
	private NoSlipGridView todayGridView, yesterdayGridView, moreGridView;
	private PlayRecordAdapter todayAdapter, yesterdayAdapter, moreAdapter;
	/**
	 * adapters and gridViews are filled in the same order (today, yesterday, earlier), so
	 * resizeAllGrids can pair them by index.
	 */
	private List<PlayRecordAdapter> adapters;
	private List<GridView> gridViews;

	/**
	 * Set only when the user taps menu item 102; the QUERY callback uses it to tell a user-started
	 * sync, whose response must be saved, from other queries.
	 */
	private boolean syncing;

	private TextView loginButton, loginTitle;
	private View loginLayout;

	/**
	 * IN_EDIT while selecting, OUT_EDIT for normal browsing, NONE when there are no records; the
	 * edit menu title and the back and click behaviour follow it.
	 */
	private EditMenuStatus editStatus = EditMenuStatus.OUT_EDIT;

	/**
	 * Must stay a compile-time constant, because onOptionsItemSelected uses it as a switch case
	 * label; it is also passed as the item's order.
	 */
	private final int editMenuItemId = 108;

	private final ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Returning true marks every group click as handled, so the list does not expand or
			// collapse the group itself.
			return true;
		}
	};

	private static enum EditMenuStatus {
		IN_EDIT, OUT_EDIT, NONE
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_my_play_record,
				container, false);
	}

	@Override
	public void onBackPressed() {
		// In edit mode, Back only leaves edit mode and restores the menu, count and banner;
		// otherwise it also finishes the hosting activity.
		if (editStatus == EditMenuStatus.IN_EDIT) {
			exitEditMode();
			refreshActionbarMenu();
			setEditMode(0);
			updateSelectedCount();
			updateLoginView();
		} else {
			super.onBackPressed();
			this.getActivity().finish();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers for login callbacks; onDestroy removes the same listener.
		if (UserManager.getInstance() != null) {
			UserManager.getInstance().addUserStateListener(this);
		}
		initViews();
		initBottomBar();
		recordDao = new PlayRecordDao();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addEditMenuItem(menu);
		addRefreshMenu(menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// NONE gives the edit item an empty title, so with no records it shows no text.
		switch (editStatus) {
		case IN_EDIT:
			menu.findItem(editMenuItemId).setTitle("取消");
			break;
		case OUT_EDIT:
			menu.findItem(editMenuItemId).setTitle("编辑");
			break;
		case NONE:
			menu.findItem(editMenuItemId).setTitle("");
			break;
		}
		// The sync item 102 is visible only while a user is logged in.
		if (UserManager.getInstance() != null && UserManager.getInstance().getUser() != null) {
			menu.findItem(102).setVisible(true);
		} else {
			menu.findItem(102).setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case editMenuItemId:
			switch (editStatus) {
			case IN_EDIT:
				exitEditMode();
				break;
			case OUT_EDIT:
				enterEditMode();
				break;
			// In NONE state the tap is passed to the superclass and nothing is refreshed.
			default:
				return super.onOptionsItemSelected(item);
			}

			refreshActionbarMenu();
			updateSelectedCount();
			updateLoginView();
			return true;
		case 102:
			if (UserManager.getInstance() != null && UserManager.getInstance().getUser() != null) {
				// Marks this query as user-started so syncListener saves the returned page into
				// the local store.
				syncing = true;
				PlayRecordSyncManager.getInstance().queryRecords(getActivity(),
						PlayRecordSyncManager.pageSize,
						new CloudRecordListener[] { syncListener });
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void addEditMenuItem(Menu menu) {
		String title = "";
		switch (editStatus) {
		case IN_EDIT:
			title = "取消";
			break;
		case OUT_EDIT:
			title = "编辑";
			break;
		case NONE:
			title = "";
			break;
		}
		menu.add(Menu.NONE, editMenuItemId, editMenuItemId, title)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records are reloaded on every resume, so changes made while another screen was open show
		// up.
		setTitle(R.string.play_record_title, true);
		updateLoginView();
		loadRecords();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Both listeners are removed so no login or sync callback reaches the destroyed fragment.
		if (UserManager.getInstance() != null) {
			UserManager.getInstance().removeUserStateListener(this);
		}
		PlayRecordSyncManager.getInstance().removeListener(syncListener);
		super.onDestroy();
	}

	private void initViews() {
		emptyView = (CommonEmptyView) getView().findViewById(
				R.id.play_record_empty_view);
		emptyView.showLoadingPage();
		loginLayout = (View) getView().findViewById(
				R.id.play_recorde_login_ll);
		loginButton = (TextView) getView().findViewById(
				R.id.play_recorde_login_tv);
		loginTitle = (TextView) getView().findViewById(
				R.id.play_recorde_login_tv_title);
		loginButton.setOnClickListener(this);

		// The three sections reuse one layout, so each label and grid is looked up inside its own
		// section view rather than the fragment root.
		todayLayout = getView().findViewById(R.id.view_today_grid);
		yesterdayLayout = getView().findViewById(R.id.view_yestoday_grid);
		moreLayout = getView().findViewById(R.id.view_more_grid);

		todayLabel = (TextView) todayLayout
				.findViewById(R.id.timeTypeTextView);
		yesterdayLabel = (TextView) yesterdayLayout
				.findViewById(R.id.timeTypeTextView);
		moreLabel = (TextView) moreLayout.findViewById(R.id.timeTypeTextView);

		todayGridView = (NoSlipGridView) todayLayout
				.findViewById(R.id.gv_playrecord);
		yesterdayGridView = (NoSlipGridView) yesterdayLayout
				.findViewById(R.id.gv_playrecord);
		moreGridView = (NoSlipGridView) moreLayout
				.findViewById(R.id.gv_playrecord);

		todayLabel.setText("今天");
		yesterdayLabel.setText("昨天");
		moreLabel.setText("更早");

		todayAdapter = new PlayRecordAdapter(getActivity());
		yesterdayAdapter = new PlayRecordAdapter(getActivity());
		moreAdapter = new PlayRecordAdapter(getActivity());

		todayGridView.setAdapter(todayAdapter);
		yesterdayGridView.setAdapter(yesterdayAdapter);
		moreGridView.setAdapter(moreAdapter);

		todayGridView.setOnItemClickListener(itemClickListener);
		todayGridView.setOnItemLongClickListener(itemLongClickListener);
		yesterdayGridView.setOnItemClickListener(itemClickListener);
		yesterdayGridView.setOnItemLongClickListener(itemLongClickListener);
		moreGridView.setOnItemClickListener(itemClickListener);
		moreGridView.setOnItemLongClickListener(itemLongClickListener);

		// Image loading pauses while the grid scrolls but keeps going during a fling.
		todayGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(),
				true, false));
		yesterdayGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(),
				true, false));
		moreGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(),
				true, false));

		adapters = new ArrayList<PlayRecordAdapter>();
		gridViews = new ArrayList<GridView>();
		adapters.add(todayAdapter);
		adapters.add(yesterdayAdapter);
		adapters.add(moreAdapter);
		gridViews.add(todayGridView);
		gridViews.add(yesterdayGridView);
		gridViews.add(moreGridView);
	}

	private void updateLoginView() {
		// The banner is hidden in edit mode and when the member feature is off; otherwise it
		// reflects the login state, showing progress text without a button while logging in and
		// the notice with a login button when logged out.
		if (editStatus == EditMenuStatus.IN_EDIT) {
			loginLayout.setVisibility(View.GONE);
		} else {
			if (!AppUtils.isMemberFeatureEnabled()) {
				loginLayout.setVisibility(View.GONE);
				return;
			}
			// With the user manager released, the banner keeps whatever visibility it already
			// had.
			if (UserManager.isReleased()) {
				return;
			} else if (UserManager.getInstance().isLoggedIn()) {
				loginLayout.setVisibility(View.GONE);
			} else if (UserManager.getInstance().isLoggingIn()) {
				loginLayout.setVisibility(View.VISIBLE);
				loginTitle.setText(R.string.member_logining);
				loginButton.setVisibility(View.GONE);
			} else {
				loginLayout.setVisibility(View.VISIBLE);
				loginTitle.setText(R.string.play_record_nologin_notice);
				loginButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showLoading() {
		emptyView.showLoadingPage();
	}

	private void hideLoading() {
		emptyView.hideLoadingIndicator();
	}

	private void updateSyncState() {
		// While the sync manager is still syncing, the fragment shows loading and listens; once it
		// is done it reloads from the local store and stops listening.
		if (PlayRecordSyncManager.syncing) {
			setLoadingVisible(true);
			showLoading();
			PlayRecordSyncManager.getInstance().addListener(syncListener);
		} else {
			setLoadingVisible(false);
			loadRecords();
			hideLoading();
			PlayRecordSyncManager.getInstance().removeListener(syncListener);
		}
	}

	private void setLoadingVisible(boolean visible) {
		if (visible) {
			emptyView.showLoadingPage();
		} else {
			// Passing false shows the empty notice rather than just hiding the loading page.
			emptyView.showEmptyNotice();
		}
	}

	private CloudRecordListener syncListener = new CloudRecordListener() {
		@Override
		public void onRequestStart(CloudRecordRequestType type) {
			// The loading page is shown only for a logged-in user.
			if (UserManager.getInstance().isLoggedIn()) {
				showLoading();
			}
		}

		@Override
		public void onRequestFinish(CloudRecordRequestType type,
				CloudRecordResponse response) {
			switch (type) {
			case DELETE:
				// Exceptions from these UI updates are printed and swallowed, so a failing refresh
				// never escapes the callback.
				try {
					hideLoading();
					updateSelectedCount();
					checkEditStatus();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null && response.code != 0) {
				}
				break;
			case QUERY:
				// A user-started query shows a toast and saves the response; updateSyncState below
				// then reloads the grids once syncing ends.
				if (syncing) {
					syncing = false;
					Toast.makeText(getActivity(), "正在同步", Toast.LENGTH_SHORT).show();
					PlayRecordSyncManager.getInstance().saveResponseRecords(getActivity(), response,
							false);
				} else {
					loginLayout.setVisibility(View.GONE);
					checkEditStatus();
				}
				updateSyncState();
				break;
			default:
				break;
			}
		}
	};

	private void checkEditStatus() {
		// exitEditMode sets OUT_EDIT, so NONE must be assigned after it; a fragment leaving NONE
		// because records came back returns to OUT_EDIT, while IN_EDIT and OUT_EDIT are otherwise
		// kept.
		if (getRecordCount() == 0) {
			exitEditMode();
			editStatus = EditMenuStatus.NONE;
		} else if (editStatus == EditMenuStatus.NONE) {
			editStatus = EditMenuStatus.OUT_EDIT;
		}
		refreshActionbarMenu();
		updateLoginView();
	}

	@Override
	public void onLoginStart() {
		updateLoginView();
	}

	@Override
	public void onLoginSuccess(User user) {
		// After login the banner hides, a running sync is followed until it ends, and the edit
		// state is rechecked against the record count.
		updateLoginView();
		updateSyncState();
		checkEditStatus();
	}

	@Override
	public void onLoginFailed(int errCode, String msg) {
		updateLoginView();
	}

	private void initBottomBar() {

		bottomLayout = getView().findViewById(R.id.my_center_playrecord_bottom_layout);
		deleteSomeText = (TextView) getView()
				.findViewById(R.id.my_center_playrecord_bottom_tv_deleteSome);
		deleteAllLayout = getView().findViewById(
				R.id.my_center_playrecord_bottom_tv_deleteAll_ll);
		deleteSomeLayout = getView().findViewById(
				R.id.my_center_playrecord_bottom_tv_deleteSome_ll);
		updateSelectedCount();

		deleteAllLayout.setOnClickListener(this);
		deleteSomeLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The delete-all button only selects every record; deletion itself still goes through the
		// delete-selected button.
		if (v == deleteAllLayout) {
			clearSelection();
			selectAll();
			updateSelectedCount();
		} else if (v == deleteSomeLayout) {
			deleteSelected();
			updateSelectedCount();
		} else if (v == loginButton) {
			// The user manager's state is set before the login screen is opened through the
			// generic fragment host, which is told the fragment class by name.
			UserManager.getInstance().setState(1);
			Intent intent = new Intent(this.getActivity(),
					FragmentActivity.class);
			intent.putExtra("intent_fragment_name",
					LoginFragment.class.getName());
			getActivity().startActivity(intent);
		}
	}

	private void updateSelectedCount() {
		// The count is formatted into the delete button label; at zero the button is disabled and
		// not clickable, so an empty delete cannot start.
		int selectedCount = getSelectedCount();
		String text = String.format(
				getString(R.string.bottom_delete_select_some), selectedCount);
		deleteSomeText.setText(text);
		if (selectedCount == 0) {
			deleteSomeText.setEnabled(false);

			deleteSomeLayout.setClickable(false);
		} else {
			deleteSomeText.setEnabled(true);

			deleteSomeLayout.setClickable(true);
		}
	}

	private void enterEditMode() {
		editStatus = EditMenuStatus.IN_EDIT;
		// Mode 2 is applied only to adapters that currently hold records; the bottom delete bar
		// appears.
		setEditMode(2);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	private void exitEditMode() {
		// The order hides the bar, clears the grids' checked views, resets the adapters to mode 0
		// and then clears their selections.
		editStatus = EditMenuStatus.OUT_EDIT;
		bottomLayout.setVisibility(View.GONE);
		clearGridChoices();
		setEditMode(0);
		clearSelection();
	}

	@Override
	public void onLogout() {
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> gridView, View v, int position,
				long id) {
			// Out of edit mode a click opens the record; in any other state it toggles that item's
			// selection.
			if (editStatus == EditMenuStatus.OUT_EDIT) {
				PlayRecord record = null;
				// The grid that was clicked tells which adapter owns the position.
				if (gridView == todayGridView) {
					record = todayAdapter.getRecord(position);
				} else if (gridView == yesterdayGridView) {
					record = yesterdayAdapter.getRecord(position);
				} else if (gridView == moreGridView) {
					record = moreAdapter.getRecord(position);
				}
				if (record != null) {
					// For a record with isOnline equal to 1, notified is reset to 0, saved and
					// reported to the cloud, and every grid is redrawn before the detail screen
					// opens.
					if (record.isOnline == 1) {
						record.notified = 0;
						getRecordDao().save(record);
						PlayRecordSyncManager.getInstance().reportRecord(
								getActivity(),
								record,
								CloudRecordReportAction.REPORT,
								CloudRecordReportType.ONLINE);
						todayAdapter.notifyDataSetChanged();
						yesterdayAdapter.notifyDataSetChanged();
						moreAdapter.notifyDataSetChanged();
					}
					CloudRecordUtils.openDetailFromRecord(getActivity(),
							record);
				}
			} else {
				if (gridView == todayGridView) {
					todayAdapter.toggleSelection(position);
				} else if (gridView == yesterdayGridView) {
					yesterdayAdapter.toggleSelection(position);
				} else if (gridView == moreGridView) {
					moreAdapter.toggleSelection(position);
				}
				updateSelectedCount();
			}
		}
	};

	@SuppressWarnings("unchecked")
	class LoadRecordsTask extends AsyncTask<Void, Object, List<PlayRecord>> {

		@Override
		protected List<PlayRecord> doInBackground(Void... params) {
			return queryRecords(params);
		}

		protected List<PlayRecord> queryRecords(Void... params) {
			List<PlayRecord> result = getRecordDao().findAllOrderByUpdatedAt();
			CloudRecordUtils.sortPlayRecords(result);
			return result;
		}

		@Override
		protected void onPostExecute(List<PlayRecord> result) {
			onRecordsLoaded(result);
		}

		protected void onRecordsLoaded(List<PlayRecord> result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				showRecords(result);
			}
		}
	}

	@SuppressLint("NewApi")
	private void loadRecords() {
		// Before Honeycomb execute already runs tasks in parallel; from Honeycomb on it runs them
		// one after another, so the thread pool executor is named explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			new LoadRecordsTask().execute();
		} else {
			new LoadRecordsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void showRecords(List<PlayRecord> records) {
		List<PlayRecord> todayRecords = new ArrayList<PlayRecord>();
		List<PlayRecord> yesterdayRecords = new ArrayList<PlayRecord>();
		List<PlayRecord> moreRecords = new ArrayList<PlayRecord>();

		// cal is reused for each record's time; the two start times are midnight of today and of
		// the day before.
		Calendar cal = Calendar.getInstance();
		Calendar todayStartTime = Calendar.getInstance();
		Calendar yesterdayStartTime = Calendar.getInstance();
		Date updatedAt = new Date();
		todayStartTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0);
		// A lenient Calendar rolls a day of 0 back into the previous month: on March 1 the
		// yesterday start becomes the last day of February.
		yesterdayStartTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE) - 1, 0, 0);
		for (PlayRecord record : records) {
			// Records with a productId above 0 are dropped while the member feature is off.
			if (!(record.productId > 0 && !AppUtils.isMemberFeatureEnabled())) {
				updatedAt.setTime(record.updatedAt);
				cal.setTime(updatedAt);

				// A record before yesterday's midnight goes to earlier, one before today's
				// midnight to yesterday, and anything later, including a future time, to today.
				if (cal.before(yesterdayStartTime)) {
					moreRecords.add(record);
				} else if (cal.before(todayStartTime)) {
					yesterdayRecords.add(record);
				} else {
					todayRecords.add(record);
				}
			}

		}

		boolean hasToday = bindRecordGroup(todayRecords, todayAdapter,
				todayLayout, todayGridView);
		boolean hasYesterday = bindRecordGroup(yesterdayRecords,
				yesterdayAdapter, yesterdayLayout, yesterdayGridView);
		boolean hasMore = bindRecordGroup(moreRecords, moreAdapter, moreLayout,
				moreGridView);

		// Any shown group ends edit mode, so each reload leaves edit mode; with no groups the
		// empty notice shows and the state becomes NONE.
		if (hasToday || hasYesterday || hasMore) {
			exitEditMode();
			emptyView.setVisibility(View.GONE);
		} else if (!hasToday && !hasYesterday && !hasMore) {
			emptyView.setVisibility(View.VISIBLE);
			setLoadingVisible(false);
			editStatus = EditMenuStatus.NONE;

		}
		refreshActionbarMenu();
	}

	/**
	 * This returns whether the group is shown. An empty list, or a fragment that is no longer
	 * attached, hides the group section and empties its adapter, so select-all and the count
	 * leave it out.
	 */
	private synchronized boolean bindRecordGroup(List<PlayRecord> items,
			PlayRecordAdapter adapter, View parent, GridView gridView) {
		if (items.size() <= 0 || !isAdded()) {
			parent.setVisibility(View.GONE);
			adapter.setRecords(new ArrayList<PlayRecord>());
			return false;
		} else {
			adapter.setRecords(items);
			parent.setVisibility(View.VISIBLE);
			int[] imgSize = adapter.getImageSize();
			try {
				int fileInfoHeight = getActivity()
						.getResources()
						.getDimensionPixelSize(
								R.dimen.download_folder_info_layout_height);
				int vSpace = getActivity().getResources().getDimensionPixelSize(
						R.dimen.tab_hot_listview_vspace);
				int itemHeight = imgSize[1];
				// The grid holds all rows without scrolling, at two items per row; for 5 items
				// rowCount is 2 and odd is 1, so with a 200 px image, 40 px info and 10 px spacing
				// the height is 3 × 250 = 750 px.
				int rowCount = items.size() / 2;
				int odd = items.size() % 2 == 1 ? 1 : 0;
				gridView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (rowCount + odd)
								* (itemHeight + fileInfoHeight + vSpace)));
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	private void resizeGrid(PlayRecordAdapter adapter, GridView gridView) {
		// Uses the same two-per-row formula as bindRecordGroup, but from the adapter's current
		// count; here a missing dimension is not caught.
		int itemCount = adapter.getCount();
		int[] imgSize = adapter.getImageSize();
		int fileInfoHeight = getActivity()
				.getResources()
				.getDimensionPixelSize(R.dimen.download_folder_info_layout_height);
		int vSpace = getActivity().getResources().getDimensionPixelSize(
				R.dimen.tab_hot_listview_vspace);
		int itemHeight = imgSize[1];
		int rowCount = itemCount / 2;
		int odd = itemCount % 2 == 1 ? 1 : 0;
		gridView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (rowCount + odd)
						* (itemHeight + fileInfoHeight + vSpace)));
	}

	/**
	 * 统一设置各种状态
	 * 
	 * @param editMode
	 *            编辑模式
	 */
	private void setEditMode(int editMode) {
		// Adapters with no records are skipped, so they keep their old mode until they hold
		// records and the mode is set again.
		for (PlayRecordAdapter adapter : adapters) {
			if (adapter.getCount() > 0) {
				adapter.setMode(editMode);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * @return 选中播放记录的个数
	 */
	private int getSelectedCount() {
		int count = 0;
		for (PlayRecordAdapter adapter : adapters) {
			count += adapter.getSelectedCount();
		}
		return count;
	}

	/**
	 * @return 播放记录的总数
	 */
	private int getRecordCount() {
		int count = 0;
		// Sums the adapters' counts, so groups emptied by bindRecordGroup count as zero;
		// checkEditStatus and deleteSelected rely on this.
		for (PlayRecordAdapter adapter : adapters) {
			count += adapter.getCount();

		}
		return count;
	}

	/**
	 * 清除被选中的播放记录
	 */
	private void clearSelection() {
		for (PlayRecordAdapter adapter : adapters) {
			if (adapter.getCount() > 0) {
				adapter.clearSelection();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 清除列表的选中状态（HONEYCOMB以下的版本逐项手动清除）
	 */
	@SuppressLint("NewApi")
	private void clearGridChoices() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Only the children currently laid out in each grid are unchecked.
			for (GridView gridView : gridViews) {
				clearGridChecks(gridView);
			}
		} else {
			for (GridView gridView : gridViews) {
				gridView.clearChoices();
			}
		}
	}

	private synchronized void clearGridChecks(GridView gridView) {
		try {
			for (int i = 0; i < gridView.getChildCount(); i++) {
				((Checkable) (gridView.getChildAt(i))).setChecked(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void selectAll() {
		for (PlayRecordAdapter adapter : adapters) {
			if (adapter.getCount() > 0) {
				adapter.selectAll();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 删除被选中的播放记录
	 */
	private void deleteSelected() {
		// Selections are gathered from all three adapters before any adapter is changed, because
		// removing records would shift the positions the selections refer to.
		List<PlayRecord> records = new ArrayList<PlayRecord>();
		List<PlayRecord> todayChecked = getCheckedRecords(todayAdapter);
		records.addAll(todayChecked);
		List<PlayRecord> yesterdayChecked = getCheckedRecords(yesterdayAdapter);
		records.addAll(yesterdayChecked);
		List<PlayRecord> moreChecked = getCheckedRecords(moreAdapter);
		records.addAll(moreChecked);
		boolean deleteAll = records.size() == getRecordCount();
		if (deleteAll) {
		}
		todayAdapter.removeRecords(todayChecked);
		yesterdayAdapter
				.removeRecords(yesterdayChecked);
		moreAdapter.removeRecords(moreChecked);
		clearSelection();
		for (PlayRecord record : records) {
			// Local rows are deleted by movieId, one call for each selected record.
			getRecordDao().deleteByMovieId(record.movieId);
		}
		// Grids shrink at once to the reduced counts, before the cloud delete and the reload below
		// complete.
		resizeAllGrids();
		// The cloud delete reports back through syncListener, whose DELETE case refreshes the
		// count and edit state.
		PlayRecordSyncManager.getInstance().deleteRecords(getActivity(), records,
				new CloudRecordListener[] { syncListener });
		exitEditMode();
		loadRecords();
	}

	private void resizeAllGrids() {
		for (int i = 0; i < adapters.size(); i++) {
			resizeGrid(adapters.get(i), gridViews.get(i));
		}
	}

	/**
	 * @param adapter
	 * @return 获取被选中的播放记录
	 */
	private List<PlayRecord> getCheckedRecords(
			PlayRecordAdapter adapter) {
		List<PlayRecord> records = new ArrayList<PlayRecord>();
		try {
			// Keys of the selection array are adapter positions; only entries whose value is true
			// are used, and positions with no record are skipped.
			SparseBooleanArray checkedItems = adapter.getSelectedItems();
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					PlayRecord record = adapter
							.getRecord(checkedItems.keyAt(i));
					if (record != null) {
						records.add(record);
					}
				}
			}
		} catch (Exception e) {
			// Any exception returns the records collected so far instead of failing the delete.
			e.printStackTrace();
		}
		return records;
	}

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
				long id) {
			// In edit mode the long press is not consumed, so it is handled as an ordinary press
			// and click.
			if (editStatus == EditMenuStatus.IN_EDIT) {
				return false;
			}
			// Otherwise the long press enters edit mode and selects the pressed item; returning
			// true stops a click from also toggling it back.
			enterEditMode();
			refreshActionbarMenu();
			if (parent == todayGridView) {
				todayAdapter.toggleSelection(position);
			} else if (parent == yesterdayGridView) {
				yesterdayAdapter.toggleSelection(position);
			} else if (parent == moreGridView) {
				moreAdapter.toggleSelection(position);
			}
			updateSelectedCount();
			return true;
		}
	};

	private PlayRecordDao getRecordDao() {
		// Creates the DAO if none exists yet.
		if (recordDao == null) {
			recordDao = new PlayRecordDao();
		}
		return recordDao;
	}
}
