/*
 * Shows a VIP purchase screen with three parts: a grid of six privilege posters, a list of price
 * plans fetched through VipPriceLoader, and three tappable rows (Alipay, activation key, SMS) that
 * hand off to PayCenterLauncher. onCreate reads the movie argument. onActivityCreated then builds
 * the views, derives isVip from the cached VipInfo, starts the price load and registers as a user
 * listener, which onDestroyView removes again. A click made while logged out stores the clicked
 * row id in pendingViewId and opens login. onLoginSuccess then either finishes the activity for a
 * VIP user or replays that row through handlePayWay.
 */
package com.alnolia.phone.pay.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.pay.VipPrice;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.tab.my.VipPriceLoader;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayWaysFragment extends CustomActionBarFragment implements View.OnClickListener, AdapterView.OnItemClickListener, UserManager.UserListener {
    private View alipayLayout;
    private View keysLayout;
    private View smsLayout;
    private View methodView;

    private Movie movie;
    private ListView payMethodList;
    private GridView privilegesGrid;

    private PayPriceAdapter priceAdapter;
    private ProgressDialog loadingDialog;
    /**
     * Id of the last clicked payment row, kept across the login round trip so onLoginSuccess can
     * replay it; until a row is clicked it stays 0, which matches no case in handlePayWay.
     */
    private int pendingViewId;
    private SettingDialog priceLoader = null;

    /**
     * Computed once in onActivityCreated from the cached VipInfo; when true, the Alipay hand-off
     * sends no months value.
     */
    private boolean isVip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_ways, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews(getView());

        // Without a UserManager instance the user is treated as non-VIP and no listener is
        // registered.
        if (UserManager.getInstance() != null) {
            VipInfo vipInfo = VipInfoCache.getInstance().getVipInfo(UserManager.getInstance().getUser());
            isVip = vipInfo != null && (vipInfo.isVideoVip() || vipInfo.isXLVip());
        } else {
            isVip = false;
        }
        loadVipPrices();
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().addUserStateListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = this.getArguments();
        if (arg != null) {
            movie = (Movie) arg.getSerializable("movie");
        }
    }

    @Override
    public void onResume() {
        setTitle(R.string.pay_ways_fragment_title, true);

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().removeUserStateListener(this);
        }
    }

    private void initViews(View rootView) {
        alipayLayout = rootView.findViewById(R.id.pay_ways_alipay_rl);
        keysLayout = rootView.findViewById(R.id.pay_ways_keys_rl);
        smsLayout = rootView.findViewById(R.id.pay_ways_sms_rl);
        methodView = rootView.findViewById(R.id.view_pay_method);
        payMethodList = (ListView) rootView.findViewById(R.id.list_pay_method);
        privilegesGrid = (GridView) rootView.findViewById(R.id.vip_privileges_poster);

        SimpleAdapter meun_adapter = createPrivilegesAdapter();
        privilegesGrid.setAdapter(meun_adapter);
        priceAdapter = new PayPriceAdapter(getActivity());
        payMethodList.setAdapter(priceAdapter);
        payMethodList.setOnItemClickListener(this);

        alipayLayout.setOnClickListener(this);
        keysLayout.setOnClickListener(this);
        smsLayout.setOnClickListener(this);

        // The plan section starts hidden; only onPriceLoaded with a non-null prices array makes it
        // visible.
        methodView.setVisibility(View.GONE);

        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("正在加载开通方式，" + " 请稍候...");
        // Back cancels the dialog but outside touches do not (set below); cancelling calls the
        // activity's onBackPressed.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                PayWaysFragment.this.getActivity().onBackPressed();
            }
        });
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setIndeterminateDrawable(getResources().getDrawable(
                R.anim.progress_drawable_animation));
    }

    /**
     * Sizes the ListView to the summed height of every row plus the dividers between them, so all
     * rows show without scrolling inside the parent. Example: three rows of 80px with a 2px
     * divider give 240 + 2*2 = 244. Each row is built fresh with a null convertView and measured
     * with no height limit; a null adapter leaves the list untouched.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            View listItem = null;
            // The list's current width is wrapped as an UNSPECIFIED spec and used as the width
            // spec for every row measurement below.
            int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                listItem = listAdapter.getView(i, null, listView);
                if (listItem != null) {
                    if (i == 0) {
                        listItem.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    @NonNull
    private SimpleAdapter createPrivilegesAdapter() {
        // Parallel with iconsName: index i pairs an icon with its label, so both arrays must keep
        // the same length and order; the loop is bounded by icons.length.
        int[] icons = new int[]{R.drawable.vip_privileges_poster_star,
                R.drawable.vip_privileges_poster_ldol,
                R.drawable.vip_privileges_poster_visit,
                R.drawable.vip_privileges_poster_director,
                R.drawable.vip_privileges_poster_movie,
                R.drawable.vip_privileges_poster_prize};
        String[] iconsName = new String[]{getActivity().getString(R.string.vip_privileges_poster_star),
                getActivity().getString(R.string.vip_privileges_poster_ldol),
                getActivity().getString(R.string.vip_privileges_poster_visit),
                getActivity().getString(R.string.vip_privileges_poster_director),
                getActivity().getString(R.string.vip_privileges_poster_movie),
                getActivity().getString(R.string.vip_privileges_poster_prize)};
        // Each map's keys must match the from-array given to SimpleAdapter, which binds
        // "itemImage" to R.id.itemImage and "itemText" to R.id.itemText in the item layout.
        List<Map<String, Object>> data_list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < icons.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("itemImage", icons[i]);
            item.put("itemText", iconsName[i]);
            data_list.add(item);
        }
        //new出一个适配器
        SimpleAdapter meun_adapter = new SimpleAdapter(this.getActivity(), data_list,
                R.layout.vip_privileges_poster_item, new String[]{"itemImage", "itemText"},
                new int[]{R.id.itemImage, R.id.itemText});
        return meun_adapter;
    }

    /**
     * Without a network nothing is requested, so the loading dialog never appears and the plan
     * section stays hidden.
     */
    private void loadVipPrices() {
        if (NetworkStateManager.getInstance().isNetworkAvailable()) {
            VipPriceLoader.getInstance().requestPrices(new VipPriceLoader.PriceCallback() {

                @Override
                public void onPriceLoadStart() {
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                }

                @Override
                public void onPriceLoaded(VipPriceList priceList) {
                    // The dialog is dismissed whatever the outcome, before any view is touched.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The callback can arrive after the fragment is detached, so views are updated
                    // only while it is added and the response carries data.
                    if (PayWaysFragment.this.isAdded()
                            && PayWaysFragment.this.getActivity() != null && priceList != null
                            && priceList.data != null) {
                        VipPrice[] tmpPrices = priceList.data.prices;
                        List<VipPrice> prices = new ArrayList<VipPrice>();
                        if (tmpPrices != null) {
                            // Arrays.asList returns a fixed-size list backed by the array; the two
                            // reverse calls cancel each other, so the plans keep the array's
                            // order.
                            prices = Arrays.asList(tmpPrices);
                            Collections.reverse(prices);
                            methodView.setVisibility(View.VISIBLE);
                            Collections.reverse(prices);
                            // The first plan is marked selected and the rest cleared; three plans
                            // become 1, 0, 0. getSelectedPrice in handlePayWay reads this flag for
                            // the Alipay months.
                            int index = 0;
                            for (VipPrice p : prices) {
                                if (index++ == 0) {
                                    p.selected = 1;
                                } else {
                                    p.selected = 0;
                                }
                            }
                            priceAdapter.setPrices(prices);
                            priceAdapter.notifyDataSetChanged();
                            // Runs after notifyDataSetChanged so the rows measured reflect the new
                            // plans.
                            PayWaysFragment.setListViewHeight(payMethodList);
                        } else {
                            // With no prices array the screen becomes a privileges-only page: the
                            // title changes and the plan list, SMS and key rows are hidden.
                            setTitle("会员特权", true);
                            methodView.setVisibility(View.GONE);
                            smsLayout.setVisibility(View.GONE);
                            keysLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // A detached fragment or a response without data also hides the plan
                        // section.
                        methodView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Stored before the login check so that, if login is needed, onLoginSuccess knows which
        // row to act on.
        pendingViewId = v.getId();
        if (!UserManager.getInstance().isLoggedIn()) {
            Toast.makeText(getActivity(), "还未登录，请重新登录", Toast.LENGTH_SHORT).show();
            UserManager.getInstance().showLogin(this.getActivity(), true);
        } else {
            handlePayWay(pendingViewId);
        }

    }

    private void handlePayWay(int viewId) {
        Bundle bundle;
        switch (viewId) {
            case R.id.pay_ways_alipay_rl:
                bundle = new Bundle();
                // A non-VIP user sends the months of the selected plan; a VIP user sends an empty
                // bundle.
                if (!isVip) {
                    bundle.putInt("months", priceAdapter.getSelectedPrice().months);
                }
                PayCenterLauncher.startVipAlipay(getActivity(), bundle);
                break;
            case R.id.pay_ways_keys_rl:
                // movie comes from the "movie" argument and is null when the fragment had no
                // arguments.
                PayCenterLauncher.startActivationPay(getActivity(), movie);
                break;
            case R.id.pay_ways_sms_rl:
                PayCenterLauncher.startSmsPay(getActivity());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!UserManager.getInstance().isLoggedIn()) {
            Toast.makeText(getActivity(), getString(R.string.sign_in), Toast.LENGTH_SHORT).show();
            UserManager.getInstance().showLogin(this.getActivity(), true);
        } else {
            // A plan tap goes straight to plan payment with the tapped position; payFromType is
            // copied from the arguments, -1 when the key is absent, and only when the price is
            // non-null.
            VipPrice price = priceAdapter.getPrice(position);
            if (price != null && getArguments() != null) {
                price.payFromType = getArguments().getInt("payFromType", -1);
            }
            PayCenterLauncher.startVipPay(getActivity(), price, position);
        }
    }

    /**
     * Left empty: starting login needs no change on this screen.
     */
    @Override
    public void onLoginStart() {

    }

    /**
     * A user who turns out to be a video or XL VIP after login has nothing to buy, so the activity
     * closes; otherwise, including a null user, the row stored in pendingViewId is replayed.
     */
    @Override
    public void onLoginSuccess(User user) {
        if (user != null) {
            VipInfo vipInfo = VipInfoCache.getInstance().getVipInfo(user);
            if (vipInfo != null && (vipInfo.isVideoVip() || vipInfo.isXLVip())) {
                getActivity().finish();
                return;
            }
        }
        handlePayWay(pendingViewId);
    }

    /**
     * Left empty: a failed login leaves the screen as it was, and pendingViewId is kept for a
     * later success.
     */
    @Override
    public void onLoginFailed(int errorCode, String message) {

    }

    /**
     * Left empty: logging out changes nothing on this screen.
     */
    @Override
    public void onLogout() {

    }
}
