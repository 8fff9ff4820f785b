/*
 * Models one episode as an array of parts, where each part holds URL entries for different quality
 * profiles. The int constructors size the arrays, and the add methods fill slots by position. The
 * lookup methods skip null slots and return null or an empty result instead of throwing.
 * Serializable lets instances travel inside a Bundle or Intent.
 */
package com.alnolia.phone.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 剧集（api.php mod=subdetail 的 episodes 项），每集由若干分段组成，每段有多种清晰度的地址。
 */
public class Episode implements Serializable {
    private static final long serialVersionUID = 1L;

    public int index;

    public String title;

    public String label;

    /** "true" 为预告片 */
    public String advance;

    /** 截图 */
    public String img;

    /** 播放次数 */
    public String playtimes;

    /** 时长 */
    public String movie_length;

    public boolean only_vip;

    public boolean isEpisodeFree;

    /** 客户端标记：已下载到远程设备 */
    public boolean isRemoteDownloaded;

    public Part[] parts;

    public Episode() {
    }

    /**
     * addPart needs this constructor; the no-arg one leaves parts null.
     */
    public Episode(int partCount) {
        parts = new Part[partCount];
    }

    /**
     * 越界或没有分段时返回 null
     */
    public Part getPartByIndex(int index) {
        if (parts == null || index < 0 || index >= parts.length) {
            return null;
        }
        return parts[index];
    }

    /**
     * pos must lie inside the array sized at construction; no bounds check is made here.
     */
    public void addPart(Part part, int pos) {
        parts[pos] = part;
    }

    public static class Part implements Serializable {
        private static final long serialVersionUID = 1L;

        public int id;

        public int index;

        public String screen_shot;

        public URL[] urls;

        public Part() {
        }

        public Part(int urlCount) {
            urls = new URL[urlCount];
        }

        public List<URL> getURLS() {
            if (urls == null) {
                return new ArrayList<URL>();
            }
            // Returns a new list, so changes to it do not touch urls; null slots are kept.
            return new ArrayList<URL>(Arrays.asList(urls));
        }

        /**
         * 本段拥有的清晰度（1=320p, 2=480p, 3=720p, 4=1080p）
         */
        public Set<Integer> getProfiles() {
            // LinkedHashSet drops repeated profiles and keeps them in URL order.
            Set<Integer> profiles = new LinkedHashSet<Integer>();
            if (urls != null) {
                for (URL url : urls) {
                    if (url != null) {
                        profiles.add(url.profile);
                    }
                }
            }
            return profiles;
        }

        /**
         * 没有该清晰度时返回 null
         */
        public URL getURLByProfile(int profile) {
            if (urls != null) {
                for (URL url : urls) {
                    // If more than one URL has the profile, the first in array order wins.
                    if (url != null && url.profile == profile) {
                        return url;
                    }
                }
            }
            return null;
        }

        public void addURL(URL url, int pos) {
            urls[pos] = url;
        }

        public static class URL implements Serializable {
            private static final long serialVersionUID = 1L;

            public String url;

            /** 1=320p, 2=480p, 3=720p, 4=1080p */
            public int profile;

            /** 时长 */
            public long play_length;
        }
    }
}
