/*
 * Serializable record for one channel in the channel grid: its title, type strings, list and
 * recommend URLs, icon ids, a kind constant and an argument Bundle. It is built from a
 * ChannelItemData plus separate icon ids and arguments, and ChannelGridFragment copies its fields
 * back into ChannelItemData when saving the grid order.
 */
package com.alnolia.phone.tab.channel;

import android.os.Bundle;

import java.io.Serializable;

public class ChannelItem implements Serializable {
        /**
         * Values for the type field, which the grid saves as resource_type.
         */
        public static final int TYPE_CUSTOM = 0;
        public static final int TYPE_CHANNEL = 1;
        public static final int TYPE_RANKING = 2;
        public static final int TYPE_MIX = 3;
        public static final int TYPE_ADD = -1;

        private static final long serialVersionUID = 1L;
        public String title;
		public String channel_type;
		public String channelType;
        public String recommend_url;
        public String list_url;
        public int iconId;
        public int topIconId;
        public String iconPath;
        public int type;
        public Bundle arguments;

        /**
         * title, channel_type and both URLs come from data; channelType and iconPath are left null
         * here.
         */
        public ChannelItem(int iconId,int topIconId,Bundle args,int type,ChannelItemData data) {
        	
        	this.title = data.title;
            this.channel_type = data.channel_type;
        	this.iconId = topIconId;
            this.topIconId = topIconId;
            arguments = args;
            this.type = type;
            this.recommend_url = data.recommend_url;
            this.list_url = data.list_url;
        }
        
        public Bundle getArguments() {
            return arguments;
        }

    }
