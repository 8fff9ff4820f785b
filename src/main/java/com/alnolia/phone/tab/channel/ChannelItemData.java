/*
 * Serializable copy of a ChannelItem's fields, stored under the key ChannelItemList to keep the
 * grid order.
 */
package com.alnolia.phone.tab.channel;

import java.io.Serializable;

public class ChannelItemData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public  String title;
	public  String channelType;
	public  String channel_type;
	public  int iconId;
	public  int topIconId;
	public  String iconPath;
	public  int resource_type;
	public  String recommend_url;
	public  String list_url;
}
