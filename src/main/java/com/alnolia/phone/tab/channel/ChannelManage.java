/*
 * Activity that only hosts ChannelManageFragment, where the user picks subscribed channels.
 */
package com.alnolia.phone.tab.channel;

import android.os.Bundle;

import com.alnolia.phone.KankanActivity;

public class ChannelManage extends KankanActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceCurrentFragment(ChannelManageFragment.class);
	}
}
