/*
 * Feeds a grid with the user's saved videos, each paired with its play-record data, and draws one
 * cell per record. The record list is loaded on the calling thread when the adapter is built.
 * LoadRecordsTask later replaces it on the UI thread, after a background query filtered by login
 * state and sorted. A position-keyed SparseBooleanArray holds check marks, which getView,
 * checkAll, toggleChecked and countChecked share and which only take effect while the mode is
 * MODE_CHECK. Because marks follow positions and not records, callers clear them after
 * removeRecords shifts the list.
 */
package com.alnolia.phone.tab.my.collectionrecord;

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

import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.tab.my.collectionrecord.cloudsync.CloudRecordApi;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.alnolia.phone.user.UserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.List;

public class VideoCollectionAdapter extends BaseListAdapter {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_CHECK = 2;
	
	private List<VideoCollection> records;
	private Context context;
	private DisplayImageOptions imageOptions;
	
	private final VideoCollectionDao dao;
	private ImageSizer imageSizer;
	/**
	 * Pixel width and height of a poster in a two-column layout, computed once in the constructor
	 * and applied to each bound poster image.
	 */
	private int[] posterSize = null;
	
	/**
	 * Check marks keyed by list position; a missing key reads as unchecked.
	 */
	private SparseBooleanArray checkedStates = new SparseBooleanArray();
	
	@Override
	public Object getItem(int position) {
		return getCollection(position);
	}
	
	public VideoCollectionAdapter(Context context) {
		this.context = context;
		
		dao = new VideoCollectionDao();
		// This first load runs on the calling thread, so getCount has a list before any background
		// reload finishes.
		records = dao.findAllWithPlayRecord();
		
		imageSizer = new ImageSizer(this.context);
		posterSize = imageSizer.computeColumnSize(
                R.dimen.tab_hot_listview_child_grid_2_width,
                R.dimen.tab_hot_listview_child_grid_2_height, 2);
		
		// Every load state (in progress, empty URI, failure) shows the same placeholder thumbnail.
		imageOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
				.showImageOnLoading(R.drawable.thumbnail_video_bg)
				.showImageForEmptyUri(R.drawable.thumbnail_video_bg)
				.showImageOnFail(R.drawable.thumbnail_video_bg)
				.build();
	}
	
	/**
	 * Either MODE_NORMAL or MODE_CHECK; getView, toggleChecked and countChecked branch on it, and
	 * setMode does not redraw, so callers must call notifyDataSetChanged afterwards.
	 */
	private int mode = MODE_NORMAL;
	public int getMode(){
		return mode;
	}

	public void setMode(int mode){
		this.mode = mode;
	}
	
	public void reloadRecords(){
		// executeOnExecutor exists only from API 11, where plain execute runs tasks one at a time;
		// the thread-pool executor lets this reload run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT < 11)
			new LoadRecordsTask().execute(new Void[]{});
		else
			new LoadRecordsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
	}
	
	class LoadRecordsTask extends AsyncTask<Void, Void, List<VideoCollection>>{
		@Override
		protected List<VideoCollection> doInBackground(Void... params) {
			return loadInBackground(params);
		}
		
		@Override
		protected void onPostExecute(List<VideoCollection> result) {
			onRecordsLoaded(result);
		}
		
		protected List<VideoCollection> loadInBackground(Void... params){
			// The query takes 1 when a user is logged in and 0 otherwise; both the manager
			// instance and its user must be non-null to count as logged in.
			boolean isUserLogin = UserManager.getInstance()!=null&&UserManager.getInstance().getUser() !=null;
			List<VideoCollection> result = dao.findAllWithPlayRecord((isUserLogin)?1:0);
			// Sorting happens here, off the UI thread, so the adapter receives an already ordered
			// list.
			CloudRecordUtils.sortVideoCollections((List<VideoCollection>)result);
			return result;
		}
		
