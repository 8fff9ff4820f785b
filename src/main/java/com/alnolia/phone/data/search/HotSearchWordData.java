/*
 * Holds the parsed hot search words: a data wrapper whose hotwords list carries each word's title.
 */
package com.alnolia.phone.data.search;

import java.util.List;

/**
 * 搜索热词（hot_search_keys.json）
 */
public class HotSearchWordData {
    public Data data;

    public static class Data {
        public List<Word> hotwords;
    }

    public static class Word {
        public String title;
    }
}
