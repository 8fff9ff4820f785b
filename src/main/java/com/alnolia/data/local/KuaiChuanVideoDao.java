/*
 * Finds and deletes video rows by their path column and lists them with the newest created first.
 */
package com.alnolia.data.local;

import java.util.List;

public class KuaiChuanVideoDao extends BaseDao<KuaiChuanVideo> {
    public KuaiChuanVideoDao() {
        super(KuaiChuanVideo.class);
    }

    public KuaiChuanVideo findByPath(String path) {
        KuaiChuanVideo cur = findBy("path", path);
        return cur;
    }

    public List<KuaiChuanVideo> find() {
        return find(null, null, null, null, "created_at DESC");
    }

    /**
     * 删除指定地址的视频
     * @param path
     */
    public void deleteByPath(String path) {
        deleteBy("path", path);
    }
    
    /**
     * Uses deleteLike rather than deleteBy, so rows are matched on path by the base class's like
     * rule.
     */
    public void deleteLikePath(String path) {
        deleteLike("path", path);
    }
}
