/*
 * Shows the videos held in the local video DAO as a multi-select grid so the user can pick some
 * and pass them to PrivacyFileUtil.hideVideos. The list is reloaded on resume, on the
 * "add_external_video" event and after each hide operation. It is shown only when mService exists
 * and is not scanning; otherwise a loading page is shown. A blocking progress dialog covers the
 * hide operation. The fragment then shows a non-cancelable result dialog, and its button closes
 * the activity only when the operation succeeded.
 */
package com.alnolia.phone.local.privacy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.local.privacy.util.PrivacyFileUtil;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class PrivacyAddFileFragment extends CustomActionBarFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, EventListener {
    private LocalVideoDao videoDao;

    private LocalVideoAdapter adapter;

    private LocalPlayRecordDao playRecordDao;

    private CommonEmptyView emptyView;

    private GridView gridView;

    private View bottomLayout, selectAllButton, confirmButton;

    private TextView confirmText;

    private ProgressDialog progressDialog;

    /**
     * Format string for the confirm label; receives the selected count as a string.
     */
    private int selectedNoticeRes = R.string.privacy_add_selected_notice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoDao = new LocalVideoDao();
        playRecordDao = new LocalPlayRecordDao();
        List<LocalVideo> dataSet = new ArrayList<LocalVideo>();
        adapter = new LocalVideoAdapter(getActivity(), dataSet, playRecordDao);
        // Paired with the unregister call in onDestroy, so events are received for the whole
        // fragment lifetime, including while it is not resumed.
        EventBus.getInstance().register(this, "add_external_video");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_privacy_add_video, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.privacy_add_video_fragment_title, true);
        checkArguments();
        View contentView = getView();
        initViews(contentView);
    }

    private void checkArguments() {
        if (getArguments() == null) {
        }
    }

    private void initViews(View contentView) {
        emptyView = (CommonEmptyView) contentView.findViewById(R.id.privacy_add_empty_view);
        emptyView.showEmptyNotice();
        gridView = (GridView) contentView.findViewById(R.id.privacy_add_gridview);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        bottomLayout = contentView.findViewById(R.id.privacy_add_bottom_layout);
        // Hidden until refreshList finds at least one video.
        bottomLayout.setVisibility(View.GONE);
        selectAllButton = contentView.findViewById(R.id.privacy_add_all);
        confirmButton = contentView.findViewById(R.id.privacy_add_confirm);
        confirmText = (TextView) contentView.findViewById(R.id.privacy_add_confirm_tv);

        selectAllButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * 重新加载本地视频列表
     */
    private void refreshList() {
        // Loads from the DAO only when the scanner exists and is idle, so a partial list is never
        // shown. Otherwise it shows the loading page and waits for a later resume or event.
        if (mService != null && !mService.isScanning()) {
            emptyView.showEmptyNotice();

            videoDao = new LocalVideoDao();

            final List<LocalVideo> all = videoDao.find();

            // 清空上一次的视频和选中状态
            adapter.clearVideos();
            adapter.clearSelection();
            adapter.setVideos(all);

            adapter.notifyDataSetChanged();
            bottomLayout.setVisibility(all.size() > 0 ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(all.size() > 0 ? View.GONE : View.VISIBLE);
            // Resets the confirm label to zero and disables it, matching the cleared selection.
            updateSelectedCount(0);
        } else {
            bottomLayout.setVisibility(View.GONE);
            emptyView.showLoadingPage();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this, "add_external_video");
    }

    @Override
    public void onEvent(Object source, String event) {
        // The event can arrive after the fragment is detached, when views and resources are
        // unusable.
        if (getActivity() == null) {
            return;
        }
        if ("add_external_video".equals(event)) {
            refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the whole host activity rather than popping back to an earlier fragment.
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacy_add_all:
                selectAll();
                break;
            case R.id.privacy_add_confirm:
                confirmAdd();
                break;
        }
    }

    private void selectAll() {
        updateSelectedCount(adapter.selectAll());
    }

    private void confirmAdd() {

        List<LocalVideo> selectedList = adapter.getSelectedVideos();
        // A null or empty selection shows a toast and never starts the hide task.
        if (selectedList == null || selectedList.size() < 1) {
            Toast.makeText(getActivity(), getString(R.string.privacy_add_selected_nothing), Toast.LENGTH_SHORT).show();
            return;
        }
        PrivacyFileUtil.hideVideos(getActivity(), selectedList, new PrivacyFileUtil.TaskCallback() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFinish(PrivacyFileUtil.ResultCode code) {
                // The hide task can finish after the fragment is detached; then no dialog or
                // refresh is attempted.
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
                emptyView.showEmptyNotice();
                int title = R.string.privacy_add_video_success_dialog_title;
                int msg = R.string.privacy_add_video_success_dialog_msg;
                DialogInterface.OnClickListener listener = null;
                // NORMAL keeps the success texts and adds a button that also leaves the screen.
                // Both failure groups only dismiss. A code not listed here falls through with the
                // success texts and a null listener.
                switch (code) {
                    case NORMAL:
                        // 移动成功，确认退出
                        listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBackPressed();
                            }
                        };
                        break;
                    case IO_EXCEPTION:
                    case OTHER:
                        title = R.string.privacy_move_files_fail_title;
                        msg = R.string.privacy_move_files_has_error_notice;
                        listener =
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                };
                        break;
                    case NO_ENOUGH_MEMORY:
                        title = R.string.privacy_move_files_fail_title;
                        msg = R.string.privacy_move_files_no_enough_memory_notice;
                        listener =
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                };
                        break;
                }
                showResultDialog(title, msg, listener);
                // Reloads from the DAO so the grid and selection reflect the store after the
                // operation, whatever its result.
                refreshList();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps change the selection only in multiple-choice mode; in any other mode they are
        // ignored.
        if (adapter.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
            adapter.toggleSelection(position);
            updateSelectedCount(adapter.getSelectedCount());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新确定按钮文字和可点击状态
     * 
     * @param selectedCount
     */
    protected void updateSelectedCount(int selectedCount) {
        // For example, a count of 3 formats as "3" into the notice. Any count above 0 enables the
        // label and makes the button clickable; 0 disables both.
        confirmText.setText(String.format(getString(selectedNoticeRes), selectedCount + ""));
        if (selectedCount > 0) {
            confirmText.setEnabled(true);
            confirmButton.setClickable(true);
        } else {
            confirmText.setEnabled(false);
            confirmButton.setClickable(false);
        }
    }

    public void showResultDialog(int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
        builder.setTitleResource(titleRes);
        builder.setMessageResource(messageRes);
        builder.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        builder.setPositiveButton(R.string.privacy_add_video_success_dialog_btn_i_know, listener);
        Dialog dialog = builder.create();
        // Not cancelable by back or an outside touch, so the positive button is the only way out.
        // For a successful result that button is what closes the activity.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showProgress() {
        // Created once and reused across operations. The isShowing check below keeps a second
        // onStart from showing it twice.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.waiting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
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

}
