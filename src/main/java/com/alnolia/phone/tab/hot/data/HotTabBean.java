/*
 * Holds the parsed tab configuration: a list of tabs, each with a title, an optional link and a
 * type string.
 */
package com.alnolia.phone.tab.hot.data;

import java.util.List;

public class HotTabBean extends BaseHotBean {

    public List<HotTab> tab_config;

    public static class HotTab {
        public String title; // 标题
        public String link; // 如果不为空，说明与之对应的http链接
        public String tab_type; // tab类型
    }
}
