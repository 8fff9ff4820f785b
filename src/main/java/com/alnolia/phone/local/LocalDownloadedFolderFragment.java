/*
 * Shows the download tasks of one video group, whose id, type and name arrive in the fragment
 * arguments, as a grid with a multi-select edit mode for deleting them. While the fragment is
 * resumed, a Timer asks the task service for its task list every 2000 ms on its own thread,
 * rebuilds the groups with VideoDownloadGroup.buildGroups and posts them to the adapter through
 * the handler. The shared flags operating, scrolling and dialogShowing make a tick skip its
 * refresh. A LoadMovieTask fetches the movie's episode list in the background for the adapter.
 * Taps outside edit mode go through TaskHandler, which pauses, starts or plays the tapped task
 * according to its state, and deletion goes through a confirm dialog and then deleteChecked on the
 * main thread.
 */
package com.alnolia.phone.local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.data.local.DownloadVideoInfoDao;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.KankanFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.download.CompatGridView;
import com.alnolia.phone.download.DownloadHelper;
import com.alnolia.phone.download.DownloadManager2;
import com.alnolia.phone.download.VideoDownloadGroup;
import com.alnolia.phone.download.VideoDownloadGroup.DownloadEntry;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.settings.StoragePaths;
import com.alnolia.phone.tab.detail.DownloadFragment;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavelio.kankan.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 本地下载列表
 */
