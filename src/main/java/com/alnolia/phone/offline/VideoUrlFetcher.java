/*
 * Resolves one offline task to a playable address through a chain of asynchronous Yunbo calls,
 * where each library callback issues the next request on this same object. start registers the
 * video with addVideo2Favorite, and the library's reply triggers a paged list search, over BT
 * subfiles when a BT URL is given and over the plain video list otherwise. A gcid match leads to a
 * play-URL request whose client id and RSA parameters depend on mode. Results and every failure
 * reach the PlayCallback, as play info or as a user-facing message. The fields carry state across
 * these callbacks, so one instance serves a single start.
 */
package com.alnolia.phone.offline;

import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.yunbo.XLYB_ADDVIDEO;
import com.cyvolio.common.yunbo.XLYB_BTSUBFILE;
import com.cyvolio.common.yunbo.XLYB_PLAYINFO;
import com.cyvolio.common.yunbo.XLYB_REQPLAYINFO;
import com.cyvolio.common.yunbo.XLYB_VODINFO;
import com.cyvolio.common.yunbo.XLYunboListener;
import com.cyvolio.common.yunbo.XLYunboUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 控制flow，串联整个YunboUtil。
 *
 * 流程：
 * start -> addVideo2Favorite -> requestList -> OnObtain*List（未找到则翻页重试）
 *       -> requestPlayUrl -> OnObtainVideoPlayUrl -> listener
 */
public class VideoUrlFetcher extends XLYunboListener {
    private XLYunboUtil yunboUtil;
    private PlayCallback listener;

    // 任务标示
    private String btUrl;
    private String gcid;
    /**
     * Zero-based page number; it grows by one each time a page is searched without a gcid match.
     */
    private int pageIndex;
    private boolean isBt;
    private int taskId;
    private String taskName;
    /**
     * Holds the first reply in mode 1 until the second request returns, and is then delivered in
     * place of that reply.
     */
    private XLYB_PLAYINFO playInfo;     // vod_type为0时返回的播放信息

    // 调用模式，决定clientid与RSA公钥
    private int mode;

    VideoUrlFetcher(int taskId, int mode) {
        yunboUtil = XLYunboUtil.getInstance();
        this.mode = mode;
        this.pageIndex = 0;
        this.isBt = false;
        this.taskId = taskId;
    }

    public void start(XLLixianTask task, String btUrl) {
        this.btUrl = btUrl;
        this.gcid = task.getDetailInfo().gcid;
        if (StringUtils.isNotBlank(this.btUrl)) {
            this.isBt = true;
        }

        taskName = task.getDetailInfo().taskname;

        XLYB_ADDVIDEO[] videos = {new XLYB_ADDVIDEO()};
        videos[0].gcid = task.getDetailInfo().gcid;
        videos[0].name = task.getDetailInfo().taskname;
        videos[0].url = task.getDetailInfo().url;
        // The running task number from OfflineManager is sent as the video's index.
        videos[0].index = taskId;

        yunboUtil.addVideo2Favorite(videos, new Object(), this);
    }

    // 每页30条
    private void requestList() {
        if (isBt) {
            // Page 2, for example, asks for 30 items from offset 60.
            yunboUtil.obtainBtSubfileList(btUrl, 30, pageIndex * 30, new Object(), this);
        } else {
            yunboUtil.obtainVideoList(30, pageIndex * 30, 0xFF, 1, new Object(), this);
        }
    }

    private void requestPlayFromVod(XLYB_VODINFO vodInfo) {
        XLYB_REQPLAYINFO data = new XLYB_REQPLAYINFO();
        data.cid = vodInfo.cid;
        data.filesize = vodInfo.filesize;
        data.gcid = vodInfo.gcid;
        data.index = 0;
        data.operationid = 32;
        // Requests for a plain video always use index 0 and the source URL with ".flv" appended.
        // BT requests use the subfile's own index and the BT URL.
        data.url = vodInfo.src_url + ".flv";
        data.verify = "0";

        requestPlayUrl(data, 0);
    }

    private void requestPlayFromBt(XLYB_BTSUBFILE btSub, String btUrl) {
        XLYB_REQPLAYINFO data2 = new XLYB_REQPLAYINFO();
        data2.cid = btSub.cid;
        data2.filesize = btSub.filesize;
        data2.gcid = btSub.gcid;
        data2.index = btSub.fileindex;
        data2.operationid = 32;
        data2.url = btUrl;
        data2.verify = "0";

        requestPlayUrl(data2, 0);
    }

