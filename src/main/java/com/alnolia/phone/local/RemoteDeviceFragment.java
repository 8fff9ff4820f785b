package com.alnolia.phone.local;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.remote.Device;
import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.data.remote.TasksListResponse;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 远程设备：当前绑定设备上的下载任务，点击暂停或继续，编辑模式下可删除
 */
public class RemoteDeviceFragment extends CustomActionBarFragment implements
		LocalFragment.FragmentVisibility, View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, RemoteTaskAdapter.OnSelectionChangedListener {

	private static final long REFRESH_INTERVAL = 5000;

	private TextView deviceNameText;
	private ListView listView;
	private CommonEmptyView emptyView;
	private View controlLayout;
	private TextView deleteButton;
	private View deleteLayout;

	private RemoteTaskAdapter adapter;
	private Device device;
	private boolean editMode = false;
	private boolean shown = false;
	private final Handler handler = new Handler();

	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			loadTasks();
		}
	};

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
				device = null;
				if (devices != null && devices.size() > 0) {
					String currentPid = AppPrefs.getInstance().getDeviceCurrentSet();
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
		handler.removeCallbacks(refreshTask);
		if (device == null || !shown) {
			return;
		}
		final String pid = device.pid;
		AsyncTask<Void, Void, TasksListResponse> task = new AsyncTask<Void, Void, TasksListResponse>() {
			@Override
			protected TasksListResponse doInBackground(Void... params) {
				return DataProxy.getInstance().getFilteredDeviceTasksList(pid, 4);
			}

			@Override
			protected void onPostExecute(TasksListResponse response) {
				if (getView() == null) {
					return;
				}
				if (response != null && response.rtn == 0 && response.tasks != null && !editMode) {
					adapter.setTasks(Arrays.asList(response.tasks));
				}
				showEmpty();
				if (shown) {
					handler.postDelayed(refreshTask, REFRESH_INTERVAL);
				}
			}
		};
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
		if (device == null || tasks.isEmpty()) {
			return;
		}
		final String pid = device.pid;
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
				handler.post(refreshTask);
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Task task = adapter.getTask(position);
		if (editMode) {
			adapter.setSelected(task, !adapter.isSelected(task));
			onSelectionCountChanged(adapter.getSelectedCount());
			return;
		}
		List<Task> tasks = new ArrayList<Task>();
		tasks.add(task);
		if (task.state == Task.STATE_CODE_DOWNLOADING) {
			operate(0, tasks);
		} else if (task.state == Task.STATE_CODE_PAUSING || task.state == Task.STATE_CODE_WAITING) {
			operate(1, tasks);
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

	@Override
	public void onSelectionCountChanged(int count) {
		if (deleteButton != null) {
			deleteButton.setText("删除" + count + "个");
			deleteButton.setEnabled(count > 0);
			deleteLayout.setClickable(count > 0);
		}
	}

	public void setEditMode(boolean editMode) {
		if (this.editMode == editMode) {
			return;
		}
		this.editMode = editMode;
		adapter.setMode(editMode ? 2 : 0);
		adapter.notifyDataSetChanged();
		if (controlLayout != null) {
			controlLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
			onSelectionCountChanged(adapter.getSelectedCount());
		}
		refreshActionbarMenu();
	}

	public boolean shouldHandleBackPressed() {
		return editMode;
	}

	@Override
	public void onBackPressed() {
		setEditMode(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all_btn_layout:
			adapter.selectAll();
			break;
		case R.id.delete_btn_layout:
			if (adapter.getSelectedCount() > 0) {
				confirmDelete();
			}
			break;
		}
	}

	private void confirmDelete() {
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitleResource(R.string.tip);
		builder.setMessage("确认删除所选任务?");
		builder.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				List<Task> tasks = adapter.getSelectedTasks();
				setEditMode(false);
				operate(2, tasks);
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
