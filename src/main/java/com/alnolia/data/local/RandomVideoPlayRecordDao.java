package com.alnolia.data.local;

import android.database.sqlite.SQLiteDatabase;

/**
 * 随机视频播放记录DAO
 * <p>{@link RandomVideoPlayRecord}<p/>
 */
public class RandomVideoPlayRecordDao extends BaseDao<RandomVideoPlayRecord> {

    private static final int MAX_ROW_COUNT = 100;

    public RandomVideoPlayRecordDao() {
        super(RandomVideoPlayRecord.class, MAX_ROW_COUNT);
        // At 100 rows the base class is told not to evict via last(); how overflow is handled then
        // lives in BaseDao.
        super.setUseLastWhenOutMaxCount(false);
    }

    /**
     * 取得随机视频播放记录
     *
     * @param movieId 电影id
     * @return 随机视频播放记录，不存在时为null
     */
    public RandomVideoPlayRecord getRandomPlayRecord(int movieId) {
        // Returns null when the movie has no record.
        return findBy("movie_id", String.valueOf(movieId));
    }

    /**
     * 保存
     *
     * @param movieId 影片id
     * @return 保存实体对象
     */
    public RandomVideoPlayRecord save(int movieId) {
        // Always a new object, so every call inserts another row, even for a movie already stored.
        RandomVideoPlayRecord record = new RandomVideoPlayRecord();
        record.movieId = movieId;
        return save(record, null);
    }

    /**
     * 保存
     *
     * @param record 随机视频播放记录
     * @param db     数据库对象
     * @return 保存后对象信息
     */
    private RandomVideoPlayRecord save(RandomVideoPlayRecord record, SQLiteDatabase db) {
        if (record.isNewRecord()) {
            record.id = insert(record, db);
        } else {
            update(record);
        }
        return record;
    }
}
