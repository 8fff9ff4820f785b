/*
 * Backs a list of videos in a Wi-Fi Direct transfer. It keeps its own copy of the videos, a
 * selection map keyed by row position, and a mode of 0 (plain) or 2 (multi-select). getView reuses
 * or inflates a row and lets the inner holder draw it from the video's status code, then overlays
 * mode and selection visibility. updateProgress rewrites the progress and status of videos matched
 * by path and refreshes the list. The selection methods edit or read the map by position.
 */
package com.alnolia.phone.local.wifidirect;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.data.local.KuaiChuanVideo;
import com.alnolia.phone.local.VideoThumbnailLoader;
import com.quavelio.kankan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class KuaiChuanVideoAdapter extends BaseAdapter {

	private List<KuaiChuanVideo> videos = new ArrayList<KuaiChuanVideo>();
	private Context context = null;

	/**
	 * Keys are row positions, not videos. setVideos and addVideos leave the map untouched, so
	 * after a list change a key marks whatever video now sits at that position.
	 */
	private SparseBooleanArray checkedItems = new SparseBooleanArray();

	// 0: 普通模式, 2: 多选模式
	private int mode = 0;

	private VideoThumbnailLoader imageLoader;
	private String role;

	public KuaiChuanVideoAdapter(Context ctx, List<KuaiChuanVideo> videos) {
		this.context = ctx;
		if (videos != null)
			this.videos.addAll(videos);
		this.imageLoader = new VideoThumbnailLoader(ctx);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setVideos(List<KuaiChuanVideo> videos) {
		if (videos != null) {
			this.videos.clear();
			this.videos.addAll(videos);
			notifyDataSetChanged();
		}
	}

	public void addVideos(List<KuaiChuanVideo> videos) {
		this.videos.addAll(videos);
		notifyDataSetChanged();
	}

	/**
	 * Every video whose path equals savePath is checked. On the receiving side it is always
	 * updated; on the sending side only when isSending is 1. Progress 100 sets status 3 (done, bar
	 * hidden by bind), while any other value, e.g. 45, sets status 1 so the bar shows. The list
	 * refreshes on each path match, even when the sender guard skipped the update.
	 */
	public void updateProgress(boolean isSender, String savePath, int progress) {
		for (int i = 0; i < videos.size(); i++) {
			KuaiChuanVideo video = videos.get(i);
			if (video.path.equals(savePath)) {
				if ((isSender && video.isSending == 1) || !isSender) {
					video.progress = progress;
					if (progress == 100) {
						video.status = 3;
					} else {
						video.status = 1;
					}
				}

				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return videos == null ? 0 : videos.size();
	}

	@Override
	public Object getItem(int position) {
		return getVideo(position);
	}

	public KuaiChuanVideo getVideo(int position) {
		return videos == null ? null : videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KuaiChuanViewHolder holder = null;
		View view = convertView;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.wifi_direct_list_item, null);
			holder = new KuaiChuanViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (KuaiChuanViewHolder) convertView.getTag();
		}

		KuaiChuanVideo video = getVideo(position);
		if (video != null) {
			// Order matters: bind sets the status-driven visibility first and the mode switch then
			// overrides it, e.g. in mode 2 the status icon is hidden even for a waiting or failed
			// item.
			holder.bind(video);
			
			switch (getMode()) {
				case 0:
					holder.checkBox.setChecked(false);
					holder.checkBox.setVisibility(View.GONE);
					holder.coverImage.setVisibility(View.GONE);
					break;
				case 2:
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.coverImage.setVisibility(View.VISIBLE);
					holder.statusIcon.setVisibility(View.GONE);
					break;
			}
			
			// Runs in either mode. With at least one entry, a checked row hides its cover and an
			// unchecked row shows it, in mode 0 too. An empty map only unchecks the box.
			if (checkedItems != null && checkedItems.size() > 0) {
				boolean isChecked = checkedItems.get((int) getItemId(position));
				if(isChecked){
					holder.coverImage.setVisibility(View.GONE);
				}else{
					holder.coverImage.setVisibility(View.VISIBLE);
				}
				holder.checkBox.setChecked(isChecked);
			} else {
				holder.checkBox.setChecked(false);
			}

		}
		return view;
	}
	
	class KuaiChuanViewHolder {
		TextView titleText;
		TextView statusText;
		TextView sizeText;
		ImageView snapShot;
		ImageView statusIcon;
		ImageView coverImage;
		CheckBox checkBox;
		ProgressBar progressBar;

		public KuaiChuanViewHolder(View view) {
			bindViews(view);
		}
		
		private void bindViews(View view){
			
			titleText = (TextView) view.findViewById(R.id.video_name);
			sizeText = (TextView) view.findViewById(R.id.video_length);
			statusText = (TextView) view.findViewById(R.id.video_status_tv);
			snapShot = (ImageView) view.findViewById(R.id.snap_shot);
			statusIcon = (ImageView) view.findViewById(R.id.video_status_img);
			checkBox = (CheckBox) view.findViewById(R.id.checked);
			progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			coverImage = (ImageView)view.findViewById(R.id.video_cover);
		}
		
		public void bind(KuaiChuanVideo video){
			applyStatusStyle(titleText, video.status);
			titleText.setText(video.name);
			applyStatusStyle(sizeText, video.status);
			// "0.##" keeps at most two decimals and drops trailing zeros, e.g. 3.5 gives "3.5M"
			// and 2.0 gives "2M".
			DecimalFormat df = new DecimalFormat("0.##");
			sizeText.setText(df.format(video.displaySize)+"M");
			progressBar.setMax(100);
			progressBar.setProgress(video.progress);
			
			// When the role is exactly "Receiver", a thumbnail is requested only once the file is
			// complete (status 3); otherwise the snapshot view is left as it is.
			if(role != null && role.equals("Receiver")){
				if(video.status == 3){
					imageLoader.loadThumbnail(snapShot, video.path);
				}
			}else{
				imageLoader.loadThumbnail(snapShot, video.path);
			}
			// Status 1 shows only the progress bar. Status 2 (waiting) and 4 (failed) show text
			// and an icon. Status 3 hides all three. Any other value hides only the text, leaving
			// icon and bar as the recycled row had them.
			switch (video.status) {
			case 1:
				statusText.setVisibility(View.GONE);
				statusIcon.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			case 2:
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(context.getString(R.string.wifi_direct_waiting));
				statusIcon.setVisibility(View.VISIBLE);
				statusIcon.setImageResource(R.drawable.download_icon_wait);
				progressBar.setVisibility(View.GONE);
				break;
			case 3:
				statusText.setVisibility(View.GONE);
				statusIcon.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;
			case 4:
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(context.getString(R.string.wifi_direct_fail));
				statusIcon.setVisibility(View.VISIBLE);
				statusIcon.setImageResource(R.drawable.download_icon_retry);
				progressBar.setVisibility(View.GONE);
				break;
			default:
				statusText.setVisibility(View.GONE);
				break;
			}
		}
		/**
		 * Codes 0, 1 and 2 give enabled and selected, enabled only, and disabled but selected; any
		 * other code keeps the view's previous states.
		 */
		private void applyStatusStyle(TextView textView, int status){
			switch (status) {
			case 0:
				textView.setEnabled(true);
				textView.setSelected(true);
				break;
			case 1:
				textView.setEnabled(true);
				textView.setSelected(false);
				break;
			case 2:
				textView.setEnabled(false);
				textView.setSelected(true);
				break;
			}
		}
	}

	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}

	/**
	 * Mode 0 discards the whole selection, while mode 2 flips the entry for that position. No
	 * refresh is made, so the caller must redraw.
	 */
	public void toggleItem(int position) {

		switch (getMode()) {
		case 0:
			clearSelection();
			break;
		case 2:
			boolean isChecked = checkedItems.get(position);
			checkedItems.put(position, !isChecked);
			break;
		}

	}

	/**
	 * 获取选中项个数
	 * 
	 * @return
	 */
	public int getCheckedCount() {

		// Counts only true entries for positions below getCount, and yields 0 outside mode 2; e.g.
		// five rows with {1:true, 3:false, 7:true} give 1.
		int count = 0;
		switch (getMode()) {

		case 2:
			int size = getCount();
			for (int i = 0; i < size; i++) {
				if (checkedItems.get(i)) {
					count++;
				}
			}
			break;
		}
		return count;
	}

	/**
	 * 全选
	 * 
	 * @return
	 */
	public int selectAll() {
		SparseBooleanArray s = checkedItems;
		int totalCount = getCount();
		for (int i = 0; i < totalCount; i++) {
			s.put(i, true);
		}
		// Counts every key in the map, including false entries and keys past the list, e.g. four
		// rows plus an earlier {9:false} give 5.
		int sum = 0 + s.size();
		notifyDataSetChanged();
		return sum;
	}

	/**
	 * 清空已选择
	 */
	public void clearSelection() {
		// The map is replaced, so a reference taken earlier from getCheckedItems keeps the old,
		// emptied instance. No refresh happens here.
		checkedItems.clear();
		checkedItems = new SparseBooleanArray();
	}
	
	public ArrayList<KuaiChuanVideo> getSelectedVideos() {
		SparseBooleanArray arr = getCheckedItems();
		// SparseBooleanArray iterates keys in ascending order, so the result follows row order.
		ArrayList<KuaiChuanVideo> selectedItems = new ArrayList<KuaiChuanVideo>(arr.size());
		for (int i = 0; i < arr.size(); i++) {
			if(arr.valueAt(i) && arr.keyAt(i) < getCount()){
				// Keys beyond the current list are skipped.
				selectedItems.add(getVideo(arr.keyAt(i)));
			}
		}
		return selectedItems;
	}
	
	/**
	 * 发送端or接收端
	 */
	public void setRole(String role){
		this.role = role;
	}
}
