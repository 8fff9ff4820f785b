/*
 * Owns the single SQLite helper for the app's local tables and builds their schema from annotated
 * record classes. init registers every table class and only then creates the helper, because
 * onCreate and onUpgrade read the registered list when the database is first opened. Each CREATE
 * statement is assembled by reflection from the DbField annotations. An upgrade drops legacy
 * tables, adds missing columns, then creates any table still absent. getInstance returns null
 * until init has run and again after fini.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.data.local.DbField.DataType;
import com.alnolia.util.StringUtils2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class KankanDatabaseHelper extends SQLiteOpenHelper {

    private static final String                     DATABASE_NAME    = "kankan.db";

    /**
     * When a stored database has a lower version, SQLiteOpenHelper calls onUpgrade with both
     * numbers on the next open.
     */
    private static final int                        DATABASE_VERSION = 32;

    /**
     * Static and shared by all instances; tables are created in the order they are registered.
     */
    private static List<Class<? extends BaseInfo>> mTables          = new ArrayList<Class<? extends BaseInfo>>();

    private static KankanDatabaseHelper             sInstance        = null;

    public static void init(Context context) {
        // Checked only when assertions are enabled; a second init keeps the same list, because
        // registration skips duplicates, but builds a new helper.
        assert (sInstance == null);
        registerDatabaseTable(CrashInfo.class);
        registerDatabaseTable(PlayRecord.class);
        registerDatabaseTable(LocalPlayRecord.class);
        registerDatabaseTable(SearchKeyword.class);
        registerDatabaseTable(SearchResult.class);
        registerDatabaseTable(SearchRecord.class);
        registerDatabaseTable(LocalVideo.class);
        registerDatabaseTable(DownloadVideoInfo.class);
        registerDatabaseTable(VideoCollection.class);
        registerDatabaseTable(DefineChannelInfo.class); // 自定义频道表
        registerDatabaseTable(VideoFollow.class);
        registerDatabaseTable(DownloadAdInfo.class); // 下载广告

        registerDatabaseTable(OfflineAdInfo.class);//推广
        registerDatabaseTable(KuaiChuanVideo.class); //快传视频
        registerDatabaseTable(CaptionListRecord.class);//远程播放字幕
        registerDatabaseTable(RandomVideo.class);//随便看看
        registerDatabaseTable(RandomVideoPlayRecord.class);//随便看看播放记录
       
        registerDatabaseTable(CommentRecord.class);
        sInstance = new KankanDatabaseHelper(context);
    }

    public static void fini() {
        // Goes through the overridden close, which also empties the search tables.
        sInstance.close();
        sInstance = null;
    }

    public static KankanDatabaseHelper getInstance() {
        return sInstance;
    }

    /**
     * Before the database closes, the SearchKeyword and SearchResult tables are dropped and
     * recreated, so their rows are cleared on every close.
     */
    @Override
    public void close() {
        SQLiteDatabase db = getWritableDatabase();
        dropTable(db, SearchKeyword.class);
        dropTable(db, SearchResult.class);
        createTable(db, SearchKeyword.class);
        createTable(db, SearchResult.class);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops, column additions and table creations are committed together, and only once
        // setTransactionSuccessful has run.
        db.beginTransaction();
        
		// Stores at version 20 or older lose these legacy tables outright; their data is not
		// carried over.
		if (oldVersion <= 20) {
			dropTable(db, "play_record");
			dropTable(db, "normal_wifi_record");
			dropTable(db, "local_play_record");
			dropTable(db, "hot_recommend_record");
			dropTable(db, "crash");

			dropTable(db, "local_xv_play_record");
			dropTable(db, "local_lan_video_play_record");

			dropTable(db, "local_download_task_info_record");
			dropTable(db, "report_record");
			dropTable(db, "video_collection");
			dropTable(db, "define_channel_info");
		}
		
        // These run on every upgrade, whatever the old version; where the column already exists
        // SQLite rejects the statement and execAlterSQL discards the error.
        execAlterSQL(db, "alter table play_records add isonline INTEGER DEFAULT 0 ");
        execAlterSQL(db, "alter table play_records add subname text DEFAULT '' ");
        execAlterSQL(db, "alter table play_records add devicename text DEFAULT '手机' ");
        execAlterSQL(db, "alter table play_records add photo_gallery text DEFAULT '' ");
        execAlterSQL(db, "alter table play_records add subid INTEGER DEFAULT -1 ");
        
        execAlterSQL(db, "alter table download_video_infos add score REAL");
        execAlterSQL(db, "alter table download_video_infos add isOnSdCard INTEGER DEFAULT 0");
        execAlterSQL(db, "alter table local_videos add status INTEGER DEFAULT 1");
        execAlterSQL(db, "alter table caption_list_records add isSelected INTEGER DEFAULT 0 ");
        
        // Example: an upgrade from 24 runs this block, while one from 25 or later skips it and
        // tries only the unconditional alters above.
        if (oldVersion < 25) {
        	execAlterSQL(db, "alter table play_records add device_type text DEFAULT 'phone' ");
        	execAlterSQL(db, "alter table play_records add update_str text DEFAULT '' ");
        	execAlterSQL(db, "alter table play_records add notified INTEGER DEFAULT 0 ");
        	execAlterSQL(db, "alter table video_collections add isonline INTEGER DEFAULT 0 ");
        	// index is an SQL keyword, so it is quoted with backticks here.
        	execAlterSQL(db, "alter table video_collections add `index` INTEGER DEFAULT 0 ");
        	execAlterSQL(db, "alter table video_collections add subid INTEGER DEFAULT -1 ");
        	execAlterSQL(db, "alter table video_collections add subname text DEFAULT '' ");
        	execAlterSQL(db, "alter table video_collections add devicename text DEFAULT '手机' ");
        	execAlterSQL(db, "alter table video_collections add photo_gallery text DEFAULT '' ");
        	execAlterSQL(db, "alter table video_collections add viewtype text DEFAULT '' ");
        	execAlterSQL(db, "alter table video_collections add device_type text DEFAULT 'phone' ");
        	execAlterSQL(db, "alter table video_collections add update_str text DEFAULT '' ");
        	execAlterSQL(db, "alter table video_collections add notified INTEGER DEFAULT 0 ");
        	
        }
        
        // CREATE TABLE IF NOT EXISTS restores any dropped or newly registered table and leaves
        // existing ones alone.
        createTables(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Swallows every exception so that a failing ALTER, such as adding a column that is already
     * present, does not abort the upgrade.
     */
    private void execAlterSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * Ignores a class already in the list, so each table is created once.
     */
    private static void registerDatabaseTable(Class<? extends BaseInfo> table) {
        if (!mTables.contains(table)) {
            mTables.add(table);
        }
    }

    private KankanDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private void dropTable(SQLiteDatabase db, Class<? extends BaseInfo> table) {
        dropTable(db, BaseInfo.getTableName(table));
    }

    private void dropTable(SQLiteDatabase db, String table) {
        try {
            // IF EXISTS makes dropping an absent table a no-op; other SQL errors are only printed.
            db.execSQL("DROP TABLE IF EXISTS " + table);
        } catch (SQLException e) {
            e.printStackTrace();
        } 
    }

    private void createTable(SQLiteDatabase db, Class<? extends BaseInfo> table) {
        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append("CREATE TABLE IF NOT EXISTS " + BaseInfo.getTableName(table) + " ( ");
        // getFields returns only public fields, inherited ones included, in no guaranteed order;
        // unannotated ones such as label or videoSize are skipped below.
        Field[] fields = table.getFields();
        if (fields != null && fields.length > 0) {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (field != null) {
                    DbField dbField = field.getAnnotation(DbField.class);
                    if (dbField != null) {
                        String mColumeName = dbField.name();
                        DataType mType = dbField.type();
                        // A blank name falls back to the field name, so the sendType and
                        // downloadUrl fields become the columns sendType and download_url.
                        if (StringUtils2.isBlank(mColumeName)) {
                            mColumeName = field.getName();
                        }
                        sbBuffer.append("`" + mColumeName + "` " + mType.toString() + " ");
                        // Example: DownloadAdInfo.downloadId, with isNull false and type TEXT,
                        // adds `download_id` TEXT NOT NULL followed by a comma.
                        if (!dbField.isNull())
                            sbBuffer.append("NOT NULL ");
                        if (dbField.isPrimaryKey())
                            sbBuffer.append("PRIMARY KEY ");
                        if (dbField.isAutoIncrement())
                            sbBuffer.append("autoincrement");
                        sbBuffer.append(",");
                    }
                }
            }
        }
        // Removes the comma left after the last column before the parenthesis is closed.
        sbBuffer.deleteCharAt(sbBuffer.length() - 1);
        sbBuffer.append(" )");
        db.execSQL(sbBuffer.toString());
    }

    private void createTables(SQLiteDatabase db) {
        for (Class<? extends BaseInfo> table : mTables) {
            createTable(db, table);
        }
    }
}
