/*
 * Builds the personal-center tab: it inflates the layout, wires menu entries that each open a
 * fragment inside FragmentActivity through the "intent_fragment_name" extra, and shows either a
 * logged-out or a logged-in account header. refreshAccountView redraws the account and VIP panels.
 * It runs on every resume and whenever the login listener reports a login start, success or
 * failure, and it starts VipPriceLoadTask, whose result fills the price texts on the UI thread. A
 * price-info manager may reveal a price entry or show a dialog, and a feedback sync updates a
 * reply badge. The pay listener spans onCreate to onDestroy; the login listener spans onResume to
 * onPause.
 */
package com.alnolia.phone.tab.my;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.PushApkToTv;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.lucky.price.PriceInfoData;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.lucky.price.PriceInfoManager;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.PayOrderManager;
import com.alnolia.phone.pay.util.PayResultListener;
import com.alnolia.phone.recommed.ui.HotAppWebViewFragment;
import com.alnolia.phone.setting.FeedbackFragment;
import com.alnolia.phone.setting.FeedbackHelper;
import com.alnolia.phone.setting.SettingFragment;
import com.alnolia.phone.setting.UmengFeedbackFragment;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.my.buyrecord.BuyRecordFragment;
import com.alnolia.phone.tab.my.collectionrecord.VideoCollectionFragment;
import com.alnolia.phone.tab.my.devicesmanage.DevicesManageFragment;
import com.alnolia.phone.tab.my.follow.FollowVideoFragment;
import com.alnolia.phone.tab.my.playrecord.PlayRecordFragment;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;
import com.quavelio.kankan.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyCenterFragment extends CustomActionBarFragment implements View.OnClickListener, PayResultListener {

    private TextView vipPrice;
    private TextView vipPrice2;
    private View noVipView;
    private View recommendView;
    private View vipView;
    private View endTimeView;
    private TextView vipMsg;
    private TextView playRecordTv;
    private TextView payRecordTv;
    private TextView hotAppTv;
    private TextView settingTv;
    private TextView feedbackTv;
    private LinearLayout umengFeedbackLayout;
    private TextView umengReplyNumTv;
    private TextView notificationTv;
    private TextView collectionTv;
    private TextView followTv;
    private TextView devicesManageTv;
    private TextView pushApkTv;
    private ViewGroup priceContainer;
    private ImageView priceTipsIv;

    private MyNoLoginView noLoginView;
    private MyLoginedView loginedView;
    private LinearLayout accountLayout;
    private LoginStateListener loginListener;
    private PushApkToTv apkPusher;
    /**
     * Set through setScrollTarget; a positive value makes onActivityCreated scroll the page to its
     * bottom.
     */
    private int scrollTarget;
    /**
     * Created in onCreate. Runnables are posted through it so they run after the current layout
     * pass, when measured heights are known.
     */
    private Handler handler;

    private ScrollView scrollView;
    private LinearLayout scrollContent;

    private View rootView;

    private final boolean primaryFlag = true;
    private final boolean secondaryFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_my2, null);

        // Views are bound here so that onActivityCreated, which clears the price texts and may
        // click the device entry, finds them set.
        bindViews(rootView);
        bindVipViews(rootView);
        initPriceView(rootView);
        return rootView;
    }

    /**
     * Shared singleton. Its callback is replaced each time the view is built, and its loading is
     * stopped in onDestroy.
     */
    PriceInfoManager luckyPriceManager;

    private void initPriceView(final View rootView) {
        priceContainer = (ViewGroup) rootView.findViewById(R.id.my_center_price_tv_container);
        priceTipsIv = (ImageView) rootView.findViewById(R.id.my_center_price_tv_tips);
        priceContainer.setOnClickListener(this);
        luckyPriceManager = PriceInfoManager.getInstance();
        luckyPriceManager.setCallback(new PriceInfoManager.PriceInfoCallback() {
            @Override
            public void onPriceInfoLoaded(PriceInfoData priceInfo) {
                // A null result does nothing. method0 == 1 shows the boot dialog; method1 == 1
                // reveals the price entry, its tip icon and the separator. Any other value leaves
                // them as the layout has them.
                if (priceInfo != null) {
                    if (priceInfo.method0 == 1) {
                        luckyPriceManager.showBootDialog(getActivity(), priceInfo);
                    }
                    if (priceInfo.method1 == 1) {
                        priceContainer.setVisibility(View.VISIBLE);
                        priceTipsIv.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.my_center_price_tv_separater).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Starts the load whose result reaches the callback set just above.
        luckyPriceManager.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        // Must exist before onActivityCreated and applyArguments post to it.
        handler = new Handler();
        // Removed again in onDestroy, so this fragment receives pay results for its whole
        // lifetime.
        PayCenterLauncher.addPayListener(this);
    }

    @Override
    public void onSmartTopMenuItemClick(View v, int position) {
        super.onSmartTopMenuItemClick(v, position);
        switch (position) {
        // Position 3 matches the top item added with addSmartBarViewTop(3, ...) in
        // onCreateOptionsMenu, so tapping it opens the hot-app page.
        case 3: {
            Intent it = new Intent(getActivity(), FragmentActivity.class);
            it.putExtra("intent_fragment_name", HotAppWebViewFragment.class.getName());
            getActivity().startActivity(it);
            break;
        }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // On smart-bar devices the bar is rebuilt: the overflow and bar views are cleared, the
        // title is reset, the hot-app icon is optionally added, and the bar is redrawn. Other
        // devices get an ordinary menu item instead.
        if (AppUtils.isSmartBar()) {
            clearOverFlowMenu(menu);
            clearSmartBarView();
            resetActionBar(false, false, "个人中心");
            // The same switch as in the other branch decides whether the hot-app entry appears at
            // all.
            if (FeatureSwitch.isEnabled(0, true)) {
                addSmartBarViewTop(3, R.drawable.action_bar_hotapp);
            }
            invalidateSmartBarArea();
        } else {
            if (FeatureSwitch.isEnabled(0, true)) {
                addHotAppMenu(menu);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because the handler from onCreate and the views from onCreateView both exist
        // by now; applyArguments may click a view and post to the handler.
        applyArguments(getArguments());
        vipPrice.setText("");
        vipPrice2.setText("");
        // Without a scroll target the page jumps back to the top, dropping any position kept from
        // an earlier view.
        if (scrollTarget > 0) {
            handler.post(scrollToBottom);
        } else {
            if (scrollView != null)
                scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Public so a caller can hand over new arguments. A "device" toPage value clicks the device
     * entry, which opens device management only when logged in. The key is then removed, so
     * reusing the same bundle does not redirect again. A positive "feedbacknum" only scrolls to
     * the bottom.
     */
    public void applyArguments(Bundle args) {
        if(args != null && "device".equals(args.getString("toPage"))) {
        	this.devicesManageTv.performClick();
        	args.remove("toPage");
        }
        if (args != null && args.getInt("feedbacknum") > 0) {
            handler.post(scrollToBottom);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mId = item.getItemId();
        // Items 106 and 107 open settings and the hot-app page. Any other id goes to the
        // superclass, and only the two handled ids return true here.
        if (mId == 106) {
            Intent it = new Intent(getActivity(), FragmentActivity.class);
            it.putExtra("intent_fragment_name", SettingFragment.class.getName());
            getActivity().startActivity(it);
        } else if (mId == 107) {
            Intent it = new Intent(getActivity(), FragmentActivity.class);
            it.putExtra("intent_fragment_name", HotAppWebViewFragment.class.getName());
            getActivity().startActivity(it);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on every resume and removed in onPause, so callbacks arrive only
        // while the tab is visible. The immediate refresh catches login changes that happened
        // while paused.
        UserManager.getInstance().addUserStateListener(loginListener);
        refreshAccountView();

        // A new helper is made on each resume. The badge shows the count of developer replies
        // received in this sync; for example, two replies show "2". A null or empty list hides the
        // badge.
        FeedbackHelper agentHelper = new FeedbackHelper(getActivity());
        agentHelper.getAgent().sync(new SyncListener() {

            @Override
            public void onSendUserReply(List<Reply> arg0) {
            }

            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                if (replyList != null && replyList.size() > 0) {
                    umengReplyNumTv.setVisibility(View.VISIBLE);
                    umengReplyNumTv.setText(String.valueOf(replyList.size()));
                } else {
                    umengReplyNumTv.setVisibility(View.GONE);
                }
            }
        });
        // Refresh is called after the sync listener is registered.
        agentHelper.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loginListener != null) {
            UserManager.getInstance().removeUserStateListener(loginListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background load. applyPriceList also checks isCancelled,
        // so a late result writes nothing.
        if (priceTask != null) {
            priceTask.cancel(true);
            priceTask = null;
        }
        if (luckyPriceManager != null) {
            luckyPriceManager.stopLoading();
        }
        PayCenterLauncher.removePayListener(this);
    }

    private VipPriceLoadTask priceTask;

    /**
     * TargetApi lets executeOnExecutor compile. Below Honeycomb plain execute() is used; above it,
     * the thread pool keeps the price load from queueing behind other AsyncTasks.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadVipPrice() {
        // Each call creates a new task and overwrites priceTask, so onDestroy cancels the most
        // recent one.
        priceTask = new VipPriceLoadTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            priceTask.execute();
        } else {
            priceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The header has three states. While logging in, the logged-out view shows logging-in text.
     * When logged in, the view is created once, given the user, and uses cached VIP info if
     * present. When logged out, prices are cleared, the non-VIP panel shows, and a guest price
     * load starts.
     */
    private void refreshAccountView() {
        UserManager um = UserManager.getInstance();
        if (um.isLoggingIn()) {
            setAccountView(noLoginView);
            noLoginView.showLoggingInText();
        } else {
            final User user = um.getUser();
            if (um.isLoggedIn()) {
                if (loginedView == null) {
                    loginedView = new MyLoginedView(getActivity());
                }
                setAccountView(loginedView);
                loginedView.setUser(user);

                VipInfo vipInfo = VipInfoCache.getInstance().getVipInfo(user);
                if (vipInfo != null) {
                    loginedView.setVip(vipInfo);
                    loadVipPrice();
                    updateVipView(vipInfo);
                } else {
                    // On this path the price load and VIP panel update are skipped until a later
                    // refresh finds cached info.
                    UserManager.getInstance().loadAccountInfo();
                }
            } else {
                setAccountView(noLoginView);
                noLoginView.showLoginText();
                vipPrice.setText("");
                vipPrice2.setText("");
                updateVipView(null);
                loadVipPrice();
            }
        }
    }

    private void updateVipView(VipInfo vipInfo) {
        // The VIP panel shows only for non-null info whose isVideoVip is true. Null info, as
        // passed on the logged-out path, gets the non-VIP panel.
        if (vipInfo != null && vipInfo.isVideoVip()) {
            try {
                noVipView.setVisibility(View.GONE);
                vipView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            noVipView.setVisibility(View.VISIBLE);
            vipView.setVisibility(View.GONE);
        }
    }

    /**
     * accountLayout holds one header at a time: any first child is removed before the new view is
     * added, even when both are the same view.
     */
    private void setAccountView(View view) {
        View accountView = accountLayout.getChildAt(0);
        if (accountView != null) {
            accountLayout.removeView(accountView);
            accountLayout.addView(view);
        } else {
            accountLayout.addView(view);
        }
    }

    private void bindViews(View rootView) {
        scrollView = (ScrollView) rootView.findViewById(R.id.my_center_scrollView);
        scrollContent = (LinearLayout) rootView.findViewById(R.id.scroll_content_ll);

        playRecordTv = (TextView) rootView.findViewById(R.id.my_center_play_record_tv);
        payRecordTv = (TextView) rootView.findViewById(R.id.my_center_pay_record_tv);
        hotAppTv = (TextView) rootView.findViewById(R.id.my_center_hotapp_tv);
        notificationTv = (TextView) rootView.findViewById(R.id.my_center_notification_tv);
        collectionTv = (TextView) rootView.findViewById(R.id.my_center_collection_tv);
        followTv = (TextView) rootView.findViewById(R.id.my_center_follow_tv);
        settingTv = (TextView) rootView.findViewById(R.id.my_center_setting_tv);
        feedbackTv = (TextView) rootView.findViewById(R.id.my_center_feedback_tv);
        umengFeedbackLayout = (LinearLayout) rootView.findViewById(R.id.my_ceter_umeng_fb_tv);
        umengReplyNumTv = (TextView) rootView.findViewById(R.id.umeng_fb_reply_num);
        devicesManageTv = (TextView) rootView.findViewById(R.id.my_center_devices_manage_tv);
        pushApkTv = (TextView) rootView.findViewById(R.id.my_center_push_apk_to_remote);

        // Feature switch 8 alone decides whether the device-management entry is shown.
        if (FeatureSwitch.isEnabled(8)) {
            devicesManageTv.setVisibility(View.VISIBLE);
        } else {
            devicesManageTv.setVisibility(View.GONE);
        }

        // Hot-app and notification entries are always hidden here, though click listeners are
        // still attached below.
        hotAppTv.setVisibility(View.GONE);
        notificationTv.setVisibility(View.GONE);
        // The pay-record entry appears only when hasNeonSupport returns true.
        if (AppUtils.hasNeonSupport()) {
            payRecordTv.setVisibility(View.VISIBLE);
        } else {
            payRecordTv.setVisibility(View.GONE);
        }
        playRecordTv.setOnClickListener(this);
        payRecordTv.setOnClickListener(this);
        collectionTv.setOnClickListener(this);
        followTv.setOnClickListener(this);
        hotAppTv.setOnClickListener(this);
        notificationTv.setOnClickListener(this);
        settingTv.setOnClickListener(this);
        feedbackTv.setOnClickListener(this);
        umengFeedbackLayout.setOnClickListener(this);
        pushApkTv.setOnClickListener(this);

        // Holds the fragment weakly, so the reference kept by UserManager does not keep the
        // fragment alive.
        loginListener = new LoginStateListener(this);

        accountLayout = (LinearLayout) rootView.findViewById(R.id.my_center_account_layout);
        // The first header is added directly; setAccountView later swaps it for the logged-in
        // view.
        noLoginView = new MyNoLoginView(getActivity());
        accountLayout.addView(noLoginView);
        noLoginView.showLoginText();
        devicesManageTv.setOnClickListener(this);
    }

    private void bindVipViews(View rootView) {
        noVipView = rootView.findViewById(R.id.my_detail_lin_novip);
        recommendView = noVipView.findViewById(R.id.view_recomment);
        vipView = rootView.findViewById(R.id.my_detail_lin_vip);
        endTimeView = rootView.findViewById(R.id.my_detail_endtime_view);
        // The end-time view and the recommend view are hidden unconditionally.
        endTimeView.setVisibility(View.GONE);
        vipPrice = (TextView) rootView.findViewById(R.id.my_detail_txt_vipprice);
        vipPrice2 = (TextView) rootView.findViewById(R.id.my_detail_txt_vipprice2);
        vipMsg = (TextView) rootView.findViewById(R.id.my_detail_txt_vipmsg);

        recommendView.setVisibility(View.GONE);
        vipView.setOnClickListener(this);
        noVipView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cases that only set this class are launched after the switch. Cases handled in place
        // leave it null, so nothing else starts.
        Class<?> fragmentToStart = null;
        switch (v.getId()) {
        case R.id.my_center_price_tv_container:
            // INVISIBLE hides the tip icon but keeps its space, so the row layout does not shift.
            priceTipsIv.setVisibility(View.INVISIBLE);
            PriceInfoManager.getInstance().openDetail(getActivity());
            break;
        case R.id.my_center_play_record_tv:
            fragmentToStart = PlayRecordFragment.class;
            break;
        case R.id.my_center_follow_tv:
            fragmentToStart = FollowVideoFragment.class;
            break;
        case R.id.my_center_collection_tv:
            fragmentToStart = VideoCollectionFragment.class;
            break;
        case R.id.my_center_pay_record_tv:
            fragmentToStart = BuyRecordFragment.class;
            break;
        case R.id.my_center_hotapp_tv:
            fragmentToStart = HotAppWebViewFragment.class;
            break;
        case R.id.my_center_devices_manage_tv:
            // Device management needs a logged-in user; otherwise only a short toast is shown.
            if (UserManager.getInstance().isLoggedIn()) {
                fragmentToStart = DevicesManageFragment.class;
            } else {
                Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.my_center_push_apk_to_remote:
            // A new pusher is made on every click, replacing the one kept in the field.
            apkPusher = new PushApkToTv(getActivity());
            apkPusher.showIpDialog(getActivity());
            break;
        case R.id.my_center_setting_tv:
            fragmentToStart = SettingFragment.class;
            break;
        case R.id.my_center_feedback_tv:
            fragmentToStart = FeedbackFragment.class;
            break;
        case R.id.my_ceter_umeng_fb_tv:
            fragmentToStart = UmengFeedbackFragment.class;
            break;
        case R.id.my_detail_lin_novip:
            // While a login is in progress, a toast is shown and no pay screen opens. Otherwise
            // the pay-ways screen opens with a null extra.
            if (UserManager.getInstance().isLoggingIn()) {
                Toast.makeText(getActivity(), "正在登录", Toast.LENGTH_SHORT).show();
            } else {
                if (UserManager.getInstance().isLoggedIn()) {
                	PayCenterLauncher.startPayWays((Activity) getActivity(), null);
                } else {
                	PayCenterLauncher.startPayWays((Activity) getActivity(), null);
                }
            }
            break;
        case R.id.my_detail_lin_vip:
            PayCenterLauncher.startPayWays((Activity) getActivity(), null);
            break;
        default:
            break;
        }
        if (fragmentToStart != null) {
            Intent intent = new Intent(getActivity(), FragmentActivity.class);
            intent.putExtra("intent_fragment_name", fragmentToStart.getName());
            getActivity().startActivity(intent);
        }
    }

    /**
     * Loads the VIP price list off the main thread through PayOrderManager and applies it in
     * onPostExecute on the UI thread. As an inner class it writes straight to the fragment's
     * views.
     */
    private class VipPriceLoadTask extends AsyncTask<Void, Void, VipPriceList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UserManager.getInstance();
        }

        @Override
        protected VipPriceList doInBackground(Void... voids) {
            return loadPriceList(voids);
        }

        @Override
        protected void onPostExecute(VipPriceList result) {
            applyPriceList(result);
        }

        protected VipPriceList loadPriceList(Void... voids) {
            return PayOrderManager.getInstance().loadVipPriceList();
        }

        protected void applyPriceList(final VipPriceList priceList) {
            // Stops on a cancelled task, a null result, or a detached fragment. A detached
            // fragment cannot resolve strings through getString.
            if (isCancelled() || priceList == null || !isAdded()) {
                return;
            }
            // The logged-in path reads the first price entry. Amounts are divided by 100 with
            // integer division, so price 1990 gives 19, shown as "19.00", and an original price of
            // 3000 gives 30. A non-zero returnCode makes the header show 20 and 30 instead.
            if (UserManager.getInstance().isLoggedIn()) {
                if (priceList.returnCode == 0) {
                    int price = priceList.data.prices[0].price / 100;
                    int oPrice = priceList.data.prices[0].originalPrice / 100;
                    if (loginedView != null) {
                        loginedView.showPrice(price, oPrice);
                    }
                    if (vipPrice !=null) {
                        vipPrice.setText(String.format(getString(R.string.my_detail_vip_price_params), price + ".00"));
                    }
                    if (vipPrice2 !=null) {
                        vipPrice2.setText(String.format(getString(R.string.my_detail_vip_price_params), price + ".00"));
                    }
                } else {
                    if (loginedView != null) {
                        loginedView.showPrice(20, 30);
                    }
                }
            } else {
                // The logged-out path sets only vipPrice, plus the tips text from config when
                // present. Any non-zero tipsTextColor switches the text to the orange resource
                // color; the value itself is not used.
                if (priceList.returnCode == 0) {
                    String price = priceList.data.prices[0].price / 100 + ".00";
                    vipPrice.setText(String.format(getString(R.string.my_detail_vip_price_params), price));
                    if (vipMsg != null && priceList.data.config != null) {
                        vipMsg.setText(priceList.data.config.tipsText);
                        if (priceList.data.config.tipsTextColor != 0) {
                            vipMsg.setTextColor(getActivity().getResources().getColor(R.color.my_center_text_color_orange));
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards login start, success and failure to refreshAccountView; logout triggers nothing
     * here.
     */
    private final class LoginStateListener implements UserManager.UserListener {
        private WeakReference<MyCenterFragment> fragmentRef;

        public LoginStateListener(MyCenterFragment fragment) {
            fragmentRef = new WeakReference<MyCenterFragment>(fragment);
        }

        private void refreshFragment() {
            // Once the fragment has been collected, the weak reference yields null and the
            // callback does nothing.
            MyCenterFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refreshAccountView();
            }
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onLoginStart() {
            refreshFragment();
        }

        @Override
        public void onLoginSuccess(User user) {
            refreshFragment();
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            refreshFragment();
        }
    }

    /**
     * Must be called before onActivityCreated to take effect.
     */
    public void setScrollTarget(int value) {
        scrollTarget = value;
    }

    private Runnable scrollToBottom = new Runnable() {
        @Override
        public void run() {
            // The scroll equals content height minus viewport height: 1800 - 1200 = 600 scrolls to
            // 600. Content of 900 in a 1200 viewport gives -300, so nothing moves.
            int scroll = scrollContent.getMeasuredHeight() - scrollView.getHeight();
            if (scroll > 0) {
                scrollView.scrollTo(0, scroll);
            }
        }
    };

    @Override
    public void onPayResult(AlixId.AlixPayType type, Object data) {
    }
}
