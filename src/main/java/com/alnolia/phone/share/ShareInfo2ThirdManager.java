/*
 * Builds a share dialog that sends the current video to WeChat chat, WeChat Moments or any app
 * accepting plain-text ACTION_SEND intents. The constructor reads video basics from a Bundle and
 * registers with the WeChat SDK; the owner then supplies the Movie and update text and calls
 * showSharePopWindow. That queries installed targets, splits them into a head list shown first and
 * a more list revealed through the dialog footer, and routes clicks back here. A click either
 * expands the list or fills mShareVideoInfo with URL and description and sends it via the WeChat
 * API or an explicit intent.
 */
package com.alnolia.phone.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alnolia.data.MovieType;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppPrefs;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareInfo2ThirdManager implements IWXAPIEventHandler {
    /**
     * Edge length in pixels of the square thumbnail sent to WeChat.
     */
    private final int THUMB_SIZE = 90;
    /**
     * Number of targets the dialog tries to show up front; the head list is topped up to this size
     * from the more list before the footer is kept.
     */
    private final int MAX_HEAD_SIZE = 3;
    private Activity mActivity;
    private View mRootView;
    private ArrayList<ShareResolveInfo> mHeadList;
    private ArrayList<ShareResolveInfo> mMoreList;
    private Movie mMovie;
    private String mUpdateInfo;
    private MoviePosterInterface mMoviePoster;
    /**
     * Holds id, title, URL, image and description of the share; created only when a Bundle is
     * passed, then filled further on each click.
     */
    private ShareVideoInfo mShareVideoInfo;
    private IWXAPI api;
    private AppPrefs mPreference;

    // 分享窗口
    private SharePopupWindow mPopupWindow;
    // 分享Adapter
    private ShareAdapter mShareAdapter;
    /**
     * Message code for the handler that removes the more footer from the dialog.
     */
    public final int REMOVE_FOOT = 0;
    /**
     * Stays false until the footer is gone; until then the last list position is the footer, so
     * clicks there expand the list instead of sharing.
     */
    public boolean hasRemoveFootView = false;

    private boolean isFromTopic = false; // 是否来自于专题播放页面
    private String shareWord = " "; // 分享的文字内容

    private boolean isFreeVip = false;

    /**
     * Order matters: retrieveData sets the share info and flags before anything reads them, and
     * init must run before showSharePopWindow, which clears and fills the lists.
     */
    public ShareInfo2ThirdManager(Activity activity, MoviePosterInterface moviePoster, View rootView, Bundle bundle) {
        mActivity = activity;
        mRootView = rootView;
        mMoviePoster = moviePoster;
        mPreference = AppPrefs.getInstance();
        retrieveData(bundle);
        registerToWeixin();
        init();
    }

    private void retrieveData(Bundle bundle) {
        // With a null bundle, mShareVideoInfo stays null and the topic and free-VIP flags keep
        // their false defaults.
        if (bundle != null) {
            mShareVideoInfo = new ShareVideoInfo();
            mShareVideoInfo.setId(bundle.getInt("id"));
            mShareVideoInfo.setTitle(bundle.getString("title"));
            mShareVideoInfo.setUrl(bundle.getString("url"));
            isFromTopic = bundle.getBoolean("isFromTopic");
            isFreeVip = bundle.getBoolean("isFreeVip");
            shareWord = bundle.getString("shareWord");
            // A missing or empty shareWord falls back to one space, so getShareText still puts a
            // separator after the URL.
            if (shareWord == null || shareWord.equals("")) {
                shareWord = " ";
            }
        }
    }

    /**
     * Creates the WeChat API handle used for install checks and sendReq; unregistWeixin undoes the
     * registration.
     */
    private void registerToWeixin() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(PhoneKankanApplication.appContext, "YOUR_WECHAT_APP_ID");
        // 将应用的appId注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    public void unregistWeixin() {
        api.unregisterApp();
    }

    private void init() {
        mHeadList = new ArrayList<ShareResolveInfo>();
        mMoreList = new ArrayList<ShareResolveInfo>();
    }

    public void updateMovieDetailInfo(Movie movie) {
        mMovie = movie;
    }

    public void updateMovieUpdateInfo(String info) {
        mUpdateInfo = info;
    }

    /**
     * Each call builds a fresh dialog and adapter and rebuilds both target lists from scratch, so
     * repeated calls do not accumulate entries.
     */
    public void showSharePopWindow() {
        mPopupWindow = new SharePopupWindow(mActivity, mRootView);
        mShareAdapter = new ShareAdapter(mActivity);
        mHeadList.clear();
        mMoreList.clear();
        hasRemoveFootView = false;
        // May post REMOVE_FOOT; the handler runs it only after this call returns, so the footer is
        // removed from the dialog created just above.
        getFliteredResolveInfoList();
        mShareAdapter.setData(mHeadList);
        mPopupWindow.setAdatper(mShareAdapter);
        mPopupWindow.setOnItemClickListener(new ShareItemClickListener());
        mPopupWindow.show();
        if (mHeadList.size() == 0) { // 根据手机安装的程序条件来判断，当没有合适的app时，我们dismiss程序，让用户不能点击
            mPopupWindow.dismiss();
        }
    }

    /**
     * 把可分享的程序分到首屏列表和更多列表中
     */
    private void getFliteredResolveInfoList() {
        // WeChat, Moments and QQ always go to the head list; in topic or free-VIP mode every other
        // target, Weibo included, is dropped, otherwise Weibo joins the head list and the rest go
        // to more.
        List<ShareResolveInfo> infoList = getFilterShareResolveInfo();
        for (int i = 0; i < infoList.size(); i++) {
            if (infoList.get(i).packageName.equals("com.tencent.mm")) {
                mHeadList.add(infoList.get(i)); // 微信
            } else if (infoList.get(i).packageName.equals("com.tecent.friend")) {
                mHeadList.add(infoList.get(i)); // 朋友圈
            } else if (infoList.get(i).packageName.equals("com.tencent.mobileqq")) {
                mHeadList.add(infoList.get(i)); // QQ
            } else { // 其他程序只在非专题、非免费会员时加入
                if (!isFromTopic && !isFreeVip) {
                    if (infoList.get(i).packageName.equals("com.sina.weibo")) {
                        mHeadList.add(infoList.get(i));
                    } else {
                        mMoreList.add(infoList.get(i));
                    }
                }
            }
        }
        // 反转首屏列表的顺序
        if (mHeadList != null && mHeadList.size() > 0) {
            // Reversal shows head entries opposite to the query order; for example a query order
            // of WeChat, Moments, QQ is shown as QQ, Moments, WeChat.
            Collections.reverse(mHeadList);
        }

        // 在分享框显示少于3个app时，从更多中移动app到前面
        ArrayList<ShareResolveInfo> removeList = new ArrayList<ShareResolveInfo>();
        if (mHeadList.size() < MAX_HEAD_SIZE) {
            if (mMoreList.size() > 0) {
                // Moves at most the missing count: with one head entry and five more entries,
                // findSize = min(5, 3 - 1) = 2, so the first two more entries move up and three
                // stay behind the footer.
                int findSize = mMoreList.size() < MAX_HEAD_SIZE - mHeadList.size() ? mMoreList.size()
                        : MAX_HEAD_SIZE - mHeadList.size();
                for (int i = 0; i < findSize; i++) {
                    mHeadList.add(mMoreList.get(i));
                    removeList.add(mMoreList.get(i));
                }
                for (int i = 0; i < removeList.size(); i++) {
                    mMoreList.remove(removeList.get(i));
                }
                // If the move emptied the more list, the footer would expand nothing, so it is
                // removed.
                if (mMoreList.size() == 0) {
                    handler.sendEmptyMessage(REMOVE_FOOT);
                }
            } else { // 如果更多里面的数据也为0时，移除更多
                handler.sendEmptyMessage(REMOVE_FOOT);
            }
        } else {
            for (ShareResolveInfo removeInfo : mHeadList) {
                mMoreList.remove(removeInfo);
            }
        }
    }

    /**
     * 把已安装且支持分享的程序加入到列表中
     * 
     * @return 过滤后的程序信息列表
     */
    private List<ShareResolveInfo> getFilterShareResolveInfo() {
        // Lists activities that can receive a plain-text ACTION_SEND; only the first activity
        // found for each package is kept, since later ones fail the package-name check.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> list = PhoneKankanApplication.appContext.getPackageManager().queryIntentActivities(intent, 0);
        List<ShareResolveInfo> infoList = new ArrayList<ShareResolveInfo>();
        for (int i = 0; i < list.size(); i++) {
            ShareResolveInfo info = getSelfResloveInfo(list.get(i));
            if (!checkExistShareInfo(infoList, info)) {
                // WeChat yields two entries: the real one and a synthetic Moments entry under the
                // package name com.tecent.friend, which has no resolveInfo and is handled only by
                // the WeChat API branch of onShareClick.
                if (info.packageName.equals("com.tencent.mm")) {
                    // 把微信和朋友圈分开添加
                    infoList.add(info);
                    ShareResolveInfo friendSsso = new ShareResolveInfo();
                    friendSsso.packageName = "com.tecent.friend";
                    friendSsso.drawable = PhoneKankanApplication.appContext.getResources().getDrawable(
                            R.drawable.weixin_friends);
                    friendSsso.title = "朋友圈";
                    infoList.add(friendSsso);
                } else if (!checkExistShareInfo(infoList, info)) {
                    infoList.add(info);
                }
            }
        }
        return infoList;
    }

    /**
     * Linear scan by package name; duplicates are judged by package, not by activity.
     */
    private boolean checkExistShareInfo(List<ShareResolveInfo> shareInfoList, ShareResolveInfo info2) {
        for (ShareResolveInfo info : shareInfoList) {
            if (info.packageName.equals(info2.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps a ResolveInfo with its package, app label and app icon; an OutOfMemoryError while
     * loading the icon is logged and leaves drawable null.
     */
    private ShareResolveInfo getSelfResloveInfo(ResolveInfo resolveInfo) {
        ShareResolveInfo info = new ShareResolveInfo();
        info.packageName = resolveInfo.activityInfo.packageName;
        info.resolveInfo = resolveInfo;
        info.title = (String) resolveInfo.activityInfo.applicationInfo.loadLabel(PhoneKankanApplication.appContext
                .getPackageManager());
        try {
            info.drawable = resolveInfo.activityInfo.applicationInfo.loadIcon(PhoneKankanApplication.appContext
                    .getPackageManager());
        } catch (OutOfMemoryError e) {
            Log.e(ShareInfo2ThirdManager.class.getSimpleName(), "error = " + e.getMessage());
        }
        return info;
    }

    /**
     * position indexes the adapter's current data, the head list, which grows by the more list
     * after expansion.
     */
    private void onShareClick(int position) {
        ShareResolveInfo info = (ShareResolveInfo) mShareAdapter.getItem(position);

        // The poster URL replaces the share image only when non-blank, so an image set earlier
        // survives a movie without a poster.
        if (mMovie != null) {
            String posterUrl = null;
            if (MovieType.isShortVideo(mMovie.movie_type)) {
                posterUrl = mMovie.getShortVideoPosterUrl(mMovie.movie_type);
            } else {
                posterUrl = mMovie.getPosterUrl();
            }
            if (posterUrl != null && !posterUrl.trim().equals("")) {
                mShareVideoInfo.setImage(posterUrl);
            }
        }

        // Description is the update text plus the app suffix, or the suffix alone when no update
        // text is set or it is blank.
        if (mUpdateInfo != null && !mUpdateInfo.trim().equals("")) {
            mShareVideoInfo.setDescription(mUpdateInfo + ",分享自影视通Android版");
        } else {
            mShareVideoInfo.setDescription("分享自影视通Android版");
        }

        if (info.packageName.equals("com.tencent.mm")) {
            // When WeChat is missing or too old for the API nothing is sent and no message is
            // shown, yet the prize count below still changes and the popup closes.
            if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                if (mMovie != null) {
                    String url;
                    // Positive productId links to the VIP play page keyed by id; otherwise the
                    // type-specific short-video URL is used, and when it has no non-digit
                    // characters (including the empty string returned for types outside 101 to
                    // 103) the id page is built, e.g. id 123456 gives /v/123/123456.shtml.
                    if (mMovie.productId > 0) {
                        url = String.format("http://m.vip.videoapp.example/play.html?movieid=%s&fref=android", mMovie.id);
                    } else {
                        url = getShareUrlOfSomeShortVideo();
                        if(TextUtils.isDigitsOnly(url)){
                            url = "http://m.videoapp.example/v/" + mMovie.id / 1000 + "/" + mMovie.id + ".shtml?referer=videoapp_android";
                        }
                    }
                    mShareVideoInfo.setUrl(url);
                }
                // Free-VIP mode overrides whatever URL was chosen above with a fixed app detail
                // page.
                if (isFreeVip) {
                    mShareVideoInfo.setUrl("http://m.app.so.com/detail/index?pname=com.cyvolio.kankan&id=753");
                }
                share2weixin(false);
                MobclickAgent.onEvent(PhoneKankanApplication.appContext, "Wechat_Share");
            }
        } else if (info.packageName.equals("com.tecent.friend")) {
            if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                if (mMovie != null) {
                    String url;
                    if (mMovie.productId > 0) {
                        url = String.format("http://m.vip.videoapp.example/play.html?movieid=%s&fref=android", mMovie.id);
                    } else {
                        url = getShareUrlOfSomeShortVideo();
                        if(TextUtils.isDigitsOnly(url)){
                            url = "http://m.videoapp.example/v/" + mMovie.id / 1000 + "/" + mMovie.id + ".shtml?referer=videoapp_android";
                        }
                    }
                    mShareVideoInfo.setUrl(url);
                }
                if (isFreeVip) {
                    mShareVideoInfo.setUrl("http://m.app.so.com/detail/index?pname=com.cyvolio.kankan&id=753");
                }
                // true selects the Moments timeline scene instead of a chat session.
                share2weixin(true);
                MobclickAgent.onEvent(PhoneKankanApplication.appContext, "Moments_Share");
            }
        } else {
            // Other apps use the same URL rule, but the id page fallback uses a different host and
            // carries no referer parameter.
            if (mMovie != null) {
                String url;
                if (mMovie.productId > 0) {
                    url = String.format("http://m.vip.videoapp.example/play.html?movieid=%s&fref=android", mMovie.id);
                } else {
                    url = getShareUrlOfSomeShortVideo();
                    if(TextUtils.isDigitsOnly(url)){
                        url = "http://vod.videoapp.example/v/" + mMovie.id / 1000 + "/" + mMovie.id + ".shtml";
                    }
                }
                mShareVideoInfo.setUrl(url);
            }
            if (info.packageName.equals("com.sina.weibo")) {
                // 新浪微博分享统计
                MobclickAgent.onEvent(PhoneKankanApplication.appContext, "Sina_Weibo_Share");
            }
            share2ThirdApp(info);
        }
        // 分享后若有待处理的分享计数，扣减一次并重置标记
        if(mPreference.isPrizeShareAddCount()){
            int prizeCount = mPreference.getPrizeCheckCount();
            mPreference.setPrizeCheckCount(--prizeCount);
            mPreference.setPrizeShareAddCount(false);
        }
        mPopupWindow.dismiss();
    }

    /**
     * Builds the page URL from movie_id for three short-video types; the folder is movie_id
     * divided by 1000, e.g. movie_id 98765 gives /98/98765.shtml. Any other type returns an empty
     * string, and a non-numeric movie_id makes Integer.valueOf throw NumberFormatException.
     */
    private String getShareUrlOfSomeShortVideo(){
        String shareUrl  = "";
        switch (mMovie.movie_type){
            case 101: //娱乐
                shareUrl = "http://yule.videoapp.example/vod/" + Integer.valueOf(mMovie.movie_id).intValue()/1000 +"/"+mMovie.movie_id +".shtml";
                break;
            case 102: //新闻
                shareUrl = "http://video.videoapp.example/news/vod/" + Integer.valueOf(mMovie.movie_id).intValue()/1000 +"/"+mMovie.movie_id +".shtml";
                break;
            case 103: //音乐
                shareUrl = "http://yinyue.videoapp.example/vod/" + Integer.valueOf(mMovie.movie_id).intValue()/1000 +"/"+mMovie.movie_id +".shtml";
                break;
        }
        return shareUrl;
    }

    /**
     * Transaction tag is the type followed by the current time in milliseconds, or the time alone
     * for a null type.
     */
    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void share2ThirdApp(ShareResolveInfo info) {
        Intent shareIntent = new Intent();
        String packageName = info.resolveInfo.activityInfo.packageName;
        String name = info.resolveInfo.activityInfo.name;
        ComponentName componentName = new ComponentName(packageName, name);
        shareIntent.setComponent(componentName);
        shareIntent.setAction(Intent.ACTION_SEND);
        if (info.packageName.equals("com.tencent.mobileqq")) {
            // QQ 只分享文本
            shareIntent.setType("text/plain");
        } else {
            String imagePath = mShareVideoInfo.getImage();
            if (imagePath != null && !imagePath.equals("")) {
                Uri uri = getImage(imagePath);
                if (uri == null) {
                    shareIntent.setType("text/plain");
                } else {
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else {
                shareIntent.setType("text/plain");
            }
        }
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享：");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
        try {
            mActivity.startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void share2weixin(boolean isCircleFriend) {
        // 初始化一个WXVideoObject，填写url
        WXVideoObject video = new WXVideoObject();
        // The same URL serves as both the normal and the low-bandwidth video link.
        video.videoUrl = mShareVideoInfo.getUrl();
        video.videoLowBandUrl = mShareVideoInfo.getUrl();

        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = mShareVideoInfo.getTitle();
        msg.description = mShareVideoInfo.getDescription();
        // The thumbnail comes from the poster interface, not from the image URL; without a bitmap
        // the message goes out with no thumbnail.
        Bitmap thumb = mMoviePoster.getMoviePoster();
        if (thumb != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
            msg.thumbData = ShareConfig.bmpToByteArray(thumbBmp);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = isCircleFriend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Produces 【视频：title】, then the URL if set, then shareWord and the app suffix; a null title is
     * appended as the text null by StringBuilder.
     */
    private String getShareText() {
        StringBuilder sb = new StringBuilder();
        sb.append("【视频：");
        sb.append(mShareVideoInfo.getTitle());
        sb.append("】");
        if (mShareVideoInfo.getUrl() != null) {
            sb.append(mShareVideoInfo.getUrl());
        }
        sb.append(shareWord);
        sb.append("（来自于影视通）");
        return sb.toString();
    }

    // 监听
    class ShareItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer sits after the adapter items, so while it is present parent.getCount() -
            // 1 is the footer's position.
            if (!hasRemoveFootView && position == parent.getCount() - 1) { // 点击了更多按钮，把更多加到列表中
                // Appends the hidden targets to the head list given to the adapter, enlarges the
                // dialog, re-sets the adapter and then drops the footer through the handler.
                mHeadList.addAll(mMoreList);
                mPopupWindow.setPopupWindow();
                mPopupWindow.setAdatper(mShareAdapter);
                handler.sendEmptyMessage(REMOVE_FOOT);
            } else {
                // Sharing needs a network; without one only a toast is shown and the popup stays
                // open.
                if (NetworkStateManager.getInstance().isNetworkAvailable()) {
                    onShareClick(position);
                } else {
                    Toast.makeText(PhoneKankanApplication.appContext, "没有网络，无法分享", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates this manager, so REMOVE_FOOT runs after the
     * current call on that thread finishes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REMOVE_FOOT:
                mPopupWindow.removeFootView();
                hasRemoveFootView = true;
                break;
            }
        };
    };

    /**
     * No incoming WeChat requests are handled.
     */
    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        default:
            break;
        }
    }

    /**
     * Maps the WeChat result code to a toast: success, cancel, auth denied, or unknown for any
     * other code.
     */
    @Override
    public void onResp(BaseResp resp) {
        int result = 0;
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            result = R.string.errcode_success;
            break;

        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = R.string.errcode_cancel;
            break;

        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = R.string.errcode_deny;
            break;
        default:
            result = R.string.errcode_unknown;
            break;
        }
        Toast.makeText(PhoneKankanApplication.appContext, result, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the image URL in the image loader's disk cache and returns a file Uri, or null when
     * there is no disk cache or no file for that URL.
     */
    public Uri getImage(String imagePath) {
        Uri uri = null;
        if (ImageLoaderHelper.getImageLoader().getDiscCache() != null) {
            File file = ImageLoaderHelper.getImageLoader().getDiscCache().get(imagePath);
            if (file != null) {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }
}
