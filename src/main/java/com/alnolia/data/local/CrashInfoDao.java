/*
 * Data access for crash report rows, using only the base class operations.
 */
package com.alnolia.data.local;

public class CrashInfoDao extends BaseDao<CrashInfo> {

    public CrashInfoDao() {
        super(CrashInfo.class);
    }
}
