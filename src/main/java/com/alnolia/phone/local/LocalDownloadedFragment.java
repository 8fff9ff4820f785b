package com.alnolia.phone.local;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.download.DownloadManager2;
import com.alnolia.phone.download.VideoDownloadGroup;
import com.alnolia.phone.download.VideoDownloadGroup.DownloadEntry;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.settings.StoragePaths;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 本地下载：按影片分组的下载列表，点击打开该组的剧集列表，编辑模式下可删除整组
 */
public class LocalDownloadedFragment extends CustomActionBarFragment implements
		LocalFragment.FragmentVisibility, View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private ListView listView;
	private ImageView emptyView;
	private TextView storageUsage;
	private View controlLayout;
	private TextView deleteButton;
	private View deleteLayout;

	private LocalDownloadListAdapter adapter;
	private LocalPlayRecordDao playRecordDao;
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	private Timer refreshTimer;
	private final Handler handler = new Handler();
	private boolean editMode = false;
	private boolean loaded = false;
	/** 从下载通知进入时要打开的任务 */
	private TaskInfo openTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new LocalDownloadListAdapter(getActivity(), new ArrayList<VideoDownloadGroup>());
		playRecordDao = new LocalPlayRecordDao();
		if (getArguments() != null) {
			openTask = getArguments().getParcelable("task");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_local_downloaded, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		storageUsage = (TextView) view.findViewById(R.id.storage_usage);
		emptyView = (ImageView) view.findViewById(R.id.empty_view);
		emptyView.setImageResource(R.drawable.local_no_download_video);
		listView = (ListView) view.findViewById(R.id.local_download_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		controlLayout = view.findViewById(R.id.download_control_layout);
		deleteButton = (TextView) controlLayout.findViewById(R.id.delete_btn);
		deleteLayout = controlLayout.findViewById(R.id.delete_btn_layout);
		deleteLayout.setOnClickListener(this);
		controlLayout.findViewById(R.id.select_all_btn_layout).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			startRefreshTimer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopRefreshTimer();
		setEditMode(false);
	}

	@Override
	public void onFragmentShown() {
		if (getView() != null) {
			startRefreshTimer();
		}
	}

	@Override
	public void onFragmentHidden() {
		stopRefreshTimer();
		setEditMode(false);
	}

	/**
	 * 立即刷新一次，之后每 2 秒刷新，编辑时不刷新以免选中项错位
	 */
	private void startRefreshTimer() {
		stopRefreshTimer();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!editMode) {
					refreshDownloadList();
				}
			}
		}, 0, 2000);
	}

	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * 在计时线程上读任务并分组，只把结果交给主线程
	 */
	private void refreshDownloadList() {
		Context context = getActivity();
		KankanService service = mService;
		if (context == null || service == null) {
			return;
		}
		List<TaskInfo> tasks = new ArrayList<TaskInfo>(Arrays.asList(service.getTaskList()));
		final List<VideoDownloadGroup> groups = VideoDownloadGroup.buildGroups(tasks, context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getView() == null || editMode) {
					return;
				}
				adapter.setItems(groups);
				emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
				storageUsage.setText(formatStorageUsageString(StoragePaths.getStoragePath()));
				if (!loaded) {
					loaded = true;
					refreshActionbarMenu();
				}
				openTaskGroup();
			}
		});
	}

	private void openTaskGroup() {
		if (openTask != null) {
			int videoId = VideoDownloadGroup.resolveVideoId(getActivity(), openTask);
			openTask = null;
			VideoDownloadGroup group = VideoDownloadGroup.findByVideoId(getGroups(), videoId);
			if (group != null) {
				openGroup(group);
			}
		}
	}

	private List<VideoDownloadGroup> getGroups() {
		List<VideoDownloadGroup> groups = new ArrayList<VideoDownloadGroup>();
		for (int i = 0; i < adapter.getCount(); i++) {
			groups.add(adapter.getTask(i));
		}
		return groups;
	}

	private void openGroup(VideoDownloadGroup group) {
		Intent intent = new Intent(getActivity(), FragmentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("task_group_id", group.videoId);
		bundle.putString("task_group_name", group.title);
		bundle.putInt("task_group_type", group.type);
		bundle.putString("intent_fragment_name", LocalDownloadedFolderFragment.class.getName());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (editMode) {
			selectedItems.put(position, !selectedItems.get(position));
			adapter.setSelectedItems(selectedItems);
			adapter.notifyDataSetChanged();
			updateDeleteCount();
		} else {
			VideoDownloadGroup group = adapter.getTask(position);
			if (group != null) {
				openGroup(group);
			}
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

	private int getSelectedCount() {
		int count = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (selectedItems.get(i)) {
				count++;
			}
		}
		return count;
	}

	private void updateDeleteCount() {
		int count = getSelectedCount();
		deleteButton.setText("删除" + count + "个");
		deleteButton.setEnabled(count > 0);
		deleteLayout.setClickable(count > 0);
	}

	public void setEditMode(boolean editMode) {
		if (this.editMode == editMode) {
			return;
		}
		this.editMode = editMode;
		selectedItems = new SparseBooleanArray();
		if (controlLayout != null) {
			adapter.setEditMode(editMode);
			adapter.setSelectedItems(selectedItems);
			adapter.notifyDataSetChanged();
			controlLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
			updateDeleteCount();
		}
		refreshActionbarMenu();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all_btn_layout:
			for (int i = 0; i < adapter.getCount(); i++) {
				selectedItems.put(i, true);
			}
			adapter.setSelectedItems(selectedItems);
			adapter.notifyDataSetChanged();
			updateDeleteCount();
			break;
		case R.id.delete_btn_layout:
			if (getSelectedCount() > 0) {
				confirmDelete();
			}
			break;
		}
	}

	private void confirmDelete() {
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitleResource(R.string.tip);
		builder.setMessage("确认删除?");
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

	/**
	 * 删除所选各组的全部任务、文件和本地播放记录
	 */
	private void deleteSelected() {
		List<VideoDownloadGroup> groups = new ArrayList<VideoDownloadGroup>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (selectedItems.get(i)) {
				groups.add(adapter.getTask(i));
			}
		}
		DownloadManager2.getInstance().setDeleting(true);
		for (VideoDownloadGroup group : groups) {
			if (mService != null) {
				for (DownloadEntry entry : group.entries) {
					mService.deleteTask(entry.task.taskId, true);
					playRecordDao.deleteByPath(mService.getFilePath(entry.task));
				}
			}
			VideoDownloadGroup.removeGroup(getActivity(), group);
		}
		adapter.removeItems(groups);
		adapter.notifyDataSetChanged();
		DownloadManager2.getInstance().setDeleting(false);
		DownloadManager2.getInstance().refresh();
		emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
		setEditMode(false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(MENU_CANCEL_DELETE_ID);
		if (item != null) {
			item.setVisible(adapter.getCount() > 0);
			item.setTitle(editMode ? "取消" : "编辑");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CANCEL_DELETE_ID) {
			setEditMode(!editMode);
			return true;
		}
		return false;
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