    private void requestPlayUrl(XLYB_REQPLAYINFO data, int type) {
        data.vod_type = type;

        // Any mode other than 1 or 2 ends the chain here with a failure message, and no request is
        // sent.
        switch (mode) {
            case 1:
                data.clientid = "12.0";
                data.rsa_exponent = "010001";
                data.rsa_module = "C39A1D87E1295831D7729C9DA0A9CC7D466C47EF3BEC84E081B6CE071AC6706F0F808C3557DBADA9E2196CE795552D1B978C46FE3C958F4D010F8A978105EF39C899448EAD9F2C5D06D35AAD3A3C759C894CD24F8F82B83AF1BDF29BFF518AD48102DEA92FF4E6CEB0E77851B054628EBA3C260F96FBDC6BE2C95D893E530F05";
                break;
            case 2:
                data.clientid = "13.0";
                data.rsa_exponent = "010001";
                data.rsa_module = "A6F99BE08F169F497A28F76E34EAFF18078A58350201F1DD130EB52D329D38A1679E38A45A742FC7869BF6C7667A3996ED95CA80987A5BFDE4A2316FDCD152BEE3B20EBBCEA839561317CEA6C87ECA34C086D804D6359C4954CCAB5CCEE3C7C5D7731FD93761EC3F5B85DF933CB49D4416DBA9F8DA46E12B240F0AB5A3F97F9F";
                break;
            default:
                if (listener != null) {
                    listener.onMessage("获取视频地址失败");
                }

                return;
        }

        yunboUtil.obtainVideoPlayUrl(data, new Object(), this);
    }

    @Override
    public boolean OnObtainVideoList(int status_code, String msg, int operationid, XLYB_VODINFO[] info, int count, Object userData) {
        // Pages are searched in turn until a gcid matches. With count 75, pages start at 0, 30 and
        // 60. After the third page pageIndex is 3, and since 90 ≥ 75 "链接不存在" is reported. A null
        // array skips paging and reports the same message. The early true returns skip the
        // superclass handler.
        if (status_code == 0) {
            if (info != null) {
                for (XLYB_VODINFO vodInfo : info) {
                    if (gcid.equals(vodInfo.gcid)) {
                        requestPlayFromVod(vodInfo);
                        return true;
                    }
                }

                pageIndex += 1;
                if (pageIndex * 30 < count) {
                    requestList();
                    return true;
                }
            }

            if (listener != null) {
                listener.onMessage("链接不存在");
            }
        } else {
            if (listener != null) {
                listener.onMessage("获取列表失败");
            }
        }

        return super.OnObtainVideoList(status_code, msg, operationid, info, count, userData);
    }

    @Override
    public boolean OnObtainBtSubfileList(int status_code, String msg, int filecount, String btUrl, XLYB_BTSUBFILE[] subfiles, int count, Object userData) {
        // Follows the same paged gcid search as OnObtainVideoList, over BT subfiles, and passes
        // along the btUrl that the library returns.
        if (status_code == 0) {
            if (subfiles != null) {
                for (XLYB_BTSUBFILE btsubfileinfo : subfiles) {
                    if (gcid.equals(btsubfileinfo.gcid)) {
                        requestPlayFromBt(btsubfileinfo, btUrl);
                        return true;
                    }
                }

                pageIndex += 1;
                if (pageIndex * 30 < count) {
                    requestList();
                    return true;
                }
            }

            if (listener != null) {
                listener.onMessage("链接不存在");
            }
        } else {
            if (listener != null) {
                listener.onMessage("获取列表失败");
            }
        }

        return super.OnObtainBtSubfileList(status_code, msg, filecount, btUrl, subfiles, count, userData);
    }

