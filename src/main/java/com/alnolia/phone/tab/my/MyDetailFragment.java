/*
 * Member detail screen with two modes chosen by the "type" argument. Type 1 shows only the
 * signed-in account's member status; type 2 also shows a movie with its price and a buy button.
 * The fragment registers as a UserManager listener in onCreate and unregisters in onDestroy, so a
 * login or logout during its life redraws the account block and can retry the price load. Account
 * data comes from VipInfoCache, and the movie price comes from PayOrderManager through
 * ProductLoadTask, whose result also enables the buy button. Both buttons check login first and
 * then hand off to PayCenterLauncher.
 */
package com.alnolia.phone.tab.my;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.pay.VipProduct;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.PayOrderManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

/**
 * 会员详情。参数 type 1：当前帐号的会员状态；type 2：购买影片 movie（剧集 submovie_id），
 * 先向服务器查询该片的价格，再进入单片购买或开通会员。
 */
public class MyDetailFragment extends CustomActionBarFragment implements View.OnClickListener,
        UserManager.UserListener {

    /**
     * Any value other than 2, including 0 when there are no arguments, behaves as account-only
     * mode.
     */
    private int type;
    private Movie movie;
    private int subMovieId;
    /**
     * Non-null only after a successful price load; onClick and onLoginSuccess both check it.
     */
    private VipProduct product;

    private View accountLayout;
    private TextView nameText;
    private TextView statusText;
    private TextView expireText;
    private TextView balanceText;
    private View movieLayout;
    private TextView movieTitleText;
    private TextView moviePriceText;
    private Button buyMovieButton;
    private Button openVipButton;
    private ProgressBar progressBar;
    /**
     * Kept so that onDestroy can cancel a running price query.
     */
    private ProductLoadTask productTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type", 1);
            movie = (Movie) args.getSerializable("movie");
            subMovieId = args.getInt("submovie_id", 0);
        }
        // Registered here, not in onCreateView, so callbacks can arrive while no view exists; the
        // listener methods check getView for that.
        UserManager.getInstance().addUserStateListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_detail, container, false);
        accountLayout = view.findViewById(R.id.my_detail_account_layout);
        nameText = (TextView) view.findViewById(R.id.my_detail_name_tv);
        statusText = (TextView) view.findViewById(R.id.my_detail_status_tv);
        expireText = (TextView) view.findViewById(R.id.my_detail_expire_tv);
        balanceText = (TextView) view.findViewById(R.id.my_detail_balance_tv);
        movieLayout = view.findViewById(R.id.my_detail_movie_layout);
        movieTitleText = (TextView) view.findViewById(R.id.my_detail_movie_title_tv);
        moviePriceText = (TextView) view.findViewById(R.id.my_detail_movie_price_tv);
        buyMovieButton = (Button) view.findViewById(R.id.my_detail_buy_movie_btn);
        openVipButton = (Button) view.findViewById(R.id.my_detail_open_vip_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.my_detail_pb);
        buyMovieButton.setOnClickListener(this);
        openVipButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The buy button stays disabled until ProductLoadTask has a price, so a click cannot start
        // a purchase without product data.
        if (type == 2 && movie != null) {
            movieLayout.setVisibility(View.VISIBLE);
            movieTitleText.setText(movie.title);
            buyMovieButton.setEnabled(false);
            loadProduct();
        } else {
            // In account mode no price is loaded, so the progress bar is hidden at once.
            movieLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        refreshAccount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume and is chosen by mode.
        setTitle(type == 2 ? "购买影片" : "会员详情", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (productTask != null) {
            productTask.cancel(true);
            productTask = null;
        }
        // Skips the removal when UserManager has already been released.
        if (!UserManager.isReleased()) {
            UserManager.getInstance().removeUserStateListener(this);
        }
    }

    /**
     * 显示帐号与会员状态，会员信息以服务器返回的为准
     */
    private void refreshAccount() {
        // Needs both a logged-in state and a user object; otherwise the account block is hidden.
        User user = UserManager.getInstance().getUser();
        if (!UserManager.getInstance().isLoggedIn() || user == null) {
            accountLayout.setVisibility(View.GONE);
            return;
        }
        accountLayout.setVisibility(View.VISIBLE);
        nameText.setText(!TextUtils.isEmpty(user.nickName) ? user.nickName : user.username);
        VipInfo vipInfo = VipInfoCache.getInstance().getVipInfo(user);
        // With no cached member info, placeholder text is shown and an account info load is
        // requested. The block stays that way until refreshAccount runs again.
        if (vipInfo == null || vipInfo.data == null) {
            statusText.setText("正在获取会员信息...");
            expireText.setVisibility(View.GONE);
            balanceText.setVisibility(View.GONE);
            UserManager.getInstance().loadAccountInfo();
            return;
        }
        // Members see an expiry date and a renew label. Non-members see either the expired text or
        // the not-a-member text, plus an open label. The balance is shown in both cases.
        if (vipInfo.isVideoVip()) {
            statusText.setText("看看会员");
            expireText.setVisibility(View.VISIBLE);
            expireText.setText("有效期至：" + vipInfo.data.expireDate);
            openVipButton.setText("续费会员");
        } else {
            statusText.setText(vipInfo.isExpiredVip() ? "会员已过期" : "您还不是会员");
            expireText.setVisibility(View.GONE);
            openVipButton.setText("开通会员");
        }
        balanceText.setVisibility(View.VISIBLE);
        balanceText.setText("账户余额：￥" + PayCenterLauncher.formatPrice(vipInfo.data.balance));
    }

    /**
     * Shows the progress bar, which onPostExecute hides again. Also called from onLoginSuccess
     * when no product has loaded yet.
     */
    private void loadProduct() {
        progressBar.setVisibility(View.VISIBLE);
        productTask = new ProductLoadTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            productTask.execute();
        } else {
            productTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onClick(View v) {
        // When not logged in, both buttons show a sign-in toast and open the login screen instead
        // of acting.
        if (!UserManager.getInstance().isLoggedIn()) {
            Toast.makeText(getActivity(), getString(R.string.sign_in), Toast.LENGTH_SHORT).show();
            UserManager.getInstance().showLogin(getActivity(), true);
            return;
        }
        switch (v.getId()) {
            case R.id.my_detail_buy_movie_btn:
                // The tap is ignored until a complete product is held.
                if (product != null && product.data != null && product.data.product != null) {
                    PayCenterLauncher.startSingleMoviePay(getActivity(), movie, subMovieId, product.data.product);
                }
                break;
            case R.id.my_detail_open_vip_btn:
                PayCenterLauncher.startPayWays(getActivity(), movie);
                break;
        }
    }

    @Override
    public void onLoginStart() {
    }

    @Override
    public void onLoginSuccess(User user) {
        // Runs only while the view exists. A product not yet loaded is requested again, because a
        // query made without a user returns null.
        if (getView() != null) {
            refreshAccount();
            if (type == 2 && movie != null && product == null) {
                loadProduct();
            }
        }
    }

    @Override
    public void onLoginFailed(int error, String errorDesc) {
    }

    @Override
    public void onLogout() {
        if (getView() != null) {
            refreshAccount();
        }
    }

    /**
     * 查询影片的价格信息（需要登录）
     */
    private class ProductLoadTask extends AsyncTask<Void, Void, VipProduct> {

        @Override
        protected VipProduct doInBackground(Void... params) {
            // Without a user no request is made, and the null result tells onPostExecute to prompt
            // for login.
            if (UserManager.getInstance().getUser() == null) {
                return null;
            }
            return PayOrderManager.getInstance().loadProduct(String.valueOf(movie.productId));
        }

        @Override
        protected void onPostExecute(VipProduct result) {
            // Drops results from a cancelled task or from one that finishes after the view is
            // gone.
            if (isCancelled() || getView() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (result == null) {
                // Null means either no user or a failed request, and the current login state picks
                // the message.
                moviePriceText.setText(UserManager.getInstance().isLoggedIn() ? "获取价格失败" : "登录后查看价格");
                return;
            }
            // Code 11 opens the reload dialog, and code 13 toasts result.data.msg when it is
            // present. Any other code leaves the price text unchanged and the buy button disabled.
            switch (result.returnCode) {
                case 0:
                    // Code 0 without product data also leaves the price empty and the buy button
                    // disabled.
                    if (result.data != null && result.data.product != null) {
                        product = result;
                        VipProduct.ProductData data = result.data.product;
                        // A user-specific price, when present, takes precedence over the plain
                        // product price.
                        long price = data.userPrice != null ? data.userPrice.price : data.price;
                        moviePriceText.setText("单片价格：￥" + PayCenterLauncher.formatPrice(price));
                        buyMovieButton.setEnabled(true);
                    }
                    break;
                case 11:
                    showReloadDialog();
                    break;
                case 13:
                    if (result.data != null && !TextUtils.isEmpty(result.data.msg)) {
                        Toast.makeText(getActivity(), result.data.msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
}
