/*
 * Binds play records to list rows showing a cover, title, episode label, watch progress,
 * source-device icon and an update marker, and tracks which rows the user has picked. Records
 * enter through setRecords and leave through removeRecords, and both refresh the list. The host
 * switches between mode 0 and mode 2 with setMode. In mode 2, getView shows a checkbox per row,
 * while toggleSelection, selectAll and getSelectedCount share one position-keyed selection map.
 * Covers load asynchronously with display options and a two-column size that the constructor
 * prepares once.
 */
package com.alnolia.phone.tab.my.playrecord;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.tab.my.playrecord.cloud.CloudPlayRecordClient;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的 - 播放记录
 */
public class PlayRecordAdapter extends BaseListAdapter {
    
    /**
     * setRecords stores the caller's list itself, so removeRecords later changes that same list
     * object.
     */
    private List<PlayRecord> records;
    private final PlayRecordDao playRecordDao;

    /**
     * Only 0 and 2 are acted on: 2 shows checkboxes and flips flags on toggle, and 0 clears flags
     * on toggle.
     */
    private int mode = 0;// 默认为非编辑模式
    /**
     * Keyed by list position rather than by record, so a flag applies to whatever record sits at
     * that index; unset positions read as false.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    /**
     * Two-column width and height, read as [0] and [1] in bindRecord.
     */
    private int[] imageSize = null;