    @Override
    public boolean OnObtainVideoPlayUrl(int status_code, String msg, int operationid, XLYB_PLAYINFO pInfo, Object userData) {
        if (status_code == 0
                && pInfo != null
                && pInfo.result == 0) {

            // Only state 0 is a usable result. States 1 to 4 report the server-side progress or
            // failure named in their messages.
            switch (pInfo.state) {
                case 0:
                    if (listener != null) {

                        switch (mode) {
                            case 1:
                                // Mode 1 takes two rounds. The first reply, of type 0, is stored
                                // and its reqdata is sent again with vod_type set to 1. The type 1
                                // reply then delivers the stored first reply together with the
                                // lowest-resolution URL from the second.
                                if (pInfo.reqdata.vod_type == 0) {
                                    playInfo = pInfo;
                                    requestPlayUrl(pInfo.reqdata, 1);
                                } else if (pInfo.reqdata.vod_type == 1) {
                                    listener.onPlayInfo((playInfo == null) ? pInfo : playInfo, taskName, mode, pickLowestResolutionUrl(pInfo));
                                } else {
                                    if (!deliverPlayInfo(pInfo)) {
                                        if (listener != null) {
                                            listener.onMessage("获取视频地址失败");
                                        }
                                    }
                                }
                                break;
                            case 2:
                                listener.onPlayInfo(pInfo, taskName, mode, null);
                                break;
                            default:
                                if (deliverPlayInfo(pInfo)) {
                                    break;
                                }
                        }
                    }

                    break;
                case 1:
                    // Each non-ready state, and the failure branch, first tries deliverPlayInfo.
                    // In the second mode 1 round with a stored first reply, the listener still
                    // gets play info, so the message is not shown.
                    if (!deliverPlayInfo(pInfo)) {
                        if (listener != null) {
                            listener.onMessage("当前视频离线下载尚未完成");
                        }
                    }
                    break;
                case 2:
                    if (!deliverPlayInfo(pInfo)) {
                        if (listener != null) {
                            listener.onMessage("当前视频已经下载，尚未转码");
                        }
                    }
                    break;
                case 3:
                    if (!deliverPlayInfo(pInfo)) {
                        if (listener != null) {
                            // Seconds are shown as whole minutes, and values under 60 as 1. For
                            // example, 45 gives 1 and 120 gives 2.
                            long minutes = pInfo.remain_time / 60;
                            if (minutes < 1) {
                                minutes = 1;
                            }
                            listener.onMessage("正在转码，还剩" + minutes + "分钟");
                        }
                    }
                    break;
                case 4:
                    if (!deliverPlayInfo(pInfo)) {
                        if (listener != null) {
                            listener.onMessage("服务器转码失败");
                        }
                    }
                    break;
            }
        } else {
            if (!deliverPlayInfo(pInfo)) {
                if (listener != null) {
                    listener.onMessage("获取视频地址失败");
                }
            }
        }

        return super.OnObtainVideoPlayUrl(status_code, msg, operationid, pInfo, userData);
    }

    private boolean deliverPlayInfo(XLYB_PLAYINFO pInfo) {
        // Delivers only in the second mode 1 round after a first reply was stored. It passes no
        // low-resolution URL and returns false otherwise, so the caller shows its message.
        if (pInfo != null && pInfo.reqdata.vod_type == 1 && playInfo != null) {
            listener.onPlayInfo((playInfo == null) ? pInfo : playInfo, taskName, mode, null);

            return true;
        }

        return false;
    }

    private String pickLowestResolutionUrl(XLYB_PLAYINFO info) {
        // Picks the smallest resolution_type, and the first one on ties because the comparison is
        // strict. Types [3, 1, 2] give index 1. An empty list gives null.
        int tmpType = Integer.MAX_VALUE;
        int tmpI = -1;
        for (int i = 0; i < info.videoList.length; i += 1) {
            if (info.videoList[i].resolution_type < tmpType) {
                tmpType = info.videoList[i].resolution_type;
                tmpI = i;
            }
        }

        return (tmpI != -1) ? info.videoList[tmpI].vod_url : null;
    }

    @Override
    public boolean OnAddVideo2Favorite(int status_code, String msg, int operationid, XLYB_ADDVIDEO[] info, Object userData) {
        // The list search starts whatever status the add call returned.
        requestList();
        return super.OnAddVideo2Favorite(status_code, msg, operationid, info, userData);
    }

    /**
     * Must be called before start, since every callback reads listener and most null-check it
     * first.
     */
    public VideoUrlFetcher setCallback(PlayCallback callback) {
        this.listener = callback;
        return this;
    }

    /**
     * Receives the fetcher's results. Messages are the user-facing Chinese texts shown above, and
     * lowResolutionUrl is non-null only on the two-round mode 1 path.
     */
    public interface PlayCallback {
        void onReset();

        void onPlayInfo(XLYB_PLAYINFO playinfo, String taskname, int mode, String lowResolutionUrl);

        void onMessage(String message);
    }

}