		protected void onRecordsLoaded(List<VideoCollection> result){
			super.onPostExecute(result);
			// A cancelled task or a null result leaves the current list and view untouched.
			if(isCancelled() || result == null)
				return;
			// Reached through onPostExecute on the UI thread, so swapping the list and notifying
			// cannot race with getView.
			records = result;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the live map held by the adapter; the fragment reads its keys to find which records
	 * to delete.
	 */
	public SparseBooleanArray getCheckedStates(){
		return checkedStates;
	}
	
	/**
	 * Removes by equality; check marks are not remapped, so callers must clear them because every
	 * later position shifts down.
	 */
	public void removeRecords(List<VideoCollection> list){
		records.removeAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records.size();
	}

	/**
	 * Positions at or past the end give null instead of throwing.
	 */
	public VideoCollection getCollection(int position) {
		return position < records.size() ? (VideoCollection) records.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change after reloads or removals.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// Inflates only when no recycled view is given; recycled cells reuse the ViewHolder stored
		// in their tag, which is why each branch below resets visibility and check state instead
		// of relying on defaults.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.video_collection_item_new, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int bg = 0;
		
		// In check mode a checked cell hides the cover image and an unchecked one shows it, the
		// check box mirrors the mark, and the background is plain white; e.g. position 3 with
		// checkedStates.get(3) true gets its cover hidden and its box ticked.
		if (getMode() == MODE_CHECK) {
			boolean checked = checkedStates.get(position);
			
			holder.coverImage.setVisibility(View.VISIBLE);
			if (checked) {
				holder.coverImage.setVisibility(View.GONE);
			} else {
				holder.coverImage.setVisibility(View.VISIBLE);
			}

			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(checked);
			bg = android.R.color.white;
		} else {
			// Normal mode hides and unticks the check box so a cell recycled from check mode shows
			// no leftover mark, and restores the selector background.
			holder.coverImage.setVisibility(View.GONE);
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.GONE);
			bg = R.drawable.play_record_item_selector;
		}
		convertView.setBackgroundResource(bg);

		VideoCollection collection = getCollection(position);
		bindView(collection, holder);
		return convertView;
	}

	
	private void bindView(VideoCollection record, ViewHolder holder) {
		
		// Names are parsed as HTML, so markup in the stored name renders as styled text.
		if(null != record && !TextUtils.isEmpty(record.name)){
			holder.titleText.setText(Html.fromHtml(record.name));
		}else{
			holder.titleText.setText("");
		}
		
		if(record.productId > 0){
			holder.detailImage.setVisibility(View.VISIBLE);
		}else{
			holder.detailImage.setVisibility(View.GONE);
		}
		
        // 显示海报图
        String posterUrl = CloudRecordApi.buildCoverUrl(record);
        // A stored poster wins unless it is empty or the literal text "null"; otherwise the cover
        // URL is built from the record.
        if (!TextUtils.isEmpty(record.poster)
                && !record.poster.equals("null")) {
            posterUrl = record.poster;
        } else {
        	posterUrl = CloudRecordApi.buildCoverUrl(record);
        }
        
        // An OutOfMemoryError while starting the image load is logged and swallowed, so one poster
        // does not crash the list.
        try{
        ImageLoaderHelper.getImageLoader().displayImage(posterUrl, holder.posterImage, imageOptions);
        }catch(OutOfMemoryError e){
        	Log.e("ImgLoader", "error = " + e.getMessage());
        }
		setImgParams(posterSize[0], posterSize[1], holder.posterImage);
        
        // 显示当前位置
        String positionText = "";
        // Progress shows only once playback has a positive position, as formatted position over
        // formatted duration; a position of zero leaves the text empty.
        if (record.position > 0) {
            positionText = AppUtils.formatDuration(record.position) + "/" + AppUtils.formatDuration(record.duration);
        }
        holder.timeText.setText(positionText);
        
        // 显示剧集名称
        String seriesName = "";
        // An episode name shows only for type 2, and only when subName is neither blank nor the
        // text "null".
        if (record.type == 2 && record.subName != null && !record.subName.trim().equals("")  &&  !record.subName.trim().equals("null")) {
            seriesName = record.subName;
        }
        holder.subtitleText.setText(seriesName);
        
        // Any device type other than pad, pc or tv falls back to the phone icon.
        if (record.deviceType.equals("pad")) {
        	holder.deviceIcon.setImageResource(R.drawable.icon_resource_pad);
        } else if (record.deviceType.equals("pc")) {
        	holder.deviceIcon.setImageResource(R.drawable.icon_resource_pc);
        } else if(record.deviceType.equals("tv")){
        	holder.deviceIcon.setImageResource(R.drawable.icon_resource_tv);
        } else{
        	holder.deviceIcon.setImageResource(R.drawable.icon_resource_phone);
        }
        
        // A notified value of 1 shows the update label; any other value clears it, which recycled
        // cells need.
        if(record.notified == 1)
			holder.updateNoticeText.setText("有更新");
		else
			holder.updateNoticeText.setText("");
	}
	
