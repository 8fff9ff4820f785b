/*
 * Stores search-history rows, passing a cap of 6 to the base DAO along with the entity class, and
 * finds a row by its exact text.
 */
package com.alnolia.data.local;

public class SearchRecordDao extends BaseDao<SearchRecord> {

    private static final int MAX_COUNT = 6;

    public SearchRecordDao() {
        super(SearchRecord.class, MAX_COUNT);
    }

    /**
     * 通过记录找记录
     *
     * @param record 记录
     * @return SearchRecord
     */
    public SearchRecord findByRecord(String record) {
        return findBy("record", record);
    }
}
