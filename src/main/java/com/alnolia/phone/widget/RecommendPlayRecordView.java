/*
 * Shows the two most recent playable long-video records as a strip on the recommend tab, and hides
 * itself when fewer than two can be shown. Construction builds the layout and two ItemViewHolders,
 * then loadPlayRecords starts a background task that reads every record through
 * PlayRecordDao.findAllOrderByUpdatedAt and passes the list through
 * CloudRecordUtils.removeDuplicatePlayRecords. The task's onPostExecute hands that list to
 * showRecords, which fills the slots through bindRecord. The inflated layout is attached as a
 * child only when both slots bind. Tapping a slot calls playRecord, and tapping the title opens
 * the full play-record screen.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.data.MovieType;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.playrecord.bean.CloudRecordReportAction;
import com.alnolia.phone.playrecord.bean.CloudRecordReportType;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.tab.my.playrecord.PlayRecordFragment;
import com.alnolia.phone.tab.my.playrecord.cloud.CloudPlayRecordClient;
import com.alnolia.phone.tab.my.playrecord.cloud.PlayRecordSyncManager;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.text.DecimalFormat;
import java.util.List;

public class RecommendPlayRecordView extends RelativeLayout {
	private PlayRecordDao playRecordDao;
	private ItemViewHolder firstHolder;
	private ItemViewHolder secondHolder;
	private DisplayImageOptions imageOptions;
	/**
	 * Width and height pair from computeColumnSize for a two-column grid; only index 1 is used, as
	 * the thumbnail height in bindRecord.
	 */
	private int[] gridSizes = null;
	private ImageSizer recommendHelper;
	/**
	 * Inflated once and reused; showRecords attaches it only after two records bind, and
	 * removeAllViews detaches it again.
	 */
	private View rootView;
	private View recordView1;
	private View recordView2;

	public RecommendPlayRecordView(Context context) {
		super(context);
		initViews();
		// Loading starts as soon as the view is built, so each new instance runs its own DAO
		// query.
		loadPlayRecords();
	}

	public RecommendPlayRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		loadPlayRecords();
	}

	protected void initViews() {
		recommendHelper = new ImageSizer(getContext());
		gridSizes = recommendHelper.computeColumnSize(
				R.dimen.tab_hot_listview_child_grid_2_width,
				R.dimen.tab_hot_listview_child_grid_2_height, 2);
		imageOptions = ImageLoaderHelper
				.getDefaultOptionsBuilder()
				.showImageOnLoading(R.drawable.thumbnail_video_bg)
				.showImageForEmptyUri(R.drawable.thumbnail_video_bg)
				.showImageOnFail(R.drawable.thumbnail_video_bg).build();
		// Inflated without a parent, so nothing is attached until showRecords calls addView.
		rootView = LayoutInflater.from(getContext()).inflate(
				R.layout.view_recommend_play_record, null);
		recordView1 = rootView.findViewById(R.id.play_record1);
		recordView2 = rootView.findViewById(R.id.play_record2);
		// The detail badge starts hidden; bindRecord shows it again only for records with
		// productId > 0.
		recordView1.findViewById(R.id.videoDetailImage).setVisibility(
				View.GONE);
		recordView2.findViewById(R.id.videoDetailImage).setVisibility(
				View.GONE);
		firstHolder = new ItemViewHolder(recordView1);
		secondHolder = new ItemViewHolder(recordView2);
		
		// The title opens FragmentActivity and passes PlayRecordFragment's class name under the
		// intent_fragment_name extra.
		rootView.findViewById(R.id.home_video_gridview_title_tv_title)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (getContext() != null) {
							Intent intent = new Intent(getContext(),
									FragmentActivity.class);
							intent.putExtra("intent_fragment_name",
									PlayRecordFragment.class.getName());
							getContext().startActivity(intent);
						}
					}
				});
	}

	public void loadPlayRecords() {
		// From Honeycomb on, plain execute() runs AsyncTasks one after another, so the pool
		// executor is named to keep this query from waiting behind other tasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			new LoadRecordsTask().execute();
		} else {
			new LoadRecordsTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	class LoadRecordsTask extends AsyncTask<Void, Void, List<PlayRecord>> {

		@Override
		protected List<PlayRecord> doInBackground(Void... params) {
			// Runs off the main thread; the same list object is returned after deduplication, so
			// that call must change the list in place.
			List<PlayRecord> playRedords = getPlayRecordDao()
					.findAllOrderByUpdatedAt();
			CloudRecordUtils.removeDuplicatePlayRecords(playRedords);
			return playRedords;
		}

		@Override
		protected void onPostExecute(List<PlayRecord> result) {
			deliverRecords(result);
		}

		protected void deliverRecords(List<PlayRecord> result) {
			super.onPostExecute(result);
			// A cancelled task leaves the view as it was.
			if (isCancelled()) {
				return;
			}
			showRecords(result);

		}
	}

	public void showRecords(final List<PlayRecord> result) {
		// Fewer than two raw records hides the strip; removeAllViews detaches rootView so a later
		// successful call adds it again.
		if (result == null || result.size() < 2) {
			removeAllViews();
			setVisibility(View.GONE);
			return;
		}
		int count = 0;
		// Records with no name, no image or movieId < 1 are skipped without using a slot, and the
		// loop stops once both slots are full. Example [valid A, no-photo B, short-video C, valid
		// D, valid E]: A fills slot 1, B is skipped, C fails bindRecord, D fills slot 2, and E
		// hits the break.
		for (PlayRecord record : result) {
			if (record == null || TextUtils.isEmpty(record.name)
					|| TextUtils.isEmpty(record.photoGallery)
					|| record.movieId < 1) {
				continue;
			} else if (count > 1) {
				break;
			}

			boolean isTrue = false;
			if (count == 0) {
				isTrue = bindRecord(record, firstHolder);

				if (isTrue) {
					recordView1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							playRecord(record);
						}
					});
				}
			} else if (count == 1) {
				isTrue = bindRecord(record, secondHolder);
				if (isTrue) {
					recordView2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							playRecord(record);
						}
					});
				}
			}
			// Only a successful bind advances count, so a rejected record leaves its holder free
			// for the next candidate, which overwrites whatever was partly bound.
			if(isTrue){
				count++;
			}
		}
		// One bindable record is not enough; the strip is shown only with two.
		if(count<2){
			removeAllViews();
			setVisibility(View.GONE);
			return;
		}
		// The child count guards against adding rootView twice when showRecords runs again after a
		// reload.
		if (getChildCount() == 0) {
			setVisibility(View.VISIBLE);
			addView(rootView);
		}
	}
	
	/**
	 * For online records, notified is cleared and saved before the report is sent, so the update
	 * text is gone the next time the record is bound. The detail screen opens for any non-null
	 * record.
	 */
	public void playRecord(PlayRecord record) {
		if (record == null || getContext() == null) {
			return;
		}
		if (record.isOnline == 1) {
			record.notified = 0;
			getPlayRecordDao().save(record);
			PlayRecordSyncManager.getInstance().notifyRecord(getContext(), record,
					CloudRecordReportAction.REPORT, CloudRecordReportType.ONLINE);
		}
		CloudRecordUtils.openDetailFromRecord(getContext(), record);
	}

	/**
	 * Returns false for null records, short videos and records that count as finished, and true
	 * once every field is set. The finished check runs after the title and image are already set,
	 * so a rejected holder can keep stale content until the next record overwrites it.
	 */
	private boolean bindRecord(final PlayRecord record, ItemViewHolder holder) {
		if (record == null) {
			return false;
		} else if (MovieType.isShortVideo(record.type)) {
			return false;
		}
		if (!TextUtils.isEmpty(record.name)) {
			holder.titleText.setText(Html.fromHtml(record.name));
		} else {
			holder.titleText.setText("");
		}
		if (record.productId > 0) {
			holder.videoDetailImage.setVisibility(View.VISIBLE);
		} else {
			holder.videoDetailImage.setVisibility(View.GONE);
		}
		try {
			String imgUrl = CloudPlayRecordClient.buildImageUrl(record);
			ImageLoaderHelper.getImageLoader().displayImage(imgUrl, holder.videoImage,
					imageOptions);
		} catch (OutOfMemoryError e) {
			Log.e("ImgLoader", "error = " + e.getMessage());
		}
		setImageSize(gridSizes[0], gridSizes[1], holder.videoImage);
		String recordTime = "";
		// A negative position leaves the time text empty and the progress weight unchanged.
		if (record.position >= 0) {
			recordTime = formatProgress(record.position, record.duration);
			// Weight is whole percent played: position 1800 of duration 3600 gives 50.
			setViewWeight((int) (record.position * 1.0f / record.duration * 100),
					holder.progressView);
			// formatProgress returns this text when the ratio rounds to 100%; such a record is
			// rejected so the slot goes to the next one. Example: 3590/3600 = 0.9972 rounds to
			// 100%.
			if ("已播完".equals(recordTime)) {
				return false;
			}
		}
		holder.recordTimeText.setText(recordTime);
		String videoEpisode;
		// The episode label is shown only for type 2 when subName is non-blank and not the literal
		// text "null".
		if (record.type == 2 && record.subName != null
				&& !record.subName.trim().equals("")
				&& !record.subName.trim().equals("null")) {
			videoEpisode = record.subName;
		} else {
			videoEpisode = "";
		}
		holder.episodeText.setText(videoEpisode);

		// The flag that playRecord clears drives this update label.
		if (record.notified == 1) {
			holder.updateNotifyText.setText("有更新");
		} else {
			holder.updateNotifyText.setText("");
		}
		return true;
	}

	/**
	 * The weight is written into the existing params object without calling setLayoutParams, so it
	 * is picked up at the next layout pass. The cast requires the progress view's parent to be a
	 * LinearLayout.
	 */
	private void setViewWeight(int weight, View view) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		if (params != null) {
			params.weight = weight;
		}
	}

	private String formatProgress(double p1, double p2) {
		// The leading characters are a literal prefix, and "0%" multiplies by 100 and rounds to a
		// whole percent: 0.5 gives the prefix followed by "50%".
		DecimalFormat df = new DecimalFormat("播放到0%");
		String format = df.format(p1 / p2);

		if (format.equals("播放到100%")) {
			format = "已播完";
		} else if (TextUtils.isEmpty(format)) {
			format = "播放到0%";
		}
		return format;
	}

	/**
	 * Width is always MATCH_PARENT, whatever is passed; only height takes the given value.
	 */
	public void setImageSize(int width, int height, ImageView view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = height;
	}

	/**
	 * Created lazily on first use; doInBackground and playRecord both reach the DAO through this
	 * getter.
	 */
	public PlayRecordDao getPlayRecordDao() {
		if (playRecordDao == null) {
			playRecordDao = new PlayRecordDao();
		}
		return playRecordDao;
	}

	/**
	 * Looks up each child view of one record slot once, so binding does not repeat findViewById
	 * calls.
	 */
	private class ItemViewHolder {
		public final ViewGroup container;
		public final ImageView videoImage;
		public final ImageView videoDetailImage;
		public final TextView titleText;
		public final TextView episodeText;
		public final TextView recordTimeText;
		public final TextView updateNotifyText;
		public final ImageView coverImage;
		public final CheckBox coverCheckBox;
		public final View progressView;
		ImageView iconResource;

		public ItemViewHolder(View view) {
			container = (ViewGroup) view;
			videoImage = (ImageView) view.findViewById(R.id.videoImage);
			videoDetailImage = (ImageView) view
					.findViewById(R.id.videoDetailImage);
			titleText = (TextView) view.findViewById(R.id.videoTitle);
			episodeText = (TextView) view.findViewById(R.id.video_espoide);
			recordTimeText = (TextView) view
					.findViewById(R.id.collectionRecordTimeOfComputer);
			updateNotifyText = (TextView) view
					.findViewById(R.id.updateNotifyView);
			coverImage = (ImageView) view.findViewById(R.id.coverIv);
			coverCheckBox = (CheckBox) view.findViewById(R.id.coverCheckBox);
			iconResource = (ImageView) view.findViewById(R.id.iv_icon_resource);
			progressView = view.findViewById(R.id.progress_display_view);
			// Uses recommendHelper, so holders must be built after initViews assigns it, as that
			// method's order ensures.
			scaleImage(videoImage);
		}

		private void scaleImage(ImageView view) {
			recommendHelper.setTwoColumnSize(view,
					R.dimen.tab_hot_listview_child_grid_2_width,
					R.dimen.tab_hot_listview_child_grid_2_height);
		}
	}
}
