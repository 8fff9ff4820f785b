package com.actionbarsherlock.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import com.actionbarsherlock.R;

/**
 * 影片搜索框：在 SearchView 上增加默认热词，热词作为提示显示，输入为空提交时按热词搜索。
 */
public class MovieSearchView extends SearchView {

    private String mDefaultHotSearchWord;

    public MovieSearchView(Context context) {
        this(context, null);
    }

    public MovieSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView queryText = (TextView) findViewById(R.id.abs__search_src_text);
        if (queryText != null) {
            queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    CharSequence query = getQuery();
                    if (TextUtils.isEmpty(query) && !TextUtils.isEmpty(mDefaultHotSearchWord)) {
                        query = mDefaultHotSearchWord;
                    }
                    setQuery(query, true);
                    return true;
                }
            });
        }
    }

    public void setDefaultHotSearchWord(String word) {
        mDefaultHotSearchWord = word;
        setQueryHint(word);
    }
}
