/*
 * Shows the videos kept by RandomVideoLoader in a grid, with CommonEmptyView in place of the grid
 * while loading or when nothing is listed. Every load goes through the loader singleton with this
 * fragment as listener: on first show, on re-show, and after a deletion. onLoadFinished then swaps
 * the adapter data and toggles the grid and the empty view. Edit mode, inherited from
 * LocalEditFragment, drives the selection, and deleting passes the selected videos to the loader
 * together with the reload.
 */
package com.alnolia.phone.local.random;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alnolia.data.local.RandomVideo;
import com.alnolia.data.local.RandomVideoDao;
import com.alnolia.phone.local.LocalEditFragment;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 随机看：后台自动下载的几部影片，下载完可直接播放；删除的影片不会再被选中
 */
public class LocalRandomVideoFragment extends LocalEditFragment<RandomVideoAdapter> implements
		LocalFragment.FragmentVisibility, RandomVideoLoader.LoadListener {

	private GridView gridView;
	private CommonEmptyView emptyView;

	private RandomVideoDao dao;

	public LocalRandomVideoFragment() {
		super("确认删除所选视频?");
	}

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
		initEditViews(view, gridView);
		// A hidden fragment skips loading here, and onFragmentShown loads when the fragment
		// becomes visible.
		if (!isHidden()) {
			loadVideos(null);
		}
	}

	@Override
	public void onFragmentShown() {
		// Guards against a show that arrives before onActivityCreated has found the views that
		// onLoadFinished touches.
		if (getView() != null) {
			loadVideos(null);
		}
	}

	@Override
	public void onFragmentHidden() {
		// Leaving edit mode on hide means a re-shown fragment always starts without selection
		// mode.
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
		// The loader is shared, so results come back through this fragment's LoadListener
		// callbacks rather than a return value.
		RandomVideoLoader.getInstance().start(dao, toDelete, false, this);
	}

	@Override
	public void onLoadStart() {
		// The loading page is shown only while nothing is listed, so a reload keeps the existing
		// tiles on screen.
		if (emptyView != null && adapter.getCount() == 0) {
			emptyView.showLoadingPage();
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadFinished(List<RandomVideo> videos) {
		// The callback can arrive after the view is destroyed; returning here keeps the adapter
		// and the stale emptyView and gridView untouched.
		if (getView() == null) {
			return;
		}
		adapter.setVideos(videos);
		boolean empty = adapter.getCount() == 0;
		emptyView.showEmptyNotice();
		emptyView.hideLoadingIndicator();
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		// The grid and the empty view are always opposite: zero videos shows the empty notice and
		// hides the grid.
		gridView.setVisibility(empty ? View.GONE : View.VISIBLE);
		refreshActionbarMenu();
	}

	/**
	 * 下载完成的直接播放，其余的在暂停和继续下载之间切换
	 */
	@Override
	protected void openItem(int position) {
		RandomVideo video = adapter.getVideo(position);
		if (video == null || video.taskInfo == null) {
			return;
		}
		// State 3 opens the local file, states 0 and 1 pause the task, and any other state starts
		// it; the service calls are skipped while mService is null.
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
	protected void showSelection() {
		adapter.setSelectedItems(selectedItems);
		adapter.notifyDataSetChanged();
	}

	private List<RandomVideo> getSelectedVideos() {
		List<RandomVideo> videos = new ArrayList<RandomVideo>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Positions follow the adapter's current order, so the selection refers to the list
			// last set by onLoadFinished.
			if (selectedItems.get(i)) {
				videos.add(adapter.getVideo(i));
			}
		}
		return videos;
	}

	@Override
	protected void onEditModeChanged(boolean editMode) {
		adapter.setSelectionMode(editMode);
		showSelection();
	}

	@Override
	protected void deleteSelected() {
		List<RandomVideo> videos = getSelectedVideos();
		// The selection is read before edit mode is turned off, so the delete list does not depend
		// on what setEditMode does to selectedItems.
		setEditMode(false);
		loadVideos(videos);
	}
}
