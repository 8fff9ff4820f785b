/*
 * Stores user-defined channels, inserting records not yet saved and updating the rest, and lists
 * them oldest update first.
 */
package com.alnolia.data.local;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DefineChannelDao extends BaseDao<DefineChannelInfo> {

    public DefineChannelDao() {
        super(DefineChannelInfo.class);
    }

    /**
     * The argument is ignored; the table class is always DefineChannelInfo.
     */
    public DefineChannelDao(Class<DefineChannelInfo> clazz) {
        super(DefineChannelInfo.class);
    }

    public DefineChannelInfo saveChannel(DefineChannelInfo info) {
        DefineChannelInfo ci = save(info, null);       
        
        return ci;
    }
    
    /**
     * Synchronized so concurrent saves on one instance do not interleave; db is used only for
     * inserts, and after an insert the returned record carries the new id.
     */
    public synchronized DefineChannelInfo save(DefineChannelInfo record,
            SQLiteDatabase db) {
        
        if (record.isNewRecord()) {
            record.id = insert(record, db);
        } else {
            update(record);
        }
        
        return record;
    }
    
    public List<DefineChannelInfo> find() {
        return find(null, null, null, null, "updated_at ASC");
    }

    public int deleteById(long id) {
        return delete(id);
    }
    
    public int deleteByIndex(int index) {
        return deleteBy("index", String.valueOf(index));
    }
}
