/*
 * Holds a title's episodes and trailer episodes, with lookups that tolerate missing or partly
 * filled arrays.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

/**
 * 影片的剧集列表（api.php mod=subdetail 的返回）
 */
public class EpisodeList implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;

    public int type;

    public int displayType2;

    public int productId;

    public String title;

    public String label;

    public String posterUrl;

    public float score;

    public boolean downloadable;

    public Episode[] episodes;

    /** 片花 */
    public Episode[] ph_episodes;

    public EpisodeList() {
    }

    /**
     * addEpisode needs this constructor; the no-arg one leaves episodes null.
     */
    public EpisodeList(int episodeCount) {
        episodes = new Episode[episodeCount];
    }

    /**
     * 按 Episode.index 查找（VIP 列表在 index 中保存 subId），找不到时按位置取，越界返回 null
     */
    public Episode getEpisodeByIndex(int index) {
        if (episodes == null) {
            return null;
        }
        // A match on the index field wins over position; for example, with fields 101 and 102,
        // asking for 102 returns the second episode.
        for (Episode episode : episodes) {
            if (episode != null && episode.index == index) {
                return episode;
            }
        }
        // With no field match, the value is used as a position; for example, with fields 101 and
        // 102, asking for 1 returns the second episode.
        if (index >= 0 && index < episodes.length) {
            return episodes[index];
        }
        return null;
    }

    /**
     * 有剧集且第一集的第一段有播放地址
     */
    public boolean isSupportPlay() {
        if (episodes == null || episodes.length == 0 || episodes[0] == null) {
            return false;
        }
        Episode.Part part = episodes[0].getPartByIndex(0);
        // Only the first URL of the first part is checked; later episodes are not.
        return part != null && part.urls != null && part.urls.length > 0 && part.urls[0] != null
                && part.urls[0].url != null;
    }

    public void addEpisode(Episode episode, int pos) {
        episodes[pos] = episode;
    }
}
