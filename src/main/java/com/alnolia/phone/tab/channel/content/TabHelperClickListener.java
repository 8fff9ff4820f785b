/*
 * On click, shows the top channel popup of the ChannelVipFragment in its fragment field, which
 * must be set before any click.
 */
package com.alnolia.phone.tab.channel.content;

import android.view.View;

class TabHelperClickListener implements View.OnClickListener {
	ChannelVipFragment fragment;

	@Override
	public void onClick(View v) {
		fragment.tabHelper.show();
	}
}
