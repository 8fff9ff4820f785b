/*
 * Reads, saves and deletes local play positions by file path.
 */
package com.alnolia.data.local;

import android.database.sqlite.SQLiteDatabase;

public class LocalPlayRecordDao extends BaseDao<LocalPlayRecord> {
    public LocalPlayRecordDao() {
        super(LocalPlayRecord.class);
    }
    
    public LocalPlayRecord findByPath(String path) {
        LocalPlayRecord cur = findBy("path", path);
        return cur;
    }

    /**
     * 获取本地视频播放记录
     * @param path
     * @return
     */
    public LocalPlayRecord getLocalPlayRecord(String path) {
        // When no row exists, a fresh unsaved record with this path and zero position and duration
        // is returned, so callers always get a non-null result; name stays unset.
        LocalPlayRecord res = findByPath(path);
        if (res == null) {
            res = new LocalPlayRecord();
            res.duration = 0;
            res.position = 0;
            res.path = path;
        }

        return res;
    }
    
    public LocalPlayRecord save(LocalPlayRecord record) {
        return save(record, null);
    }

    public LocalPlayRecord save(LocalPlayRecord record, SQLiteDatabase db) {
        // isNewRecord chooses between insert, which receives db and sets the id, and update, which
        // does not use db.
        if (record.isNewRecord()) {
            record.id = insert(record, db);
        } else {
            update(record);
        }

        return record;
    }

    /**
     * 删除指定地址的播放记录
     * @param path
     */
    public void deleteByPath(String path) {
        deleteBy("path", path);
    }
}
