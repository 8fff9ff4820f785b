/*
 * Wraps one episode of an EpisodeList as a PlayableItem that sits on one part of that episode. The
 * episode comes from either the episodes or the ph_episodes array. The constructor copies
 * list-level metadata, picks the episode and part, reads the part's available profiles and selects
 * the lowest of profiles 1 to 4 it offers, or 0. stop() and prepare() move the part index forward
 * or back and reload the part and its profiles. getCurrentUrl and getStreamUrl resolve the URL for
 * the selected profile, and the download helpers and DownloadVideoInfo are built from the current
 * episode and part.
 */
package com.alnolia.phone.player;

import android.text.TextUtils;

import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.download.DownloadHelper;
import com.alnolia.phone.settings.StoragePaths;

import java.util.Set;

/**
 * 分集
 */
public class EpisodeItem2 implements PlayableItem {
    /**
     * List-level values copied once from the EpisodeList in the constructor, so reassigning those
     * fields on the list later is not seen here.
     */
    private int listId;
    private int listType;
    private boolean downloadable;
    private String listTitle;
    private float score;
    private int productId;
    // 判断展示样式
    private int displayType;
    // 总集数
	private int episodeCount;
    /**
     * Assigned only in the constructor; the episode stays fixed for the item's lifetime and only
     * the part moves.
     */
    private Episode episode;
    // 可用的清晰度
    private Set<Integer> profiles;
    // 当前分段
    private Episode.Part part;
    // 当前选中的清晰度
    private int selectedProfile;
    // 分集通用海报
    private String posterUrl;
    // 当前集是否免费
    private boolean free;
    // 当前集是否为VIP视频
    private boolean onlyVip;

    /**
     * Index into episode.parts of the current part; stop() and prepare() keep it in step with part
     * and profiles.
     */
    private int partIndex;
    /**
     * False when the episode was taken from ph_episodes (mode 1), true otherwise.
     */
    private boolean fromEpisodes = true;

    private long playLength = 0;// 播放时长

    /**
     * Mode values passed in by EpisodePlayer: 1 selects ph_episodes, and any other value selects
     * episodes.
     */
    private static int MODE_EPISODES = 0;
    private static int MODE_PH_EPISODES = 1;
    
    public boolean isFromEpisodes() {
        return fromEpisodes;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public Episode getEpisode() {
        return episode;
    }

    public Episode.Part getPart() {
        return part;
    }
    
    public EpisodeItem2(EpisodeList el, int episodeIndex,int partIndex, int mode) {
        this.listId = el.id;
        this.listType = el.type;
        this.downloadable = el.downloadable;
        this.listTitle = el.title;
        this.score = el.score;
        this.productId = el.productId;
        this.displayType = el.displayType2;

        // Any mode other than 1 falls into the episodes branch, and episodeCount is the length of
        // whichever array the episode came from.
        if (mode == MODE_PH_EPISODES) {
            this.episodeCount = el.ph_episodes.length;
            this.episode = el.ph_episodes[episodeIndex];
            fromEpisodes = false;
        } else {
            this.episodeCount = el.episodes.length;
            this.episode = el.getEpisodeByIndex(episodeIndex);
            fromEpisodes = true;
        }

        this.partIndex = partIndex;
        this.part = episode.getPartByIndex(this.partIndex);
        this.profiles = part.getProfiles();

        // Must run after profiles is assigned, because computeDefaultProfile reads it; for
        // example, profiles {2, 4} gives 2.
        this.selectedProfile = computeDefaultProfile();
        this.posterUrl = el.posterUrl;
        this.free = episode.isEpisodeFree;
        this.onlyVip = episode.only_vip;
    }

    @Override
    public boolean isOffline() {
        // True while a later part exists: with 3 parts, partIndex 0 and 1 give true and partIndex
        // 2 gives false.
        return partIndex < episode.parts.length - 1;
    }
    public boolean hasPreviousPart() {
        return partIndex > 0;
    }
    /**
     * Advances to the next part and reloads its profiles only when a later part exists, and does
     * nothing on the last part; selectedProfile carries over unchanged.
     */
    @Override
    public void stop() {
        if (isOffline()) {
            this.partIndex++;
            this.part = episode.getPartByIndex(partIndex);
            this.profiles = part.getProfiles();
        }
    }
    /**
     * Mirror of stop(): steps back one part when partIndex is above 0, and does nothing at part 0.
     */
    @Override
    public void prepare() {
        if (hasPreviousPart()) {
            this.partIndex--;
            this.part = episode.getPartByIndex(partIndex);
            this.profiles = part.getProfiles();
        }
    }

    @Override
    public int getMovieType() {
        return listType;
    }

    @Override
    public long getDuration() {
        // Takes the first URL's play_length as the part length; any exception, such as a null or
        // empty urls array, yields 0.
        try {
            playLength = part.urls[0].play_length;
        } catch (Exception ex) {
            playLength = 0;
        }
        return playLength;
    }

    public int getListId() {
        return listId;
    }

	public int getProductId() {
		return productId;
	}
	
	/**
	 * 获取当前集的index
	 */
    public int getEpisodeIndex() {
        return episode.index;
    }
    
	@Override
    public int getIndex() {
        return getEpisodeIndex();
    }

	/**
	 * The set of profiles offered by the current part, replaced whenever the part changes.
	 */
	@Override
    public Set<Integer> getPartIds() {
        return profiles;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

	/**
	 * 获取当前清晰度
	 */
    @Override
    public int getPosition() {
        return selectedProfile;
    }

    /**
     * Keeps the requested profile if the part offers it. Otherwise it takes the nearest lower one
     * down to 1, then the nearest higher one up to 4, then 0. With {3, 4}, setPosition(2) checks 1
     * and then 3 and selects 3. With {1, 3}, setPosition(2) selects 1. Asking for the value
     * already selected changes nothing.
     */
    @Override
    public void setPosition(int position) {

        if (position != this.selectedProfile) {
            this.selectedProfile = -1;
            if (containsProfile(position)) {
                this.selectedProfile = position;
            } else {
                for (int i = position - 1; i >= 1; i--) {
                    if (containsProfile(i)) {
                        this.selectedProfile = i;
                        break;
                    }
                }

                if (this.selectedProfile == -1) {
                    for (int i = position + 1; i <= 4; i++) {
                        if (containsProfile(i)) {
                            this.selectedProfile = i;
                            break;
                        }
                    }
                }
            }
        }

        // A value of -1 here means no candidate matched, so 0 is the fallback.
        if (this.selectedProfile == -1) {
            this.selectedProfile = 0;
        }
    }

    public String getEpisodeTitle() {
        return episode.title;
    }

    @Override
    public String getTitle() {
        return listTitle;
    }

    /**
     * Joins the list title, episode title and part label with single spaces and skips empty ones;
     * if the list title is empty, the result starts with a space.
     */
    @Override
    public String getName() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(getTitle()))
            sb.append(getTitle());
        if (!TextUtils.isEmpty(getEpisodeTitle()))
            sb.append(" ").append(getEpisodeTitle());
        if (!TextUtils.isEmpty(getPartLabel()))
            sb.append(" ").append(getPartLabel());
        return sb.toString();
    }

