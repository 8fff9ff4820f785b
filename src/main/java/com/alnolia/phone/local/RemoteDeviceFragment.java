/*
 * Finds the bound device through DeviceListLoader, then polls that device every five seconds
 * through DataProxy for its task list and free space, scheduling each next poll from the previous
 * result. Polling runs only while shown is true; hiding or pausing clears it and removes the
 * queued poll. A tap pauses or resumes a task, and deletion sends the selected tasks; each runs as
 * a background call followed by an immediate reload. Selection lives in the adapter, which reports
 * count changes back here.
 */
package com.alnolia.phone.local;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.remote.Device;
import com.alnolia.phone.data.remote.RemainSpaceResponse;
import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.data.remote.TasksListResponse;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 远程设备：当前绑定设备上的下载任务和剩余空间，点击暂停或继续，编辑模式下可删除
 */
public class RemoteDeviceFragment extends LocalEditFragment<RemoteTaskAdapter> implements
		LocalFragment.FragmentVisibility, RemoteTaskAdapter.OnSelectionChangedListener {

	private static final long REFRESH_INTERVAL = 5000;

	private TextView deviceNameText;
	private ListView listView;
	private CommonEmptyView emptyView;

	private Device device;
	/**
	 * True between onFragmentShown and onFragmentHidden; a poll already running checks it before
	 * scheduling the next one.
	 */
	private boolean shown = false;
	private final Handler handler = new Handler();

	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			loadTasks();
		}
	};

	public RemoteDeviceFragment() {
		super("确认删除所选任务?");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RemoteTaskAdapter(getActivity());
		adapter.setSelectionListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_remote_device, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		deviceNameText = (TextView) view.findViewById(R.id.remote_device_name);
		emptyView = (CommonEmptyView) view.findViewById(R.id.remote_device_empty_view);
		listView = (ListView) view.findViewById(R.id.remote_task_list);
		initEditViews(view, listView);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			// A hidden fragment is still resumed, so only a visible one starts loading.
			onFragmentShown();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		onFragmentHidden();
	}

	@Override
	public void onFragmentShown() {
		// Shown events before the view exists are ignored; onResume repeats them later.
		if (getView() == null) {
			return;
		}
		shown = true;
		loadDevice();
	}

	@Override
	public void onFragmentHidden() {
		shown = false;
		handler.removeCallbacks(refreshTask);
		setEditMode(false);
	}

	/**
	 * 取设备列表，选中设置过的当前设备，没有时用第一台
	 */
	private void loadDevice() {
		emptyView.showLoadingPage();
		DeviceListLoader.getInstance().loadDevices(new DeviceListLoader.OnDevicesLoadedListener() {
			@Override
			public void onDevicesLoaded(List<Device> devices) {
				if (getView() == null) {
					return;
				}
				// The device is reset on each load, so a device that has disappeared leaves the
				// page empty.
				device = null;
				if (devices != null && devices.size() > 0) {
					String currentPid = AppPrefs.getInstance().getDeviceCurrentSet();
					// The first device is the default, and the loop keeps the last one whose pid
					// equals the saved pid: with saved pid B and devices [A, B] the page shows B.
					device = devices.get(0);
					for (Device d : devices) {
						if (d.pid.equals(currentPid)) {
							device = d;
						}
					}
				}
				if (device == null) {
					deviceNameText.setText("");
					adapter.clearTasks();
					showEmpty();
				} else {
					deviceNameText.setText(device.name);
					loadTasks();
				}
			}
		});
	}

	@TargetApi(11)
	private void loadTasks() {
		// The queued poll is removed first, so only one chain of polls continues even though
		// operate also posts refreshTask.
		handler.removeCallbacks(refreshTask);
		if (device == null || !shown) {
			return;
		}
		final String pid = device.pid;
		// path_list holds ';'-separated paths and only the first is queried for space, so "a;b"
		// gives "a".
		final String path = device.path_list.split(";")[0];
		AsyncTask<Void, Void, TasksListResponse> task = new AsyncTask<Void, Void, TasksListResponse>() {
			private RemainSpaceResponse space;

			@Override
			protected TasksListResponse doInBackground(Void... params) {
				// Both requests run on the background thread; space is kept in a field of the task
				// so onPostExecute can read it.
				space = DataProxy.getInstance().queryDevicesSpace(pid, path);
				return DataProxy.getInstance().getFilteredDeviceTasksList(pid, 4);
			}

			@Override
			protected void onPostExecute(TasksListResponse response) {
				if (getView() == null) {
					return;
				}
				// Free space is added to the name only when the reply has at least one space
				// entry; otherwise the name stays as it was.
				if (space != null && space.space != null && space.space.length > 0 && device != null) {
					deviceNameText.setText(device.name + "  "
							+ getString(R.string.storage_usage, formatSize(space.space[0].remain)));
				}
				// Rows are replaced only when rtn is 0, tasks is present and edit mode is off, so
				// a failed reply keeps the last list and a selection keeps its rows.
				if (response != null && response.rtn == 0 && response.tasks != null && !editMode) {
					adapter.setTasks(Arrays.asList(response.tasks));
				}
				showEmpty();
				// The next poll is scheduled from the result, so the chain ends once the page is
				// hidden.
				if (shown) {
					handler.postDelayed(refreshTask, REFRESH_INTERVAL);
				}
			}
		};
		// From API 11, execute runs tasks one at a time on a shared serial executor, so the thread
		// pool is named here to keep these requests from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void showEmpty() {
		boolean empty = adapter.getCount() == 0;
		emptyView.showEmptyNotice();
		emptyView.hideLoadingIndicator();
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		refreshActionbarMenu();
	}

	/**
	 * 在后台执行暂停、继续或删除，完成后刷新列表
	 */
	private void operate(final int operation, final List<Task> tasks) {
		// Nothing is sent without a device or without tasks, for example a delete with no
		// selection.
		if (device == null || tasks.isEmpty()) {
			return;
		}
		final String pid = device.pid;
		// Codes: 0 pauses, 1 resumes and any other value deletes; openItem passes 0 or 1 and
		// deleteSelected passes 2.
		new Thread() {
			@Override
			public void run() {
				DataProxy dataProxy = DataProxy.getInstance();
				switch (operation) {
				case 0:
					dataProxy.pauseRemoteDownLoadTask(pid, tasks);
					break;
				case 1:
					dataProxy.startRemoteDownLoadTask(pid, tasks);
					break;
				default:
					dataProxy.deleteRemoteDownLoadTask(pid, tasks);
					break;
				}
				// The reload is posted to the main thread and does nothing if the page was hidden
				// in the meantime.
				handler.post(refreshTask);
			}
		}.start();
	}

	@Override
	protected void openItem(int position) {
		Task task = adapter.getTask(position);
		List<Task> tasks = new ArrayList<Task>();
		tasks.add(task);
		// Tapping a downloading task pauses it, a paused or waiting one resumes, and any other
		// state does nothing.
		if (task.state == Task.STATE_CODE_DOWNLOADING) {
			operate(0, tasks);
		} else if (task.state == Task.STATE_CODE_PAUSING || task.state == Task.STATE_CODE_WAITING) {
			operate(1, tasks);
		}
	}

	@Override
	protected void toggleSelected(int position) {
		Task task = adapter.getTask(position);
		// Selection is kept per Task in the adapter; the base class updates the delete count after
		// this.
		adapter.setSelected(task, !adapter.isSelected(task));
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
	public void onSelectionCountChanged(int count) {
		updateDeleteCount();
	}

	@Override
	protected void onEditModeChanged(boolean editMode) {
		adapter.setMode(editMode ? 2 : 0);
		adapter.notifyDataSetChanged();
	}

	/**
	 * True only in edit mode; onBackPressed then leaves edit mode.
	 */
	public boolean shouldHandleBackPressed() {
		return editMode;
	}

	@Override
	public void onBackPressed() {
		setEditMode(false);
	}

	@Override
	protected void deleteSelected() {
		// The selection is read before leaving edit mode and then handed to the background delete.
		List<Task> tasks = adapter.getSelectedTasks();
		setEditMode(false);
		operate(2, tasks);
	}
}
