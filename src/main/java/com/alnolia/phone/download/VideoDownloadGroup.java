/*
 * Groups download tasks into per-video groups for display, backed by a static cache of stored
 * per-part download records keyed by part id. buildGroups reads a part id from each task's file
 * name and resolves the group key, title and poster from the cache, loading it from the DAO when
 * the cache is empty. It then orders each group's entries by part index and sorts the groups
 * newest first by createdAt. Part ids at or below TEMP_DOWNLOAD_PART_BOUNDARY mark placeholder
 * records that keep a video listed after its parts are gone: saveInfo and saveInfos replace them,
 * and removeEntries creates them. The cache and the DAO are static and shared by every caller.
 */
package com.alnolia.phone.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.alnolia.data.local.BaseDao;
import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.data.local.DownloadVideoInfoDao;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.advertisement.util.part.RemovedPartHandler;
import com.alnolia.phone.data.Movie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One group holds the task entries that share a key from resolveKeyedVideoId, plus display
 * metadata copied from the first part record found for that key.
 */
public class VideoDownloadGroup {
    /**
     * When built by buildGroups, entries that have a record are kept in ascending part index
     * order, and entries without one are appended.
     */
    public ArrayList<DownloadEntry> entries = new ArrayList<DownloadEntry>();

    public String title;

    public int productId;

    public int videoId;

    public int type;

    public int displayType;

    public int partId;

    public int episodeSize;

    public String poster;

    public long createdAt;

    public float score;

    /**
     * A single instance, created on first use by getDao.
     */
    private static DownloadVideoInfoDao dao;

    /**
     * Keyed by partId, so a later record with the same part id overwrites an earlier one;
     * placeholder records use keys at or below TEMP_DOWNLOAD_PART_BOUNDARY.
     */
    private static final SparseArray<DownloadVideoInfo> cachedInfos = new SparseArray<DownloadVideoInfo>();