public class LocalDownloadedFolderFragment extends CustomActionBarFragment implements
		View.OnClickListener {

	private CompatGridView gridView;
	private ImageView emptyView;

	private LoadMovieTask loadTask;
	private TextView deleteButton;
	private View controlLayout;
	/**
	 * True until the first refresh result has been posted; that post then sends message 777 once
	 * so the action bar menu is rebuilt with the loaded content.
	 */
	private boolean initialLoad;
	/**
	 * Written by the scroll listener on the UI thread and read by the timer thread, which skips
	 * its refresh while this is true.
	 */
	boolean scrolling;
	/**
	 * Static, so the value is shared by every instance of this fragment; it is true from the
	 * positive delete button until the posted deletion finishes.
	 */
	private static boolean deleting;
	private int groupId;
	private String groupName;
	private int groupType;
	private DataProxy dataProxy;
	private Timer refreshTimer;
	private ProgressDialog progressDialog;
	private LocalEpisodeListAdapter adapter;
	private LocalPlayRecordDao playRecordDao;

	private View rootView;
	private View deleteLayout;
	private View selectAllLayout;
	/**
	 * Created in onCreate on the main thread and set to null in onDestroy, which is why
	 * refreshDownloadList checks it for null before posting.
	 */
	private TaskHandler handler;
	private Handler mainHandler;
	/**
	 * True in edit mode, after selectAll and while deleteChecked runs, so the timer cannot replace
	 * the adapter items while grid positions are selected.
	 */
	private boolean operating = false;
	/**
	 * True while the delete confirm dialog is shown; its dismiss listener resets it, so the timer
	 * stays paused for the whole dialog.
	 */
	private boolean dialogShowing = false;

	private Movie movie;
	private EpisodeList episodeList;
	private SettingDialog confirmDialog;
	private TextView storageUsage;

	private boolean editMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here and not in a field initializer so that each new creation of the fragment
		// triggers the one-time menu refresh again.
		initialLoad = true;

		groupId = getArguments().getInt("task_group_id");
		groupType = getArguments().getInt("task_group_type");
		groupName = getArguments().getString("task_group_name");

		playRecordDao = new LocalPlayRecordDao();
		// The adapter starts empty and exists before any view, so the first timer tick and
		// onPrepareOptionsMenu can use it before the task list arrives.
		adapter = new LocalEpisodeListAdapter(getActivity(), new ArrayList<DownloadEntry>(),
				groupId, playRecordDao);
		adapter.setListener(new EpisodeSelectListener());
		handler = new TaskHandler(this);
		mainHandler = new Handler(getActivity().getMainLooper());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dataProxy = DataProxy.getInstance();
	}

	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_download_video, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(true, groupName, null, null, null);
		startRefreshTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer is stopped before the queue is cleared so no new tick posts after the clear,
		// though a tick already running may still post once.
		stopRefreshTimer();
		handler.removeCallbacksAndMessages(null);
		// Leaving edit mode here also resets operating, so the timer refreshes again on the next
		// resume.
		setEditMode(false);
		dismissConfirmDialog();
	}

	@Override
	public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
		// Consumes every touch that reaches the root view, so it is not passed on to whatever lies
		// beneath the fragment.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		super.onViewCreated(view, savedInstanceState);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Clears pending refresh posts and task messages before the reference is dropped;
			// later timer ticks see null and skip posting.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	private void initViews() {
		storageUsage = (TextView) getView().findViewById(R.id.storage_usage);
		storageUsage.setText(formatStorageUsageString(StoragePaths.getStoragePath()));

		emptyView = (ImageView) getView().findViewById(R.id.empty_view);
		emptyView.setImageResource(R.drawable.local_no_download_video);
		controlLayout = getView().findViewById(R.id.download_control_layout);
		deleteButton = (TextView) controlLayout.findViewById(R.id.delete_btn);

		selectAllLayout = controlLayout.findViewById(R.id.select_all_btn_layout);
		selectAllLayout.setOnClickListener(this);
		deleteLayout = controlLayout.findViewById(R.id.delete_btn_layout);
		deleteLayout.setOnClickListener(this);

		gridView = (CompatGridView) getView().findViewById(R.id.local_grid_view);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemLongClickListener(itemLongClickListener);
		gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(), true, false));
		gridView.setAdapter(adapter);
		// Records whether the grid is being flung or dragged, so the timer does not change the
		// items while the user scrolls.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					scrolling = true;
				} else {
					scrolling = false;
				}
			}

			@Override
			public void onScroll(android.widget.AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});
		loadTask = new LoadMovieTask();

		// Before Honeycomb execute already runs tasks in parallel; on later versions execute is
		// serial, so the thread pool keeps the load from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadTask.execute();
		} else {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void refreshStorageUsage() {
		// Called from the timer thread, so the text update is posted to the view's UI thread; any
		// exception while reading the path or formatting is only printed.
		storageUsage.post(new Runnable() {
			@Override
			public void run() {
				try {
					storageUsage.setText(formatStorageUsageString(StoragePaths.getStoragePath()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs on the timer thread. With no service, tasksList and result stay null and the adapter
	 * keeps its items; a null task array from a live service yields an empty list, which still
	 * builds groups and replaces the items.
	 */
	private void refreshDownloadList() {
		TaskInfo[] tasks = null;
		List<TaskInfo> tasksList = null;
		if (mService != null) {
			tasks = mService.getTaskList();
			tasksList = new ArrayList<TaskInfo>();
			if (tasks != null) {
				tasksList.addAll(Arrays.asList(tasks));
			}
		}

		final List<VideoDownloadGroup> result = (tasksList != null) ? VideoDownloadGroup
				.buildGroups(tasksList, getActivity()) : null;

		if (handler != null) {
			// The adapter is touched only inside this post, on the handler's thread. The menu
			// refresh runs after the first tick even when no result was built.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mService != null && result != null) {
						adapter.setItems(result);
					}
					if (initialLoad) {
						handler.sendEmptyMessage(777);
						initialLoad = false;
					}
				}
			});
		}
	}

	private void startRefreshTimer() {
		refreshTimer = new Timer();
		// Starts at once and repeats every 2000 ms; a fresh Timer is made on each resume because a
		// cancelled Timer cannot schedule again.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Checked on each tick, so a refresh is skipped, not delayed, and runs on the next
				// tick after the flags clear.
				if (operating || scrolling || dialogShowing) {
					/*
					 * 正在滚动,或正在删除操作,就不自动刷新，防止操作出错
					 */
					return;
				}
				refreshStorageUsage();
				refreshDownloadList();
			}
		}, 0, 2000);
	}

	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void dismissConfirmDialog() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Outside edit mode a position equal to entries.size() is the trailing "more" item and
			// does nothing; with three entries, positions 0 to 2 open their task and position 3 is
			// ignored.
			if (!editMode) {
				// 改变非编辑状态下的点击事件，区分是最后一个“查看更多”Item还是其它视频item
				if (adapter != null && adapter.selectedTask != null
						&& adapter.selectedTask.entries != null
						&& adapter.selectedTask.entries.size() != position) {
					handler.openGroup(adapter.selectedTask, true, position);
				}
			} else {
				// In edit mode the grid has already toggled the tapped position before this runs;
				// the adapter is given the same array so it can draw the check marks.
				SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
				if (checkedItems == null) {
					// 过滤掉条目点击事件
					return;
				}
				int selectedItemsCount = 0;
				// The sparse array can hold false values for positions that were unchecked, so
				// only true values are counted; with entries {0:true, 2:false, 4:true} the button
				// shows two.
				for (int i = 0; i < checkedItems.size(); i++) {
					if (checkedItems.valueAt(i)) {
						selectedItemsCount++;
					}
				}
				updateDeleteCount(selectedItemsCount);
				adapter.setSelectedItems(checkedItems);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * The button text and enabled state follow the count, and at zero the whole delete area stops
	 * taking clicks, so an empty selection never reaches confirmDelete.
	 */
	protected void updateDeleteCount(int count) {
		deleteButton.setText("删除" + count + "个");
		if (count > 0) {
			deleteButton.setEnabled(true);
			deleteLayout.setClickable(true);
		} else {
			deleteButton.setEnabled(false);
			deleteLayout.setClickable(false);
		}
	}
	
	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A long press only starts edit mode; once in edit mode it returns false so the normal
			// click handler toggles the item instead.
			if (!editMode) {
				setEditMode(true);
				gridView.setItemChecked(position, true);
				SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
				// When the grid returns a checked set, the adapter gets a new array holding only
				// the pressed position, so it marks just this item; a null set is passed on as
				// null.
				if (checkedItems != null) {
					checkedItems = new SparseBooleanArray();
					checkedItems.put(position, true);
				}
				updateDeleteCount(1);
				adapter.setSelectedItems(checkedItems);
				adapter.notifyDataSetChanged();
				return true;
			}
			return false;
		}
	};

	/**
	 * Handles two kinds of message on the main looper: 777 rebuilds the action bar menu, and any
	 * other what value is a task state sent by openGroup with the group in obj and the entry index
	 * in arg1. The fragment is held weakly so pending messages do not keep it alive.
	 */
	private class TaskHandler extends Handler {

		private WeakReference<KankanFragment> fragmentRef;

		public TaskHandler(KankanFragment fragment) {
			fragmentRef = new WeakReference<KankanFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 777) {
				refreshActionbarMenu();
			}else{
				VideoDownloadGroup group = (VideoDownloadGroup) msg.obj;
				// An empty group is ignored, so get(msg.arg1) is only reached when the group has
				// entries.
				if(group.entries.size() > 0){
					DownloadEntry entry = group.entries.get(msg.arg1);
					TaskInfo task = entry.task;
					DownloadVideoInfo info = entry.info;
					KankanFragment fragment = fragmentRef.get();
					// True only when the entry's info marks it as stored on the SD card, no
					// secondary storage path is present and a primary one is; starting such a task
					// shows the move dialog instead.
					boolean noSdCard = info != null && info.isOnSdCard == 1
							&& TextUtils.isEmpty(StoragePaths.getSecondaryStoragePath())
							&& !TextUtils.isEmpty(StoragePaths.getPrimaryStoragePath());
					if (fragment != null) {
						int itemType = msg.what;
						switch (itemType) {
						// States 0 and 1 both pause the task, states 2 and 4 try to start it, and
						// state 3 plays; any other state does nothing.
						case 0:
							fragment.mService.pauseTask(task.taskId);
							break;
						case 1:
							fragment.mService.pauseTask(task.taskId);
							break;
						case 2:
						case 4:
							checkAndStartEntry(entry, noSdCard);
							break;
						case 3:
							int taskCount = group.entries.size();
							int position = msg.arg1;
							int positionInGroup = position;
							List<String> titles = new ArrayList<String>();
							List<String> uris = new ArrayList<String>();
							ArrayList<Integer> partIds = new ArrayList<Integer>();
							ArrayList<Integer> types = new ArrayList<Integer>();
							// Builds a playlist of the group's state 3 entries only. Each skipped
							// entry before the tapped one shifts the start index down by one: with
							// states [3, 2, 3] and position 2 the list has two items and playback
							// starts at index 1.
							for (int i = 0; i < taskCount; i++) {
								TaskInfo currentTask = group.entries.get(i).task;
								DownloadVideoInfo currentInfo = group.entries.get(i).info;
								// 跳过状态不同的任务，并修正播放位置
								if (currentTask.state != 3) {
									if (i < position) {
										positionInGroup -= 1;
									}
									continue;
								}
								if (currentTask != null) {
									titles.add(DownloadHelper.stripTaskIdPrefix(currentTask.name));
									uris.add(MediaServerManager.getInstance().taskPath(currentTask));
									// Entries without their own info fall back to the group's part
									// id and type, so partIds and types stay the same length as
									// titles and uris.
									if (currentInfo != null) {
										partIds.add(currentInfo.partId);
										types.add(currentInfo.type);
									} else {
										partIds.add(group.partId);
										types.add(group.type);
									}
								}
							}
							// Only the string passed as the last-but-one argument differs between
							// these two calls; it is "110" when the group's videoId is -4 and
							// "104" otherwise.
							if (group.videoId == -4) {
								LocalFragment.startPlayer(fragment.getActivity(),
										titles.toArray(new String[titles.size()]),
										uris.toArray(new String[uris.size()]), group.videoId, partIds,
										types, "110", positionInGroup);
							} else {
								LocalFragment.startPlayer(fragment.getActivity(),
										titles.toArray(new String[titles.size()]),
										uris.toArray(new String[uris.size()]), group.videoId, partIds,
										types, "104", positionInGroup);
							}
							break;
						}
					}
				}
			}
		}

		/**
		 * Returns false only when the fragment is gone; true means the network check was
		 * requested, not that the task started. The runnable given to checkNetwork is where the
		 * start actually happens.
		 */
		private boolean checkAndStartEntry(final DownloadEntry entry, final boolean showNoSdDialog) {
			final KankanFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return false;
			}
			NetworkStateManager.getInstance().checkNetwork(fragment.getActivity(), 1,
					new Runnable() {
						public void run() {
							if (showNoSdDialog) {
								List<DownloadEntry> tasks = new ArrayList<DownloadEntry>();
								tasks.add(entry);
								showNoSdCardDialog(tasks);
							} else if (fragment.mService.startTask(entry.task.taskId) != 0) {
								Toast.makeText(fragment.getActivity(), "启动任务失败",
										Toast.LENGTH_SHORT).show();
							}
						};
					});
			return true;
		}

		/**
		 * Answering yes moves the given entries to the primary download path through
		 * moveItemsToDownloadPath; answering no just closes the dialog and leaves the task
		 * unstarted.
		 */
		private void showNoSdCardDialog(final List<DownloadEntry> tasks) {
			SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
			builder.setTitle("注意");
			builder.setMessage(getActivity().getString(R.string.local_no_sd_download_tip));
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					moveItemsToDownloadPath(tasks);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		/**
		 * With sepcial true the tapped entry's state becomes the message what, so handleMessage
		 * picks the action; otherwise a new FragmentActivity opens this same fragment class for
		 * the group's videoId, title and type.
		 */
		public void openGroup(VideoDownloadGroup group, boolean sepcial, int position) {
			if (group != null) {
				KankanFragment fragment = fragmentRef.get();
				if (fragment != null) {
					if (sepcial) {
						// Message.obtain(this) sets this handler as target, so sendToTarget
						// delivers the message back to handleMessage.
						Message msg = Message.obtain(this);
						DownloadEntry entry = group.entries.get(position);
						TaskInfo task = entry.task;
						msg.obj = group;
						msg.arg1 = position;
						msg.what = task.state;
						msg.sendToTarget();
					} else {
						Intent intent = new Intent(getActivity(), FragmentActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("task_group_id", group.videoId);
						bundle.putString("task_group_name", group.title);
						bundle.putInt("task_group_type", group.type);
						bundle.putString("intent_fragment_name",
								LocalDownloadedFolderFragment.class.getName());
						intent.putExtras(bundle);
						getActivity().startActivity(intent);
					}
				}
			}
		}
	};

	public void confirmDelete(final SparseBooleanArray selectedItems) {
		// Pauses the timer before the dialog appears; the dismiss listener below clears it for
		// both buttons.
		dialogShowing = true;
		// This is the number of keys in the sparse array, including ones whose value is false;
		// deleteChecked skips those by checking valueAt.
		final int count = selectedItems.size();
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.tip));
		builder.setMessage("确认删除?");
		builder.setPositiveButton(getResources().getString(R.string.menu_delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleting = true;
						Context context = getActivity();
						progressDialog = new ProgressDialog(context);
						progressDialog.setMessage(context.getString(R.string.waiting));
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminateDrawable(getResources().getDrawable(
								R.anim.progress_drawable_animation));
						progressDialog.show();
						DownloadManager2.getInstance().setDeleting(true);
						// The worker thread only dismisses the progress dialog and posts the
						// deletion to mainHandler, so deleteChecked touches the adapter and grid
						// on the main thread. DownloadManager2 is marked as deleting until that
						// posted work finishes.
						new Thread() {
							@Override
							public void run() {
								progressDialog.dismiss();
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										deleteChecked(selectedItems, count);
										adapter.notifyDataSetChanged();
										DownloadManager2.getInstance().setDeleting(false);
										DownloadManager2.getInstance().refresh();
										deleting = false;
										setEditMode(false);
									}
								});
							};
						}.start();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling also leaves edit mode, so the selection is cleared rather
						// than kept for another try.
						setEditMode(false);
					}
				});
		confirmDialog = builder.create();
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogShowing = false;
			}
		});
		confirmDialog.show();
	}

	/**
	 * Positions are taken from the keys of selectedItems, and only keys with a true value are
	 * deleted. Entries are removed from the adapter first, then each task is deleted through the
	 * service and its play record is removed by the task's file path.
	 */
	private void deleteChecked(final SparseBooleanArray selectedItems, final int size) {
		operating = true;

		List<DownloadEntry> entries = new ArrayList<VideoDownloadGroup.DownloadEntry>(selectedItems
				.size());
		final LocalEpisodeListAdapter adapter = (LocalEpisodeListAdapter) gridView.getAdapter();
		for (int i = 0; i < size; i++) {
			if (selectedItems.valueAt(i)) {
				entries.add(adapter.getItemAt(selectedItems.keyAt(i)));
			}
		}
		adapter.removeItems(entries);
		for (DownloadEntry downloadEntry : entries) {
			if (mService != null && downloadEntry != null) {
				mService.deleteTask(downloadEntry.task.taskId, true);
				playRecordDao.deleteByPath(mService.getFilePath(downloadEntry.task));
			}
		}
		// After the group's entries are trimmed, a group with displayType 0 that has no content
		// and nothing more to load sends the user back to MainActivity with main_tab_type 5.
		this.adapter.selectedTask.removeEntries(getActivity(), entries);
		if (adapter.selectedTask != null
				&& adapter.selectedTask.displayType == 0
				&& !(adapter.hasContent() || adapter.isMoreAvailable())) {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra("main_tab_type", 5);
			getActivity().startActivity(intent);
		}
		operating = false;
	}

	/**
	 * Switches the download path to the primary storage path, or keeps it when the saved type is
	 * already 47, and stores 47 on success. Each entry's task is deleted, its leftover files are
	 * removed, and the file is moved; only a move that returns 0 recreates the task and updates
	 * its stored info.
	 */
	private void moveItemsToDownloadPath(final List<DownloadEntry> entries) {
		int type = AppPrefs.getInstance().getDownloadPath();
		final String downlaodDir = StoragePaths.getPrimaryStoragePath() + PhoneKankanApplication.downloadPath;
		if (type == 47
				|| DownloadEngine.setDownloadPath(downlaodDir) == 0) {
			AppPrefs.getInstance().setDownloadPath(47);
			LocalEpisodeListAdapter currentAdapter = (LocalEpisodeListAdapter) gridView.getAdapter();
			for (DownloadEntry entry : entries) {
				String fileName = entry.task.fileName;
				String url = entry.task.url;
				if (mService != null && entry != null) {
					mService.deleteTask(entry.task.taskId, true);
					playRecordDao.deleteByPath(mService.getFilePath(entry.task));
				}
				// The leftover names are the file name up to its last dot plus each suffix:
				// "ep1.mp4" gives "ep1.flv.td" and "ep1.flv.td.cfg" inside the primary download
				// directory.
				String[] endfixes = new String[] { ".flv.td", ".flv.td.cfg" };
				for (int i = 0; i < endfixes.length; i++) {
					String name = fileName.substring(0, fileName.lastIndexOf("."));
					File f = new File(downlaodDir, name + endfixes[i]);
					if (f.exists()) {
						f.delete();
					}
				}
				if (DownloadHelper.moveFile(getActivity(), fileName, url) == 0) {
					MediaServerManager serverManager = MediaServerManager.getInstance();
					ITaskManager taskManager = serverManager.getTaskManager();
					try {
						DownloadVideoInfoDao dao = VideoDownloadGroup.getDao(getActivity());
						// createTask adds the URL's extension to the name it is given
						taskManager.createTask(url, fileName.substring(0, fileName.lastIndexOf(".")), true);
						// The recreated task is looked up by URL, so the entry now points at the
						// new task id.
						entry.task = taskManager.getTaskByUrl(url);
						entry.info.isOnSdCard = 0;
						// The row found by partId supplies the id, so the update keeps the stored
						// row's id; with no stored row the entry's own id is kept.
						DownloadVideoInfo oldInfo = dao.findBy("partId", entry.info.partId + "");
						entry.info.id = oldInfo == null ? entry.info.id : oldInfo.id;
						dao.update(entry.info, "partId", entry.info.partId + "");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			currentAdapter.notifyDataSetChanged();
		} else {
			// Reached when the saved type is not 47 and the engine returns non-zero for the new
			// path; the entries are left as they were.
			Toast.makeText(getActivity(), "切换失败", Toast.LENGTH_SHORT).show();
			Log.i("pop", "switch download path fail");
		}
	}

	private class LoadMovieTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the movie detail is fetched first and the episode list
			// only when the detail came back and the task is not cancelled.
			movie = dataProxy.getMovieDetail(groupType, groupId, false);
			if (!isCancelled() && movie != null) {
				if (getActivity() == null) {
					// Cancelling means onPostExecute is not called, so no episodes are shown for a
					// fragment that has lost its activity.
					cancel(true);
				}
				episodeList = dataProxy.getMovieEpisodes(groupType, groupId, false);
				if (episodeList != null) {
					// Copies the movie's score onto the episode list by converting it through a
					// string.
					episodeList.score = Float.valueOf(String.valueOf(movie.score));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		protected void onLoadFinished(Void result) {
			// Episodes are shown only when both the movie detail and the episode list loaded.
			if (!isCancelled()) {
				if (episodeList != null && movie != null) {
					showEpisodes();
				}
			}
		}
	}

	public void showEpisodes() {
		adapter.setEpisodeList(episodeList);
	}

	/**
	 * Checks every position except a trailing "more" item: with five items of which the last is
	 * "more", positions 0 to 3 are checked and the button shows four. Setting operating stops the
	 * timer from replacing the items under this selection.
	 */
	private void selectAll() {
		LocalEpisodeListAdapter adapter = (LocalEpisodeListAdapter) gridView.getAdapter();
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		operating = true;
		adapter.setHasMore(false);
		int count = adapter.isMoreAvailable() ? (adapter.getCount() - 1) : adapter.getCount();
		for (int position = 0; position < count; position++) {
			gridView.setItemChecked(position, true);
		}
		updateDeleteCount(count);
		SparseBooleanArray checkItems = gridView.getCheckedItemPositions();
		this.adapter.setSelectedItems(checkItems);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Acts only on a real change of mode, so repeated calls with the same value just rebuild the
	 * menu. Entering hides the "more" item, shows the control bar and stops the timer refresh;
	 * leaving clears the checks, drops the adapter's selection, hides the bar and lets the timer
	 * refresh again.
	 */
	public void setEditMode(boolean editMode) {
		if (editMode && !this.editMode) {
			this.editMode = true;
			gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
			updateDeleteCount(0);
			operating = true;
			adapter.setHasMore(false);
			adapter.setEditMode(true);
			adapter.notifyDataSetChanged();
			controlLayout.setVisibility(android.view.View.VISIBLE);
		} else if (!editMode && this.editMode) {
			this.editMode = false;
			gridView.clearChoices();
			gridView.requestLayout();
			// The switch to CHOICE_MODE_NONE is posted to the grid's queue instead of being made
			// at once after clearChoices.
			gridView.post(new Runnable() {
				@Override
				public void run() {
					gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
				}
			});
			adapter.setSelectedItems(null);
			adapter.setEditMode(false);
			adapter.notifyDataSetChanged();
			operating = false;
			controlLayout.setVisibility(android.view.View.GONE);
		}
		refreshActionbarMenu();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Item 5 is shown only when the adapter has content, and its title follows editMode.
		MenuItem item = menu.findItem(5);
		if (item != null) {
			boolean visiable = adapter != null && adapter.hasContent();
			item.setVisible(visiable);
			if (visiable) {
				if (editMode) {
					menu.findItem(5).setTitle("取消");
				} else {
					menu.findItem(5).setTitle("编辑");
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		addCancelDeleteFolderMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		// Item 5 toggles edit mode, the same switch reached by a long press or the back key.
		case 5:
			if (editMode) {
				setEditMode(false);
			} else {
				setEditMode(true);
			}
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all_btn_layout:
			selectAll();
			break;
		case R.id.delete_btn_layout:
			SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
			// Nothing happens on an empty or null selection; the delete area is already
			// unclickable when the count is zero.
			if (checkedItems != null && checkedItems.size() > 0) {
				confirmDelete(checkedItems);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// In edit mode the back key only leaves edit mode, and a second press goes back as usual.
		if (editMode) {
			setEditMode(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Receives the episode list from the adapter and opens its detail screen.
	 */
	class EpisodeSelectListener implements OnEpisodeListListener {
		@Override
		public void onEpisodesLoaded(EpisodeList episodeList) {
			openEpisodeDetail(episodeList);
		}
	}

	/**
	 * Opens DownloadFragment in a FragmentActivity, passing the episode list as a serializable
	 * extra together with the group type and the local_video and fresh flags.
	 */
	private void openEpisodeDetail(EpisodeList episodeList) {
		Intent intent = new Intent(getActivity(), FragmentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("local_video", true);
		bundle.putBoolean("fresh", true);
		bundle.putSerializable("episode_detail", episodeList);
		bundle.putInt("movie_type", groupType);
		bundle.putString("intent_fragment_name", DownloadFragment.class.getName());
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}

}
