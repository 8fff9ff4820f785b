/*
 * Sets up the shared payment screen for membership purchases. On each resume it requests prices,
 * tickets and membership info, and all three must load before an order can be built. When prices
 * arrive it selects the plan that matches the requested months, or the plan the server marks as
 * default, then resets the discount and price fields and reports that it is ready. buildOrderInfo
 * turns the selected plan and the current discount fields into a membership order. The WeChat pay
 * receiver is registered from activity creation until destroy.
 */
package com.alnolia.phone.pay.ui;

import android.os.Bundle;

import com.alnolia.phone.data.pay.OrderInfo;
import com.alnolia.phone.data.pay.VipPrice;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayOrderManager;
import com.alnolia.phone.util.AppVersionUtils;
import com.quavelio.kankan.R;

/**
 * 开通会员：从四个套餐中选择月数，可用代金券和账户余额抵扣，支付宝或微信支付。
 * 参数 "months" 指定默认选中的套餐。
 */
public class VipAliPayFragment extends BasePayFragment {

    private static final int[] PRICE_RADIO_IDS = {
            R.id.vip_alipay_rg2_rb1, R.id.vip_alipay_rg2_rb2,
            R.id.vip_alipay_rg2_rb3, R.id.vip_alipay_rg2_rb4};

    /** 调用方指定的月数，0 表示按服务器默认选中的套餐 */
    private int months;

    /** 微信支付成功后刷新会员信息 */
    private final VipWxPayResultReceiver wxPayResultReceiver = new VipWxPayResultReceiver(this, true);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        payType = AlixId.AlixPayType.PAY_TYPE_VIP;
        setTopPanelVisible(true);
        Bundle args = getArguments();
        // 0 when the argument is absent, meaning the server-marked plan is chosen.
        months = args != null ? args.getInt("months", 0) : 0;
        payButton.setText("￥0.00");
        wxPayResultReceiver.register();
    }

    @Override
    public void onResume() {
        setTitle(R.string.vip_alipay_fragment_title, true);
        super.onResume();
        // 套餐价格、代金券和会员信息三项加载完才能下单
        requiredCount = 3;
        requestVipPrices();
        requestTicketList();
        requestVipInfo();
    }

    @Override
    public void onDestroy() {
        wxPayResultReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public void onVipPriceListLoaded(VipPriceList data) {
        // With fewer than four prices the list is not applied and the current selection stays as
        // it was.
        if (data.data == null || data.data.prices == null
                || data.data.prices.length < PRICE_RADIO_IDS.length) {
            return;
        }
        priceList = data;
        VipPrice[] prices = data.data.prices;
        setPriceTexts(prices);

        int index = 0;
        for (int i = 0; i < PRICE_RADIO_IDS.length; i++) {
            // Picks the first plan whose months match, or otherwise the first with selected == 1;
            // index 0 when nothing matches. For example, months 6 with plans of 1, 3, 6 and 12
            // months selects index 2.
            if (months > 0 ? prices[i].months == months : prices[i].selected == 1) {
                index = i;
                break;
            }
        }
        selectedPrice = prices[index];
        setPriceClickable(true);
        priceRadioGroup.check(PRICE_RADIO_IDS[index]);
        resetPayParams();
        onPayPrepared();
    }

    @Override
    public void resetPayParams() {
        // Discount choices are cleared and the amount to pay starts at the full plan price.
        leidianUsed = 0;
        selectedTicketId = "";
        payMode = 0;
        if (selectedPrice != null) {
            payMode = selectedPrice.price;
            // 代金券面额不能超过该套餐允许的上限
            userPoints = selectedPrice.ticketLimit;
            if (selectedPrice.months > 0) {
                // Per-month price, for example 300 over 12 months gives 25.
                setMonthlyPrice(selectedPrice.price / selectedPrice.months);
            }
        }
        markLoaded();
    }

    @Override
    public OrderInfo buildOrderInfo() {
        OrderInfo orderInfo = null;
        // Null when no plan has been loaded yet.
        if (selectedPrice != null) {
            orderInfo = PayOrderManager.getInstance().createVipOrder(
                    selectedPrice.months,
                    leidianUsed,
                    selectedTicketId,
                    payMode,
                    AppVersionUtils.getVersionName(),
                    payChannel);
        }
        return orderInfo;
    }
}