    private ImageSizer imageHelper;
    private DisplayImageOptions displayOptions;
    private Context context;

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    /**
     * The empty list lets getCount return 0 before setRecords is called. One placeholder serves
     * for loading, for an empty URI and for a failed load.
     */
    public PlayRecordAdapter(Context context) {
        this.context = context;
        playRecordDao = new PlayRecordDao();
        records = new ArrayList<PlayRecord>();

        imageHelper = new ImageSizer(this.context);
        imageSize = imageHelper
                .computeColumnSize(R.dimen.tab_hot_listview_child_grid_2_width,
                        R.dimen.tab_hot_listview_child_grid_2_height, 2);
        displayOptions = ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(R.drawable.thumbnail_video_bg)
                .showImageForEmptyUri(R.drawable.thumbnail_video_bg)
                .showImageOnFail(R.drawable.thumbnail_video_bg).build();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int[] getImageSize() {
        return imageSize;
    }

    public void setRecords(List<PlayRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void removeRecords(List<PlayRecord> removals) {
        records.removeAll(removals);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    /**
     * Past the end this returns null instead of throwing, and getItem passes that on.
     */
    public PlayRecord getRecord(int position) {
        return position < records.size() ? records.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int backgroundResId = R.drawable.play_record_item_selector;
        View rootView = View.inflate(context, R.layout.play_record_item_view, null);

        final ViewHolder h = new ViewHolder(rootView);
        // 编辑模式下显示勾选框
        if (getMode() == 2) {
            final boolean isSelected = selectedItems.get(position);
            h.coverImage.setVisibility(View.VISIBLE);
            if (isSelected) {
                h.coverImage.setVisibility(View.GONE);
            } else {
                h.coverImage.setVisibility(View.VISIBLE);
            }
            h.checkBox.setVisibility(View.VISIBLE);
            h.checkBox.setChecked(isSelected);
            backgroundResId = android.R.color.white;
        } else {
            h.coverImage.setVisibility(View.GONE);
            h.checkBox.setChecked(false);
            h.checkBox.setVisibility(View.GONE);
        }
        rootView.setBackgroundResource(backgroundResId);
        bindRecord(getRecord(position), h);
        return rootView;
    }

    /**
     * The name is parsed as HTML so markup in it renders. The detail icon appears only for a
     * positive productId. An OutOfMemoryError while starting the cover load is logged, so the row
     * still gets its text.
     */
    private void bindRecord(PlayRecord record, ViewHolder holder) {
        if (record == null || TextUtils.isEmpty(record.name)) {
            holder.title.setText("");
        } else {
            holder.title.setText(Html.fromHtml(record.name));
        }
        if (record.productId > 0) {
            holder.detailImage.setVisibility(View.VISIBLE);
        } else {
            holder.detailImage.setVisibility(View.GONE);
        }
        try {
            ImageLoaderHelper.getImageLoader().displayImage(CloudPlayRecordClient.buildImageUrl(record),
                    holder.cover, displayOptions);
        } catch (OutOfMemoryError e) {
            Log.e("ImgLoader", "error = " + e.getMessage());
        }
        setImgParams(imageSize[0], imageSize[1], holder.cover);

        String progressStr = "";
        // Progress appears only after playback has started. For example, 1800 of 3600 gives weight
        // 50 and the formatted text; at position 0 the text is empty and the bar keeps its
        // inflated weight.
        if (record.position > 0) {
            setWeight((int) (record.position * 1f / record.duration * 100), holder.progressView);
            progressStr = formatProgress(record.position, record.duration);
        }
        holder.recordTime.setText(progressStr);
        String finalSubname = "";
        // The episode name is shown only for type 2, and only when it is non-blank and isn't the
        // literal text null.
        if (record.type == 2 && record.subName != null && !record.subName.trim().equals("")
                && !record.subName.trim().equals("null")) {
            finalSubname = record.subName;
        }
        holder.episode.setText(finalSubname);

        // Any device type other than pad, pc or tv falls back to the phone icon.
        if (record.deviceType.equals("pad")) {
            holder.resourceIcon.setImageResource(R.drawable.icon_resource_pad);
        } else if (record.deviceType.equals("pc")) {
            holder.resourceIcon.setImageResource(R.drawable.icon_resource_pc);
        } else if (record.deviceType.equals("tv")) {
            holder.resourceIcon.setImageResource(R.drawable.icon_resource_tv);
        } else {
            holder.resourceIcon.setImageResource(R.drawable.icon_resource_phone);
        }
        if (record.notified == 1) {
            holder.updateNotify.setText("有更新");
        } else {
            holder.updateNotify.setText("");
        }
    }

    /**
     * The cast requires the view to sit in a LinearLayout; a view without layout params is left
     * unchanged.
     */
    private void setWeight(int weight, View view) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
                .getLayoutParams();
        if (layoutParams != null) {
            layoutParams.weight = weight;
        }
    }

    /**
     * DecimalFormat's % multiplies by 100 and keeps the leading text as a literal prefix, so 2700
     * of 3000 becomes 播放到90%. Anything that rounds to 100%, such as 0.996, becomes 已播完.
     */
    private String formatProgress(double progress, double duration) {

        String result = "";
        String s = "播放到0%";
        DecimalFormat df = new DecimalFormat(s);
        result = df.format(progress / duration);
        if (result.equals("播放到100%"))
            result = "已播完";
        return result;
    }

    /**
     * Flags every current position and returns the map's size afterwards, then refreshes so the
     * checkboxes redraw.
     */
    public int selectAll() {
        SparseBooleanArray selectedItems = this.selectedItems;
        int selectCount = 0;
        for (int i = 0; i < getCount(); i++) {
            selectedItems.put(i, true);
        }
        selectCount += selectedItems.size();
        notifyDataSetChanged();
        return selectCount;
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    /**
     * The list is refreshed in every mode, including modes that change nothing.
     */
    public void toggleSelection(int position) {
        switch (getMode()) {
            case 0:
                clearSelection();
                break;

            case 2:
                boolean value = selectedItems.get(position);
                selectedItems.put(position, !value);
                break;
            default:
                break;
        }
        notifyDataSetChanged();
    }

    /**
     * Only positions inside the current list are counted. Outside mode 2 the result is always 0.
     */
    public int getSelectedCount() {
        int result = 0;
        switch (getMode()) {
            case 0:
                break;

            case 2:
                for (int i = 0; i < getCount(); i++) {
                    boolean curValue = selectedItems.get(i);
                    if (curValue) {
                        result++;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Finds each row view once per inflated row and sizes the cover right away, so bindRecord only
     * has to set content.
     */
    private class ViewHolder {

        public final ViewGroup root;
        public final ImageView cover;
        public final ImageView detailImage;
        public final TextView title;
        public final TextView recordTime;
        public final TextView episode;
        public final TextView updateNotify;
        public final ImageView coverImage;
        public final CheckBox checkBox;
        public final View progressView;
        ImageView resourceIcon;

        public ViewHolder(View view) {
            root = (ViewGroup) view;
            cover = (ImageView) view.findViewById(R.id.videoImage);
            detailImage = (ImageView) view.findViewById(R.id.videoDetailImage);
            title = (TextView) view.findViewById(R.id.videoTitle);
            episode = (TextView) view.findViewById(R.id.video_espoide);
            recordTime = (TextView) view.findViewById(R.id.collectionRecordTimeOfComputer);
            updateNotify = (TextView) view.findViewById(R.id.updateNotifyView);
            coverImage = (ImageView) view.findViewById(R.id.coverIv);
            checkBox = (CheckBox) root.findViewById(R.id.coverCheckBox);
            resourceIcon = (ImageView) view.findViewById(R.id.iv_icon_resource);
            progressView = view.findViewById(R.id.progress_display_view);

            applyImageSize(cover);
        }
    }

    /**
     * Uses the same two dimension resources as the constructor's computeColumnSize call.
     */
    private void applyImageSize(ImageView imageView) {
        imageHelper.setTwoColumnSize(imageView,
                R.dimen.tab_hot_listview_child_grid_2_width,
                R.dimen.tab_hot_listview_child_grid_2_height);
    }
}