    /**
     * Returns one group per key, except the -3 key, plus an entry-less group for each cached
     * placeholder record, all sorted by createdAt in descending order.
     */
    public static List<VideoDownloadGroup> buildGroups(List<TaskInfo> taskInfoList,
            Context context) {
        SparseArray<VideoDownloadGroup> videoMap = new SparseArray<VideoDownloadGroup>();
        List<VideoDownloadGroup> arrayListForAdapter = new ArrayList<VideoDownloadGroup>();
        int keyVideoId, partId;
        String title;
        for (TaskInfo taskInfo : taskInfoList) {
            // The part id is the number before the first underscore of the file name, or -1 when
            // that cannot be parsed.
            partId = parseVideoId(taskInfo);
            keyVideoId = resolveKeyedVideoId(partId, context, taskInfo);
            title = resolveTitle(context, partId, keyVideoId, taskInfo.name);
            // The first task seen for a key creates the group, so the group's metadata comes from
            // that task's part record.
            VideoDownloadGroup videoDownloadGroup = videoMap.get(keyVideoId);
            if (videoDownloadGroup == null) {
                videoDownloadGroup = new VideoDownloadGroup();
                videoDownloadGroup.videoId = keyVideoId;
                videoMap.put(keyVideoId, videoDownloadGroup);
                videoDownloadGroup.title = title;
                videoDownloadGroup.poster = resolvePoster(partId, context);
                DownloadVideoInfo info = cachedInfos.get(partId);
                if (info != null) {
                    videoDownloadGroup.partId = info.partId;
                    videoDownloadGroup.type = info.type;
                    videoDownloadGroup.displayType = info.displayType;
                    videoDownloadGroup.productId = info.productId;
                    videoDownloadGroup.episodeSize = info.episodeSize;
                    videoDownloadGroup.createdAt = info.createdAt;
                    videoDownloadGroup.score = info.score;
                } else {
                    // Groups without stored info sort last, the -2 group below the others.
                    videoDownloadGroup.createdAt = videoDownloadGroup.videoId == -2 ? 1
                            : 2;
                }
            }
            // info is null for tasks with no cached record.
            DownloadEntry entry = new DownloadEntry(taskInfo, cachedInfos.get(partId));

            int entriesLength = videoDownloadGroup.entries.size();
            // Insertion by part index: the entry goes before the first entry whose index is
            // larger, or at the end. With indexes 1 and 3 present and a new 2, i=1 finds 3>2 and
            // inserts there, giving 1,2,3; a new 5 finds no larger index and is appended when i
            // reaches the last entry.
            if (entriesLength > 0 && entry.info != null) {
                for (int i = 0; i < entriesLength; i++) {
                    if (videoDownloadGroup.entries.get(i).info.getIndex() > entry.info.getIndex()) {
                        videoDownloadGroup.entries.add(i, entry);
                        break;
                    } else if (i == entriesLength - 1) {
                        videoDownloadGroup.entries.add(entry);
                    }
                }
                // The group's createdAt tracks the earliest createdAt among its parts' records.
                if (entry.info.createdAt < videoDownloadGroup.createdAt) {
                    videoDownloadGroup.createdAt = entry.info.createdAt;
                }
            } else {
                videoDownloadGroup.entries.add(entry);
            }

        }
        // The -3 key, used for part id -1 with no record, is left out of the result.
        for (int i = 0; i < videoMap.size(); i++) {
            VideoDownloadGroup group = videoMap.valueAt(i);
            if (group.videoId != -3) {
                arrayListForAdapter.add(group);
            }
        }
        // Add temp download info to list.
        for (int i = 0; i < cachedInfos.size(); i++) {
            final int id = cachedInfos.keyAt(i);
            if (id <= TEMP_DOWNLOAD_PART_BOUNDARY) {
                DownloadVideoInfo info = cachedInfos.get(id);
                if (info != null) {
                    VideoDownloadGroup group = new VideoDownloadGroup();
                    group.poster = info.poster;
                    group.videoId = info.videoId;
                    group.title = info.title;
                    group.partId = info.partId;
                    group.episodeSize = info.episodeSize;
                    group.createdAt = info.createdAt;
                    group.score = info.score;
                    arrayListForAdapter.add(group);
                }
            }
        }
        // Newest first. Collections.sort is stable, so groups with equal createdAt keep their
        // insertion order.
        Collections.sort(arrayListForAdapter, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                VideoDownloadGroup group1 = (VideoDownloadGroup) (object1);
                VideoDownloadGroup group2 = (VideoDownloadGroup) (object2);
                return group1.createdAt > group2.createdAt ? -1
                        : (group1.createdAt < group2.createdAt ? 1 : 0);
            }

        });

        return arrayListForAdapter;
    }

    /**
     * Linear search returning the first group with the id, or null for a null or empty list or no
     * match.
     */
    public static VideoDownloadGroup findByVideoId(List<VideoDownloadGroup> groups, int videoId) {
        if (groups != null && groups.size() > 0) {
            for (VideoDownloadGroup videoDownloadGroup : groups) {
                if (videoDownloadGroup.videoId == videoId) {
                    return videoDownloadGroup;
                }
            }
        }
        return null;
    }

    /**
     * The context is not used.
     */
    public static DownloadVideoInfoDao getDao(Context _context) {
        if (dao == null) {
            dao = new DownloadVideoInfoDao();
        }
        return dao;
    }

    /**
     * Rebuilds the cache from every stored record, expanding each non-empty snap in place into the
     * image URL template with the small snap size.
     */
    public static void loadCache(Context _context) {
        cachedInfos.clear();
        List<DownloadVideoInfo> infos = getDao(_context).findAll();
        for (DownloadVideoInfo info : infos) {
            if (info.snap != null && !info.snap.equals("")) {
                info.snap = String.format(Locale.US, SNAP_IMG_URL, info.snap, SMALL_SNAP_SIZE);
            }
            cachedInfos.put(info.partId, info);
        }
    }

    /**
     * The delete removes every stored record of the video, while only the cache entry at the
     * group's own partId is evicted.
     */
    public static void removeGroup(Context _context, VideoDownloadGroup group) {
        getDao(_context).deleteBy("videoId", Integer.toString(group.videoId));
        cachedInfos.remove(group.partId);
    }

    /**
     * Null info or context is ignored. The order is: drop a cached placeholder of the same video,
     * insert and cache the new record, then delete the video's stored placeholder rows (partId at
     * or below the boundary).
     */
    public static void saveInfo(final Context _context, DownloadVideoInfo info) {
        if (info == null || _context == null) {
            return;
        }
        final String delete = "videoId=? AND partId<=?";
        final String[] arguments = {
                Integer.toString(info.videoId), Integer.toString(TEMP_DOWNLOAD_PART_BOUNDARY)
        };
        removeTempPart(info);
        getDao(_context).insert(info);
        cacheInfo(info);
        getDao(_context).delete(delete, arguments);
    }

    /**
     * All records are taken to belong to the video of the first one, which decides which
     * placeholder rows and which cached placeholder are removed. The placeholder delete runs in
     * the callback that receives the insert's database.
     */
    public static void saveInfos(final Context _context, final List<DownloadVideoInfo> infos) {
        if (infos == null || infos.size() == 0 || _context == null) {
            return;
        }
        getDao(_context).insert(infos, new BaseDao.InsertionOperation() {

            @Override
            public void operation(SQLiteDatabase database) {
                String delete = "videoId=? AND partId<=?";
                String[] arguments = new String[] {
                        Integer.toString(infos.get(0).videoId),
                        Integer.toString(TEMP_DOWNLOAD_PART_BOUNDARY)
                };
                getDao(_context).delete(database, delete, arguments);
            }
        });
        removeTempPart(infos.get(0));
        for (DownloadVideoInfo info : infos) {
            cacheInfo(info);
        }
    }

    /**
     * Removes at most one cached placeholder of the same video, stopping at the first match.
     */
    private static void removeTempPart(DownloadVideoInfo info) {
        final int size = cachedInfos.size();
        for (int i = 0; i < size; i++) {
            DownloadVideoInfo info2 = cachedInfos.valueAt(i);
            if (info2 != null && info != null && info2.partId < TEMP_DOWNLOAD_PART_BOUNDARY
                    && info2.videoId == info.videoId) {
                cachedInfos.remove(info2.partId);
                break;
            }
        }
    }

    /**
     * Rewrites snap in place before caching, in the same way as loadCache.
     */
    private static void cacheInfo(DownloadVideoInfo info) {
        if (info.snap != null && !info.snap.equals("")) {
            info.snap = String.format(Locale.US, SNAP_IMG_URL, info.snap, SMALL_SNAP_SIZE);
        }
        cachedInfos.put(info.partId, info);
    }

    /**
     * The key is the cached record's videoId; with no record, part id -2 maps to -4, part id -1 to
     * -3, and any other part id to -2. The cache is loaded first if it is empty.
     */
    private static int resolveKeyedVideoId(int partId, Context context, TaskInfo taskInfo) {
        if (cachedInfos.size() <= 0) {
            loadCache(context);
        }

        DownloadVideoInfo info = cachedInfos.get(partId);
        if (info != null) {
            return info.videoId;
        } else {
            if (partId == -1 || partId == -2) {
                if (partId == -2)
                    return -4;
                return -3;
            }
            return -2;
        }
    }

    /**
     * Gives a task the same group key that buildGroups uses.
     */
    public static int resolveVideoId(Context context, TaskInfo taskInfo) {
        int partId = parseVideoId(taskInfo);
        int videoId = resolveKeyedVideoId(partId, context, taskInfo);
        return videoId;
    }

    /**
     * Uses the record's title if there is one; otherwise each special key gets its own fixed
     * label, and any other key uses the task name with its task id prefix stripped.
     */
    private static String resolveTitle(Context context, int partId, int videoId, String taskName) {
        if (cachedInfos.size() <= 0) {
            loadCache(context);
        }
        String title = null;
        DownloadVideoInfo info = cachedInfos.get(partId);
        if (info != null) {
            title = info.title;
        } else if (videoId == -3) {
            title = "\u96f7\u8fbe\u4e0b\u8f7d";
        } else if (videoId == -2) {
            title = "\u5176\u4ed6\u89c6\u9891";
        } else if (videoId == -4) {
            title = "\u79bb\u7ebf\u4e0b\u8f7d";
        } else {
            title = DownloadHelper.stripTaskIdPrefix(taskName);
        }
        return title;
    }

    /**
     * For example, a file name "123_4.mp4" gives 123, and a name whose first part is not a number
     * gives -1.
     */
    private static int parseVideoId(TaskInfo taskInfo) {
        int partId;
        try {

            partId = Integer.parseInt((taskInfo.fileName.split("_"))[0]);
        } catch (Exception e) {
            e.printStackTrace();
            partId = -1;
        }

        return partId;
    }

    /**
     * Returns null when there is no record or its poster prefix is empty; otherwise builds the URL
     * from the prefix and the record's type.
     */
    private static String resolvePoster(int partId, Context context) {
        if (cachedInfos.size() <= 0) {
            loadCache(context);
        }

        DownloadVideoInfo info = cachedInfos.get(partId);
        String posterPrefix = info != null ? info.poster : null;
        String posterUrl = null;
        if (posterPrefix != null && !posterPrefix.equals("")) {
            posterUrl = Movie.getPosterUrl(posterPrefix, info.type);
        }
        return posterUrl;
    }

    /**
     * Picks the entry state with the lowest priority value, starting from 3, which has the highest
     * value (6). The ranking is 1, then 0, 2, 4, any other state, and 3 last. For states 3 and 0
     * the result is 0; an empty group gives 3.
     */
    public int getStatus() {
        int status = 3;
        for (DownloadEntry entry : entries) {
            if (toPriority(entry.task.state) < toPriority(status)) {
                status = entry.task.state;
            }
        }
        return status;
    }

    /**
     * Returns the downloadRate of the last entry in state 1, or 0 if no entry is in that state.
     */
    public int getEpisodeSize() {
        int episodeSize = 0;
        for (DownloadEntry entry : entries) {
            episodeSize = entry.task.state == 1 ? entry.task.downloadRate
                    : episodeSize;
        }
        return episodeSize;
    }

    private int toPriority(int status) {
        switch (status) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * In size mode the percentage is the downloaded share of the total size. For example, 125
     * bytes downloaded out of 250 gives 50. In count mode it is the share of entries in state 3.
     */
    public int getProgress(boolean bySize) {
        int percent = 0;
        if (bySize) {
            long totalSize = 0;
            long downloadedSize = 0;
            long _totalSize, _downloadedSize;
            for (DownloadEntry entry : entries) {
                _downloadedSize = entry.task.downloadedSize;
                downloadedSize += _downloadedSize;
                _totalSize = entry.task.fileSize;
                totalSize += _totalSize;
            }
            // Multiplying before dividing, in long, keeps the precision; a zero total leaves the
            // percentage at 0.
            if (totalSize != 0)
                percent = (int) (downloadedSize * 100 / totalSize);
        } else {
            int finishedSize = 0;
            for (DownloadEntry entry : entries) {
                finishedSize = entry.task.state == 3 ? finishedSize + 1
                        : finishedSize;
            }
            // Integer division truncates, so 2 finished out of 3 gives 66.
            if (entries.size() != 0)
                percent = finishedSize * 100 / entries.size();
        }
        return percent;
    }

    /**
     * Each entry with a record has its stored row deleted by partId, is evicted from the cache and
     * is passed to the removed-part handler. Every listed entry is removed from the group, with or
     * without a record. Always returns false.
     */
    public boolean removeEntries(Context context, List<DownloadEntry> entriesToDelete) {
        for (DownloadEntry entry : entriesToDelete) {
            if (entry != null && entry.info != null) {
                dao.deleteBy("partId",
                        Integer.toString(entry.info.partId));
                cachedInfos.remove(entry.info.partId);
                notifyPartRemoved(context, entry.info);
            }
            entries.remove(entry);
        }
        if (entries.size() == 0 && videoId > 0 && displayType != 0) {
            // Only happens once the group is empty, its videoId is positive and its displayType is
            // not zero.
            int partId = allocateTempPartId(cachedInfos);
            // Keep a placeholder record for the video once all its parts are gone.
            DownloadVideoInfo info = new DownloadVideoInfo(partId, videoId, "", title, type,
                    displayType, productId, 0, 0, "", episodeSize, 0, score, false, "");
            info.poster = poster;
            info.createdAt = createdAt;
            cachedInfos.put(partId, info);
            dao.insert(info);
        }
        return false;
    }

    /**
     * Keys above the boundary never raise maxPartId, so the result is one below the lowest
     * existing placeholder key. With no placeholders this gives -10001; with -10001 present it
     * gives -10002.
     */
    private int allocateTempPartId(SparseArray<DownloadVideoInfo> infos) {
        final int size = infos.size();
        int maxPartId = TEMP_DOWNLOAD_PART_BOUNDARY;
        int minPartId = TEMP_DOWNLOAD_PART_BOUNDARY;
        for (int i = 0; i < size; i++) {
            final int key = infos.keyAt(i);
            if (key <= TEMP_DOWNLOAD_PART_BOUNDARY) {
                if (key > maxPartId) {
                    maxPartId = key;
                }
                if (key < minPartId) {
                    minPartId = key;
                }
            }
        }
        if (maxPartId < TEMP_DOWNLOAD_PART_BOUNDARY) {
            return maxPartId + 1;
        } else {
            return minPartId - 1;
        }
    }

    /**
     * The context is not used; the handler receives the video and part ids.
     */
    private void notifyPartRemoved(Context context, DownloadVideoInfo info) {
        if (info != null)
            new RemovedPartHandler().handle(info.videoId, info.partId);
    }

    /**
     * Pairs a download task with its stored part record, which may be null.
     */
    public static class DownloadEntry {
        public TaskInfo task;

        public DownloadVideoInfo info;

        public DownloadEntry(TaskInfo task, DownloadVideoInfo info) {
            this.task = task;
            this.info = info;
        }
    }

    /**
     * Part ids at or below this value mark placeholder records.
     */
    private static final int TEMP_DOWNLOAD_PART_BOUNDARY = -10000;

    private static final String SNAP_IMG_URL = "http://images.movie.example/submovie_img/%s%s.jpg";

    /**
     * Appended after the snap value when filling the image URL template.
     */
    private static final String SMALL_SNAP_SIZE = "200x150";
}