	/**
	 * Marks every current position and returns the number of keys in the map; with no other keys
	 * held this equals the record count, e.g. 5 records give 5.
	 */
	public int checkAll(){
    	SparseBooleanArray states = checkedStates;
    	int length = 0;
		for (int i = 0; i < getCount(); i++) {
			states.put(i, true);
		}
		length += states.size();
		notifyDataSetChanged();
		return length;
    }
	
	public void clearChecked(){
		checkedStates.clear();
	}
	
	/**
	 * In check mode flips one mark; in normal mode clears all marks; any other mode does nothing.
	 */
	public void toggleChecked(int position){
		switch(getMode()){
		case MODE_CHECK:
			boolean checked = checkedStates.get(position);
			checkedStates.put(position, !checked);
			break;
		case MODE_NORMAL:
			clearChecked();
			break;
		}
	}
	
	/**
	 * Counts true marks only for positions below getCount, so keys beyond the list are ignored;
	 * outside check mode the result is always 0.
	 */
	public int countChecked(){
		int count = 0;
		SparseBooleanArray states = checkedStates;
		if(getMode() == MODE_CHECK){
			int size = getCount();
			for(int i = 0;i < size;i++){
				if(states.get(i)){
					count += 1;
				}
			}
		}
		return count;
	}
	
	/**
	 * Caches the subviews of one inflated cell so getView avoids repeated findViewById calls.
	 */
	private class ViewHolder {
		public final ViewGroup rootLayout;
		public final ImageView posterImage;
		public final ImageView detailImage;
		public final TextView titleText;
		public final TextView subtitleText;
		public final TextView timeText;
        public final TextView updateNoticeText;
		
		public final ImageView coverImage;
		public final CheckBox checkBox;
		ImageView deviceIcon;

		public ViewHolder(View convertView) {
			rootLayout = (ViewGroup) convertView;
			posterImage = (ImageView) convertView.findViewById(R.id.videoImage);
			detailImage = (ImageView) convertView.findViewById(R.id.videoDetailImage);
			titleText = (TextView) convertView.findViewById(R.id.videoTitle);
			subtitleText = (TextView) convertView.findViewById(R.id.video_espoide);
			timeText = (TextView) convertView.findViewById(R.id.collectionRecordTimeOfComputer);
			updateNoticeText = (TextView)convertView.findViewById(R.id.updateNotifyView);
			coverImage = (ImageView)convertView.findViewById(R.id.coverIv);
			checkBox = (CheckBox)convertView.findViewById(R.id.coverCheckBox);
			deviceIcon = (ImageView)convertView.findViewById(R.id.iv_icon_resource);

			// Poster size is set once per inflated cell, not on every bind.
			applyPosterSize(this.posterImage);
		}

	}
	/**
	 * 设置海报图尺寸
	 *
	 * @param imageView
	 *            海报容器图
	 */
	private void applyPosterSize(ImageView imageView) {
	    imageSizer.setTwoColumnSize(imageView,
	            R.dimen.tab_hot_listview_child_grid_2_width,
	            R.dimen.tab_hot_listview_child_grid_2_height);
	}
}
