/*
 * Loads the recommend page from one channel's recommend URL instead of the home feed.
 * setChannelItem stores the URL in the arguments, fetchHotData reads it back on the load thread,
 * and the poster ad and play record header hooks are left empty.
 */
package com.alnolia.phone.tab.recommend;

import android.os.Bundle;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.alnolia.phone.tab.recommend.info.InfoHotData;

/**
 * 频道推荐页（频道 resource_type 为 1）：与首页推荐页相同的布局，数据来自频道的 recommend_url，没有海报广告和播放记录条。
 */
public class RecommendChannelFragment extends RecommendFragment {

    // Kept in the arguments so a page restored by the fragment manager still knows its channel.
    public void setChannelItem(ChannelItem channelItem) {
        Bundle args = new Bundle();
        args.putString("recommend_url", channelItem.recommend_url);
        setArguments(args);
    }

    @Override
    protected InfoHotData fetchHotData(boolean refresh) {
        // Ignores the refresh flag. setChannelItem must run before the view is created, because
        // onCreateView starts the first load and getArguments is null until then.
        return DataProxy.getInstance().loadChannelInfoHotData(getArguments().getString("recommend_url"));
    }

    @Override
    protected void loadPosterAds() {
    }

    @Override
    protected void addPlayRecordHeader() {
    }
}
