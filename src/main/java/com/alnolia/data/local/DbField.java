package com.alnolia.data.local;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DbField {
    // Column types; createTable writes the constant name as the SQL type.
    enum DataType {
        INTEGER, BIGINT, REAL, TEXT, BLOB, // sqlite中常用的几种类型
        ;
    }

    boolean isNull() default true; // Whether the field is null

    boolean isPrimaryKey() default false; // Whether the field is primary key

    boolean isAutoIncrement() default false; // Whether the field is
                                             // autoincrement

    DataType type() default DataType.TEXT; // The type of the field

    // Empty means createTable uses the Java field name.
    String name() default ""; // The column name

    // createTable never reads this value, so it adds no DEFAULT clause.
    String value() default ""; // The default value for this field
}
