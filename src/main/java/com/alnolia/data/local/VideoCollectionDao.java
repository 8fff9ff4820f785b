/*
 * Stores favourited videos and joins them with play progress. Each instance owns a PlayRecordDao,
 * and both findAllWithPlayRecord methods walk the collections ordered by update time, copying the
 * matching play record's updatedAt, position and duration onto each item. getVideoCollection
 * returns an unsaved placeholder when the movie is not favourited. saveCloudCollectionRecord saves
 * cloud data with the base update-insert-time setting off and, unlike
 * PlayRecordDao.saveOnlinePlayRecord, does no timestamp comparison.
 */
package com.alnolia.data.local;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class VideoCollectionDao extends BaseDao<VideoCollection> {

    /**
     * Built together with this DAO, so its cap uses PlayRecordDao.OfflinePlayRecordCount as it
     * stands at that moment.
     */
    private PlayRecordDao playRecordDao = new PlayRecordDao();

    private static final int MAX_ROW_COUNT = 20;

    public static int OfflineCollectionRecordCount = 0;

    public VideoCollectionDao() {
        super(VideoCollection.class, MAX_ROW_COUNT);
    }

    /**
     * 从收藏中取得影片信息
     *
     * @param movieId 电影id
     * @return 影片收藏
     */
    public VideoCollection getVideoCollection(int movieId) {
        VideoCollection vc = findByMovieId(movieId);
        if (vc == null) {
            vc = new VideoCollection();
            vc.movieId = movieId;
        }
        return vc;
    }

    /**
     * 保存
     *
     * @param videoCollection 视频收藏
     * @return 保存实体对象
     */
    public VideoCollection save(VideoCollection videoCollection) {
        return save(videoCollection, null);
    }

    /**
     * 根据movieId删除记录
     *
     * @param movieId 影片id
     */
    public void deleteByMovieId(long movieId) {
        deleteBy("movie_id", String.valueOf(movieId));
    }

    /**
     * findByMovieId
     *
     * @param movieId movieId
     * @return 实体对象
     */
    public VideoCollection findByMovieId(int movieId) {
        return findBy("movie_id", Integer.toString(movieId));
    }

    /**
     * 删除所有收藏中在线视频
     */
    public void deleteAllOnline() {
        deleteBy("isonline", String.valueOf(1));
    }

    public List<VideoCollection> findAllWithPlayRecord() {
        // Runs one play-record query per collection; items with no play record keep whatever
        // progress fields they already had.
        List<VideoCollection> list = findAllOrderByUpdatedAt();
        for (VideoCollection collection : list) {
            PlayRecord record = playRecordDao.findBy("movie_id",
                    Integer.toString(collection.movieId));
            if (record != null) {
                collection.lastPlayTime = record.updatedAt;
                collection.position = record.position;
                collection.duration = record.duration;
            }
        }
        return list;
    }

    public List<VideoCollection> findAllWithPlayRecord(int isOnline) {
        List<VideoCollection> list = findAllOrderByUpdatedAt();
        String[] fieldArray = {"movie_id", "isOnline"};
        for (VideoCollection collection : list) {
            String[] valueArray = {Integer.toString(collection.movieId), String.valueOf(isOnline)};
            // Same join, but limited to play records with the given online flag, through
            // PlayRecordDao's array findBy, which keeps only the first match.
            PlayRecord record = playRecordDao.findBy(fieldArray, valueArray);
            if (record != null) {
                collection.lastPlayTime = record.updatedAt;
                collection.position = record.position;
                collection.duration = record.duration;
            }
        }
        return list;
    }

    public VideoCollection save(VideoCollection videoCollection, SQLiteDatabase db) {
        if (videoCollection.isNewRecord()) {
            // New collections are inserted through db and keep the returned id, so saving the same
            // object again updates it.
            videoCollection.id = insert(videoCollection, db);
        } else {
            update(videoCollection);
        }
        return videoCollection;
    }

    public int getOfflineRecordCount() {
        int ret = 0;
        List<VideoCollection> list = findListBy("isonline", "0");
        if (list != null) {
            ret = list.size();
        }
        return ret;
    }

    public VideoCollection saveCloudCollectionRecord(VideoCollection collection) {
        // Turns off the base update-insert-time setting before saving; nothing here turns it back
        // on.
        setUpdateInsertTime(false);
        VideoCollection ret = null;
        ret = save(collection);
        return ret;
    }
}
