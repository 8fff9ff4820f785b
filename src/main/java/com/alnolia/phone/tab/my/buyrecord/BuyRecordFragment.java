/*
 * Shows the signed-in user's purchase records in a list and switches among loading, failure,
 * empty, not-logged-in and member-tip states through showStatus. On each resume it registers as a
 * user-state listener and, when logged in, starts an OrderLoadTask. That task's callback filters
 * out untitled movies and hands the rest to the adapter. A member response skips the list and
 * starts VipInfoTask instead, which reads member info from a cache or the network and fills the
 * expiry line. Views are looked up in onActivityCreated, so showStatus and updateLoginState rely
 * on that step having run first.
 */
package com.alnolia.phone.tab.my.buyrecord;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.logging.Log2;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.OrderList;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuyRecordFragment extends CustomActionBarFragment implements View.OnClickListener, UserManager.UserListener {
    private ListView listView;

    private BuyRecordAdapter adapter;
    /**
     * The one order task currently allowed to report. loadOrders replaces it, and cancelOrders
     * cancels it and clears it.
     */
    private OrderLoadTask orderTask;
    private View vipTipsView;
    private CommonEmptyView emptyView;

    private TextView loginTv;
    private TextView loginTitleTv;
    private TextView vipPeriodTv;
    private View loginLayout;

    private VipInfoTask vipInfoTask;

    /**
     * OrderLoadTask calls these from its pre- and post-execute hooks, which AsyncTask runs on the
     * main thread, so they can touch views directly.
     */
    private OrderLoadTask.OrderLoadCallback orderCallback = new OrderLoadTask.OrderLoadCallback() {
        @Override
        public void onLoadStart() {
            showStatus(EmptyViewStatus.LOADING);
        }

        @Override
        public void onLoadFinished(OrderList orders) {
            // A null result counts as a load failure, and so does a non-member result with no
            // items array. A member result shows the member tip instead of any list.
            if (orders != null) {
                if (orders.isVip) {
                    showStatus(EmptyViewStatus.VIP_TIPS);
                } else {
                    if (orders.items != null) {
                        List<Movie> buyMovies = new ArrayList<Movie>();
                        // 过滤掉没有标题的影片
                        for (Movie m:Arrays.asList(orders.items)) {
                            if (!TextUtils.isEmpty(m.title)) {
                                buyMovies.add(m);
                            }
                        }

                        // If every item lacks a title, the page shows the no-record state rather
                        // than an empty list.
                        if (buyMovies.size() > 0) {
                            adapter.setMovies(buyMovies);
                            showStatus(EmptyViewStatus.LOAD_SUCCESS);
                        } else {
                            showStatus(EmptyViewStatus.NO_BUY_RECORD);
                        }
                    } else {
                        showStatus(EmptyViewStatus.LOAD_FAILED);
                    }
                }
            } else {
                showStatus(EmptyViewStatus.LOAD_FAILED);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            Movie m = null;
            // The position is checked against the adapter count before the item is read, so m
            // stays null for anything beyond the adapter.
            if (position < adapter.getCount()) {
                m = (Movie) adapter.getItem(position);
            }
            final int nowSeconds = (int)(System.currentTimeMillis() / 1000);
            // Details open only when the sale time has arrived and expiresTime is not negative
            // (not off sale). A movie whose positive expiresTime is already past still opens.
            if (m != null && (m.saleTime - nowSeconds <= 0)
                    && m.expiresTime >= 0) {

                // 跳转至详情页
                Bundle extras = new Bundle();
                extras.putInt("id", m.id);
                extras.putInt("type", m.type);
                extras.putString("title", m.title);
                extras.putInt("productId", m.productId);
                extras.putString("referer", "103");
                openActivity(DetailActivity.class, extras);
            }
        }
    };

    private View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The refresh button repeats the logged-in check, so a logged-out user sees the
            // not-logged-in state instead of a request.
            if (UserManager.getInstance().isLoggedIn()) {
                loadOrders();
            } else {
                showStatus(EmptyViewStatus.NOT_LOGIN);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_record, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(getView());
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.buy_record_title, true);

        updateLoginState();
        // isReleased is checked before getInstance. The combined condition short-circuits, so a
        // released manager leads to the not-logged-in state without loading.
        if (!UserManager.isReleased()) {
            UserManager.getInstance().addUserStateListener(this);
        }
        if (!UserManager.isReleased() && UserManager.getInstance().isLoggedIn()) {
            loadOrders();
        } else {
            showStatus(EmptyViewStatus.NOT_LOGIN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so login callbacks do not reach a paused
        // fragment.
        UserManager.getInstance().removeUserStateListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;

        switch (item.getItemId()) {
        case 102:
            b = true;
            // Same logged-in check as the refresh button.
            if (UserManager.getInstance().isLoggedIn()) {
                loadOrders();
            } else {
                showStatus(EmptyViewStatus.NOT_LOGIN);
            }
            break;

        default:
            b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    private void initAdapter() {
        // Created in onCreate, before the views exist, so bindListeners can attach it to the list
        // later.
        adapter = new BuyRecordAdapter(getActivity(), new ArrayList<Movie>());
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.lv_buy_record);

        emptyView = (CommonEmptyView) view
                .findViewById(R.id.buy_record_empty_view);
        // setEmptyView lets the list toggle this view by whether the adapter is empty, in addition
        // to the explicit visibilities set in showStatus.
        listView.setEmptyView(emptyView);

        vipTipsView = view.findViewById(R.id.iv_vip_tips);

        loginLayout = getView().findViewById(R.id.buy_record_login_ll);
        loginTv = (TextView) getView().findViewById(R.id.buy_record_login_tv);
        loginTitleTv = (TextView) getView().findViewById(R.id.buy_record_login_tv_title);
        loginTv.setOnClickListener(this);

        vipPeriodTv = (TextView) getView().findViewById(R.id.iv_vip_tips_tv_period);
        // Stays hidden until VipInfoTask reports a result.
        vipPeriodTv.setVisibility(View.GONE);
    }

    private void updateLoginState() {
        // When hasNeonSupport returns false, the login prompt is hidden whatever the login state.
        if (AppUtils.hasNeonSupport()) {
            //登陆成功的状态
            if (UserManager.getInstance() != null && UserManager.getInstance().isLoggedIn()) {
                loginLayout.setVisibility(View.GONE);
            }
            //正在登陆的状态
            else if (UserManager.getInstance() != null && UserManager.getInstance().isLoggingIn()) {
                loginLayout.setVisibility(View.VISIBLE);
                loginTitleTv.setText(R.string.member_logining);
                loginTv.setVisibility(View.GONE);
            }
            //未登陆的状态
            else {
                loginLayout.setVisibility(View.VISIBLE);
                loginTitleTv.setText(R.string.buy_record_nologin_notice);
                loginTv.setVisibility(View.VISIBLE);
            }
        } else {
            //非neon不登陆
            loginLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Needs initViews to have run first, because it uses listView and emptyView.
     */
    private void bindListeners() {
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        emptyView.setRefreshBtnOnClickListener(refreshListener);
    }

    /**
     * 购买记录页面的显示状态
     */
    private enum EmptyViewStatus {
        // 加载中
        LOADING,
        // 加载失败
        LOAD_FAILED,
        // 加载成功
        LOAD_SUCCESS,
        // 购买记录为空
        NO_BUY_RECORD,
        // 展示会员提示界面
        VIP_TIPS,
        // 未登录状态
        NOT_LOGIN;
    }

    /**
     * 显示不同的状态
     */
    private void showStatus(EmptyViewStatus status) {
        // Hides all three areas first, so each case only has to reveal its own.
        vipTipsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        switch (status) {

        case LOADING:
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoadingPage();
            emptyView.hideRefreshButton();

            break;
        case LOAD_SUCCESS:
            listView.setVisibility(View.VISIBLE);
            break;
        case LOAD_FAILED:
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showEmptyNotice();
            emptyView.setTopText(R.string.net_error_top_empty_notice);
            emptyView.setBottomText(R.string.net_error_bottom_empty_notice);
            emptyView.showRefreshButton();
            break;
        case NOT_LOGIN:
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showEmptyNotice();
            emptyView.setTopText(R.string.no_login_top_empty_notice);
            emptyView.setBottomText(R.string.no_login_buy_bottom_empty_notice);
            emptyView.hideRefreshButton();
            break;
        case NO_BUY_RECORD:
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showEmptyNotice();
            emptyView.setTopText(R.string.no_buy_top_empty_notice);
            emptyView.setBottomText(R.string.no_buy_bottom_empty_notice);
            emptyView.hideRefreshButton();
            break;
        case VIP_TIPS:
            // Each VIP_TIPS display starts a new VipInfoTask and overwrites vipInfoTask.
            loadVipInfo();
            vipTipsView.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }

    }

    /**
     * Cancels any running order task first, so only the latest request can reach orderCallback.
     * The user's id is passed as the single argument that OrderLoadTask requires.
     */
    private void loadOrders() {
        cancelOrders();
        orderTask = new OrderLoadTask(orderCallback);
        orderTask.execute(UserManager.getInstance().getUser().id);
    }

    /**
     * 取消用户购买列表的读取任务
     */
    public void cancelOrders() {
        if (orderTask != null) {
            // cancel(true) may interrupt the background fetch, and deliverOrders then skips the
            // callback because isCancelled is true.
            orderTask.cancel(true);
            orderTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelOrders();
        // The member task is cancelled as well, so AsyncTask does not run its onPostExecute on
        // views after the fragment is destroyed.
        if (vipInfoTask != null) {
            vipInfoTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the login screen hosted in FragmentActivity, which is told the fragment to show by
        // its class name.
        if (v == loginTv) {
            Intent it = new Intent(getActivity(), FragmentActivity.class);
            it.putExtra("intent_fragment_name", LoginFragment.class.getName());
            it.putExtra("open_from", 1);
            getActivity().startActivity(it);
        }
    }

    @Override
    public void onLoginStart() {
        updateLoginState();
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onLoginSuccess(User user) {
        updateLoginState();
        // Reloads the orders as soon as login succeeds, so the page fills without a manual
        // refresh.
        loadOrders();
    }

    @Override
    public void onLoginFailed(int reason, String msg) {
        updateLoginState();
    }

    /**
     * 加载会员信息，用于显示会员到期时间
     */
    private void loadVipInfo() {
        vipInfoTask = new VipInfoTask();
        // Before API 11, execute already runs tasks in parallel. From 11 on it runs them one at a
        // time, so the thread pool is named explicitly to keep this task from waiting behind
        // others such as the order load.
        if (Build.VERSION.SDK_INT < 11) {
            vipInfoTask.execute();
        } else {
            vipInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class VipInfoTask extends AsyncTask<Void, Void, VipInfo> {

        @Override
        protected VipInfo doInBackground(Void... vips) {
            VipInfo v = null;
            // Reads the cache first and the network second. A network result is stored in the
            // cache for later calls; a null result is not stored.
            User u = UserManager.getInstance().getUser();
            if (u != null) {
                //检查本地是否已经缓存
                v = VipInfoCache.getInstance().getVipInfo(u);
                //本地未缓存则向网络请求
                if (v == null) {
                    Log2.debug("BuyRecordFragment", "LoadAccountInfoTask,execute, call getVipInfo");
                    v = DataProxy.getInstance().getVipInfo(AppUtils.getImei(), AppUtils.getAppVersionName(), u);
                    if (v != null) {
                        VipInfoCache.getInstance().putVipInfo(u, v);
                    }
                }
            }
            return v;
        }

        @Override
        protected void onPostExecute(VipInfo vipInfo) {
            showVipPeriod(vipInfo);
        }

        /**
         * 显示到期时间
         * @param vi
         */
        protected void showVipPeriod(VipInfo vi) {
            // periodStr fills the format string. It stays empty when the task was cancelled or no
            // info arrived, and the line is still shown in those cases.
            String periodStr = "";
            vipPeriodTv.setVisibility(View.VISIBLE);
            if (!isCancelled() && vi != null) {
                if (isVip(vi)) {
                    // Mobile members get no expiry line.
                    if (vi.data.isVipMobile > 0) {
                        vipPeriodTv.setVisibility(View.GONE);
                    } else {
                        if (!isVipExpired(vi)) {
                            periodStr = vi.data.expireDate;
                        } else {
                            periodStr += vi.data.expireDate + "";
                        }
                    }
                } else {
                    periodStr = "未开看看会员";
                    vipPeriodTv.setVisibility(View.GONE);
                }
            }
            String infoStr = String.format(getString(R.string.buy_record_vip_peroid), periodStr);
            vipPeriodTv.setText(infoStr);
        }
    }

    private boolean isVip(VipInfo v) {
        // Counts as a member if either type or isVipMobile is positive. Null info or null data
        // means not a member.
        return  v != null && v.data != null && (v.data.type > 0 || v.data.isVipMobile > 0);
    }

    private boolean isVipExpired(VipInfo vip) {
        boolean isExpired = false;
        String nowDate = vip.data.currentTime;
        String vipEndDate = vip.data.expireDate;
        // With either date missing, the membership counts as not expired. Otherwise it is expired
        // when compareDates of the end date against the current date, parsed as yyyy-MM-dd,
        // returns zero or less.
        if (!TextUtils.isEmpty(vipEndDate) && !TextUtils.isEmpty(nowDate)) {
            isExpired = AppUtils.compareDates(
                    vipEndDate, nowDate,"yyyy-MM-dd") <= 0;
        }
        return isExpired;
    }
}
