package com.alnolia.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alnolia.util.StringUtils2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * DB操作基类
 *
 * <p>按实体类带{@link DbField}的public字段与表列互相映射，使用{@link KankanDatabaseHelper}的数据库。
 * 指定了最大行数时，插入后超出的记录会被删除。
 *
 * @see BaseInfo
 */
public class BaseDao<T extends BaseInfo> {

    /**
     * 批量插入时，在同一事务中执行的附加操作
     */
    public interface InsertionOperation {
        void operation(SQLiteDatabase db);
    }

    private static final String ID = "_id";

    private static final String UPDATED_AT = "updated_at";

    private final Class<T> mClazz;

    private final String mTableName;

    private final List<Field> mFields = new ArrayList<Field>();

    /** 最大行数，0为不限 */
    private final int mMaxRowCount;

    /** 超出最大行数时删除last()返回的记录，否则直接删除最旧的超出部分 */
    private boolean mUseLastWhenOutMaxCount = true;

    /** 插入和更新时是否写入当前时间 */
    private boolean mUpdateInsertTime = true;

    public BaseDao(Class<T> clazz) {
        this(clazz, 0);
    }

    public BaseDao(Class<T> clazz, int maxRowCount) {
        mClazz = clazz;
        mTableName = BaseInfo.getTableName(clazz);
        mMaxRowCount = maxRowCount;
        for (Field field : clazz.getFields()) {
            if (field.getAnnotation(DbField.class) != null) {
                mFields.add(field);
            }
        }
    }

    public void setUseLastWhenOutMaxCount(boolean useLast) {
        mUseLastWhenOutMaxCount = useLast;
    }

    public void setUpdateInsertTime(boolean updateInsertTime) {
        mUpdateInsertTime = updateInsertTime;
    }

