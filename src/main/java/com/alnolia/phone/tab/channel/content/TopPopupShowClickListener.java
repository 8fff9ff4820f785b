/*
 * Opens the owning fragment's channel popup on click; fragment must be set first.
 */
package com.alnolia.phone.tab.channel.content;

import android.view.View;

/**
 * 点击时显示弹窗
 */
class TopPopupShowClickListener implements View.OnClickListener {

    ChannelTabFragment fragment;

    @Override
    public void onClick(View v) {
        fragment.controller.show();
    }

}
