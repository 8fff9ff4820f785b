package com.alnolia.phone.data;

/**
 * type decides whether an update can be skipped: 0 means none, 1 optional, 2 mandatory.
 */
public class UpdateInfo {
    //比较好的是，做两个update url,一个指向phone一个指向pad
    public String latestVersion;
    public String latestUrl;
    //更新目标，包括更新包的url和更新的内容。更新的内容包括从之前更新的内容列表
    public String[] changes;
    //更新类型（非常重要的字段）：
    //0 已经是最新版，无需更新
    //1 更新可以不迁就用户，用户可以退出不更新
    //2. 更新必须是当前版本的用户更新，因为老版本有重大错误，导致服务器无法进行版本管理
    public int type;
}