    protected SQLiteDatabase getDatabase() {
        return KankanDatabaseHelper.getInstance().getWritableDatabase();
    }

    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }

    public Cursor query(String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        return getDatabase().query(mTableName, null, selection, selectionArgs, groupBy, having,
                orderBy);
    }

    public List<T> find(String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        return toList(query(selection, selectionArgs, groupBy, having, orderBy));
    }

    public List<T> findAll() {
        return find(null, null, null, null, null);
    }

    /**
     * 按更新时间降序
     */
    public List<T> findAllOrderByUpdatedAt() {
        return find(null, null, null, null, "`" + UPDATED_AT + "` DESC");
    }

    public T findBy(String field, String value) {
        return findBy(new String[]{field}, new String[]{value});
    }

    public T findBy(String[] fields, String[] values) {
        List<T> list = find(whereEquals(fields), values, null, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> findListBy(String field, String value) {
        return find(whereEquals(new String[]{field}), new String[]{value}, null, null, null);
    }

    public boolean exist(String selection, String[] selectionArgs) {
        return DatabaseUtils.queryNumEntries(getDatabase(), mTableName, selection, selectionArgs) > 0;
    }

    /**
     * 最早更新的一条记录，超出最大行数时删除它
     */
    public T last() {
        List<T> list = toList(getDatabase().query(mTableName, null, null, null, null, null,
                "`" + UPDATED_AT + "` ASC", "1"));
        return list.isEmpty() ? null : list.get(0);
    }

    public int getRowCount() {
        return getRowCount(getDatabase());
    }

    public int getRowCount(SQLiteDatabase db) {
        return (int) DatabaseUtils.queryNumEntries(db == null ? getDatabase() : db, mTableName);
    }

    public long insert(T record) {
        return insert(record, null);
    }

    /**
     * 插入记录，返回新记录的id（失败为-1）
     *
     * @param db 为null时使用默认数据库
     */
    public long insert(T record, SQLiteDatabase db) {
        if (db == null) {
            db = getDatabase();
        }
        long now = System.currentTimeMillis();
        if (record.createdAt <= 0) {
            record.createdAt = now;
        }
        if (mUpdateInsertTime || record.updatedAt <= 0) {
            record.updatedAt = now;
        }
        long id = db.insert(mTableName, null, toContentValues(record));
        if (id != -1) {
            record.id = id;
            removeOutOfMaxCount(db);
        }
        return id;
    }

    /**
     * 在一个事务中插入多条记录，再执行operation
     */
    public void insert(List<T> records, SQLiteDatabase db, InsertionOperation operation) {
        if (db == null) {
            db = getDatabase();
        }
        db.beginTransaction();
        try {
            for (T record : records) {
                insert(record, db);
            }
            if (operation != null) {
                operation.operation(db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int update(T record) {
        return update(record, ID, Long.toString(record.id));
    }

    /**
     * 更新field列等于value的记录，id列不变
     */
    public int update(T record, String field, String value) {
        if (mUpdateInsertTime) {
            record.updatedAt = System.currentTimeMillis();
        }
        return getDatabase().update(mTableName, toContentValues(record),
                whereEquals(new String[]{field}), new String[]{value});
    }

    /**
     * 只更新记录的更新时间
     */
    public void touch(T record) {
        record.updatedAt = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(UPDATED_AT, record.updatedAt);
        getDatabase().update(mTableName, values, whereEquals(new String[]{ID}),
                new String[]{Long.toString(record.id)});
    }

    /**
     * selection为null或空串时删除全部记录
     */
    public int delete(String selection, String[] selectionArgs) {
        return delete(getDatabase(), selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        return db.delete(mTableName, selection, selectionArgs);
    }

    public int delete(long id) {
        return deleteBy(ID, Long.toString(id));
    }

    public int deleteBy(String field, String value) {
        return deleteBy(new String[]{field}, new String[]{value});
    }

    public int deleteBy(String[] fields, String[] values) {
        return delete(whereEquals(fields), values);
    }

    /**
     * 删除field列以value开头的记录
     */
    public int deleteLike(String field, String value) {
        return delete("`" + field + "` LIKE ?", new String[]{value + "%"});
    }

    private void removeOutOfMaxCount(SQLiteDatabase db) {
        if (mMaxRowCount <= 0) {
            return;
        }
        int count = getRowCount(db);
        if (count <= mMaxRowCount) {
            return;
        }
        if (mUseLastWhenOutMaxCount) {
            T last = last();
            if (last != null) {
                delete(db, whereEquals(new String[]{ID}), new String[]{Long.toString(last.id)});
            }
        } else {
            delete(db, "`" + ID + "` IN (SELECT `" + ID + "` FROM " + mTableName + " ORDER BY `"
                    + UPDATED_AT + "` ASC LIMIT ?)",
                    new String[]{Integer.toString(count - mMaxRowCount)});
        }
    }

    private static String whereEquals(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append('`').append(fields[i]).append("` = ?");
        }
        return sb.toString();
    }

    private static String columnName(Field field) {
        String name = field.getAnnotation(DbField.class).name();
        return StringUtils2.isBlank(name) ? field.getName() : name;
    }

    private ContentValues toContentValues(T record) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : mFields) {
                String column = columnName(field);
                if (ID.equals(column)) {
                    continue;
                }
                // 列名加反引号，index等关键字也可作列名
                column = "`" + column + "`";
                Class<?> type = field.getType();
                if (type == int.class) {
                    values.put(column, field.getInt(record));
                } else if (type == long.class) {
                    values.put(column, field.getLong(record));
                } else if (type == float.class) {
                    values.put(column, field.getFloat(record));
                } else if (type == String.class) {
                    String value = (String) field.get(record);
                    // NOT NULL的文本列存空串
                    if (value == null && !field.getAnnotation(DbField.class).isNull()) {
                        value = "";
                    }
                    values.put(column, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private List<T> toList(Cursor cursor) {
        List<T> list = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                T record = mClazz.newInstance();
                for (Field field : mFields) {
                    int index = cursor.getColumnIndex(columnName(field));
                    if (index < 0) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class) {
                        field.setInt(record, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(record, cursor.getLong(index));
                    } else if (type == float.class) {
                        field.setFloat(record, cursor.getFloat(index));
                    } else if (type == String.class) {
                        field.set(record, cursor.getString(index));
                    }
                }
                list.add(record);
            }
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
