/*
 * Builds the channel list for the channel tab and hands it to a caller through
 * ChannelListCallback. loadChannels runs buildChannelList on a background AsyncTask.
 * buildChannelList picks one ChannelItemList from three sources: a built-in JSON default, a
 * network copy, and the copy ObjectSpUtil keeps under "ChannelItemList". It turns each entry into
 * a ChannelItem through addChannel and stores the chosen list back under the same key. addChannel
 * picks an icon with getChannelIcon and a fragment argument Bundle by resource_type, and onStart
 * reads the kept list to rebuild the single ChannelItem of the channel last played.
 */
package com.alnolia.phone.tab.channel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.ObjectSpUtil;
import com.alnolia.phone.tab.channel.content.ChannelTabFragment;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChannelListLoader {

    private Context context;

    public ChannelListLoader(Context context) {
        this.context = context;
    }

    /**
     * 异步加载频道列表
     */
    @TargetApi(11)
    public void loadChannels(final ChannelListCallback callback) {
        // The task holds the callback until it finishes. onStart runs on the UI thread before the
        // background work, and onLoaded runs on the UI thread with buildChannelList's result,
        // which is an empty list, never null, when no list could be read.
        AsyncTask<Void, Void, List<ChannelItem>> task = new AsyncTask<Void, Void, List<ChannelItem>>() {

            @Override
            protected List<ChannelItem> doInBackground(Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(List<ChannelItem> result) {
                onLoaded(result);
            }

            @Override
            protected void onPreExecute() {
                callback.onStart();
            }

            /**
             * 加载数据
             */
            protected List<ChannelItem> loadInBackground(Void... params) {
                // Runs off the UI thread, so the network read and the ObjectSpUtil read and write
                // inside buildChannelList never run on the UI thread.
                return buildChannelList();
            }

            /**
             * 加载完成后回调
             */
            protected void onLoaded(List<ChannelItem> data) {
                callback.onLoaded(data);
            }

        };

        // executeOnExecutor exists only from API 11, so older devices fall back to execute. The
        // thread pool lets this load run beside other AsyncTasks instead of queueing behind them
        // on the serial default executor.
        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 频道列表加载回调
     */
    public static interface ChannelListCallback {

        /**
         * 开始加载
         */
        public void onStart();

        /**
         * 加载完成
         *
         * @param channels 频道列表
         */
        public void onLoaded(List<ChannelItem> channels);

    }

    /**
     * The recent channel: the channel of the title watched last (the latest play record), as the
     * kept channel list has it; null without a record or such a channel. Unrelated to
     * ChannelListCallback.onStart.
     */
    public ChannelItem onStart() {
        List<PlayRecord> records = new PlayRecordDao().findAllOrderByUpdatedAt();
        ChannelItemList kept = (ChannelItemList) ObjectSpUtil.loadObject("ChannelItemList");
        // Returns null before any lookup when there is no play record, nothing is kept under
        // "ChannelItemList", or the kept object has no channel_list.
        if (records.isEmpty() || kept == null || kept.channel_list == null) {
            return null;
        }
        String channelType = ChannelType.getName(records.get(0).type);
        // The first record's type goes through ChannelType.getName and is compared with each
        // entry's channel_type; the first matching entry wins, in kept-list order.
        for (ChannelItemData data : kept.channel_list) {
            if (channelType.equals(data.channel_type)) {
                // addChannel only appends to a list, so a one-element list is used to get the same
                // icon, arguments and item type that buildChannelList would give this entry.
                List<ChannelItem> recent = new ArrayList<ChannelItem>();
                addChannel(recent, data);
                return recent.get(0);
            }
        }
        return null;
    }

    /**
     * Sources are applied in order: the built-in default, then the network copy when it is not
     * null, then the kept copy when keepLocalCache says so. For example, with no network and a
     * kept copy whose update_time equals the built-in "145189458", the kept copy is used. The
     * winner is written back, so the next call's kept copy is this call's result.
     */
    private List<ChannelItem> buildChannelList() {
        List<ChannelItem> channelList = new ArrayList<>();

        // The same key is read here, written at the end, and read by onStart, so all three uses
        // must stay equal.
        String localCachePath = "ChannelItemList";
        ChannelItemList localCache = (ChannelItemList) ObjectSpUtil.loadObject(localCachePath);

        // Built-in list in the same JSON shape as the network copy, used when the network read
        // gives null and nothing kept is as new. Its entries use resource_type 0, 1, 2 and 3,
        // which addChannel treats differently. Every list_url of a type 0 or 3 entry ends with "/"
        // so buildSystemInfo can append its segments.
        String clientString = "{\n" +
                "\"api_version\":\"5.0\",\n" +
                "\"update_time\":\"145189458\",\n" +
                "\"channel_list\":[{\n" +
                "\"title\":\"电视剧\",\n" +
                "\"channel_type\":\"teleplay\",\n" +
                "\"resource_type\":1,\n" +
                "\"movie_type\":\"teleplay\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,teleplay/\",\n" +
                "\"recommend_url\":\"http://pad.videoapp.example/channel/channel_teleplay.json\"\n" +
                "},{\n" +
                "\"title\":\"电影\",\n" +
                "\"channel_type\":\"movie\",\n" +
                "\"resource_type\":1,\n" +
                "\"movie_type\":\"movie\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,movie/\",\n" +
                "\"recommend_url\":\"http://pad.videoapp.example/channel/channel_movie.json\"\n" +
                "},{\n" +
                "\"title\":\"网络电影\",\n" +
                "\"channel_type\":\"vmovie\",\n" +
                "\"resource_type\":1,\n" +
                "\"movie_type\":\"vmovie\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,vmovie/\",\n" +
                "\"recommend_url\":\"http://pad.videoapp.example/channel/channel_vmovie.json\"\n" +
                "},{\n" +
                "\"title\":\"综艺\",\n" +
                "\"channel_type\":\"tv\",\n" +
                "\"resource_type\":1,\n" +
                "\"movie_type\":\"tv\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,tv/\",\n" +
                "\"recommend_url\":\"http://pad.videoapp.example/channel/channel_tv.json\"\n" +
                "},{\n" +
                "\"title\":\"动漫\",\n" +
                "\"channel_type\":\"anime\",\n" +
                "\"resource_type\":1,\n" +
                "\"movie_type\":\"anime\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,anime/\",\n" +
                "\"recommend_url\":\"http://pad.videoapp.example/channel/channel_anime.json\"\n" +
                "},{\n" +
                "\"title\":\"少儿\",\n" +
                "\"channel_type\":\"children\",\n" +
                "\"resource_type\":1,\n" +
                "\"movie_type\":\"anime\",\n" +
                "\"list_url\":\"\",\n" +
                "\"recommend_url\":\"http://pad.videoapp.example/channel/channel_children.json\"\n" +
                "},{\n" +
                "\"title\":\"纪录片\",\n" +
                "\"channel_type\":\"documentary\",\n" +
                "\"resource_type\":1,\n" +
                "\"movie_type\":\"documentary\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,documentary/\",\n" +
                "\"recommend_url\":\"http://pad.videoapp.example/channel/channel_documentary.json\"\n" +
                "},{\n" +
                "\"title\":\"战争剧\",\n" +
                "\"channel_type\":\"war\",\n" +
                "\"resource_type\":3,\n" +
                "\"movie_type\":\"teleplay\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list_mixed/channel,war/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"言情剧\",\n" +
                "\"channel_type\":\"love\",\n" +
                "\"resource_type\":3,\n" +
                "\"movie_type\":\"teleplay\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list_mixed/channel,love/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"古装剧\",\n" +
                "\"channel_type\":\"guzhuang\",\n" +
                "\"resource_type\":3,\n" +
                "\"movie_type\":\"teleplay\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list_mixed/channel,guzhuang/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"午夜放映\",\n" +
                "\"channel_type\":\"wuye\",\n" +
                "\"resource_type\":3,\n" +
                "\"movie_type\":\"teleplay\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list_mixed/channel,wuye/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"真人秀场\",\n" +
                "\"channel_type\":\"trueshow\",\n" +
                "\"resource_type\":3,\n" +
                "\"movie_type\":\"teleplay\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list_mixed/channel,show/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"排行榜\",\n" +
                "\"channel_type\":\"ranking\",\n" +
                "\"resource_type\":2,\n" +
                "\"movie_type\":\"\",\n" +
                "\"list_url\":\"http://pad.videoapp.example/ranklist_for_az/ranklist_for_az.json\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"搞笑\",\n" +
                "\"channel_type\":\"joke\",\n" +
                "\"resource_type\":0,\n" +
                "\"movie_type\":\"joke\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,joke/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"新闻\",\n" +
                "\"channel_type\":\"video\",\n" +
                "\"resource_type\":0,\n" +
                "\"movie_type\":\"video\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,video/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"娱乐\",\n" +
                "\"channel_type\":\"yule\",\n" +
                "\"resource_type\":0,\n" +
                "\"movie_type\":\"yule\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,yule/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"美女\",\n" +
                "\"channel_type\":\"beauty\",\n" +
                "\"resource_type\":0,\n" +
                "\"movie_type\":\"anime\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,anime/genre,msn/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "},{\n" +
                "\"title\":\"生活\",\n" +
                "\"channel_type\":\"life\",\n" +
                "\"resource_type\":0,\n" +
                "\"movie_type\":\"video\",\n" +
                "\"list_url\":\"http://list.pad.videoapp.example/common_mobile_list/act,1/type,video/genre,life/\",\n" +
                "\"recommend_url\":\"\"\n" +
                "}]\n" +
                "}\n\n" ;
        ChannelItemList defaultChannelList = new URLLoader().loadDefaultChannelList(clientString, ChannelItemList.class);
        String remoteURL = "http://pad.videoapp.example/channel/channel_list.json";
        // A null result counts as a failed read and leaves the built-in list in place.
        ChannelItemList webCache = new URLLoader().loadObject(remoteURL, ChannelItemList.class);

        if (webCache != null)
            defaultChannelList = webCache;
        if (localCache != null) {
            // The cache wins when no other list exists, or when its update_time is not older than
            // the chosen list's. For example, cache "145189458" against web "145189400" keeps the
            // cache. A web update_time that is missing or not a plain number keeps the cache, and
            // a cache update_time that is not a plain number keeps the other list.
            if (keepLocalCache(defaultChannelList, localCache)) {
                //从本地缓存里读取频道列表
                defaultChannelList = localCache;
            } else {
                //从网络读取频道列表
                Log.d("getChannelList", "web update_time:" + defaultChannelList.update_time);
            }

        }
        // With no list from any source, nothing is converted or saved and the empty list created
        // at the start is returned. Otherwise each entry becomes one ChannelItem in JSON order,
        // and an empty channel_list array still gets saved.
        if (defaultChannelList != null && defaultChannelList.channel_list != null) {
            channelList = new ArrayList<ChannelItem>();
            for (int i = 0; i < defaultChannelList.channel_list.length; i++) {
                addChannel(channelList, defaultChannelList.channel_list[i]);
            }

            // When the kept copy won, this rewrites it unchanged. When a network copy won, it
            // replaces the kept one and becomes the cache side of the next comparison.
            ObjectSpUtil.saveObject(localCachePath, defaultChannelList);
        }
        return channelList;
    }

    /**
     * cache is never null here because the caller checks it. Long.parseLong throws
     * NumberFormatException for null as well as for bad text, so a chosen list without update_time
     * loses to the cache.
     */
    private static boolean keepLocalCache(ChannelItemList chosen, ChannelItemList cache) {
        if (chosen == null) {
            return true;
        }
        if (TextUtils.isEmpty(cache.update_time)) {
            return false;
        }
        long cacheTime;
        try {
            cacheTime = Long.parseLong(cache.update_time);
        } catch (NumberFormatException e) {
            return false;
        }
        try {
            return Long.parseLong(chosen.update_time) <= cacheTime;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Decides how an entry opens. resource_type 2 gets default arguments and item type 2. Types 0
     * and 3 get add_custom arguments built from list_url and keep their own type, so list_url must
     * be non-null for them. Any other value, such as 1, gets default arguments and item type 1.
     * For example, "war" (type 3) carries its list_url plus os segments, while "teleplay" (type 1)
     * carries no URL. The leading -1 is passed for every channel.
     */
    public void addChannel(List<ChannelItem> channelList, ChannelItemData item) {
        int icon = getChannelIcon(item.channel_type);
        if (icon == -1) {
            icon = R.drawable.icon_channel_else;
        }
        if (item.resource_type == 2) {
            channelList.add(new ChannelItem(-1, icon, buildDefaultArgs(item.channel_type), 2, item));
        } else if (item.resource_type != 0 && item.resource_type != 3) {
            channelList.add(new ChannelItem(-1, icon, buildDefaultArgs(item.channel_type), 1, item));
        } else {
            channelList.add(new ChannelItem(-1, icon, buildAddCustomArgs(item.list_url, item.title), item.resource_type, item));
        }
    }

    /**
     * Every comparison runs and a later match would overwrite icon, but the strings are distinct,
     * so at most one matches. An unknown type gives -1, which addChannel replaces with
     * icon_channel_else. channelType must be non-null because equals is called on it; "sports" has
     * an icon though the built-in list has no such channel.
     */
    public static int getChannelIcon(String channelType) {
        int icon = -1;

        icon = channelType.equals("ranking") ? R.drawable.icon_channel_rank : icon;

        icon = channelType.equals("teleplay") ? R.drawable.icon_channel_tv : icon;

        icon = channelType.equals("movie") ? R.drawable.icon_channel_movie : icon;

        icon = channelType.equals("vmovie") ? R.drawable.icon_channel_mirco_movie : icon;

        icon = channelType.equals("tv") ? R.drawable.icon_channel_arts : icon;

        icon = channelType.equals("anime") ? R.drawable.icon_channel_cartoon : icon;

        icon = channelType.equals("children") ? R.drawable.icon_channel_children : icon;

        icon = channelType.equals("documentary") ? R.drawable.icon_channel_documentary : icon;

        icon = channelType.equals("war") ? R.drawable.icon_channel_war : icon;

        icon = channelType.equals("love") ? R.drawable.icon_channel_love : icon;

        icon = channelType.equals("guzhuang") ? R.drawable.icon_channel_ancient_costume : icon;

        icon = channelType.equals("wuye") ? R.drawable.icon_channel_wuye : icon;

        icon = channelType.equals("trueshow") ? R.drawable.icon_channel_trueshow : icon;

        icon = channelType.equals("sports") ? R.drawable.icon_channel_sport : icon;

        icon = channelType.equals("joke") ? R.drawable.icon_channel_joke : icon;

        icon = channelType.equals("yule") ? R.drawable.icon_channel_entertainment : icon;

        icon = channelType.equals("video") ? R.drawable.icon_channel_news : icon;

        icon = channelType.equals("beauty") ? R.drawable.icon_channel_girls : icon;

        icon = channelType.equals("life") ? R.drawable.icon_channel_life : icon;

        return icon;
    }

    /**
     * Puts "add_custom" under "channel_tab_info" in place of a channel type, takes the title from
     * the entry itself, and extends the URL through buildSystemInfo.
     */
    private Bundle buildAddCustomArgs(String url, String title) {
        Bundle args = new Bundle();
        args.putString("channel_tab_info", "add_custom");
        url = buildSystemInfo(url);
        args.putString("URL", url);
        args.putString("intent_fragment_name", ChannelTabFragment.class.getName());
        args.putString(ChannelTabFragment.channelTitleKey, title);
        return args;
    }

    /**
     * Passes a null URL, so default arguments never hold a "URL" key and the fragment gets only
     * the channel type under "channel_tab_info".
     */
    private Bundle buildDefaultArgs(String channel) {
        return buildChannelArgs(channel, null);
    }

    /**
     * The title comes from ChannelType.getName of the channel type, not from the entry's JSON
     * title as in buildAddCustomArgs.
     */
    private Bundle buildChannelArgs(String channel, String url) {
        Bundle args = new Bundle();
        args.putString("channel_tab_info", channel);
        if (url != null)
            args.putString("URL", url);
        args.putString("intent_fragment_name", ChannelTabFragment.class.getName());
        args.putString(ChannelTabFragment.channelTitleKey, ChannelType.getName(channel));
        return args;
    }


    /**
     * Appends os, osver and productver path segments. For example, "…/type,joke/" on Android 4.4
     * with app version 5.1 becomes "…/type,joke/os,az/osver,4.4/productver,5.1/". The URL goes
     * into the format string, so any "%" in it is doubled to stay literal. Locale.US keeps the
     * formatting independent of the device locale.
     */
    public static String buildSystemInfo(String url) {
        // The segments are appended directly, so url must end with "/": "…/type,joke" would become
        // "…/type,jokeos,az/…". url must also be non-null, since replace is called on it.
        String format = url.replace("%", "%%") + "os,%s/osver,%s/productver,%s/";
        String osver = android.os.Build.VERSION.RELEASE;// 操作系统版本
        String productver = AppUtils.getAppVersionName();
        return String.format(Locale.US, format, "az", osver, productver);
    }
}
