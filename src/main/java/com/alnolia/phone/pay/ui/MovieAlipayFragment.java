/*
 * Screen for buying a single movie. It reads the movie, sub-movie id and product from the activity
 * intent, shows the title and price, and hides the voucher area. resetPayParams derives payMode
 * from the product price, and buildOrderInfo turns it into a movie order on the selected
 * payChannel. WeChat results arrive as a local broadcast: success opens a dialog that can jump to
 * the movie's detail page and refreshes VIP info, and failure offers a retry that places a new
 * order.
 */
package com.alnolia.phone.pay.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.pay.OrderInfo;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.data.pay.VipProduct;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.PayDialogHelper;
import com.alnolia.phone.pay.util.PayOrderManager;
import com.alnolia.phone.util.AppVersionUtils;
import com.quavelio.kankan.R;

public class MovieAlipayFragment extends BasePayFragment {

    private TextView nameView;
    private Movie movie;
    /**
     * 0 when the intent has no "submovie_id" extra.
     */
    private int subMovieId;
    private VipProduct.ProductData product;
    /**
     * Receives WX_MOVIE_PAY_RESULT_ACTION broadcasts, registered in onActivityCreated and removed
     * in onDestroy.
     */
    private BroadcastReceiver payResultReceiver2 = new BroadcastReceiver() {


        @Override
        public void onReceive(final Context context, Intent intent) {
            // A missing "result" extra counts as failure.
            if (intent.getBooleanExtra("result", false)) {
                PayDialogHelper.showPaySuccessWithAction(getActivity(), null, payType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the detail screen for the movie just bought, using its id and
                        // type.
                        Intent intent = new Intent(context, DetailActivity.class);
                        intent.putExtra("id", movie.id);
                        intent.putExtra("type", movie.type);
                        context.startActivity(intent);
                    }
                });
                // Reloads VIP info so the purchase is reflected after payment.
                requestVipInfo();
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retrying places a new order rather than replaying the old one.
                        requestOrderInfo();
                    }
                };
                PayDialogHelper.showPayFailedDialog(getActivity(), "您的支付失败", null, payType, listener);
            }
        }
    };

    private void registerPayResultReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("WX_MOVIE_PAY_RESULT_ACTION");
            // From API 33, RECEIVER_NOT_EXPORTED keeps the receiver from being reached by other
            // apps' broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(payResultReceiver2, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(payResultReceiver2, intentFilter);
            }
        } catch (Exception e) {

        }
    }

    private void unregisterPayResultReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered, for example when registration failed. The catch absorbs it.
            getActivity().unregisterReceiver(payResultReceiver2);
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before any order or dialog reads payType, so results are shown as a movie purchase.
        payType = AlixId.AlixPayType.PAY_TYPE_MOVIE;
        setTopPanelVisible(false);
        nameView = (TextView) getView().findViewById(R.id.vip_alipay_single_movie_name_tv);
        movie = (Movie) getActivity().getIntent().getSerializableExtra("movie");
        subMovieId = getActivity().getIntent().getIntExtra("submovie_id", 0);
        product = (VipProduct.ProductData) getActivity().getIntent().getSerializableExtra("product");
        // The price line is filled only when both the movie and product extras are present.
        // Otherwise the view keeps its layout text.
        if (movie != null && product != null) {
            nameView.setText(Html.fromHtml("《" + movie.title + "》单价：<font color='#249ff1'>￥" + PayCenterLauncher.formatPrice(product.userPrice.price) + "</font>"));
        }
        // Placeholder label until markLoaded, called from resetPayParams just after, shows the
        // real amount.
        payButton.setText("￥0.00");
        hideVoucherLayout();
        // Derives payMode from the product price before any order can be placed.
        resetPayParams();
        registerPayResultReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, while getActivity still returns the host.
        unregisterPayResultReceiver();
        super.onDestroy();
    }

    private void hideVoucherLayout() {
        getView().findViewById(R.id.vip_alipay_voucher_ll).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        setTitle(R.string.single_movie_alipay_fragment_title, true);
        super.onResume();
        // Set on every resume after super.onResume, before the single VIP info load.
        requiredCount = 1;
        requestVipInfo();
    }

    @Override
    public void resetPayParams() {
        // Clears point and voucher use, so the whole price goes to the external payment.
        leidianUsed = 0;
        selectedTicketId = "";
        payMode = 0;
        if (movie != null && product != null) {
            // The int cast drops any fractional part. A price of 5 gives payMode 5 and userPoints
            // 5. Without movie or product, payMode stays 0.
            payMode = (int) product.userPrice.price;
            userPoints = payMode;
        }
        markLoaded();
    }

    @Override
    public void onVipPriceListLoaded(VipPriceList data) {

    }

    @Override
    public OrderInfo buildOrderInfo() {
        OrderInfo orderInfo = null;
        if (movie != null && product != null) {
            // A selected voucher over the product's limit blocks the order. For example, a
            // ticketLimit of 5 with a voucher worth 10 shows the toast and returns null.
            if (selectedTicket != null && product.ticketLimit < selectedTicket.point) {
                Toast.makeText(getActivity(), "本影片支持的代金券的最大金额是 ￥" + PayCenterLauncher.formatPrice(product.ticketLimit), Toast.LENGTH_LONG).show();
            } else {
                orderInfo = PayOrderManager.getInstance().createMovieOrder(
                        subMovieId,
                        movie.id,
                        String.valueOf(movie.productId),
                        leidianUsed,
                        selectedTicketId,
                        payMode,
                        AppVersionUtils.getVersionName(),
                        payChannel);
            }
        }
        return orderInfo;
    }

    @Override
    public void onClick(View view) {
        // When the product allows no voucher (ticketLimit 0), ticking the voucher box is undone.
        // Both boxes are unchecked, and the click never reaches super.
        if (view == voucherTitleCheck && product != null && product.ticketLimit == 0) {
            Toast.makeText(getActivity(), "此影片暂时不支持代金券支付！", Toast.LENGTH_LONG).show();
            voucherTitleCheck.setChecked(false);
            voucherPriceCheck.setChecked(false);
        } else {
            super.onClick(view);
        }
    }
}
