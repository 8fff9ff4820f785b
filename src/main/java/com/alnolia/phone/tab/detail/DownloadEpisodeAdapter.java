/*
 * Extends the episode grid with multi-select for download: taps toggle episodes in a shared
 * selection list, and bindItem redraws each cell as downloaded or checked from that list. Each
 * non-VIP tap is reported to an EpisodeSelectListener. Downloaded state comes from DownloadHelper
 * for part 0, or from the isRemoteDownloaded flag that markRemoteDownloaded sets when marks are
 * hidden.
 */
package com.alnolia.phone.tab.detail;

import android.view.View;
import android.widget.Toast;

import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.download.DownloadHelper;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 剧集列表适配器
 *
 */
public class DownloadEpisodeAdapter extends EpisodeListAdapter{
	
	/**
	 * Episodes the user has checked, in tap order. List.contains uses Episode.equals for
	 * membership, and the list outlives view recycling so bindItem can restore check marks.
	 */
	private List<Episode> selectedEpisodes = new ArrayList<Episode>();
	
	public DownloadEpisodeAdapter(int movieType, EpisodeList episodeList) {
		super(movieType, episodeList);
	}

	@Override
	public int getCount() {
		int count = episodes.size();

		if (isPaged) {
			// Unlike the base count, isCompact is not checked, so a paged list is counted in rows:
			// 14 episodes give (14 + 5) / 6 = 3 rows.
			count = (count + CLOLUM_COUNT - 1) / CLOLUM_COUNT;
		}
		return count;
	}
	
	public void markRemoteDownloaded(Set<String> items) {
		if (episodes != null && episodes.size() > 0) {
			for (Episode episode : episodes) {
				// Each episode's flag is overwritten, so an empty or null set clears every flag.
				episode.isRemoteDownloaded = containsRemoteUrl(episode, items);
			}
		}
	}
	
	private boolean containsRemoteUrl(Episode episode, Set<String> items) {
		if (episode == null || items == null) {
			return false;
		}

		// Only the first part's URLs are matched against the set.
		Episode.Part part = episode.getPartByIndex(0);
		List<Episode.Part.URL> urls = part.getURLS();
		for (int i = 0; i < urls.size(); i++) {
			if (items.contains(urls.get(i).url)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void bindItem(EpisodeItem item, Episode episode) {
		super.bindItem(item, episode);
		
		// With marks shown, the local download state of part 0 decides. With marks hidden, only
		// the remote flag does.
		if ((DownloadHelper.isPartDownloaded(episode, 0) && !markHidden) || (markHidden && episode.isRemoteDownloaded)) {
			item.setDownloaded(true);
			item.applyDownloadExitStyle();
		} else {
			// The check mark is restored from selectedEpisodes because the cell may have been
			// recycled from another episode.
			if (!selectedEpisodes.contains(episode)) {
				item.setChecked(false);
			} else {
				item.setChecked(true);
			}
			item.setDownloaded(false);
		}
	}

	@Override
	public void onClick(View v) {
		// The clicked view sits two levels inside its EpisodeItem. tag_first holds the row
		// position set in getView, not the episode index.
		EpisodeItem episodeItem = (EpisodeItem)v.getParent().getParent();
		Episode episode = (Episode)v.getTag(R.id.tag_second);
		int index = ((Integer)v.getTag(R.id.tag_first)).intValue();
		// VIP-only episodes are never selectable, and this returns before the listener is
		// notified.
		if (episode.only_vip) {
			episodeItem.setChecked(false);
			Toast.makeText(v.getContext(), "暂不支持VIP视频下载哦", Toast.LENGTH_LONG).show();
			return;
		}
		if (!episodeItem.isDownloaded()) {
			if (selectedEpisodes.contains(episode)) {
				episodeItem.setChecked(false);
				selectedEpisodes.remove(episode);
			} else {
				episodeItem.setChecked(true);
				selectedEpisodes.add(episode);
			}
		} else {
			// 任务已存在，提示不能重复下载
			Toast.makeText(v.getContext(), "任务已存在", Toast.LENGTH_LONG).show();
		}
		// This also runs for an already-downloaded tap, passing the unchanged list. The listener
		// must implement EpisodeSelectListener or the cast throws ClassCastException.
		if (listener != null) {
			((EpisodeSelectListener) listener).onSelectionChanged(selectedEpisodes, index);
		}
	}

	public void clearSelection() {
		selectedEpisodes.clear();
		// Rebinding unchecks every visible cell.
		this.notifyDataSetChanged();
	}
	
	interface EpisodeSelectListener extends EpisodeClickListener {
		public void onSelectionChanged(List<Episode> episodes, int index);
	}
}
