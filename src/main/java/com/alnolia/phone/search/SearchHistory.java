/*
 * Local search storage over three DAOs: keywords, the result titles cached under each keyword, and
 * the user's record of submitted searches. Keywords are stored in lower case and count as present
 * for one day after their last update. keyExist deletes expired keywords together with their
 * results. addHistory replaces a keyword's cached titles inside a transaction. Records keep the
 * text as entered and are touched, not duplicated, when repeated.
 */
package com.alnolia.phone.search;

import android.database.Cursor;

import com.alnolia.data.local.SearchKeyword;
import com.alnolia.data.local.SearchKeywordDao;
import com.alnolia.data.local.SearchRecord;
import com.alnolia.data.local.SearchRecordDao;
import com.alnolia.data.local.SearchResult;
import com.alnolia.data.local.SearchResultDao;
import com.alnolia.phone.data.Movie;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SearchHistory {

    private static final long TIME_LIMITS = 3600 * 24 * 1000;// 缓存为一天
    private SearchKeywordDao mSearchKeywordDao = new SearchKeywordDao();
    private SearchResultDao mSearchResultDao = new SearchResultDao();
    private SearchRecordDao mSearchRecordDao = new SearchRecordDao();
    
    /**
     * Exact match on a cached result title; case is not folded here.
     */
    public boolean contentExist(String key) {
        return mSearchResultDao.exist("`content` = ?", new String[]{key});
    }

    public boolean keyExist(String key) {
        boolean ret = false;
        key = key.toLowerCase(Locale.US);
        SearchKeyword sk = mSearchKeywordDao.findByKeyword(key);
        if (sk != null) {
            long curTime = System.currentTimeMillis();
            // Compares the age in milliseconds against 86,400,000. A keyword updated 25 hours ago
            // is removed with its results and reported as absent.
            if (curTime - sk.updatedAt >= TIME_LIMITS) {
                deleteKey(sk);
            } else {
                ret = true;
            }
        }
        return ret;
    }
    
    public boolean recordExist(String key) {
        return mSearchRecordDao.exist("`record` = ?", new String[]{key});
    }

    public void addHistory(String key, List<Movie> list) {

        List<Movie> historys = list;
        key = key.toLowerCase(Locale.US);
        SearchKeyword sk = mSearchKeywordDao.findByKeyword(key);
        mSearchKeywordDao.beginTransaction();
        // An existing keyword is touched; a new one is inserted and given the returned id, which
        // links the results written below.
        if (sk != null) {
            mSearchKeywordDao.touch(sk);
        } else {
            sk = new SearchKeyword();
            sk.keyword = key;
            sk.id = mSearchKeywordDao.insert(sk);
        }
        // Old titles for the keyword are deleted before the new list is written, so results are
        // replaced rather than merged. A null list leaves the existing titles untouched.
        if (!sk.isNewRecord() && historys != null) {
            // 删除已有的记录
            deleteSearchResultByKeyword(sk);
            SearchResult sr = new SearchResult();
            Iterator<Movie> iterator = historys.iterator();
            while (iterator.hasNext()) {
                sr.content = iterator.next().title;
                sr.searchKeywordId = sk.id;
                mSearchResultDao.insert(sr);
            }
        }
        mSearchKeywordDao.setTransactionSuccessful();
        mSearchKeywordDao.endTransaction();
    }
    
    public void addKey(String key) {
        key = key.toLowerCase(Locale.US);
        // keyExist may first delete an expired entry, so a stale key is inserted again as a fresh
        // row.
        if (!keyExist(key)) {
            SearchKeyword sk = new SearchKeyword();
            sk.keyword = key;
            mSearchKeywordDao.insert(sk);
        }
    }
    
    public void addRecord(String key) {
        // Records keep their case, so "Abc" and "abc" are separate rows. A repeated search touches
        // the existing row instead.
        SearchRecord sr = mSearchRecordDao.findByRecord(key);
        if (sr != null) {
            mSearchRecordDao.touch(sr);
        } else {
            sr = new SearchRecord();
            sr.record = key;
            mSearchRecordDao.insert(sr);
        }
    }
    
    public void delRecord() {
        // A null selection deletes every record.
        mSearchRecordDao.delete(null, null);
    }

    public Cursor getHistoryByKey(String key) {
        // Lower-cased to match how keywords are stored. An unknown keyword gives null rather than
        // an empty cursor.
        SearchKeyword sk = mSearchKeywordDao.findByKeyword(key.toLowerCase(Locale.US));
        return sk != null ? mSearchResultDao.query("`search_keyword_id` = ?", new String[]{Long.toString(sk.id)}, null, null, null) : null;
    }
    
    public Cursor getAllHistory() {
        return mSearchResultDao.query(null, null, null, null, null);
    }
    
    public Cursor getAllRecords() {
        // Ordered by updated_at descending, newest first.
        return mSearchRecordDao.query(null, null, null, null, "`updated_at` DESC");
    }

    public void deleteKey(SearchKeyword key) {
        // Cached results are removed first, then the keyword row itself.
        deleteSearchResultByKeyword(key);
        mSearchKeywordDao.delete(key.id);
    }
    
    private void deleteSearchResultByKeyword(SearchKeyword sk) {
        // 删除已有的记录
        mSearchResultDao.deleteBy("search_keyword_id", Long.toString(sk.id));
    }
}
