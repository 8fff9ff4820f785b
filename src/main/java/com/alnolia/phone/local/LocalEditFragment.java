/*
 * Shared edit-mode handling for list pages: an item click opens an entry or toggles its selection,
 * a long press enters edit mode and selects the pressed row, and the bottom bar selects all or
 * asks before calling deleteSelected. setEditMode is the single switch: it drops all selections,
 * lets the subclass update its adapter, shows or hides the bottom bar and rebuilds the menu, whose
 * item toggles edit mode and changes its label to match.
 */
package com.alnolia.phone.local;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

/**
 * 本地各页共用的编辑模式：长按或点“编辑”进入，底部全选、删除所选（确认后由子类删除），点“取消”退出。
 * 选中项默认按位置记在 selectedItems；由适配器自己记选中项的页覆盖 toggleSelected、selectAll、getSelectedCount
 */
public abstract class LocalEditFragment<A extends ListAdapter> extends CustomActionBarFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	protected A adapter;
	protected boolean editMode = false;
	/**
	 * Keyed by list position; a fresh array replaces it on every mode change, so no selection
	 * survives entering or leaving edit mode.
	 */
	protected SparseBooleanArray selectedItems = new SparseBooleanArray();

	private final String deleteMessage;
	private View controlLayout;
	private TextView deleteButton;
	private View deleteLayout;

	/**
	 * @param deleteMessage 确认删除对话框的提示
	 */
	protected LocalEditFragment(String deleteMessage) {
		this.deleteMessage = deleteMessage;
	}

	/** 进出编辑模式时更新适配器 */
	protected abstract void onEditModeChanged(boolean editMode);

	/** 非编辑模式下点击条目 */
	protected abstract void openItem(int position);

	/** 确认后删除所选并退出编辑模式 */
	protected abstract void deleteSelected();

	/** 把 selectedItems 交给适配器并刷新 */
	protected void showSelection() {
	}

	/** 编辑模式下点击条目 */
	protected void toggleSelected(int position) {
		// SparseBooleanArray.get gives false for a missing key, so the first toggle of a row
		// selects it.
		selectedItems.put(position, !selectedItems.get(position));
		showSelection();
	}

	protected void selectAll() {
		// Selects every current position; rows added later are not selected.
		for (int i = 0; i < adapter.getCount(); i++) {
			selectedItems.put(i, true);
		}
		showSelection();
	}

	protected int getSelectedCount() {
		int count = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (selectedItems.get(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 给列表和底部的全选、删除栏接上适配器和点击
	 */
	protected void initEditViews(View view, AbsListView listView) {
		// The subclass must have created adapter before this, usually in onCreate, since it is set
		// on the list here.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// The layout must contain the control bar with its delete and select-all parts, because
		// these ids are looked up without checks.
		controlLayout = view.findViewById(R.id.download_control_layout);
		deleteButton = (TextView) controlLayout.findViewById(R.id.delete_btn);
		deleteLayout = controlLayout.findViewById(R.id.delete_btn_layout);
		deleteLayout.setOnClickListener(this);
		controlLayout.findViewById(R.id.select_all_btn_layout).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (editMode) {
			toggleSelected(position);
			updateDeleteCount();
		} else {
			openItem(position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The long press enters edit mode and then goes through onItemClick, which now toggles, so
		// the pressed row starts selected; returning true consumes the press so no normal click
		// follows.
		if (!editMode) {
			setEditMode(true);
			onItemClick(parent, view, position, id);
			return true;
		}
		return false;
	}

	protected void updateDeleteCount() {
		if (deleteButton != null) {
			int count = getSelectedCount();
			// Example: three selected rows read "删除3个"; with none the button is disabled and its
			// layout stops taking clicks.
			deleteButton.setText("删除" + count + "个");
			deleteButton.setEnabled(count > 0);
			deleteLayout.setClickable(count > 0);
		}
	}

	public void setEditMode(boolean editMode) {
		// A call with the current mode does nothing, so callers such as onPause may call it
		// freely.
		if (this.editMode == editMode) {
			return;
		}
		this.editMode = editMode;
		// Reset before onEditModeChanged so the adapter redraws with no selection.
		selectedItems = new SparseBooleanArray();
		onEditModeChanged(editMode);
		// controlLayout stays null until initEditViews runs, so an earlier mode change only
		// updates state and the menu.
		if (controlLayout != null) {
			controlLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
			updateDeleteCount();
		}
		refreshActionbarMenu();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all_btn_layout:
			selectAll();
			updateDeleteCount();
			break;
		case R.id.delete_btn_layout:
			// The confirmation opens only when something is selected.
			if (getSelectedCount() > 0) {
				confirmDelete();
			}
			break;
		}
	}

	private void confirmDelete() {
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitleResource(R.string.tip);
		builder.setMessage(deleteMessage);
		builder.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletion happens only on the positive button; the negative one just closes the
				// dialog.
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

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(MENU_CANCEL_DELETE_ID);
		if (item != null) {
			// The edit item is hidden while the list is empty, so edit mode is not offered for an
			// empty page.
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
			// INVISIBLE rather than GONE keeps the top menu's space when there are no rows.
			view.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
