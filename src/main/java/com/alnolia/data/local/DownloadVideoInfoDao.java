/*
 * Adds a batch insert for download rows that passes a null database and the given operation to the
 * base class.
 */
package com.alnolia.data.local;

import java.util.List;

public class DownloadVideoInfoDao extends BaseDao<DownloadVideoInfo> {

    public DownloadVideoInfoDao() {
        super(DownloadVideoInfo.class);
    }

    public void insert(List<DownloadVideoInfo> records, InsertionOperation operation) {
        insert(records, null, operation);
    }
}
