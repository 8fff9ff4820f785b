package com.alnolia.data.local;

import java.util.List;

/**
 * 随机视频数据库操作类
 */
public class RandomVideoDao extends BaseDao<RandomVideo> {

    public RandomVideoDao() {
        super(RandomVideo.class);
    }

    /**
     * 存储随机视频信息
     *
     * @param info 随机视频信息
     */
    public void save(RandomVideo info) {
        // playUrl is the unique key: a second save with the same URL updates instead of inserting.
        boolean isSaved = super.exist("play_url = ? ", new String[]{info.playUrl});
        if (isSaved) {
            super.update(info);
        } else {
            super.insert(info);
        }
    }

    /**
     * 删除随机视频信息
     *
     * @param url 播放链接
     */
    public void delete(String url) {
        super.deleteBy(new String[]{"play_url"}, new String[]{url});
    }

    /**
     * 判断是否为随机任务
     *
     * @param url 播放链接
     * @return true or false
     */
    public boolean isRandomVideoTask(String url) {
        return super.exist("play_url = ?", new String[]{url});
    }

    /**
     * 取得所有随机视频信息
     *
     * @return 随机视频信息集合
     */
    public List<RandomVideo> getAll() {
        return super.findAll();
    }
}
