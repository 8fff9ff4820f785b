/*
 * Feeds a list view with one row per download group, showing the group's title, score, poster,
 * entry count and a progress bar styled by the group's status. setItems drops null and entry-less
 * groups before storing the list. getView recycles rows through a holder kept in the view tag, and
 * bind fills that holder from getTask. In edit mode each row also shows a checkbox whose state
 * comes from the array given to setSelectedItems, keyed by position because getItemId returns the
 * position.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.logging.Logger;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.download.VideoDownloadGroup;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class LocalDownloadListAdapter extends BaseListAdapter{
	
	public final static Logger LOG = Logger.getLogger(LocalDownloadListAdapter.class);
	
    private List<VideoDownloadGroup> items;
    /**
     * Width and height from computeColumnSize for a three-column grid; bind reads index 0 as the
     * width and index 1 as the height for every poster.
     */
    private int[] imageSizes = null;
    private Context context;
    private ImageSizer imageSizer;
	private boolean editMode;
	/**
	 * Selection flags keyed by list position; null is treated by bindViewHolder as nothing
	 * selected.
	 */
	private SparseBooleanArray selectedItems;
    private DisplayImageOptions imageOptions;
    
	@Override
	public Object getItem(int position) {
		return getTask(position);
	}
	
	public LocalDownloadListAdapter(Context context, List<VideoDownloadGroup> items) {
		this.items = items;
		this.context = context;
		imageSizer = new ImageSizer(this.context);
		imageSizes = imageSizer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_3_width, R.dimen.tab_hot_listview_child_grid_3_height, 3);
		// The same placeholder drawable is used while loading, for an empty URI and on a load
		// failure.
		imageOptions = ImageLoaderHelper.getDefaultOptionsBuilder()
        .showImageOnLoading(R.drawable.common_movie_place_holder) // resource or drawable
        .showImageForEmptyUri(R.drawable.common_movie_place_holder) // resource or drawable
        .showImageOnFail(R.drawable.common_movie_place_holder) // resource or drawable
        .build();
	}
	
	public void setEditMode (boolean edit) {
		editMode = edit;
	}
	
    /**
     * Null input is ignored and the current list stays. Otherwise the passed list itself is
     * changed: groups that are null, or whose entries are null or empty, are collected and removed
     * from it, and the adapter then keeps a reference to that same list. Example: groups A with 2
     * entries, B with 0 entries and a null leave only A.
     */
    public void setItems(List<VideoDownloadGroup> items){
    	if(items != null){
    		//过滤掉空的下载任务组
    		List<VideoDownloadGroup> filterGroup = new ArrayList<VideoDownloadGroup>();
    		for(int index=0;index<items.size();index++){
    			VideoDownloadGroup group = items.get(index);
    			if(group != null){
    				if(group != null && group.entries != null &&!group.entries.isEmpty()){
    					continue;
    				}else{
    					filterGroup.add(group);
    				}
    			}else
    				filterGroup.add(group);
    		}
    		if(!filterGroup.isEmpty()){
    			items.removeAll(filterGroup);
    		}
            this.items = items;
            notifyDataSetChanged();
    	}
    }
    
	@Override
	public int getCount() {
		return items == null?0:items.size();
	}

	/**
	 * No bounds check, so position must be below getCount; null comes back only when no list is
	 * set.
	 */
	public VideoDownloadGroup getTask(int position){
		return items == null?null:items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
    /**
     * A recycled row still shows the previous row's state, so each branch sets both the checkbox
     * and the cover frame; leaving one out would carry the old state over.
     */
    private void bindViewHolder(TaskViewHolder holder, int position){
    	holder.bind(getTask(position));
		if(editMode){
			holder.checkBox.setVisibility(View.VISIBLE);
			// size() > 0 skips the lookup for an empty array; the key is the position because
			// getItemId returns it.
			if(selectedItems != null && selectedItems.size()>0 && selectedItems.get((int) getItemId(position))){
				holder.checkBox.setChecked(true);
				holder.coverFrame.setVisibility(View.GONE);
			}else{
				holder.checkBox.setChecked(false);
				holder.coverFrame.setVisibility(View.VISIBLE);
			}
		}else{
			holder.checkBox.setVisibility(View.GONE);
			holder.coverFrame.setVisibility(View.GONE);
		}
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("LocalDownloadListAdapter", "getView,position:" + position + ",size:" + items.size());
		TaskViewHolder holder = null;
		if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.local_task_list_item, null);
            holder = new TaskViewHolder(convertView);
            convertView.setTag(holder);
        }else{
        	// A recycled row carries the holder that was set when it was inflated.
        	holder = (TaskViewHolder)convertView.getTag();
        }
		bindViewHolder(holder, position);
		return convertView;
	}
	
	/**
	 * Holds a row's child views, found once at inflation, and fills them from a group; as an inner
	 * class it reads the adapter's context, image sizes and image options.
	 */
	class TaskViewHolder {
		TextView statusText;
		TextView speedText;
		ImageView poster;
		ProgressBar progressBar;
		TextView titleText;
		TextView scoreText;
		CheckBox checkBox;
		LinearLayout coverFrame;
		public TaskViewHolder(View view) {
			initViews(view);
		}
		
		private void initViews(View view){
			statusText = (TextView)view.findViewById(R.id.download_status);
			speedText = (TextView)view.findViewById(R.id.download_speed);
			poster = (ImageView)view.findViewById(R.id.video_poster);
			progressBar = (ProgressBar)view.findViewById(R.id.download_progress);
			titleText = (TextView)view.findViewById(R.id.download_video_title);
			scoreText = (TextView)view.findViewById(R.id.download_video_score);
			checkBox = (CheckBox)view.findViewById(R.id.download_check_box);
			coverFrame = (LinearLayout)view.findViewById(R.id.frame_cover);
			setPosterSize(poster);
		}
		
	    private void setPosterSize(ImageView img) {
	        imageSizer.setThreeColumnSize(img, R.dimen.tab_hot_listview_child_grid_3_width, R.dimen.tab_hot_listview_child_grid_3_height);
	    }
	    
		private void bind(final VideoDownloadGroup task){
			if (task != null) {
				int episodeSize = task.getEpisodeSize();

				// getProgress(true) gives the percentage for the bar; status 3 overrides it to 100
				// below.
				int progress            = task.getProgress(true);

				// Hidden by default; the progress check after the switch decides its final
				// visibility in every case.
				speedText.setVisibility(View.INVISIBLE);
				// 状态：0 等待中，1 下载中，2 暂停，3 完成，4 失败
				switch(task.getStatus()) {
				case 0:
                    applyProgressStyle(context, R.drawable.download_progress_bar_style);
                    speedText.setVisibility(View.VISIBLE);
                    speedText.setText("等待中");
					speedText.setTextColor(context.getResources().getColor(R.color.common_text_color));
					break;
				case 1:
                    applyProgressStyle(context,R.drawable.download_progress_bar_style);
				    String size = AppUtils.formatFileSize(episodeSize,0) + "/s";
					speedText.setVisibility(View.VISIBLE);
					speedText.setText(size);
					speedText.setTextColor(context.getResources().getColor(R.color.text_highlight));
					break;
				case 2:
					speedText.setVisibility(View.VISIBLE);
					speedText.setText("暂停中");
					speedText.setTextColor(context.getResources().getColor(R.color.text_highlight));
					break;
				case 3:
					progress = 100;
					break;
				case 4:
                    applyProgressStyle(context, R.drawable.download_progress_bar_style_failed);
					speedText.setVisibility(View.VISIBLE);
					speedText.setText("下载失败");
					speedText.setTextColor(context.getResources().getColor(R.color.common_text_color));
					break;
				}

				// A finished group swaps the bar and speed text for the score; any other progress
				// shows the bar at that value along with the speed text.
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
					speedText.setVisibility(View.INVISIBLE);
					scoreText.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
					speedText.setVisibility(View.VISIBLE);
					scoreText.setVisibility(View.INVISIBLE);
				}

                titleText.setText(task.title);

                String scoreVal = String.valueOf(task.score);
                if (!TextUtils.isEmpty(scoreVal)) {
                    scoreText.setText(scoreVal);
                    // A zero score hides the score text even for a finished group, overriding the
                    // visibility set above.
                    if (scoreVal.equals("0.0")) {
                        scoreText.setVisibility(View.GONE);
                    }
                }
                // entries is read without a check here; setItems has already removed groups whose
                // entries are null or empty.
                statusText.setText("共" + task.entries.size() + "个视频");

				// Only positive video ids with a poster URL go to the image loader, and an
				// OutOfMemoryError there is logged. For -3 nothing is set, so a recycled view
				// keeps its previous poster.
				if (task.videoId > 0  && task.poster != null){
                    try {
                        ImageLoaderHelper.getImageLoader().displayImage(task.poster, poster, imageOptions);
                    }catch (OutOfMemoryError error){
                        Log.e("ImgLoader", "error = " + error.getMessage());
                    }
				} else if (task.videoId == -2) {
					poster.setImageResource(R.drawable.common_movie_place_holder);
				} else if (task.videoId == -3) {
				} else if (task.videoId == -4) {
					poster.setImageResource(R.drawable.offline_download_poster);
				}

				// Runs for every group, including those whose poster was left unchanged.
				setImgParams(imageSizes[0], imageSizes[1], poster);
			}
		}
		
        /**
         * Swapping the drawable drops its bounds, so the old bounds are copied onto the new
         * drawable. The +1/-1 calls force a redraw and leave the bar one below its prior value;
         * bind sets the real value only when the bar stays visible.
         */
        public void applyProgressStyle(Context context, int resource){
            Rect rect=progressBar.getProgressDrawable().getBounds();
            progressBar.setProgressDrawable(context.getResources().getDrawable(resource));
            progressBar.getProgressDrawable().setBounds(rect);
            int progress=progressBar.getProgress();
            progressBar.setProgress(progress+1);
            progressBar.setProgress(progress-1);//让主面板刷新一下
        }
	}


    /**
     * Removes from the list the adapter holds, which after setItems is the caller's list; the view
     * updates only after notifyDataSetChanged is called.
     */
    public void removeItems(List<VideoDownloadGroup> items){
           this.items.removeAll(items);
    }

	/**
	 * Stored by reference, so changes to the array show on the next bind.
	 */
	public void setSelectedItems(SparseBooleanArray checkedItems) {
		selectedItems = checkedItems;
	}
	
}
