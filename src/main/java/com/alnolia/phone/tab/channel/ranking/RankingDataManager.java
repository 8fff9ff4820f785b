/*
 * Keeps one shared store of ranking data, loads it on a background AsyncTask and reports the
 * result to a single callback. load swaps in the new callback and cancels any earlier task before
 * starting another. The task reuses the stored RankingInfo when all four lists are present,
 * otherwise it asks DataProxy; it then stores the result and calls onLoaded on the main thread.
 * getRankList later copies one type's list out of the stored info, and buildChannels turns the
 * same type strings into tab entries.
 */
package com.alnolia.phone.tab.channel.ranking;

import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.data.ranking.RankingInfo.RankList;

import java.util.ArrayList;
import java.util.List;

public class RankingDataManager {

    private RankingInfo rankingInfo;
    private RankingLoadCallback callback;

    private LoadRankingTask loadTask;
    /**
     * The order here sets the tab order in buildChannels; getRankList recognises the same four
     * strings.
     */
    private String[] types = {
            "teleplay", "movie",
            "tv", "anime"
    };

    public static interface RankingLoadCallback {
        public void onLoading();

        public void onLoaded(RankingInfo info);
    }

    /*
     * models
     */

    class ChannelItem2 {
        String type;
        String name;
    }

    public static RankingDataManager instance;

    /**
     * Created on the first call and returned after that, so the stored ranking data outlives any
     * single screen.
     */
    public static RankingDataManager getInstance() {
        if (instance == null) {
            instance = new RankingDataManager();
        }
        return instance;
    }

    public List<ChannelItem2> buildChannels() {
        List<ChannelItem2> guide = new ArrayList<ChannelItem2>();
        for (String type : types) {
            ChannelItem2 it = new ChannelItem2();
            it.type = type;
            it.name = ChannelType.getName(type);
            guide.add(it);
        }
        return guide;
    }

    public void setRankingInfo(RankingInfo rankingInfo) {
        this.rankingInfo = rankingInfo;
    }

    public void load(RankingLoadCallback callback) {
        this.callback = callback;

        // Only the newest task can deliver, because a cancelled task's deliverResult sees
        // isCancelled and does nothing.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadRankingTask();
        // Below Honeycomb, execute already runs tasks on a pool; from Honeycomb on, the thread
        // pool executor keeps this task from queueing behind other AsyncTasks on the serial
        // executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTask.execute();
        } else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void cancel() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        this.callback = null;
    }

    //根据传值返回相应的列表
    public List<RankList> getRankList(String type){
        // Each call returns a new list, so callers may change it without touching the stored
        // lists. The list is empty when type or the stored info is null or the type is not one of
        // the four. An exception during the copy, such as addAll on a null list, is printed and
        // the list is returned as it stands.
        List<RankList> rankList = new ArrayList<RankList>();
        if(type == null || rankingInfo == null){
            return rankList;
        }
        try{
            if(type.equals("teleplay")){
                rankList.addAll(rankingInfo.teleplay);
            }else if(type.equals("movie")){
                rankList.addAll(rankingInfo.movie);
            }else if(type.equals("tv")){
                rankList.addAll(rankingInfo.tv);
            }else if(type.equals("anime")){
                rankList.addAll(rankingInfo.anime);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return rankList;
    }
    /*
     * asynctasks
     */
    private class LoadRankingTask extends AsyncTask<Void, Void, RankingInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            callback.onLoading();
        }

        @Override
        protected RankingInfo doInBackground(Void... params) {
            return resolveRankingInfo(params);
        }

        @Override
        protected void onPostExecute(RankingInfo result) {
            deliverResult(result);
        }

        // 数据可能来自缓存或网络数据
        protected RankingInfo resolveRankingInfo(Void... params) {
            // A cache hit needs all four lists to be non-null; if any one is missing, the whole
            // set is fetched again.
            if (rankingInfo != null && rankingInfo.teleplay != null && rankingInfo.movie != null
                    && rankingInfo.tv != null && rankingInfo.anime != null) {
                return rankingInfo;
            } else {
                return DataProxy.getInstance().loadRankingData();
            }
        }

        //传递数据
        protected void deliverResult(RankingInfo rankingInfo) {
            // A cancelled task drops its result, so neither the stored info nor the callback is
            // touched.
            if (!isCancelled()) {
                setRankingInfo(rankingInfo);
                callback.onLoaded(rankingInfo);
            }
        }
    }
}
