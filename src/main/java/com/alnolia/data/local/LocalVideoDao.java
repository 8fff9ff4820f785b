/*
 * Finds, lists and deletes local video rows through the path column; find orders rows by
 * created_at, newest first.
 */
package com.alnolia.data.local;

import java.util.List;

public class LocalVideoDao extends BaseDao<LocalVideo> {
    public LocalVideoDao() {
        super(LocalVideo.class);
    }

    public LocalVideo findByPath(String path) {
        LocalVideo cur = findBy("path", path);
        return cur;
    }

    public List<LocalVideo> find() {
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
     * 删除所有地址以path开头的所有视频
     * @param path
     */
    public void deleteLikePath(String path) {
        // Delegates to deleteLike, whose path matching is defined in the base class.
        deleteLike("path", path);
    }
}
