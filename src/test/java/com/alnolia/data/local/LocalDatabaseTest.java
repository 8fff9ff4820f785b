/*
 * Exercises the local database through its DAOs under Robolectric, with init and fini of the
 * shared KankanDatabaseHelper around every test. The tests check that every table exists with the
 * base columns, that play records and collections survive a save, find, update and delete cycle,
 * that cloud collections stay capped at the twenty newest rows, and that search records are
 * trimmed to six with a touched record kept.
 */
package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A plain Application runs these, so the app's start-up (it opens the same database on a thread of its own) does not race the test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalDatabaseTest {

    @Before
    public void setUp() {
        KankanDatabaseHelper.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        KankanDatabaseHelper.fini();
    }

    @Test
    public void initCreatesEveryTableWithBaseColumns() {
        SQLiteDatabase db = KankanDatabaseHelper.getInstance().getReadableDatabase();
        List<String> tables = new ArrayList<String>();
        // Reads the table names from sqlite_master; the bound type argument leaves out indexes,
        // views and triggers.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        // Each assertion carries the table name as its message, so a failure says which table is
        // absent.
        for (String table : new String[]{"play_records", "local_play_records", "video_collections",
                "video_follows", "download_video_infos", "local_videos", "search_keywords",
                "search_results", "search_records", "caption_list_records", "comment_records",
                "crash_infos", "define_channel_infos", "download_ad_infos", "offline_ad_infos",
                "kuai_chuan_videos", "random_videos", "random_video_play_records"}) {
            assertTrue(table, tables.contains(table));
        }
        // Selecting the base columns by name fails with an SQL error if any is absent; index is
        // quoted with backticks because it is an SQL keyword. The count of zero shows init creates
        // the schema without any rows.
        c = db.rawQuery("SELECT _id, created_at, updated_at, movie_id, `index`, part_index FROM play_records", null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void playRecordIsSavedFoundUpdatedAndDeleted() {
        PlayRecordDao dao = new PlayRecordDao();
        // For keys with no stored row this returns a new, unsaved record rather than null, which
        // is what lets the test fill it in and save it.
        PlayRecord record = dao.getPlayRecord(19572, 2, 0);
        assertTrue(record.isNewRecord());
        record.name = "Movie";
        record.position = 600;
        record.duration = 5400;
        dao.save(record);
        // After save the record counts as stored, and the lookup below must return a row carrying
        // the same id.
        assertFalse(record.isNewRecord());

        PlayRecord found = dao.getPlayRecord(19572, 2, 0);
        assertEquals(record.id, found.id);
        assertEquals(600, found.position);
        // subName was never set yet reads back non-null, and save has stamped updatedAt with a
        // positive time.
        assertEquals("", found.subName);
        assertTrue(found.updatedAt > 0);

        found.position = 1200;
        // Saving a record that was found updates its row instead of adding one, so findByMovieId's
        // first entry shows 1200 rather than 600.
        dao.save(found);
        assertEquals(1200, dao.findByMovieId(19572).get(0).position);
        // another episode of the same movie starts from the beginning
        assertEquals(0, dao.getPlayRecord(19572, 3, 0).position);

        dao.deleteByMovieId(19572);
        // After the delete the same keys once more yield a new record, not the deleted one.
        assertTrue(dao.getPlayRecord(19572, 2, 0).isNewRecord());
    }

    @Test
    public void collectionIsSavedWithItsPlayProgressAndDeleted() {
        VideoCollectionDao dao = new VideoCollectionDao();
        VideoCollection collection = dao.getVideoCollection(84705);
        assertTrue(collection.isNewRecord());
        collection.name = "Series";
        collection.poster = "http://img.example/p.jpg";
        dao.save(collection);
        assertFalse(dao.getVideoCollection(84705).isNewRecord());

        // Only movieId, position and duration are set; the movieId 84705 matches the collection,
        // so findAllWithPlayRecord can join position 300 and duration 2700 onto it.
        PlayRecord record = new PlayRecord();
        record.movieId = 84705;
        record.position = 300;
        record.duration = 2700;
        new PlayRecordDao().save(record);
        VideoCollection listed = dao.findAllWithPlayRecord().get(0);
        assertEquals("Series", listed.name);
        assertEquals(300, listed.position);
        assertEquals(2700, listed.duration);

        listed.name = "Series 2";
        // Saving the joined object must update the existing collection row, which findByMovieId
        // then reads back with the new name.
        dao.save(listed);
        assertEquals("Series 2", dao.findByMovieId(84705).name);

        dao.deleteByMovieId(84705);
        // Unlike getVideoCollection, findByMovieId returns null when no row exists.
        assertNull(dao.findByMovieId(84705));
    }

    @Test
    public void cloudCollectionsKeepTheTwentyNewest() {
        VideoCollectionDao dao = new VideoCollectionDao();
        // Twenty-one records with updatedAt rising from 1000 to 21000 make movie 1 the oldest;
        // after the twenty-first save the count stays at 20 and movie 1 is gone. Ordered newest
        // first, index 0 is movie 21 and index 19, the last, is movie 2.
        for (int movieId = 1; movieId <= 21; movieId++) {
            VideoCollection collection = new VideoCollection();
            collection.movieId = movieId;
            collection.updatedAt = movieId * 1000L;
            dao.saveCloudCollectionRecord(collection);
        }
        assertEquals(20, dao.getRowCount());
        assertNull(dao.findByMovieId(1));
        List<VideoCollection> all = dao.findAllOrderByUpdatedAt();
        assertEquals(21, all.get(0).movieId);
        assertEquals(2, all.get(19).movieId);
    }

    @Test
    public void touchedSearchRecordOutlivesOlderOnes() {
        SearchRecordDao dao = new SearchRecordDao();
        // With this off, the updatedAt values set below, 1000 to 6000, decide which record is
        // oldest.
        dao.setUpdateInsertTime(false);
        for (int i = 1; i <= 6; i++) {
            SearchRecord record = new SearchRecord();
            record.record = "key" + i;
            record.updatedAt = i * 1000L;
            dao.insert(record);
        }
        // Touching key1 makes it the newest, so when key7 pushes the count past six, key2, now the
        // oldest, is removed, and key1 sorts first by updated_at descending.
        dao.touch(dao.findByRecord("key1"));
        SearchRecord seventh = new SearchRecord();
        seventh.record = "key7";
        seventh.updatedAt = 7000L;
        dao.insert(seventh);

        assertEquals(6, dao.getRowCount());
        assertNull(dao.findByRecord("key2"));
        Cursor c = dao.query(null, null, null, null, "`updated_at` DESC");
        assertTrue(c.moveToFirst());
        assertEquals("key1", c.getString(c.getColumnIndex("record")));
        c.close();
    }
}
