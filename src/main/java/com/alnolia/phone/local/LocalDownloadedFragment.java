/*
 * Polls KankanService every two seconds on a Timer thread, groups the task list with
 * VideoDownloadGroup, and hands the groups to the adapter on the main thread. Polling runs only
 * while the page is resumed and visible. Both the timer tick and the main-thread post skip their
 * work in edit mode, so selected positions keep pointing at the same rows. A task passed in the
 * arguments is opened once the first list arrives, and deletion removes every task, file and play
 * record of each selected group.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.download.DownloadManager2;
import com.alnolia.phone.download.VideoDownloadGroup;
import com.alnolia.phone.download.VideoDownloadGroup.DownloadEntry;
import com.alnolia.phone.service.KankanService;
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
public class LocalDownloadedFragment extends LocalEditFragment<LocalDownloadListAdapter> implements
		LocalFragment.FragmentVisibility {

	private ListView listView;
	private ImageView emptyView;
	private TextView storageUsage;

	private LocalPlayRecordDao playRecordDao;
	private Timer refreshTimer;
	private final Handler handler = new Handler();
	/**
	 * Set on the first delivered list so the action bar menu is rebuilt once, when the edit item
	 * can see the real row count.
	 */
	private boolean loaded = false;
	/** 从下载通知进入时要打开的任务 */
	private TaskInfo openTask;

	public LocalDownloadedFragment() {
		super("确认删除?");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with an empty list so the adapter exists before the first refresh.
		adapter = new LocalDownloadListAdapter(getActivity(), new ArrayList<VideoDownloadGroup>());
		playRecordDao = new LocalPlayRecordDao();
		if (getArguments() != null) {
			// Read once here and cleared on its first use in openTaskGroup.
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
		initEditViews(view, listView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment is still resumed, so polling starts only when it is visible;
		// onFragmentShown covers a later switch to this page.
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
		// Before onActivityCreated the views are missing, so a shown event that early is ignored
		// and onResume starts polling later.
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
		// Any earlier timer is cancelled first, so repeated resume and show calls never leave two
		// timers polling.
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
		// Either may be null, for example while the fragment is detached; the tick then does
		// nothing and the next one tries again.
		if (context == null || service == null) {
			return;
		}
		// Copied into a resizable list, since Arrays.asList gives a fixed-size view.
		List<TaskInfo> tasks = new ArrayList<TaskInfo>(Arrays.asList(service.getTaskList()));
		final List<VideoDownloadGroup> groups = VideoDownloadGroup.buildGroups(tasks, context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The view may be gone or edit mode may have started since the tick; applying the
				// list then would reorder rows under the user's selection.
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
				// Runs after setItems so the group of the notified task can be found among the new
				// rows.
				openTaskGroup();
			}
		});
	}

	private void openTaskGroup() {
		if (openTask != null) {
			int videoId = VideoDownloadGroup.resolveVideoId(getActivity(), openTask);
			// Cleared before the lookup, so the task is opened at most once even when no group
			// matches.
			openTask = null;
			VideoDownloadGroup group = VideoDownloadGroup.findByVideoId(getGroups(), videoId);
			if (group != null) {
				openGroup(group);
			}
		}
	}

	/**
	 * Snapshot of the adapter's rows in display order.
	 */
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
		// The folder page receives the group's id, title and type under these keys.
		bundle.putInt("task_group_id", group.videoId);
		bundle.putString("task_group_name", group.title);
		bundle.putInt("task_group_type", group.type);
		bundle.putString("intent_fragment_name", LocalDownloadedFolderFragment.class.getName());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void openItem(int position) {
		VideoDownloadGroup group = adapter.getTask(position);
		if (group != null) {
			openGroup(group);
		}
	}

	@Override
	protected void showSelection() {
		adapter.setSelectedItems(selectedItems);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onEditModeChanged(boolean editMode) {
		adapter.setEditMode(editMode);
		showSelection();
	}

	/**
	 * 删除所选各组的全部任务、文件和本地播放记录
	 */
	@Override
	protected void deleteSelected() {
		// Groups are collected first, because selectedItems is keyed by position and deleting
		// changes the adapter's rows.
		List<VideoDownloadGroup> groups = new ArrayList<VideoDownloadGroup>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (selectedItems.get(i)) {
				groups.add(adapter.getTask(i));
			}
		}
		// The deleting flag makes DownloadNotificationService skip its pass while tasks disappear;
		// it is cleared only after every group is removed, and then the manager refreshes.
		DownloadManager2.getInstance().setDeleting(true);
		for (VideoDownloadGroup group : groups) {
			if (mService != null) {
				for (DownloadEntry entry : group.entries) {
					// Each entry's task is deleted, and its local play record is removed by the
					// file path the service reports for it.
					mService.deleteTask(entry.task.taskId, true);
					playRecordDao.deleteByPath(mService.getFilePath(entry.task));
				}
			}
			// removeGroup runs for every group, even when there is no service.
			VideoDownloadGroup.removeGroup(getActivity(), group);
		}
		adapter.removeItems(groups);
		adapter.notifyDataSetChanged();
		DownloadManager2.getInstance().setDeleting(false);
		DownloadManager2.getInstance().refresh();
		emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
		// Leaving edit mode clears the selection and lets the timer refresh the list again.
		setEditMode(false);
	}
}
