/*
 * Supplies grid rows of VideoFollow records from VideoFollowDao, plus a per-position selection
 * that the fragment's edit mode reads and changes. The constructor loads rows synchronously with
 * findAllWithPlayRecord(), while reloadData later replaces them through an AsyncTask calling
 * findAllWithPlayRecord(1) and notifies the grid on the main thread. Mode 2 makes getView show
 * checkboxes and toggleItem flip selections; mode 0 hides them. The selection is keyed by
 * position, not by row, so it only matches the rows while the list stays unchanged.
 */
package com.alnolia.phone.tab.my.follow;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.data.local.VideoFollow;
import com.alnolia.data.local.VideoFollowDao;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.tab.my.collectionrecord.cloudsync.CloudRecordApi;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.List;

public class VideoFollowAdapter extends BaseListAdapter{
    private List<VideoFollow> follows;
    private Context context;
    /**
     * Maps position to selected; toggling a row off leaves its key stored as false.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    private final VideoFollowDao followDao;
    /**
     * 0 and 2 are the values acted on; any other value draws rows as in mode 0, makes toggleItem
     * do nothing and makes countSelected return 0.
     */
    private int mode = 0;
    /**
     * Width at index 0 and height at index 1 for a two-column layout, applied to every thumbnail
     * in bindView.
     */
    private int[] imageSize = null;
    private ImageSizer imageSizeHelper;
    private DisplayImageOptions displayOptions;

