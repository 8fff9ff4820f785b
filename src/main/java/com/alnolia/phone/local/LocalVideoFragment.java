package com.alnolia.phone.local;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.local.privacy.util.PrivacyPasswordUtil;
import com.alnolia.phone.local.wifidirect.WifiDirectDisoverFragment;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频：扫描到的手机视频列表，可播放、扫描、删除，并通往隐私文件夹和快传
 */
public class LocalVideoFragment extends CustomActionBarFragment implements
		LocalVideoScanner.ScanListener, View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final int MENU_SCAN = 102;

	private ListView listView;
	private CommonEmptyView emptyView;
	private View controlLayout;
	private TextView deleteButton;
	private View deleteLayout;

	private LocalVideoAdapter adapter;
	private LocalVideoDao videoDao;
	private LocalPlayRecordDao playRecordDao;
	private boolean editMode = false;
	private boolean scanTipPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoDao = new LocalVideoDao();
		playRecordDao = new LocalPlayRecordDao();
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
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		controlLayout = view.findViewById(R.id.download_control_layout);
		deleteButton = (TextView) controlLayout.findViewById(R.id.delete_btn);
		deleteLayout = controlLayout.findViewById(R.id.delete_btn_layout);
		deleteLayout.setOnClickListener(this);
		controlLayout.findViewById(R.id.select_all_btn_layout).setOnClickListener(this);
		if (mService != null && mService.isScanning()) {
			mService.getVideoScanner().setListener(this);
		}
		loadVideos();
		showScanTip();
	}

	@Override
	public void onResume() {
		super.onResume();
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
		if (listView == null) {
			return;
		}
		if (mService != null && mService.isScanning()) {
			emptyView.showLoadingPage();
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		}
		List<LocalVideo> videos = videoDao.find();
		adapter.setVideos(videos != null ? videos : new ArrayList<LocalVideo>());
		boolean empty = adapter.getCount() == 0;
		emptyView.showEmptyNotice();
		emptyView.hideLoadingIndicator();
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		refreshActionbarMenu();
	}

	private void startScan() {
		if (mService != null) {
			setEditMode(false);
			LocalVideoScanner scanner = mService.getVideoScanner();
			scanner.setListener(this);
			scanner.startScan();
		}
	}

	@Override
	public void onScanStart() {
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
		loadVideos();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (editMode) {
			adapter.toggleSelection(position);
			adapter.notifyDataSetChanged();
			updateDeleteCount();
			return;
		}
		LocalVideo video = adapter.getVideo(position);
		if (video == null) {
			return;
		}
		if (new File(video.path).exists()) {
			LocalFragment.playVideo(getActivity(), video.name, video.path, "103");
		} else {
			Toast.makeText(getActivity(), R.string.local_file_not_exist, Toast.LENGTH_SHORT).show();
			videoDao.deleteByPath(video.path);
			adapter.removeVideo(video);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!editMode) {
			setEditMode(true);
			onItemClick(parent, view, position, id);
			return true;
		}
		return false;
	}

	private void updateDeleteCount() {
		int count = adapter.getSelectedCount();
		deleteButton.setText("删除" + count + "个");
		deleteButton.setEnabled(count > 0);
		deleteLayout.setClickable(count > 0);
	}

	public void setEditMode(boolean editMode) {
		if (this.editMode == editMode) {
			return;
		}
		this.editMode = editMode;
		if (controlLayout != null) {
			adapter.clearSelection();
			adapter.setMode(editMode ? 2 : 0);
			adapter.notifyDataSetChanged();
			controlLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
			updateDeleteCount();
		}
		refreshActionbarMenu();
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
		case R.id.select_all_btn_layout:
			adapter.selectAll();
			updateDeleteCount();
			break;
		case R.id.delete_btn_layout:
			if (adapter.getSelectedCount() > 0) {
				confirmDelete();
			}
			break;
		}
	}

	private void openWifiDirect(String role) {
		Bundle bundle = new Bundle();
		bundle.putString("intent_key_wifi_direct_from", role);
		FragmentActivity.startFragmentActivity(getActivity(), WifiDirectDisoverFragment.class, bundle);
	}

	private void confirmDelete() {
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitleResource(R.string.tip);
		builder.setMessage("确认删除所选视频文件?");
		builder.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteSelected();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void deleteSelected() {
		List<LocalVideo> selected = new ArrayList<LocalVideo>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getSelection().get(i)) {
				selected.add(adapter.getVideo(i));
			}
		}
		for (LocalVideo video : selected) {
			new File(video.path).delete();
			videoDao.deleteByPath(video.path);
			playRecordDao.deleteByPath(video.path);
		}
		adapter.removeVideos(selected);
		setEditMode(false);
		loadVideos();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(MENU_CANCEL_DELETE_ID);
		if (item != null) {
			item.setVisible(adapter.getCount() > 0);
			item.setTitle(editMode ? "取消" : "编辑");
		}
		if (menu.findItem(MENU_SCAN) == null) {
			menu.add(0, MENU_SCAN, MENU_SCAN, "扫描").setIcon(R.drawable.local_scan)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CANCEL_DELETE_ID:
			setEditMode(!editMode);
			return true;
		case MENU_SCAN:
			startScan();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onSmartTopMenuItemClick(View item, int menuId) {
		if (menuId == MENU_CANCEL_DELETE_ID) {
			setEditMode(!editMode);
		}
	}

	@Override
	public void onPrepareTopMenuShow(View view) {
		if (view instanceof TextView) {
			((TextView) view).setText(editMode ? "取消" : "编辑");
			view.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
