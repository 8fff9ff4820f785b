/*
 * Turns a jump key plus a JumpTarget into a screen launch: an in-app fragment host, the detail
 * screen, another app, a browser view, or a tab switch on the main screen. Each key has required
 * fields, and if any is empty nothing happens. A null argument or an unknown key also does
 * nothing. Channel and filter jumps share buildChannelBundle, which in some cases adds device
 * details to the URL through appendDeviceInfo. Play jumps build their extras in startDetail.
 */
package com.alnolia.phone.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnolia.logging.Log2;
import com.alnolia.phone.BaseWebFragment;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.JumpTarget;
import com.alnolia.phone.tab.channel.content.ChannelTabFragment;
import com.alnolia.phone.tab.detail.shortvideoflow.ShortVideoFlowFragment;
import com.alnolia.phone.tab.topic.content.TopicContentFragment;

import java.util.Locale;

public class JumpRouter {
    public static void navigate(String key, JumpTarget data, Context context) {
        if (key == null || data == null || context == null) {
            return;
        }
        if (key.equals("channel")) {
            // A channel jump needs channel_type, url and title to be non-empty; resource_type then
            // picks between a custom channel and a typed one.
            if(!TextUtils.isEmpty(data.channel_type) && !TextUtils.isEmpty(data.url) 
            		&& !TextUtils.isEmpty(data.title) && !TextUtils.isEmpty(data.channel_type)){
	            Bundle bundle2 = buildChannelBundle(data.url,
	                    data.title, data.channel_type, data.resource_type);
	            Intent gotoFragmentList2 = new Intent(context, FragmentActivity.class);
	            gotoFragmentList2.putExtras(bundle2);
	            context.startActivity(gotoFragmentList2);
            }
        } else if (key.equals("play")) {
            // startDetail parses movieid, type and productid as integers, so a non-numeric value
            // throws NumberFormatException out of this method.
            if(!TextUtils.isEmpty(data.movieid) && !TextUtils.isEmpty(data.productid) && !TextUtils.isEmpty(data.type)) {
            	Bundle bundle3 = startDetail(data.movieid, data.productid, data.type,context);
            	Intent gotoDetailActivity = new Intent(context, DetailActivity.class);
            	gotoDetailActivity.putExtras(bundle3);
            	context.startActivity(gotoDetailActivity);
            } 
        } else if (key.equals("topic")) {
        	if(!TextUtils.isEmpty(data.topicid) && !TextUtils.isEmpty(data.title)) {
                Intent intent = new Intent(context, FragmentActivity.class);
                intent.putExtra("intent_key_topicId", data.topicid);
                intent.putExtra("intent_key_topic_title", data.title);
                intent.putExtra("intent_fragment_name", TopicContentFragment.class.getName());
                context.startActivity(intent);
        	}
        } else if (key.equals("album")) {
        	if(!TextUtils.isEmpty(data.albumid) && !TextUtils.isEmpty(data.movieid) && !TextUtils.isEmpty(data.title)) {
            	// Non-numeric albumid or movieid throws NumberFormatException here. The product id
            	// is always sent as 0.
            	int albumid = Integer.parseInt(data.albumid);
            	int id = Integer.parseInt(data.movieid);
            	int productId = 0;
            	
            	Intent intent = new Intent(context, FragmentActivity.class); 
            	intent.putExtra("id", id);
            	intent.putExtra("productId", productId);
            	intent.putExtra("albumid", albumid);
            	intent.putExtra("album_title", data.title);
            	intent.putExtra("intent_fragment_name", ShortVideoFlowFragment.class.getName()); 
            	context.startActivity(intent);
        	}
        } else if (key.equals("app")) {
        	if(!TextUtils.isEmpty(data.package_name)) {
            	String packageName = data.package_name;
            	//包名
            	ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
            	//要跳转的activity
            	Intent intent = new Intent().setComponent(component);
            	try {
            		context.startActivity(intent);
            	} catch (ActivityNotFoundException | SecurityException e) {
            		Log2.error(e.toString());
            	}
        	}
        } else if (key.equals("h5")) {
        	if(!TextUtils.isEmpty(data.url) && !TextUtils.isEmpty(data.title) && !TextUtils.isEmpty(data.type)) {
            	// Any type other than inner or outer does nothing. Outer hands the URL to whatever
            	// app handles ACTION_VIEW, and no handler is caught here.
            	if (data.type.equals("inner")) {
            		Intent intent = new Intent(context, FragmentActivity.class);
            		intent.putExtra("request_web_url", data.url);  
            		intent.putExtra("web_title", data.title); 
            		intent.putExtra("intent_fragment_name", BaseWebFragment.class.getName());  
            		context.startActivity(intent); 
            	} else if (data.type.equals("outer")) {
            		Intent intent = new Intent();         
            		intent.setAction("android.intent.action.VIEW");    
            		Uri content_url = Uri.parse(data.url);   
            		intent.setData(content_url);  
            		context.startActivity(intent);
            	}
        	}
        } else if (key.equals("filter")) {
        	if(!TextUtils.isEmpty(data.url) && !TextUtils.isEmpty(data.title)) {
	            String url = data.url;
	            // Filter jumps always take the custom branch of buildChannelBundle, so their URL
	            // always gets the device segments appended.
	            Bundle bundle2 = buildChannelBundle(url,data.title, "add_custom", 0);
	            Intent intent = new Intent(context, FragmentActivity.class);
	            intent.putExtras(bundle2);
	            context.startActivity(intent);
        	}
        } else if (key.equals("tab")) {
            try {
                // If the context is not MainActivity, the ClassCastException is caught and logged,
                // and no tab changes.
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.switchTab(data.tab_type);

            } catch (Exception e) {
                e.printStackTrace();
                Log2.error(e.toString());
            }
        }
    }

    private static Bundle buildChannelBundle(String url, String title, String channelType, int resourceType) {
        Bundle bundle = new Bundle();
        // Example: resource type 0 or 3, or the add_custom channel type, stores channel_tab_info
        // as add_custom with the extended URL. Type 1 with channel type "movie" stores "movie" and
        // the URL unchanged. channelType must be non-null.
        if(channelType.equals("add_custom") || resourceType == 3 || resourceType == 0) {
            bundle.putString("channel_tab_info","add_custom");
            bundle.putString("URL", appendDeviceInfo(url));
        } else {
            bundle.putString("channel_tab_info", channelType);
            bundle.putString("URL", url);
        }

        bundle.putString("intent_fragment_name", ChannelTabFragment.class.getName());
        bundle.putString(ChannelTabFragment.channelTitleKey, title);
        return bundle;
    }

    private static String appendDeviceInfo(String url) {
        String appendUrlTemplate = "os,%s/osver,%s/productver,%s/";
        String osVersion = Build.VERSION.RELEASE;
        String productVer = AppUtils.getAppVersionName();
        // The segments are appended directly, so the URL should end in a slash. For example,
        // "list/" with release 9 and version name 2.1 becomes
        // "list/os,az/osver,9/productver,2.1/".
        String finalUrl = url + String.format(Locale.US,appendUrlTemplate, "az",osVersion,productVer);
        return finalUrl;
    }

    /**
     * Maps id to the id extra, tabType to type and index to productId. The title is always the
     * same fixed string, not the jump's title, and context is not read.
     */
    private static Bundle startDetail(String id, String index, String tabType, Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", Integer.valueOf(id));
        bundle.putInt("type", Integer.valueOf(tabType));
        bundle.putString("title", "默认标题");
        bundle.putInt("productId", Integer.valueOf(index));
        return bundle;
    }
}
