/*
 * Backs a list of hot short videos where each row shows a 16:9 poster with title, length and an
 * album or play-count line, plus collect, share and comment actions. getView recycles rows through
 * ViewHolder tags, asks the PlayerCallback which index is playing to pick each row's visual state,
 * then binds the video. Play taps go back to the PlayerCallback with the row's holder, so the host
 * drives the inline player and calls the holder's show methods. Collect taps toggle a local
 * collection record on a background task, then report or delete it in the cloud record for
 * signed-in users.
 */
package com.alnolia.phone.tab.hot;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.region.RegionChecker;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.player.PlayerDataMapper;
import com.alnolia.phone.playrecord.bean.CloudRecordReportAction;
import com.alnolia.phone.playrecord.bean.CloudRecordReportType;
import com.alnolia.phone.playrecord.util.CloudRecordListener;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.share.MoviePosterInterface;
import com.alnolia.phone.share.ShareInfo2ThirdManager;
import com.alnolia.phone.tab.detail.shortvideoflow.ShortVideoFlowFragment;
import com.alnolia.phone.tab.detail.subfragment.CommentFragment;
import com.alnolia.phone.tab.hot.data.HotVideoBean;
import com.alnolia.phone.tab.my.collectionrecord.cloudsync.CloudRecordSyncManager;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.alnolia.phone.user.UserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.floatview.FloatPlayerView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class HotVideoListAdapter extends BaseListAdapter {
	private Context context;
	private List<HotVideoBean.HotVideo> videoList;
	private PlayerCallback listener;
	public boolean enabled = false;

	private int itemWidth;
	private int itemHeight;

	private DisplayImageOptions imageOptions;
	private RelativeLayout.LayoutParams imageLayoutParams;

	public HotVideoBean data;

	public HotVideoListAdapter(Context paramContext, PlayerCallback paramListener) {
		context = paramContext;
		listener = paramListener;
		videoList = new ArrayList<HotVideoBean.HotVideo>();

		// ImageSizer gives one column's size from the two dimension resources: wh[0] is the width,
		// wh[1] the height.
		int[] wh = new ImageSizer(paramContext)
				.computeColumnSize(R.dimen.tab_hot_listview_child_grid_1_width,
						R.dimen.tab_hot_listview_child_grid_1_height, 1);
		itemWidth = wh[0];
		itemHeight = wh[1];
		// Loading, empty URI and failure all show the same short-video placeholder.
		imageOptions = ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(R.drawable.common_movie_place_holder_short_big)
		.showImageForEmptyUri(R.drawable.common_movie_place_holder_short_big)
		.showImageOnFail(R.drawable.common_movie_place_holder_short_big)
		.build();
		WindowManager wm = (WindowManager) paramContext.getSystemService(paramContext.WINDOW_SERVICE);
		int windowWidth = wm.getDefaultDisplay().getWidth();
		// A non-positive width leaves imageLayoutParams null, and rows keep the sizes from their
		// layout file. For a 1080-pixel-wide window the image area is 1080 * 9 / 16 = 607.5,
		// truncated to 607 pixels high.
		if(windowWidth > 0){
			// 16:9 image area spanning the full window width
			imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(windowWidth * 9.0 / 16.0));
		}
	}

	/**
	 * A null bean is ignored, so the previous list stays shown. Otherwise the adapter reads the
	 * bean's own video_list, so changes to that list appear after the next notifyDataSetChanged.
	 */
	public void setData(HotVideoBean hot) {
		if (hot != null) {
			data = hot;
			videoList = data.video_list;
		}
	}

	public HotVideoBean getData() {
		return data;
	}

	@Override
	public int getCount() {
		return videoList.size();
	}

	/**
	 * Clamps rather than failing on out-of-range positions: with 3 videos, position 7 becomes 2
	 * and position -1 returns the first video. The list must not be empty.
	 */
	public HotVideoBean.HotVideo getVideo(int position) {
		if (position >= videoList.size())
			position = videoList.size() - 1;
		if (position < 0)
			return videoList.get(0);

		return videoList.get(position);
	}

	@Override
	public Object getItem(int index) {
		return getVideo(index);
	}

	/**
	 * Ids are plain row positions, so they follow the list order rather than the videos.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only recycled rows have their play state reset below; a newly inflated row starts with the
	 * visibility its layout declares.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_hot_list_item, null);

			viewHolder.container = (ViewGroup) convertView;

			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.hot_list_item_item_iv_image);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.hot_list_item_item_tv_title);
			viewHolder.length = (TextView) convertView
					.findViewById(R.id.hot_list_item_item_tv_length);

			viewHolder.videoLayout = (RelativeLayout) convertView
					.findViewById(R.id.layout_video_view);
			viewHolder.playButton = (ImageButton) convertView
					.findViewById(R.id.button_play);
			viewHolder.playerContainer = (RelativeLayout) convertView
					.findViewById(R.id.player_container);
			viewHolder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressbar_play);
			viewHolder.collectLayout = (RelativeLayout) convertView
					.findViewById(R.id.detail_collectVideo_layout);
			viewHolder.shareLayout = (RelativeLayout) convertView
					.findViewById(R.id.detail_shareVideo_layout);
			viewHolder.commentLayout = (RelativeLayout) convertView
					.findViewById(R.id.detail_commentVideo_layout);
			viewHolder.infoContainer = (RelativeLayout) convertView
					.findViewById(R.id.movie_info_container);

			viewHolder.collectText = (TextView) convertView
					.findViewById(R.id.detail_collectVideo);
			viewHolder.shareText = (TextView) convertView
					.findViewById(R.id.detail_shareVideo);
			viewHolder.commentText = (TextView) convertView
					.findViewById(R.id.detail_commentVideo);
			viewHolder.albumTitle = (TextView) convertView.findViewById(R.id.album_title);
			// The image and the video layer share one LayoutParams object, so both get the same
			// 16:9 height.
			if(imageLayoutParams != null){
				viewHolder.image.setLayoutParams(imageLayoutParams);
				viewHolder.videoLayout.setLayoutParams(imageLayoutParams);
			}
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled view without a holder tag gets one built from its children as for a new
			// view, here with null checks on image and videoLayout before the layout params are
			// set.
			if (viewHolder == null) {

				viewHolder = new ViewHolder();

				viewHolder.container = (ViewGroup) convertView;

				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.hot_list_item_item_iv_image);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.hot_list_item_item_tv_title);
				viewHolder.length = (TextView) convertView
						.findViewById(R.id.hot_list_item_item_tv_length);

				viewHolder.videoLayout = (RelativeLayout) convertView
						.findViewById(R.id.layout_video_view);
				viewHolder.playButton = (ImageButton) convertView
						.findViewById(R.id.button_play);
				viewHolder.playerContainer = (RelativeLayout) convertView
						.findViewById(R.id.player_container);
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressbar_play);
				viewHolder.collectLayout = (RelativeLayout) convertView
						.findViewById(R.id.detail_collectVideo_layout);
				viewHolder.shareLayout = (RelativeLayout) convertView
						.findViewById(R.id.detail_shareVideo_layout);
				viewHolder.commentLayout = (RelativeLayout) convertView
						.findViewById(R.id.detail_commentVideo_layout);
				viewHolder.infoContainer = (RelativeLayout) convertView
						.findViewById(R.id.movie_info_container);

				viewHolder.collectText = (TextView) convertView
						.findViewById(R.id.detail_collectVideo);
				viewHolder.shareText = (TextView) convertView
						.findViewById(R.id.detail_shareVideo);
				viewHolder.commentText = (TextView) convertView
						.findViewById(R.id.detail_commentVideo);
				viewHolder.albumTitle = (TextView) convertView.findViewById(R.id.album_title);
				if(imageLayoutParams != null){
					if(viewHolder.image != null)
						viewHolder.image.setLayoutParams(imageLayoutParams);
					if(viewHolder.videoLayout != null)
						viewHolder.videoLayout.setLayoutParams(imageLayoutParams);
				}
				convertView.setTag(viewHolder);
			}

			// A recycled row may still show an earlier item's player, so its state is reset: rows
			// other than the playing index go idle; the playing row shows playing when its player
			// container already has a FloatPlayerView as first child, otherwise the loading
			// spinner.
			if (listener.getPlayingIndex() != position) {
				viewHolder.showIdle();
			} else {
				FloatPlayerView playerView = (FloatPlayerView) viewHolder.playerContainer
						.getChildAt(0);
				if (playerView == null) {
					viewHolder.showLoading();
				} else {
					viewHolder.showPlaying();
				}
			}
		}

		// Reads the list directly, without getVideo's clamping, so position must lie within the
		// list.
		final HotVideoBean.HotVideo video = videoList.get(position);

		if (video != null) {

			viewHolder.bind(video);
			// isCollected caches the collection state in the bean: -1 means not yet checked, 0 not
			// collected, 1 collected. The database is queried only while it is -1; a record that
			// is still new means nothing is saved, and a null result keeps -1 so the lookup
			// repeats on the next bind. A non-numeric videoid makes the lookup use id -1.
			if (video.isCollected == -1) {
				VideoCollectionDao dao = new VideoCollectionDao();
				int id = -1;
				try {
					id = Integer.parseInt(video.videoid);
				} catch (Exception e) {
					Log.e("HotVideoListAdapter", e.getMessage());
				}
				VideoCollection vc = dao.getVideoCollection(id);
				if (vc != null) {
					video.isCollected = vc.isNewRecord() ? 0 : 1;
				}
			}

			// The selected state drives the collect button's look; -1 and 0 both show as not
			// collected.
			if (video.isCollected == -1 || video.isCollected == 0) {
				viewHolder.collectLayout.setSelected(false);
			} else if (video.isCollected == 1) {
				viewHolder.collectLayout.setSelected(true);
			}
			viewHolder.collectLayout.setOnClickListener(new CollectClickListener(video));

			final ViewHolder holder = viewHolder;

			// position and holder are captured at each bind, so a recycled row's listener is
			// replaced with current values. Outside the service region only a toast is shown and
			// no playback is requested.
			View.OnClickListener playListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(RegionChecker.getInstance().isOutOfServiceRegion()){
						Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！", Toast.LENGTH_LONG).show();
					}else{
						listener.onItemPlay(position, holder);
					}
				
				}
			};

			viewHolder.playButton
			.setOnClickListener(playListener);
			viewHolder.image
			.setOnClickListener(playListener);
			

			// The whole row view anchors the share popup; the layout and its text share one
			// listener, so tapping either shares.
			ShareClickListener shareClickListener = new ShareClickListener(
					convertView, video);
			viewHolder.shareLayout.setOnClickListener(shareClickListener);
			viewHolder.shareText.setOnClickListener(shareClickListener);
			CommentClickListener commentListener = new CommentClickListener(
					video);
			viewHolder.commentLayout.setOnClickListener(commentListener);
			viewHolder.commentText.setOnClickListener(commentListener);
		}
		return convertView;
	}
	
	/**
	 * Opens FragmentActivity hosting CommentFragment for this video, flagged as a short video with
	 * productId -1.
	 */
	class CommentClickListener implements View.OnClickListener {

		HotVideoBean.HotVideo video;

		public CommentClickListener(HotVideoBean.HotVideo video) {
			this.video = video;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, FragmentActivity.class);
			// When videoid is not numeric the id extra is left out and the comment screen still
			// opens.
			try {
				intent.putExtra("id", Integer.parseInt(video.videoid));
			} catch (Exception e) {
				Log.e("HotVideoListAdapter", e.getMessage());
			}
			intent.putExtra("title", video.title);
			intent.putExtra("type", video.playType);
			intent.putExtra("productId", -1);
			intent.putExtra("isShortVideo", true);
			intent.putExtra("intent_fragment_name",
					CommentFragment.class.getName());

			context.startActivity(intent);
		}
	}
	
	/**
	 * Adapts a HotVideo into a Movie for the share manager, which also receives this object as its
	 * poster source.
	 */
	class ShareClickListener implements View.OnClickListener, MoviePosterInterface {

		Movie movie;
		View anchorView;
		ShareInfo2ThirdManager shareManager;

		public ShareClickListener(View anchorView, HotVideoBean.HotVideo video) {
			this.anchorView = anchorView;
			if (video != null) {
				movie = new Movie();
				movie.poster = video.img;
				movie.movie_id = video.videoid;

				// If videoid is not numeric, movie.id keeps its default value while movie_id still
				// holds the raw string.
				try {
					movie.id = Integer
							.parseInt(video.videoid);
				} catch (Exception e) {
					Log.e("HotVideoAdapter", e.getMessage());
				}
				movie.title = video.title;

				movie.movie_type = video.playType;

			}
		}

		@Override
		public void onClick(View v) {
			share();

		}

		public void share() {
			if (movie != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("id", movie.id);
				bundle.putString("title", movie.title);
				bundle.putString("url", movie.poster);
				// The context is cast to Activity, so the adapter has to be built with an Activity
				// context or sharing throws ClassCastException.
				shareManager = new ShareInfo2ThirdManager(
						(android.app.Activity) context, this, anchorView,
						bundle);
				shareManager.updateMovieDetailInfo(movie);
				if (movie.type == 1) {
					shareManager.updateMovieUpdateInfo("正片");
				}
				shareManager.showSharePopWindow();
			}
		}

		@Override
		public Bitmap getMoviePoster() {
			return null;
		}
	}

	class CollectClickListener implements View.OnClickListener {
		HotVideoBean.HotVideo video;

		public CollectClickListener(HotVideoBean.HotVideo video) {
			this.video = video;
		}

		/**
		 * The task runs asynchronously, so notifyDataSetChanged redraws rows before the toggle
		 * finishes; the tapped view's selection is set again when the task posts its result.
		 */
		@Override
		public void onClick(View v) {
			collect(v);
			notifyDataSetChanged();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void collect(View view) {
			CollectTask task = new CollectTask(view);
			// Before Honeycomb, execute already runs tasks in parallel; later versions default to
			// a serial executor, so the thread pool is requested explicitly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				task.execute();
			else
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * Toggles the local collection on a worker thread and reports on the main thread.
		 * toggleCollection returns 0 when the DAO gives no record, 1 when a new record was saved
		 * and read back, 2 when the saved record cannot be read back, 3 when an existing record
		 * was deleted, and 4 when there is no video. Only 1 to 3 produce feedback in showResult.
		 */
		private class CollectTask extends AsyncTask<Void, Void, Integer> {
			/**
			 * collection and collectState are written in doInBackground and read in onPostExecute,
			 * which AsyncTask runs after it completes.
			 */
			VideoCollection collection = null;
			int collectState = 0;

			protected Integer toggleCollection(Void... params) {
				collectState = 0;
				// Only signed-in users' collections are marked online, and only those are synced to
				// the cloud record later.
				if (UserManager.getInstance() != null && UserManager.getInstance().isLoggedIn()) {
					collectState = 1;
				}
				if (video != null) {
					VideoCollectionDao dao = new VideoCollectionDao();
					Integer result = 0;
					int id = -1;
					try {
						id = Integer.parseInt(video.videoid);
					} catch (Exception e) {
						Log.e("HotVideoListAdapter", e.getMessage());
					}
					// A record that isNewRecord has no saved row yet, so the tap adds a
					// collection; a saved record means the video is already collected and the tap
					// removes it.
					collection = dao.getVideoCollection(id);
					if (collection == null) {
						result = 0;
					} else if (collection.isNewRecord()) {
						collection.type = video.playType;
						collection.name = video.title;
						collection.productId = 0;
						collection.poster = video.img;
						collection.isOnline = collectState;
						collection.photoGallery = video.img;
						collection.viewType = CloudRecordUtils.getViewTypeName(102);
						dao.save(collection);  

						// Reading the row back confirms the save and keeps the stored copy for the
						// cloud report; isCollected is updated in the shared bean so the next bind
						// needs no lookup.
						collection = dao.getVideoCollection(id); 
						if (collection != null) {
							result = 1;
							video.isCollected = 1;
						} else {
							result = 2;
						}
					} else {
						// collection still refers to the record read before deletion, which
						// showResult passes to the cloud delete.
						dao.deleteByMovieId(id);
						video.isCollected = 0;
						result = 3;
					}
					return result;
				} else {
					return 4;
				}
			}

			View view;

			public CollectTask(View v) {
				view = v;
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return toggleCollection(params);
			}

			/**
			 * A cancelled task shows nothing. Cloud calls happen only when the user was signed in
			 * at toggle time (collectState 1); a successful add also counts an analytics event.
			 */
			protected void showResult(Integer result) {
				if (result == null || isCancelled())
					return;
				switch (result) {
				case 1: {
					Toast.makeText(context, "收藏成功",
							Toast.LENGTH_LONG).show();
					view.setSelected(true);
					if (collectState == 1) {
						CloudRecordSyncManager.getInstance().reportRecord(context,
								collection, CloudRecordReportAction.REPORT,
								CloudRecordReportType.ONLINE);
					}
					MobclickAgent.onEvent(context,
							"shortVideoCollectionCount");
					break;
				}
				case 2: {
					Toast.makeText(context, "收藏失败",
							Toast.LENGTH_LONG).show();
					break;
				}
				case 3: {
					Toast.makeText(context, "已取消收藏",
							Toast.LENGTH_LONG).show();
					view.setSelected(false);
					if (collectState == 1) {
						// deleteRecords takes a list, so the single removed record is wrapped; no
						// listeners are passed.
						List<VideoCollection> deletedPlayRecords = new ArrayList<VideoCollection>();
						deletedPlayRecords.add(collection);
						CloudRecordSyncManager.getInstance().deleteRecords(context,
								deletedPlayRecords, new CloudRecordListener[0]);
					}
					break;
				}
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				showResult(result);
			}

		}
	}

	/**
	 * Implemented by the host that owns the inline player. getView compares getPlayingIndex with
	 * each row's position, so a value matching no position leaves every row idle.
	 */
	public interface PlayerCallback {

		void onItemPlay(int index, ViewHolder holder);
		
		int getPlayingIndex();
		
	}

	/**
	 * Caches a row's child views and switches among four states, idle, loading, playing and
	 * paused, which differ in which of the player container, spinner, play button and info block
	 * are shown.
	 */
	public class ViewHolder {

		ViewGroup container;

		ImageView image;

		TextView title;

		TextView length;

		RelativeLayout videoLayout;

		ImageButton playButton;

		RelativeLayout playerContainer;

		ProgressBar progressBar;

		RelativeLayout collectLayout, shareLayout, commentLayout,infoContainer;

		TextView collectText, shareText, commentText,albumTitle;

		public void showIdle() {
			// INVISIBLE rather than GONE keeps the player container's space in the layout.
			playerContainer.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			infoContainer.setVisibility(View.VISIBLE);
		}

		public void showLoading() {
			playerContainer.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			infoContainer.setVisibility(View.VISIBLE);
		}

		public void showPlaying() {

			playerContainer.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			playButton.setVisibility(View.INVISIBLE);

			infoContainer.setVisibility(View.GONE);

			// Only the container's first child is treated as the player; its controller overlay is
			// hidden when the playing state is shown.
			FloatPlayerView playerView = (FloatPlayerView) playerContainer.getChildAt(0);
			if(playerView != null && playerView.getController() != null){
				playerView.getController().hide();
			}
			
		}

		/**
		 * Keeps the player surface visible while bringing back the play button and info block.
		 */
		public void showPaused() {
			playerContainer.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			infoContainer.setVisibility(View.VISIBLE);
		}
		
		public void bind(final HotVideoBean.HotVideo video){
			
			title.setText(video.title);
			length.setText(video.playtime);
			
			// Without both an album id and title, the line shows the formatted play count, or
			// nothing when playtimes is empty. The click listener is cleared because the view may
			// be recycled from a row that had an album link.
			if(TextUtils.isEmpty(video.albumid) || TextUtils.isEmpty(video.album_title)){
				if(!TextUtils.isEmpty(video.playtimes)){
					albumTitle.setText(PlayerDataMapper.formatWatchCount(video.playtimes));
				}else{
					albumTitle.setText("");
				}
				albumTitle.setOnClickListener(null);
			}else{
			albumTitle.setText(video.album_title);
			albumTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// videoid and albumid must both parse as integers; if either fails, the
					// exception is swallowed and nothing opens.
					try {
						Intent intent = new Intent();
						intent.putExtra("id", Integer.parseInt(video.videoid));
						intent.putExtra("type",video.playType);
						intent.putExtra("title",video.title);
						intent.putExtra("productId",0);

						intent.putExtra("albumid", Integer.parseInt(video.albumid));
						intent.putExtra("album_title", video.album_title);

						intent.setClass(context, FragmentActivity.class);
						intent.putExtra("intent_fragment_name", ShortVideoFlowFragment.class.getName());
						context.startActivity(intent);
						
					} catch (Exception e) {
						
					}
				
				}
			});
			
			
			
			}
			// OutOfMemoryError from the image load is caught and logged, so the row is still
			// returned.
			try {
				ImageLoaderHelper.getImageLoader().displayImage(
						video.img, image, imageOptions);
			} catch (OutOfMemoryError e) {
				Log.e("ImgLoader", "error = " + e.getMessage());
			}
		
		}
	}

	/**
	 * Returns the play callback given to the constructor.
	 */
	public PlayerCallback getListener() {
		return listener;
	}
}
