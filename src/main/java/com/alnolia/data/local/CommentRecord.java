/*
 * Holds one comment as a database row; every annotated column is NOT NULL, with subject_id stored
 * as an integer and the others as text.
 */
package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

public class CommentRecord extends BaseInfo {
	@DbField(isNull = false, type = DataType.TEXT)
	public String userid;
	@DbField(isNull = false, type = DataType.TEXT)
	public String nickname;
	@DbField(isNull = false, type = DataType.TEXT)
	public String content;
	@DbField(isNull = false, type = DataType.INTEGER)
	public int subject_id;
	@DbField(isNull = false, type = DataType.TEXT)
	public String subject_type;
}
