/*
 * Data access for comment rows; one constructor also hands a version number to the base class.
 */
package com.alnolia.data.local;

public class CommentRecordDao extends BaseDao<CommentRecord> {

	public CommentRecordDao() {
		super(CommentRecord.class);
	}

	public CommentRecordDao(int dbVersion) {
		super(CommentRecord.class, dbVersion);
	}
}
