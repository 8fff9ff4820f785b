/*
 * Reads and writes PlayRecord rows by movie, episode index, part index and online flag, and builds
 * unsaved placeholder records when nothing matches so callers get an object back. Lookups go
 * through the overridden findBy, which keeps only the first row. The public static
 * OfflinePlayRecordCount is shared state: the constructor adds it to the row cap it passes to the
 * base DAO, and last() reads it to decide which record counts as oldest.
 */
package com.alnolia.data.local;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * 播放记录DB操作类
 *
 * @see PlayRecord
 */
public class PlayRecordDao extends BaseDao<PlayRecord> {

    private static final int MAX_ROW_COUNT = 20;

    /**
     * Read when each DAO is constructed, so a change only affects instances built afterwards (a
     * value of 5 makes them pass 25); last() reads the current value on every call.
     */
    public static int OfflinePlayRecordCount = 0;

    public PlayRecordDao() {
        super(PlayRecord.class, OfflinePlayRecordCount + MAX_ROW_COUNT);
    }

    /**
     * 判断播放纪录是否存在
     *
     * @param movieId 电影id
     * @return true or false
     */
    public boolean exist(int movieId) {
        List<PlayRecord> list = findByMovieId(movieId);
        return list != null && !list.isEmpty();
    }

    /**
     * 取得影片播放纪录
     *
     * @param movieId 电影id
     * @return 影片播放纪录
     */
    public List<PlayRecord> getPlayRecord(int movieId) {
        // Rows come newest first by updated_at. When there are none, the list holds a single
        // unsaved record with only movieId set, so callers can read element 0 without a size
        // check.
        List<PlayRecord> list = findByMovieId(movieId);
        if (list.isEmpty()) {
            PlayRecord pr = new PlayRecord();
            pr.movieId = movieId;
            list.add(pr);
        }
        return list;
    }

    /**
     * 取得影片播放纪录
     *
     * @param movieId 电影id
     * @return 影片播放纪录
     */
    public PlayRecord getPlayRecord(int movieId, int index, int partIndex) {
        // Exact match on movie, episode and part; when none is found, a fresh record with that
        // movieId is built and given the index and partIndex below.
        PlayRecord pr = findBy(new String[]{"movie_id", "index", "part_index"},
                new String[]{Integer.toString(movieId), Integer.toString(index),
                        Integer.toString(partIndex)}
        );
        if (pr == null) {
            pr = new PlayRecord();
            pr.movieId = movieId;
        }
        if (pr.isNewRecord()) {
            pr.index = index;
        } else if (pr.index != index) {
            // A stored record whose episode differs from the requested one restarts at position 0;
            // the part check below does the same when the part changes.
            pr.index = index;
            pr.position = 0;
        }
        if (pr.isNewRecord()) {
            pr.partIndex = partIndex;
        } else if (pr.partIndex != partIndex) {
            pr.partIndex = partIndex;
            pr.position = 0;
        }
        return pr;
    }

