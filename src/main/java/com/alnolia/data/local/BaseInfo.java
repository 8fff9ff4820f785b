package com.alnolia.data.local;

import com.alnolia.data.local.DbField.DataType;

import java.io.Serializable;

/**
 * 数据库实体基类
 *
 * <p>每个子类对应一张表，表名由{@link #getTableName(Class)}得出，列为带{@link DbField}的public字段。
 */
public abstract class BaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 主键，"_id"列名供CursorAdapter使用 */
    @DbField(name = "_id", type = DataType.INTEGER, isPrimaryKey = true, isAutoIncrement = true)
    public long id;

    /** 创建时间(ms) */
    @DbField(name = "created_at", type = DataType.BIGINT)
    public long createdAt;

    /** 更新时间(ms) */
    @DbField(name = "updated_at", type = DataType.BIGINT)
    public long updatedAt;

    /**
     * 是否尚未存入数据库
     */
    public boolean isNewRecord() {
        return id <= 0;
    }

    /**
     * 表名：类名转为小写下划线形式再加复数，如PlayRecord为play_records
     */
    public static String getTableName(Class<? extends BaseInfo> clazz) {
        String name = clazz.getSimpleName();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('s').toString();
    }
}
