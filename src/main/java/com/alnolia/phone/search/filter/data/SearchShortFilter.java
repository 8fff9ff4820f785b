/*
 * One filter group for short-video search with its possible values. It tracks the current choice
 * either as an explicit value or as the value flagged as default.
 */
package com.alnolia.phone.search.filter.data;

import java.io.Serializable;

/**
 * 短视频搜索的一组过滤条件
 */
public class SearchShortFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String label;
    public boolean canSelected = false;
    public NamedValue[] values;
    /**
     * Set only through setSelectedValue(NamedValue) and never serialized differently from the
     * other fields; while non-null it takes precedence over the default flags.
     */
    private NamedValue mSelectedValue;

    public static class NamedValue implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * getSelectedValue falls back to the first value with this flag set.
         */
        public boolean defaults;
        public String value;
        public String label;

        public NamedValue() {
        }
    }

    /**
     * 明确选中的值优先，否则取标记为默认的值
     */
    public NamedValue getSelectedValue() {
        // Returns null when nothing was set explicitly and no value is flagged as default, or when
        // values is null.
        if (mSelectedValue != null) {
            return mSelectedValue;
        }
        if (values != null) {
            for (NamedValue value : values) {
                if (value.defaults) {
                    return value;
                }
            }
        }
        return null;
    }

    public void setSelectedValue(NamedValue selectedValue) {
        this.mSelectedValue = selectedValue;
    }

    /**
     * 把默认标记移到指定位置
     */
    public void setSelectedValue(int selectValuePosition) {
        // Needs a non-null values array. An out-of-range position clears every flag. An explicitly
        // set value still wins over the moved flag in getSelectedValue.
        for (int i = 0; i < values.length; i++) {
            values[i].defaults = (i == selectValuePosition);
        }
    }
}
