/*
 * Shows the LocalVideo rows kept by LocalVideoDao and lets a scan started from the menu refill
 * them through LocalVideoScanner's callbacks. While the service reports a scan in progress the
 * page shows a loading view instead of the list, and onScanEnd then reads the database again.
 * Selection lives in the adapter, so the selection overrides here replace the base class's
 * position map. Deleting removes each selected file, its database row and its play record.
 */
package com.alnolia.phone.local;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.local.privacy.util.PrivacyPasswordUtil;
import com.alnolia.phone.local.wifidirect.WifiDirectDisoverFragment;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频：扫描到的手机视频列表，可播放、扫描、删除，并通往隐私文件夹和快传
 */
public class LocalVideoFragment extends LocalEditFragment<LocalVideoAdapter> implements
		LocalVideoScanner.ScanListener {

	/**
	 * Id and order of the scan menu item; it is added only when missing, so repeated menu
	 * preparation keeps a single copy.
	 */
	private static final int MENU_SCAN = 102;

	private ListView listView;
	private CommonEmptyView emptyView;

	private LocalVideoDao videoDao;
	private LocalPlayRecordDao playRecordDao;
	/**
	 * Set when the tab is selected while AppPrefs' isTipLocalVideoScan is false, and cleared once
	 * showScanTip has shown the dialog.
	 */
	private boolean scanTipPending = false;

	public LocalVideoFragment() {
		super("确认删除所选视频文件?");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoDao = new LocalVideoDao();
		playRecordDao = new LocalPlayRecordDao();
		// Created without videos; the first loadVideos fills it.
		adapter = new LocalVideoAdapter(getActivity(), null, playRecordDao);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_local_video, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		view.findViewById(R.id.local_video_privacy).setOnClickListener(this);
		view.findViewById(R.id.local_video_send).setOnClickListener(this);
		view.findViewById(R.id.local_video_receive).setOnClickListener(this);
		emptyView = (CommonEmptyView) view.findViewById(R.id.local_video_empty_view);
		emptyView.setTopText(R.string.local_video_empty_notice);
		listView = (ListView) view.findViewById(R.id.local_video_list);
		initEditViews(view, listView);
		// If a scan started before this page existed, it is re-attached as listener so the scan's
		// end still reloads the list.
		if (mService != null && mService.isScanning()) {
			mService.getVideoScanner().setListener(this);
		}
		loadVideos();
		// A tip requested by onTabSelected before the view existed is shown now.
		showScanTip();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading in edit mode would replace the rows under the adapter's selection.
		if (!isHidden() && !editMode) {
			loadVideos();
		}
	}

	/**
	 * 切到本地视频页；第一次进入时提示扫描，页面还没加上时等加上后再提示
	 */
	public void onTabSelected() {
		scanTipPending = !AppPrefs.getInstance().isTipLocalVideoScan();
		showScanTip();
		loadVideos();
	}

	private void showScanTip() {
		// The tip needs a LocalFragment parent; until then the request stays pending and a later
		// call shows it.
		if (scanTipPending && getParentFragment() instanceof LocalFragment) {
			scanTipPending = false;
			((LocalFragment) getParentFragment()).showScanTipDialog();
		}
	}

	public void onTabUnselected() {
		setEditMode(false);
	}

	/**
	 * 从数据库读出视频；扫描中时显示加载状态
	 */
	private void loadVideos() {
		// listView is set in onActivityCreated; earlier calls, such as from onTabSelected, are
		// skipped.
		if (listView == null) {
			return;
		}
		// During a scan the database is not read; onScanEnd loads it afterwards.
		if (mService != null && mService.isScanning()) {
			emptyView.showLoadingPage();
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		}
		showVideos();
	}

	private void showVideos() {
		List<LocalVideo> videos = videoDao.find();
		// A null result from find is shown as an empty list.
		adapter.setVideos(videos != null ? videos : new ArrayList<LocalVideo>());
		boolean empty = adapter.getCount() == 0;
		// The empty view is switched from the loading page to the empty notice before it is shown
		// or hidden, so an empty result after a scan shows the notice rather than the loading
		// page.
		emptyView.showEmptyNotice();
		emptyView.hideLoadingIndicator();
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		// The menu is rebuilt so the edit item follows the new row count.
		refreshActionbarMenu();
	}

	private void startScan() {
		if (mService != null) {
			// Edit mode is left first, since the rows are about to be replaced.
			setEditMode(false);
			LocalVideoScanner scanner = mService.getVideoScanner();
			scanner.setListener(this);
			scanner.startScan();
		}
	}

	@Override
	public void onScanStart() {
		// Loading is shown only over an empty list; existing rows stay visible during a scan.
		if (emptyView != null && adapter.getCount() == 0) {
			emptyView.showLoadingPage();
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onVideosFound(List<LocalVideo> newVideos) {
	}

	@Override
	public void onScanEnd() {
		// the scanner reports the end before it clears its scanning flag
		if (listView != null) {
			// showVideos is called directly, because loadVideos would still see the scan running
			// and show the loading page again.
			showVideos();
		}
	}

	@Override
	protected void openItem(int position) {
		LocalVideo video = adapter.getVideo(position);
		if (video == null) {
			return;
		}
		// A missing file is dropped from the database and from the list instead of being played.
		if (new File(video.path).exists()) {
			LocalFragment.playVideo(getActivity(), video.name, video.path, "103");
		} else {
			Toast.makeText(getActivity(), R.string.local_file_not_exist, Toast.LENGTH_SHORT).show();
			videoDao.deleteByPath(video.path);
			adapter.removeVideo(video);
		}
	}

	@Override
	protected void toggleSelected(int position) {
		adapter.toggleSelection(position);
		// The base class's showSelection is not used on this page, so the adapter is redrawn here.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void selectAll() {
		adapter.selectAll();
	}

	@Override
	protected int getSelectedCount() {
		return adapter.getSelectedCount();
	}

	@Override
	protected void onEditModeChanged(boolean editMode) {
		// Selection lives in the adapter, so it is cleared here; the base class resets only its
		// own position map.
		adapter.clearSelection();
		adapter.setMode(editMode ? 2 : 0);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.local_video_privacy:
			PrivacyPasswordUtil.openPrivacyPage(getActivity());
			break;
		case R.id.local_video_send:
			openWifiDirect("Sender");
			break;
		case R.id.local_video_receive:
			openWifiDirect("Receiver");
			break;
		default:
			// Other ids, the select-all and delete bars, are handled by the base class.
			super.onClick(v);
			break;
		}
	}

	private void openWifiDirect(String role) {
		Bundle bundle = new Bundle();
		bundle.putString("intent_key_wifi_direct_from", role);
		FragmentActivity.startFragmentActivity(getActivity(), WifiDirectDisoverFragment.class, bundle);
	}

	@Override
	protected void deleteSelected() {
		List<LocalVideo> selected = new ArrayList<LocalVideo>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Videos are collected before deleting, because positions shift once rows are removed.
			if (adapter.getSelection().get(i)) {
				selected.add(adapter.getVideo(i));
			}
		}
		// Each selected video loses its file, its database row and its play record, all matched by
		// path.
		for (LocalVideo video : selected) {
			new File(video.path).delete();
			videoDao.deleteByPath(video.path);
			playRecordDao.deleteByPath(video.path);
		}
		adapter.removeVideos(selected);
		setEditMode(false);
		// Reading the database again makes the list and the empty view match what is left.
		loadVideos();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The base runs first so the edit item is prepared before the scan item is added.
		super.onPrepareOptionsMenu(menu);
		if (menu.findItem(MENU_SCAN) == null) {
			menu.add(0, MENU_SCAN, MENU_SCAN, "扫描").setIcon(R.drawable.local_scan)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SCAN) {
			startScan();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
