/*
 * One row of the offline list. bind shows a task's name, a BT or file-type icon and its size in
 * megabytes. The download icon on the right starts a download of a non-BT task through
 * OfflineManager. Progress and results of that request go to the PlayCallback passed in by the
 * adapter.
 */
package com.alnolia.phone.offline;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.phone.fileimport.FileImportManager;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.util.StringUtils2;
import com.quavelio.kankan.R;
import com.cyvolio.common.lixian.XLLixianTask;

public class OfflineItemView extends LinearLayout implements View.OnClickListener {
    private TextView titleView, sizeView;

    private ImageView downloadIcon, typeIcon;

    private Context context;

    private VideoUrlFetcher.PlayCallback listener;

    private String savePath;

    private XLLixianTask task;

    /**
     * listener receives onReset before each download request, and then receives that request's
     * results.
     */
    public OfflineItemView(Context context, VideoUrlFetcher.PlayCallback listener) {
        super(context);
        inflate(context, R.layout.fragment_offline_list_item, this);
        this.context = context;
        this.listener = listener;

        bindViews();
    }

    private void bindViews() {
        titleView = (TextView) this.findViewById(R.id.offline_file_title);
        sizeView = (TextView) this.findViewById(R.id.offline_file_size);

        typeIcon = (ImageView) this.findViewById(R.id.offline_image_icon);

        downloadIcon = (ImageView) this.findViewById(R.id.offline_icon_download);
        downloadIcon.setOnClickListener(this);

        // The download icon stays hidden when AppUtils reports no player support.
        if (!AppUtils.isPlayerSupported()) {
            downloadIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Rows are reused on recycling, so this sets every field shown; savePath is passed on to the
     * download request.
     */
    public void bind(XLLixianTask lixianTask, String savePath) {
        this.task = lixianTask;
        this.savePath = savePath;

        String title = this.task.getDetailInfo().taskname;

        if (this.task.isBtTask()) {
            typeIcon.setImageResource(R.drawable.bt);
            downloadIcon.setImageResource(R.drawable.my_center_play_record_arrow);
            titleView.setText(title);
        } else {
            typeIcon.setImageResource(getIconForFile(title));
            downloadIcon.setImageResource(R.drawable.detail_tab_cache_selector);
            titleView.setText(title);
        }

        // Integer division gives whole megabytes: 5,767,168 bytes shows as 5.
        sizeView.setText(this.task.getDetailInfo().filesize / 1024 / 1024 + "");
    }

    public XLLixianTask getData() {
        return this.task;
    }

    @Override
    public void onClick(View v) {
        // BT rows ignore a tap on the icon; tapping the row itself opens their sub-tasks in the
        // fragment.
        if (!this.task.isBtTask()) {
            startDownload();
        }
    }

    /**
     * Returns the text after the last dot, for example mp4 for movie.mp4, or null when the name is
     * blank or has no dot.
     */
    public String getExtension(String fileName) {
        String ext = null;
        if (!StringUtils2.isBlank(fileName)) {
            int index = fileName.lastIndexOf(".");
            if (-1 != index) {
                ext = fileName.substring(index + 1);
            }
        }
        return ext;
    }

    public int getIconForFile(String fileName) {
        String ext = getExtension(fileName);

        // Names without an extension get the generic video icon.
        return (!StringUtils2.isBlank(ext)) ? FileImportManager.getIconResource(ext) : R.drawable.video_big;
    }

    public void startDownload() {
        // The request runs only inside the network check's callback, and onReset shows the
        // caller's progress dialog first.
        NetworkStateManager.getInstance().checkNetwork(context, 1, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReset();
                }

                // 2: download
                OfflineManager.peekInstance().startTask(2, task, savePath, listener);
            }
        });
    }
}