    /**
     * 保存
     *
     * @param record 播放记录
     * @return 保存实体对象
     */
    public PlayRecord save(PlayRecord record) {
        return save(record, null);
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
     * 根据movieId查找，按照更新时间降序排列
     *
     * @param movieId movieId
     * @return 结果集合
     */
    public List<PlayRecord> findByMovieId(int movieId) {
        return find("movie_id=?", new String[]{Integer.toString(movieId)}, null, null,
                "`updated_at` DESC");
    }

    /**
     * 获取按movie_id分组后的记录条数
     */
    @Override
    public int getRowCount() {
        // Groups by movie_id, so the result counts distinct movies: three rows for one movie and
        // two for another give 2. If find returns null, the ungrouped base count is used.
        List<PlayRecord> list = find(null, null, "movie_id", null, null);
        return list == null ? super.getRowCount() : list.size();
    }

    @Override
    public int getRowCount(SQLiteDatabase db) {
        List<PlayRecord> list = find(null, null, "movie_id", null, null);
        return list == null ? super.getRowCount(db) : list.size();
    }

    /**
     * 保存
     *
     * @param record 播放记录
     * @param db     数据库对象
     * @return 保存后对象信息
     */
    public PlayRecord save(PlayRecord record, SQLiteDatabase db) {
        // New records are inserted through db and get the returned id written back, so a later
        // save of the same object takes the update path.
        if (record.isNewRecord()) {
            record.id = insert(record, db);
        } else {
            update(record);
        }
        return record;
    }

    /**
     * findBy
     *
     * @param fields 字段
     * @param args   参数
     * @return 实体对象
     */
    @Override
    public PlayRecord findBy(String[] fields, String[] args) {
        PlayRecord result = null;
        StringBuilder selection = new StringBuilder();
        // Fields and args must pair up; if their lengths differ, no query runs and null is
        // returned.
        if (fields.length == args.length) {
            for (int i = 0; i < fields.length; i++) {
                // Names are wrapped in backquotes so a column called index, an SQL keyword, can
                // appear; fields movie_id and index yield `movie_id` = ? AND `index` = ? .
                addByColumnName(selection, fields[i]);
                if (i != fields.length - 1) {
                    selection.append(" = ? AND ");
                } else {
                    selection.append(" = ? ");
                }
            }
            List<PlayRecord> list = find(selection.toString(), args, null, null, null);
            result = (list == null || list.isEmpty()) ? null : list.get(0);
        }
        return result;
    }

    private StringBuilder addByColumnName(StringBuilder value, String name) {
        value.append("`").append(name).append("`");
        return value;
    }

    /**
     * 取在线视频播放纪录
     *
     * @param isOnline 是否是在线视频的播放纪录
     */
    public PlayRecord getPlayRecordByIsOnline(int movieId, int isOnline, int index, int partIndex) {
        PlayRecord pr = findBy(
                new String[]{"movie_id", "isOnline", "index", "part_index"},
                new String[]{Integer.toString(movieId), String.valueOf(isOnline),
                        Integer.toString(index), Integer.toString(partIndex)}
        );
        // When nothing matches, the new record carries all four lookup values, so saving it
        // creates the matching row.
        if (pr == null) {
            pr = new PlayRecord();
            pr.movieId = movieId;
            pr.isOnline = isOnline;
            pr.index = index;
            pr.partIndex = partIndex;
        }
        return pr;
    }

    public void delete(int movieId, int isOnline) {
        delete("movie_id=? and isOnline=?",
                new String[]{String.valueOf(movieId), String.valueOf(isOnline)});
    }

    /**
     * 取得最早的一条纪录，有离线记录时只在在线视频纪录中取
     */
    @Override
    public PlayRecord last() {
        PlayRecord ret = null;
        // With offline records present, the oldest online record by updated_at is chosen so local
        // ones are passed over, and null is returned if there is no online record; otherwise the
        // base DAO decides.
        if (OfflinePlayRecordCount != 0) {
            List<PlayRecord> list = find("isOnline=?", new String[]{"1"}, null, null,
                    "`updated_at` ASC");
            if (!list.isEmpty()) {
                ret = list.get(0);
            } else {
                ret = null;
            }
        } else {
            ret = super.last();
        }
        return ret;
    }

    /**
     * 删除所有在线视频播放纪录
     */
    public void deleteAllOnline() {
        deleteBy("isonline", String.valueOf(1));
    }

    public void deleteAll() {
        delete("", null);
    }


    public int getOfflineRecordCount() {
        int ret = 0;
        // Counts every row with isonline 0, without grouping by movie as getRowCount does; a null
        // lookup gives 0.
        List<PlayRecord> list = findListBy("isonline", "0");
        if (list != null) {
            ret = list.size();
        }
        return ret;
    }

    /**
     * 同步云端保存的播放纪录时，需调用此保存方法而不是save()， 此方法会比较时间戳，本地纪录比较新，则沿用本地的播放位置和时间戳
     */
    public PlayRecord saveOnlinePlayRecord(PlayRecord record) {
        PlayRecord ret = null;
        // Turns off the base update-insert-time setting before any save; nothing in this method
        // turns it back on.
        setUpdateInsertTime(false);

        PlayRecord dbItem = findBy(
                new String[]{"movie_id", "isOnline", "index", "part_index"},
                new String[]{Integer.toString(record.movieId), String.valueOf(0),
                        Integer.toString(record.index), Integer.toString(record.partIndex)}
        );

        if (dbItem == null) {//云端数据插入本地
            ret = save(record);
        } else if (dbItem.updatedAt > record.updatedAt) {//本地数据较新
            record.position = dbItem.position;
            record.updatedAt = dbItem.updatedAt;
            ret = save(record);
        } else {//云端数据较新，直接保存
            ret = save(record);
        }
        return ret;
    }
}
