/*
 * Adapts a remote device's download tasks for a list view, showing per state a size or progress
 * subtitle, a status text and an action icon. Selection is a map from task id to task, so it
 * survives setTasks and does not depend on row position. In mode 2, rows show checkboxes from that
 * map instead of the icon, and setMode(0) clears the selection. The selection listener hears about
 * selectAll and clearSelection, not setSelected.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.settings.AppUtils;
import com.quavelio.kankan.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoteTaskAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Owned by the adapter: setTasks copies the given contents in, so later changes to the
	 * caller's list do not show up.
	 */
	private List<Task> tasks = new ArrayList<Task>();
	private int mode = 0;
	private HashMap<Long, Task> selectedTasks = new HashMap<Long, Task>();
	private OnSelectionChangedListener listener;

	public RemoteTaskAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setTasks(List<Task> tasks) {
		this.tasks.clear();
		// The argument must not be null, since addAll throws NullPointerException on it.
		this.tasks.addAll(tasks);
		this.notifyDataSetChanged();
	}
	
	public void clearTasks() {
		if (tasks.size() > 0) {
			tasks.clear();
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return tasks == null ? 0 : tasks.size();
	}
	
	public Task getTask(int position) {
		// No bounds check: a position outside the list throws IndexOutOfBoundsException.
		return tasks == null ? null : tasks.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		
		return getTask(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RemoteTaskViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.remote_video_list_item, null);
			holder = new RemoteTaskViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (RemoteTaskViewHolder) convertView.getTag();
		}
		
		Task task = getTask(position);
		
		if (task != null) {
			holder.bind(task);
		}

		return convertView;
	}

	class RemoteTaskViewHolder {
		public TextView titleText;
		public TextView subtitleText;
		public TextView statusText;
		public ImageView actionIcon;
		public CheckBox checkBox;
		public ViewGroup container;
		
		public RemoteTaskViewHolder(View view) {
			bindViews(view);
		}
		
		private void bindViews(View view) {
			titleText = (TextView) view.findViewById(R.id.tv_left_top);
			subtitleText = (TextView) view.findViewById(R.id.tv_left_bottom);
			statusText = (TextView) view.findViewById(R.id.tv_right);
			actionIcon = (ImageView) view.findViewById(R.id.iv_right);
			checkBox = (CheckBox) view.findViewById(R.id.cb_right);
			container = (RelativeLayout) view.findViewById(R.id.rl_right);
		}

		public void bind(Task task) {
			// Tagging the task lets a click handler that is given the icon or checkbox read the
			// task back with getTag.
			actionIcon.setTag(task);
			checkBox.setTag(task);
			
			titleText.setText(task.name);
			// Visibility is reset on every bind because rows are recycled, and both the complete
			// branch and mode 2 hide the icon.
			checkBox.setVisibility(View.INVISIBLE);
			actionIcon.setVisibility(View.VISIBLE);			
			if (task.state == Task.STATE_CODE_WAITING) {
				subtitleText.setText(AppUtils.formatFileSize(task.size, 2));
				statusText.setText("等待中");
				actionIcon.setImageResource(R.drawable.remote_device_list_btn_waiting);	
			} else if (task.state == Task.STATE_CODE_PAUSING) {
				// progress counts ten-thousandths. With size 1000000 and progress 5000, the
				// downloaded part is 500000 and the percentage is 50.0, floored to two places as
				// 50.00.
				String donwloadedSize = AppUtils.formatFileSize((int) (task.size * (((float)task.progress) / 10000)), 2);
				String totalSize = AppUtils.formatFileSize(task.size, 2);
				String percentage = ((float)task.progress) / 10000 * 100 + "";
				BigDecimal b = new BigDecimal(percentage).setScale(2, BigDecimal.ROUND_FLOOR);
				
				subtitleText.setText(donwloadedSize + "/" + totalSize + "， " + b + "%");
				statusText.setText("暂停中");
				actionIcon.setImageResource(R.drawable.remote_device_list_btn_download);	
			} else if (task.state == Task.STATE_CODE_DOWNLOADING) {
				String donwloadedSize = AppUtils.formatFileSize((int) (task.size * (((float)task.progress) / 10000)), 2);
				String totalSize = AppUtils.formatFileSize(task.size, 2);
				String percentage = ((float)task.progress) / 10000 * 100 + "";
				BigDecimal b = new BigDecimal(percentage).setScale(2, BigDecimal.ROUND_FLOOR);
				
				subtitleText.setText(donwloadedSize + "/" + totalSize + "， " + b + "%");
				// The speed is formatted like a size and shown per second.
				statusText.setText(AppUtils.formatFileSize(task.speed, 2) + "/S");
				actionIcon.setImageResource(R.drawable.remote_device_list_btn_pause);
			} else if (task.state == Task.STATE_CODE_DOWNLOADCOMPLETE) {
				subtitleText.setText(AppUtils.formatFileSize(task.size, 2));
				statusText.setText("下载完成");
				actionIcon.setVisibility(View.INVISIBLE);
			} else if (task.state == Task.STATE_CODE_WAITING_DOWN_OFFLINE) {
				subtitleText.setText(AppUtils.formatFileSize(task.size, 2));
				statusText.setText("待下载");
				actionIcon.setImageResource(R.drawable.remote_device_list_btn_waiting);
			} else {
				// An unrecognised state shows its raw number on screen.
				subtitleText.setText("task.state=" + task.state);
				statusText.setText("未知");
				actionIcon.setImageResource(R.drawable.remote_device_list_btn_waiting);
			}
			// Outside mode 2 the checkbox stays invisible as set above, whatever the selection
			// holds.
			if (mode == 2) {
				actionIcon.setVisibility(View.INVISIBLE);
				checkBox.setVisibility(View.VISIBLE);
				if (selectedTasks.containsKey(task.id)) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
			}
		}
	}
	
	public boolean isSelected(Task task) {
		if (task != null) {
			return selectedTasks.containsKey(task.id);
		}
		return false;
	}
	
	/**
	 * task must be non-null. This redraws the list but does not call the selection listener.
	 */
	public void setSelected(Task task, boolean selected) {
		if (selected) {
			selectedTasks.put(task.id, task);
		} else {
			selectedTasks.remove(task.id);
		}
		this.notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return selectedTasks.size();
	}
	
	/**
	 * Ids already selected but absent from the current list stay selected. Always returns 0; the
	 * count reaches the listener and getSelectedCount instead.
	 */
	public int selectAll() {
		for (int i = 0; i < getCount(); i++) {
			Task task = getTask(i);
			selectedTasks.put(task.id, task);
		}
		if (listener != null) {
			listener.onSelectionCountChanged(selectedTasks.size());
		}
		this.notifyDataSetChanged();
		return 0;
	}
	
	public void clearSelection() {
		selectedTasks.clear();
		if (listener != null) {
			listener.onSelectionCountChanged(selectedTasks.size());
		}
		this.notifyDataSetChanged();
	}
	
	public List<Task> getSelectedTasks() {
		// A new list on each call, in HashMap order, which is unrelated to row order.
		return new ArrayList<Task>(selectedTasks.values());
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
		// Only a switch to mode 0 drops the selection; other changes keep it and do not redraw by
		// themselves.
		if (this.mode == 0) {
			clearSelection();
		}
	}
	
	public void setSelectionListener(OnSelectionChangedListener listener) {
		this.listener = listener;
	}
	
	public interface OnSelectionChangedListener {
		void onSelectionCountChanged(int count);
	}
}
