package com.alnolia.phone.local.random;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.RandomVideo;
import com.alnolia.data.local.RandomVideoDao;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 随机看：后台自动下载的几部影片，下载完可直接播放；删除的影片不会再被选中
 */
public class LocalRandomVideoFragment extends CustomActionBarFragment implements
		LocalFragment.FragmentVisibility, RandomVideoLoader.LoadListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private GridView gridView;
	private CommonEmptyView emptyView;
	private View controlLayout;
	private TextView deleteButton;
	private View deleteLayout;

	private RandomVideoAdapter adapter;
	private RandomVideoDao dao;
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	private boolean editMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RandomVideoAdapter(getActivity());
		dao = new RandomVideoDao();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_local_random_video, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		emptyView = (CommonEmptyView) view.findViewById(R.id.random_video_empty_view);
		emptyView.setTopText(R.string.local_random_video_empty_notice);
		gridView = (GridView) view.findViewById(R.id.random_video_grid);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		controlLayout = view.findViewById(R.id.download_control_layout);
		deleteButton = (TextView) controlLayout.findViewById(R.id.delete_btn);
		deleteLayout = controlLayout.findViewById(R.id.delete_btn_layout);
		deleteLayout.setOnClickListener(this);
		controlLayout.findViewById(R.id.select_all_btn_layout).setOnClickListener(this);
		if (!isHidden()) {
			loadVideos(null);
		}
	}

	@Override
	public void onFragmentShown() {
		if (getView() != null) {
			loadVideos(null);
		}
	}

	@Override
	public void onFragmentHidden() {
		setEditMode(false);
	}

	@Override
	public void onDestroy() {
		// 停止轮询下载状态
		adapter.setVideos(new ArrayList<RandomVideo>());
		super.onDestroy();
	}

	/**
	 * 删除给出的影片（可为 null），再补足列表
	 */
	private void loadVideos(List<RandomVideo> toDelete) {
		RandomVideoLoader.getInstance().start(dao, toDelete, false, this);
	}

	@Override
	public void onLoadStart() {
		if (emptyView != null && adapter.getCount() == 0) {
			emptyView.showLoadingPage();
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadFinished(List<RandomVideo> videos) {
		if (getView() == null) {
			return;
		}
		adapter.setVideos(videos);
		boolean empty = adapter.getCount() == 0;
		emptyView.showEmptyNotice();
		emptyView.hideLoadingIndicator();
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		gridView.setVisibility(empty ? View.GONE : View.VISIBLE);
		refreshActionbarMenu();
	}

	/**
	 * 下载完成的直接播放，其余的在暂停和继续下载之间切换
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (editMode) {
			selectedItems.put(position, !selectedItems.get(position));
			adapter.setSelectedItems(selectedItems);
			adapter.notifyDataSetChanged();
			updateDeleteCount();
			return;
		}
		RandomVideo video = adapter.getVideo(position);
		if (video == null || video.taskInfo == null) {
			return;
		}
		switch (video.taskInfo.state) {
		case 3:
			RandomVideoLoader.getInstance().openLocalVideo(getActivity(), video);
			break;
		case 0:
		case 1:
			if (mService != null) {
				mService.pauseTask(video.taskInfo.taskId);
			}
			break;
		default:
			if (mService != null) {
				mService.startTask(video.taskInfo.taskId);
			}
			break;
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

	private List<RandomVideo> getSelectedVideos() {
		List<RandomVideo> videos = new ArrayList<RandomVideo>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (selectedItems.get(i)) {
				videos.add(adapter.getVideo(i));
			}
		}
		return videos;
	}

	private void updateDeleteCount() {
		int count = getSelectedVideos().size();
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
			adapter.setSelectionMode(editMode);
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
			if (getSelectedVideos().size() > 0) {
				confirmDelete();
			}
			break;
		}
	}

	private void confirmDelete() {
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitleResource(R.string.tip);
		builder.setMessage("确认删除所选视频?");
		builder.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				List<RandomVideo> videos = getSelectedVideos();
				setEditMode(false);
				loadVideos(videos);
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