	/**
	 * 集片名 = 集名 + 集的下载项标题
	 */
	public String getPartTitleSuffix() {
		// Like getName without the list title, so a non-empty result always begins with a space
		// and can be appended to a title.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(getEpisodeTitle()))
			sb.append(" ").append(getEpisodeTitle());
		if (!TextUtils.isEmpty(getPartLabel()))
			sb.append(" ").append(getPartLabel());
		return sb.toString();
	}
	
    /**
     * 当前集的下载项的标签名
     */
    private String getPartLabel() {
        // Reads part.index against the part count. One part gives an empty label, two give 上 and
        // 下, three give 上, 中 and 下, and four or more give the 1-based number, so index 3 of 5
        // gives "4".
        String label = "";

        int count = episode.parts.length;
        int partIndex = part.index;
        if (count == 1) {
            label = "";
        } else if (count == 2) {
            label = partIndex == 0 ? "上" : "下";
        } else if (count == 3) {
            label = partIndex == 0 ? "上" : partIndex == 1 ? "中" : "下";
        } else {
            label = String.valueOf(partIndex + 1);
        }
        return label;
    }

    public boolean containsProfile(int profile) {
        return profiles.contains(profile);
    }

    /**
     * 某一清晰度的URL
     */
    public String getProfileUrl(int profile) {
        // Returns null when the current part has no URL entry for that profile; getUrl does the
        // same lookup.
        String result = null;

        Episode.Part.URL url = part.getURLByProfile(profile);
        result = url == null ? null : url.url;

        return result;
    }

    /**
     * Returns the current part's URL for the selected profile, or null when the part has none.
     */
    public String getCurrentUrl() {
        String result = getProfileUrl(selectedProfile);
        return result == null ? getStreamUrl() : result;
    }
    
    /**
     * Reports the list's downloadable flag copied at construction, not the state of any download
     * task.
     */
    @Override
    public boolean isDownloading() {
        return downloadable;
    }

    @Override
    public String getUrl(int profile) {
        String result = null;

        Episode.Part.URL url = part.getURLByProfile(profile);
        result = url == null ? null : url.url;

        return result;
    }

    @Override
    public String getStreamUrl() {
        return getUrl(selectedProfile);
    }

    // 按 1、2、3、4 的顺序取第一个可用的清晰度，都没有则为 0
    private int computeDefaultProfile() {
        if (!profiles.contains(1)) {
            if (!profiles.contains(2)) {
                if (!profiles.contains(3)) {
                    if (!profiles.contains(4)) {
                        return 0;
                    } else {
						return 4;
					}
                } else {
					return 3;
				}
            } else {
				return 2;
			}
        } else {
			return 1;
		}
    }

    /**
     * Asks DownloadHelper about the current part, so the answer can change after stop() or
     * prepare().
     */
    public boolean isDownloaded() {
        return DownloadHelper.isPartDownloaded(episode, partIndex);
    }

	public TaskInfo getDownloadTask() {
		return DownloadHelper.getTaskInfo(episode, partIndex);
	}

	/**
	 * Snapshot of the current part and the list metadata; the secondary-storage flag is read from
	 * StoragePaths each time this is called.
	 */
	@Override
	public DownloadVideoInfo getDownloadInfo() {
		return new DownloadVideoInfo(
				part.id,
				listId,
				part.screen_shot,							// screen_shot
				listTitle,
				listType,
				displayType,								// displayType
				productId,
				episode.index,								// episodeIndex
				part.index,									// partIndex
				episode.title,								// episodeTitle
				episodeCount,								// listEpisodeCount				
				episode.parts.length,						// episodePartCount
				score,										// movieScore
				StoragePaths.isSecondaryStorageProfile(),
				episode.label								// episodeLabel
				);
	}

    @Override
    public boolean isCached() {
    	// True only when episode.advance equals "true" ignoring case; a null episode or a null
    	// advance gives false.
    	return episode != null && episode.advance != null && episode.advance.toLowerCase().equals("true");
    }

    @Override
    public int getMovieId() {
        return listId;
    }

    @Override
    public int getPartId() {
        return part != null ? part.id : 0;
    }

    /**
     * Returns the episode's free flag captured at construction.
     */
    @Override
    public boolean isSupported() {
        return free;
    }

    public boolean isOnlyVip() {
        return onlyVip;
    }

}