    public VideoFollowAdapter(Context context){
        this.context = context;
        followDao = new VideoFollowDao();
        // getCount calls size() on this list, so the DAO result must not be null.
        follows = followDao.findAllWithPlayRecord();
        imageSizeHelper = new ImageSizer(this.context);
        imageSize =  imageSizeHelper.computeColumnSize(R.dimen.tab_hot_listview_child_grid_2_width,
                R.dimen.tab_hot_listview_child_grid_2_height, 2);
        displayOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
                .showImageOnLoading(R.drawable.thumbnail_video_bg)
                .showImageForEmptyUri(R.drawable.thumbnail_video_bg)
                .showImageOnFail(R.drawable.thumbnail_video_bg).build();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void reloadData() {
        // Before Honeycomb, execute() already runs in parallel; on later versions execute() is
        // serial, so the thread pool executor keeps reloads from queuing behind other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            new LoadFollowsTask().execute();
        else
            new LoadFollowsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    class LoadFollowsTask extends AsyncTask<Void, Void, List<VideoFollow>> {
        @Override
        protected List<VideoFollow> doInBackground(Void... params) {
            return loadFollows(params);
        }

        @Override
        protected void onPostExecute(List<VideoFollow> result) {
            onFollowsLoaded(result);
        }

        protected List<VideoFollow> loadFollows(Void... params) {
            return followDao.findAllWithPlayRecord(1);
        }

        /**
         * A cancelled task or a null result keeps the current rows unchanged.
         */
        protected void onFollowsLoaded(List<VideoFollow> result) {
            super.onPostExecute(result);
            if (isCancelled() || result == null)
                return;
            follows = result;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live array rather than a copy; deleteSelected reads it directly.
     */
    public SparseBooleanArray getCheckedItems() {
        return this.checkedItems;
    }

    public void removeFollows(List<VideoFollow> followList) {
        // removeAll matches with equals; deleteSelected passes instances taken from this list.
        follows.removeAll(followList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return follows.size();
    }

    @Override
    public Object getItem(int position) {
        return getFollow(position);
    }

    public VideoFollow getFollow(int position) {
        // A position past the end gives null rather than throwing.
        return position < follows.size() ? follows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.video_collection_item_new, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder)convertView.getTag();

        int bgRes = 0;
        // In mode 2 the cover is shown on unselected rows and hidden on selected ones, the
        // checkbox shows the selection, and the background is white; otherwise both are hidden and
        // the selector background is used.
        if (getMode() == 2) {
            boolean selected = checkedItems.get(position);
            // 设置选择图
            holder.coverView.setVisibility(View.VISIBLE);
            if (selected)
                holder.coverView.setVisibility(View.GONE);
            else
                holder.coverView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selected);
            bgRes = android.R.color.white;
        } else {
            holder.coverView.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            bgRes = R.drawable.play_record_item_selector;
        }

        // 设置背景
        convertView.setBackgroundResource(bgRes);

        bindView(getFollow(position), holder);

        return convertView;
    }

    private void bindView(VideoFollow follow, ViewHolder holder) {
        // Html.fromHtml renders any markup in the name; a missing or empty name gives a blank
        // title.
        if (follow != null && !TextUtils.isEmpty(follow.name)) {
            holder.titleView.setText(Html.fromHtml(follow.name));
        } else {
            holder.titleView.setText("");
        }

        // From here on, follow is dereferenced, so a non-null follow is required.
        if (follow.productId > 0) {
            holder.detailIcon.setVisibility(View.VISIBLE);
        } else {
            holder.detailIcon.setVisibility(View.GONE);
        }

        String posterUrl = CloudRecordApi.buildCoverUrl(follow);

        // A stored poster wins unless it is empty or the text "null", in which case the cover URL
        // from CloudRecordApi is used.
        if (TextUtils.isEmpty(follow.poster) || follow.poster.equals("null")) {
            posterUrl = CloudRecordApi.buildCoverUrl(follow);
        } else {
            posterUrl = follow.poster;
        }
        try {
            ImageLoaderHelper.getImageLoader().displayImage(posterUrl, holder.thumbnail, displayOptions);
        } catch (OutOfMemoryError e) {

            Log.e("ImgLoader", "error = " + e.getMessage());
        }
        setImgParams(imageSize[0], imageSize[1], holder.thumbnail);


        // The version text is shown unless it is null, blank, or the text "null".
        if (follow.version == null || follow.version.trim().equals("")
                || follow.version.trim().equals("null")) {
            holder.timeView.setText("");

        } else {
            holder.timeView.setText(follow.version);
        }
        // "pad", "pc" and "tv" pick their own icons, and any other value gets the phone icon;
        // deviceType must not be null.
        if (follow.deviceType.equals("pad")) {
            holder.deviceIcon.setImageResource(R.drawable.icon_resource_pad);
        }else if (follow.deviceType.equals("pc")) {
            holder.deviceIcon.setImageResource(R.drawable.icon_resource_pc);
        }else if (follow.deviceType.equals("tv")) {
            holder.deviceIcon.setImageResource(R.drawable.icon_resource_tv);
        } else {
            holder.deviceIcon.setImageResource(R.drawable.icon_resource_phone);
        }

        // The badge follows notified == 1; the fragment resets notified to 0 when an online row is
        // opened.
        if (follow.notified == 1) {
            holder.updateView.setText("有更新");
        } else {
            holder.updateView.setText("");
        }
    }

    public int selectAll() {
        // Marks positions 0 to count-1 true and returns the number of stored keys; for example,
        // five rows with nothing selected returns 5.
        SparseBooleanArray checkedItems = this.checkedItems;
        for (int i = 0; i < getCount(); i++) {
            checkedItems.put(i, true);
        }

        int selectedNum = 0;
        selectedNum += checkedItems.size();

        notifyDataSetChanged();

        return selectedNum;
    }


    public void clearSelection() {
        checkedItems.clear();
    }

    /**
     * In mode 0 any tap clears the whole selection. In mode 2 it flips one position: an absent key
     * reads false, so the first toggle of position 3 stores true.
     */
    public void toggleItem(int position) {
        switch (getMode()) {
            case 0:
                clearSelection();
                break;
            case 2:
                boolean selected = checkedItems.get(position);
                checkedItems.put(position, !selected);
                break;
            default:
                break;
        }
    }

    /**
     * Counts true entries for positions 0 to count-1, only in mode 2; other modes return 0.
     */
    public int countSelected() {
        int selectedNum = 0;
        switch (getMode()) {
            case 0:
                break;
            case 2:
                int count = getCount();
                for (int i = 0; i < count; i++) {
                    if (checkedItems.get(i)) {
                        selectedNum++;
                    }
                }
                break;
            default:
                break;
        }
        return selectedNum;
    }

    /**
     * Caches the row's child views so reused rows skip findViewById; each new holder sizes its
     * thumbnail once.
     */
    private class ViewHolder {
        public final ViewGroup container;
        public final ImageView thumbnail;
        public final ImageView detailIcon;
        public final TextView titleView;
        public final TextView timeView;
        public final TextView updateView;
        public final ImageView coverView;
        public final CheckBox checkBox;
        ImageView deviceIcon;

        public ViewHolder(View container) {
            this.container = (ViewGroup)container;
            thumbnail = (ImageView)container.findViewById(R.id.videoImage);
            detailIcon = (ImageView)container
                    .findViewById(R.id.videoDetailImage);
            titleView = (TextView)container.findViewById(R.id.videoTitle);
            timeView = (TextView)container.findViewById(R.id.collectionRecordTimeOfComputer);
            updateView = (TextView)container.findViewById(R.id.updateNotifyView);
            coverView = (ImageView)container.findViewById(R.id.coverIv);
            checkBox = (CheckBox)container.findViewById(R.id.coverCheckBox);
            deviceIcon = (ImageView)container.findViewById(R.id.iv_icon_resource);

            setThumbnailSize(thumbnail);
        }
    }

    /**
     * Uses the same two-column dimensions as imageSize, so holders created at inflation match the
     * sizing applied again in bindView.
     */
    private void setThumbnailSize(ImageView thumbnail) {
        imageSizeHelper.setTwoColumnSize(thumbnail, R.dimen.tab_hot_listview_child_grid_2_width,
                R.dimen.tab_hot_listview_child_grid_2_height);
    }
}
