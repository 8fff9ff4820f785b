/*
 * Lists privacy files with an add-file footer, an empty view, and an edit mode in which rows are
 * checked and a bottom bar offers select all, delete, and a restore action. editStatus (IN_EDIT,
 * OUT_EDIT, or NONE when the list is empty) drives the action-bar item, the choice mode of both
 * list and adapter, the footer and the bottom bar. Files reload on every onResume and after each
 * restore or delete. PrivacyFileUtil callbacks refill fileList, push it into the adapter and
 * recompute the empty and edit state. Outside edit mode a row tap plays the file if its storage is
 * present and the file exists.
 */
package com.alnolia.phone.local.privacy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.data.privacy.PrivacyFileInfo;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.local.privacy.util.PrivacyFileUtil;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.settings.StoragePaths;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 隐私文件管理
 */

public class PrivacyFragment extends CustomActionBarFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private CommonEmptyView emptyView;
	private View emptyAddView;
	private ListView listView;
	private PrivacyFileAdapter adapter;
	/**
	 * The list the adapter shows; reloadFiles replaces this reference and hands the new one to the
	 * adapter.
	 */
	private List<PrivacyFileInfo> fileList;
	/**
	 * Footer row that opens the add-file screen; it is removed on entering edit mode and re-added
	 * on leaving it.
	 */
	private View footerView;
	
	private View bottomLayout;
	private TextView deleteSomeText;
	private TextView removeSomeText;
	private View removeSomeLayout;

	private View deleteSomeLayout;
	private View selectAllLayout;
	
	private ProgressDialog progressDialog;
	/**
	 * Also used as the item's order when addEditMenuItem adds it.
	 */
	private final int editMenuId = 108; // action bar menu
	/**
	 * NONE hides the edit item; updateEditState sets it whenever the list is empty.
	 */
	private EditMenuStatus editStatus = EditMenuStatus.OUT_EDIT;
	private enum EditMenuStatus {
		IN_EDIT,
		OUT_EDIT,
		NONE
	};
	
	
	// 初始化
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return (View) inflater.inflate(R.layout.fragment_local_privacy, container,
				false);
	}
	
	/**
	 * In edit mode Back only leaves edit mode; otherwise it also finishes the hosting activity.
	 */
	@Override
	public void onBackPressed() {
		if (editStatus == EditMenuStatus.IN_EDIT) {
			exitEditMode();
			refreshActionbarMenu();
			updateBottomBar();
		} else {
			super.onBackPressed();
			getActivity().finish();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTitle(R.string.privacy_fragment_title, true);
		// Views must be found first, because initAdapter sets the adapter on listView.
		initViews(getView());
		initAdapter();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addEditMenuItem(menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Sets the item's title and visibility from editStatus each time the menu is prepared,
		// because addEditMenuItem only sets the title once, at creation.
		switch (editStatus) {
		case IN_EDIT:
			menu.findItem(editMenuId).setTitle("取消").setVisible(true);
			break;
		case OUT_EDIT:
			menu.findItem(editMenuId).setTitle("编辑").setVisible(true);
			break;
		case NONE:
			menu.findItem(editMenuId).setTitle("").setVisible(false);
			break;

		default:
			break;
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		case editMenuId:
			// The edit item toggles between the two modes; in NONE state the event goes to the
			// superclass.
			switch (editStatus) {
			case IN_EDIT:
				exitEditMode();
				break;
			case OUT_EDIT:
				enterEditMode();
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
			refreshActionbarMenu();
			updateBottomBar();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	private void addEditMenuItem(Menu menu) {
		String menuTitle = "";
		switch (editStatus) {
		case IN_EDIT:
			menuTitle = "取消";
			break;
		case OUT_EDIT:
			menuTitle = "编辑";
			break;
		case NONE:
			menuTitle = "";
			break;

		default:
			break;
		}
		menu.add(Menu.NONE, editMenuId, editMenuId, menuTitle).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including after the add-file screen started by
		// openAddFile.
		reloadFiles();
	}

	private void initViews(View mRootView) {
		emptyView = (CommonEmptyView) mRootView.findViewById(R.id.privacy_empty_view);
		emptyView.showEmptyNotice();
		
		emptyAddView = mRootView.findViewById(R.id.privacy_empty_view_add);
		emptyAddView.setOnClickListener(this);
		
		// The footer is added here, before initAdapter calls setAdapter, which older ListView
		// versions require for footer views.
		footerView = View.inflate(getActivity(), R.layout.local_privacy_gridview_bottom_view, null);
		
		listView = (ListView) mRootView.findViewById(R.id.privacy_listview);
		listView.addFooterView(footerView);
		
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		// bottom layout
		bottomLayout = mRootView.findViewById(R.id.privacy_bottom_layout);
		deleteSomeText = (TextView) mRootView.findViewById(R.id.privacy_bottom_tv_deleteSome);
		selectAllLayout = mRootView.findViewById(R.id.privacy_bottom_tv_selecteAll_ll);
		deleteSomeLayout = mRootView.findViewById(R.id.privacy_bottom_tv_deleteSome_ll);
		removeSomeText = (TextView) mRootView.findViewById(R.id.privacy_bottom_tv_removeSome);
		removeSomeLayout = mRootView.findViewById(R.id.privacy_bottom_tv_removeSome_ll);
		
		selectAllLayout.setOnClickListener(this);
		deleteSomeLayout.setOnClickListener(this);
		removeSomeLayout.setOnClickListener(this);
	}

	private void initAdapter() {
		fileList = new ArrayList<PrivacyFileInfo>();

		adapter = new PrivacyFileAdapter(getActivity(), fileList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/**
	 * isLoading selects the empty view's page. When needsTransitionAnim is true, visibility
	 * follows fileList: any file shows the list and hides both empty views, and none does the
	 * reverse. When it is false, only emptyView is made visible.
	 */
	private void updateEmptyState(boolean isLoading, boolean needsTransitionAnim) {
		
		if (isLoading) {
			emptyView.showLoadingPage();
		} else {
			emptyView.showEmptyNotice();
		}
		
		if(needsTransitionAnim) {
			if(fileList.size() > 0) {
				emptyView.setVisibility(View.GONE);
				emptyAddView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				emptyAddView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * 根据文件列表是否为空更新编辑状态
	 * */
	private void updateEditState() {
		// An empty list forces edit mode off and then sets NONE, overriding the OUT_EDIT that
		// exitEditMode sets. A non-empty list moves NONE back to OUT_EDIT and leaves IN_EDIT or
		// OUT_EDIT unchanged.
		if(fileList.size() == 0) {
			exitEditMode();
			editStatus = EditMenuStatus.NONE;
		}
		else if (editStatus == EditMenuStatus.NONE) {
			editStatus = EditMenuStatus.OUT_EDIT;
		}
		refreshActionbarMenu();
		updateBottomBar();
	}
	
	private void reloadFiles() {
		fileList.clear();
		// A fresh list is created and handed to the adapter; onLoaded later fills this same list.
		fileList = new ArrayList<PrivacyFileInfo>(0);
		
		// update state
		adapter.clearSelection(); 
		listView.clearChoices();
		listView.requestLayout();
		listView.clearFocus();
		
		adapter.replaceFiles(fileList);
        adapter.setCheckedItems(new SparseBooleanArray());
		adapter.notifyDataSetChanged();

		updateBottomBar();

		
		// onStart shows the progress dialog; onEmpty and onLoaded update the views and then hide
		// it.
		PrivacyFileUtil.loadPrivacyFiles(getActivity(), new PrivacyFileUtil.FileListCallback() {
			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onFileLoaded(PrivacyFileInfo fileInfo) {

			}

			@Override
			public void onEmpty() {
				// For an empty result the empty view and the edit state are updated.
				updateEmptyState(false, true);
				updateEditState();
				hideProgress();
			}

			@Override
			public void onLoaded(List<PrivacyFileInfo> files) {
				// Files are copied into fileList before the empty and edit state are recomputed,
				// since both read its size.
				fileList.clear();
				fileList.addAll(files);
				adapter.replaceFiles(fileList);
				adapter.notifyDataSetChanged();
				updateEmptyState(false, true);
				updateEditState();
				
				hideProgress();
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The footer is not a data row, so it opens the add screen instead of indexing the
		// adapter.
		if (view == footerView) {

			openAddFile();
			return;
		}
		
		PrivacyFileInfo fileInfo = adapter.getFileInfo(position);
		// In edit mode a tap toggles the row's check and refreshes the count shown in the bottom
		// bar.
		if(adapter.getMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
			adapter.toggleChecked(position);
			adapter.notifyDataSetChanged();
			
			updateBottomBar();
			
		} else { // normal click
			// Plays only when newFilePath lies on present storage and the file exists, passing
			// originalName and originalSuffix joined by a dot, so "clip" and "mp4" give
			// "clip.mp4". Each failure case shows its own toast.
			if(StoragePaths.isPathInStorage(fileInfo.newFilePath)) {
				if (new File(fileInfo.newFilePath).exists()) {
					LocalFragment.playVideo(getActivity(),
							fileInfo.originalName + "." + fileInfo.originalSuffix,
							fileInfo.newFilePath,
							"105");
				} else {
					Toast.makeText(getActivity(), getString(R.string.local_file_not_exist),
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(getActivity(), getString(R.string.local_sdcard_not_exist_play_failure),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privacy_bottom_tv_removeSome_ll:
			// Calls restoreFiles with both delete and needConfirm false; only the delete action
			// goes through a confirmation dialog.
			removeFiles(false, false);
			break;

		case R.id.privacy_bottom_tv_deleteSome_ll:
			showDeleteConfirm();
			break;
			
		case R.id.privacy_bottom_tv_selecteAll_ll:
			adapter.selectAll();
			updateBottomBar();
			break;
			
		case R.id.privacy_empty_view_add:
			openAddFile();
			break;
		default:
			break;
		}
	}

	private void updateBottomBar() {
		// The checked count fills the delete label's format string. With zero checked, both the
		// delete and the remove actions are disabled and made unclickable, while select all stays
		// active.
		int fileCount = adapter.getCheckedCount();
		String deleteFileString = String.format(getString(R.string.bottom_delete_select_some), fileCount);
		deleteSomeText.setText(deleteFileString);
		if (fileCount == 0) {
			deleteSomeText.setEnabled(false);
			deleteSomeLayout.setClickable(false);
			removeSomeText.setEnabled(false);
			removeSomeLayout.setClickable(false);
		} else {
			deleteSomeText.setEnabled(true);
			deleteSomeLayout.setClickable(true);
			removeSomeText.setEnabled(true);
			removeSomeLayout.setClickable(true);
		}
	}

	/**
	 * Switches the ListView and the adapter to multiple choice together, removes the add footer,
	 * and shows the bottom bar.
	 */
	private void enterEditMode() {
		editStatus = EditMenuStatus.IN_EDIT;
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.removeFooterView(footerView);
		
		adapter.setMode(AbsListView.CHOICE_MODE_MULTIPLE);
		adapter.notifyDataSetChanged();
		
		bottomLayout.setVisibility(View.VISIBLE);
		
		updateEmptyState(false, true);
	}

	private void exitEditMode() {
		editStatus = EditMenuStatus.OUT_EDIT;
		
		bottomLayout.setVisibility(View.GONE);
		
		listView.clearChoices();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		
		// The footer is re-added only when none is present, so repeated exits do not stack
		// footers.
		if(listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footerView);
			
		}
		
		adapter.setMode(AbsListView.CHOICE_MODE_NONE);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		
		updateEmptyState(false, true);
		
	}
	
	/**
	 * Acts on the adapter's checked files. After any result code, including errors reported in a
	 * dialog, reloadFiles runs and clears the selection.
	 */
	private void removeFiles(final boolean delete, final boolean needConfirm) {
		List<PrivacyFileInfo> checkedFiles = adapter.getCheckedFiles();
		PrivacyFileUtil.restoreFiles(getActivity(), checkedFiles, delete,
				needConfirm, new PrivacyFileUtil.TaskCallback() {

					@Override
					public void onStart() {
						showProgress();
					}

					@Override
					public void onFinish(PrivacyFileUtil.ResultCode code) {
						
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						};
						
						// IO_EXCEPTION and OTHER share one message; other codes show no dialog.
						switch (code) {
						case IO_EXCEPTION:
						case OTHER:
							showErrorDialog(R.string.privacy_move_files_fail_title,
									R.string.privacy_move_files_has_error_notice, clickListener);
							break;
						case NO_ENOUGH_MEMORY:
							showErrorDialog(R.string.privacy_move_files_fail_title,
									R.string.privacy_move_files_no_enough_memory_notice, clickListener);
							break;
						default:
							break;
						}
						reloadFiles();
					}
				});
	}
	
	private void showProgress() {
		// The dialog is created once and reused; it cannot be cancelled, so it stays up until
		// hideProgress runs.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog
					.setIndeterminateDrawable(getResources()
							.getDrawable(
									com.quavelio.kankan.R.anim.progress_drawable_animation));
		}

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Delete calls removeFiles with delete and needConfirm both true; Cancel leaves edit mode and
	 * recomputes edit state. The dialog ignores Back and outside taps, so one of its two buttons
	 * must be pressed.
	 */
	private void showDeleteConfirm() {
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitleResource(R.string.tip);
		builder.setMessageResource(R.string.privacy_delete_files_notice);
		builder.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		builder.setPositiveButton(R.string.menu_delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						
						removeFiles(true, true);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						
						exitEditMode();
						updateEditState();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void showErrorDialog(int titleResId, int contentResId, DialogInterface.OnClickListener clickListener) {
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitleResource(titleResId);
		builder.setMessageResource(contentResId);
		builder.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		builder.setPositiveButton(R.string.privacy_add_video_success_dialog_btn_i_know, clickListener);
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private void openAddFile() {
		// Uses request code 1000; the list itself is refreshed by onResume when this screen comes
		// back to the front.
		FragmentActivity.startFragmentActivityForResult(getActivity(),
				PrivacyAddFileFragment.class, null,
				1000);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Outside edit mode, a long press enters edit mode and checks the pressed row. In edit
		// mode it returns false, leaving the event unconsumed.
		if(editStatus != EditMenuStatus.IN_EDIT) {
			boolean handled = false;
			enterEditMode();
			refreshActionbarMenu();
			adapter.toggleChecked(position);
			adapter.notifyDataSetChanged();
			
			updateBottomBar();
			
			handled = true;
			
			return handled;
		} else {
			return false;
		}
	}
}
