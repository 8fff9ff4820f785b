/*
 * Shows the order screen for one VIP package and works out the amount still to pay. The package
 * comes from the arguments, from the price picker, or from the loaded price list. A voucher and
 * the account balance can then be subtracted from its price. onResume starts the vip info request,
 * and the price list request too when no package is known yet. Each load callback ends in
 * onPayPrepared, which hides the progress bar once everything is loaded. Every change to the
 * package, voucher or balance runs resetPayParams, which sets payMode and leidianUsed;
 * buildOrderInfo reads both values to create the order.
 */
package com.alnolia.phone.pay.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.data.TicketInfo;
import com.alnolia.phone.data.TicketList;
import com.alnolia.phone.data.UserThunderNum;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.pay.OrderInfo;
import com.alnolia.phone.data.pay.VipPrice;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.PayOrderManager;
import com.alnolia.phone.tab.my.VouchersActivity;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.util.AppVersionUtils;
import com.quavelio.kankan.R;

/**
 * 按已选好的会员套餐下单：可更换套餐、选择代金券、使用账户余额，支付宝或微信支付。
 * 参数：vipPrice 套餐，position 套餐位置，payFromType 来源。
 */
public class VipPayFragment extends BasePayInterface implements View.OnClickListener {

    /**
     * Request codes tell onActivityResult which of the two launched activities is answering; their
     * values only need to differ.
     */
    private static final int REQUEST_PRICE = 1;
    private static final int REQUEST_TICKET = 2;

    private VipPrice vipPrice;
    private int position;
    /**
     * -1 means the arguments gave no source, and buildOrderInfo then sends the app version name in
     * its place.
     */
    private int payFromType = -1;

    /**
     * Null means no voucher. It is set only from the voucher picker's result, and only when the
     * voucher's point does not exceed vipPrice.ticketLimit.
     */
    private TicketInfo selectedTicket;
    /**
     * Account balance from onVipInfoLoaded, truncated to an int and clamped to at least 0.
     */
    private int balance;
    /**
     * Part of the balance applied to this order. resetPayParams recomputes it every time, and it
     * is never more than the balance or the price left after the voucher.
     */
    private int leidianUsed;

    private TextView packageText;
    private TextView voucherText;
    private TextView balanceText;
    private CheckBox balanceCheck;
    private CheckBox alipayCheckBox;
    private CheckBox wxpayCheckBox;
    private Button payButton;
    private ProgressBar progressBar;

    /**
     * Built with false, so a successful payment only shows the success dialog and does not request
     * vip info again.
     */
    private final VipWxPayResultReceiver wxPayResultReceiver = new VipWxPayResultReceiver(this, false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments vipPrice stays null, and onResume then requests the price list so a
        // package can be chosen.
        Bundle args = getArguments();
        if (args != null) {
            vipPrice = (VipPrice) args.getSerializable("vipPrice");
            position = args.getInt("position", 0);
            payFromType = args.getInt("payFromType", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vip_pay, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before the receiver is registered, because the receiver's dialogs read
        // fragment.payType.
        payType = AlixId.AlixPayType.PAY_TYPE_VIP;
        // initViews must come before resetPayParams, which writes to the text views and reads
        // balanceCheck.
        initViews(getView());
        wxPayResultReceiver.register();
        resetPayParams();
    }

    @Override
    public void onResume() {
        setTitle(R.string.vip_alipay_fragment_title, true);
        super.onResume();
        // requiredCount matches the requests started here: 1 for vip info alone, or 2 when the
        // price list is also requested.
        requiredCount = 1;
        requestVipInfo();
        // The price list is fetched only while no package is known; onVipPriceListLoaded then
        // picks one.
        if (vipPrice == null) {
            requiredCount = 2;
            requestVipPrices();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with register() in onActivityCreated. unregister() swallows exceptions, so this
        // does not throw when registration never happened.
        wxPayResultReceiver.unregister();
        super.onDestroy();
    }

    private void initViews(View v) {
        packageText = (TextView) v.findViewById(R.id.vip_pay_package_tv);
        voucherText = (TextView) v.findViewById(R.id.vip_pay_voucher_tv);
        balanceText = (TextView) v.findViewById(R.id.vip_pay_balance_tv);
        balanceCheck = (CheckBox) v.findViewById(R.id.vip_pay_balance_cb);
        payButton = (Button) v.findViewById(R.id.vip_pay_btn);
        progressBar = (ProgressBar) v.findViewById(R.id.vip_pay_pb);
        alipayCheckBox = (CheckBox) v.findViewById(R.id.vip_pay_alipay_cb);
        wxpayCheckBox = (CheckBox) v.findViewById(R.id.vip_pay_wxpay_cb);

        v.findViewById(R.id.vip_pay_change_package).setOnClickListener(this);
        v.findViewById(R.id.vip_pay_voucher_rl).setOnClickListener(this);
        v.findViewById(R.id.vip_pay_alipay_rl).setOnClickListener(this);
        v.findViewById(R.id.vip_pay_wxpay_rl).setOnClickListener(this);
        payButton.setOnClickListener(this);

        // Stays disabled until onVipInfoLoaded finds a positive balance.
        balanceCheck.setEnabled(false);
        // Every toggle recomputes payMode and leidianUsed.
        balanceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetPayParams();
            }
        });

        // 两种支付方式互斥，默认支付宝
        alipayCheckBox.setChecked(true);
        wxpayCheckBox.setChecked(false);
        // The check boxes cannot be tapped themselves, so taps reach the enclosing rows. Those
        // rows go through selectPayChannel, which keeps exactly one box checked.
        alipayCheckBox.setClickable(false);
        wxpayCheckBox.setClickable(false);

        TextView accountText = (TextView) v.findViewById(R.id.vip_pay_account_tv);
        User user = UserManager.getInstance().getUser();
        String name = null;
        if (user != null) {
            // The name falls back from nickname to username to id. When there is no user or all
            // three are empty, the account row is hidden.
            name = !TextUtils.isEmpty(user.nickName) ? user.nickName
                    : !TextUtils.isEmpty(user.username) ? user.username : user.id;
        }
        if (!TextUtils.isEmpty(name)) {
            accountText.setText(String.format(getString(R.string.pay_account), name));
        } else {
            v.findViewById(R.id.vip_pay_account).setVisibility(View.GONE);
        }
    }

    /**
     * Checks one box and unchecks the other, and sets the payChannel code that buildOrderInfo
     * sends with the order.
     */
    private void selectPayChannel(boolean wxpay) {
        alipayCheckBox.setChecked(!wxpay);
        wxpayCheckBox.setChecked(wxpay);
        payChannel = wxpay ? "W1" : "N1";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vip_pay_change_package:
                Intent priceIntent = new Intent(getActivity(), VipPriceActivity.class);
                // The picker gets the current position; its answer comes back under REQUEST_PRICE.
                priceIntent.putExtra("position", position);
                startActivityForResult(priceIntent, REQUEST_PRICE);
                break;
            case R.id.vip_pay_voucher_rl:
                Intent ticketIntent = new Intent(getActivity(), VouchersActivity.class);
                // Opens the voucher list with selection check boxes; the chosen voucher comes back
                // under REQUEST_TICKET.
                ticketIntent.putExtra("ticket_type", 3);
                ticketIntent.putExtra("isShowCheckBox", true);
                startActivityForResult(ticketIntent, REQUEST_TICKET);
                break;
            case R.id.vip_pay_alipay_rl:
                selectPayChannel(false);
                break;
            case R.id.vip_pay_wxpay_rl:
                selectPayChannel(true);
                break;
            case R.id.vip_pay_btn:
                // An order is requested only when a package exists and isAllLoaded() is true;
                // otherwise a toast explains why nothing happens.
                if (vipPrice == null) {
                    Toast.makeText(getActivity(), "请选择套餐", Toast.LENGTH_SHORT).show();
                } else if (isAllLoaded()) {
                    requestOrderInfo();
                } else {
                    Toast.makeText(getActivity(), "请稍后，加载数据中...", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRICE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A result without a vipPrice keeps the current package and position.
                VipPrice price = (VipPrice) data.getSerializableExtra("vipPrice");
                if (price != null) {
                    vipPrice = price;
                    position = data.getIntExtra("position", position);
                }
            }
        } else if (requestCode == REQUEST_TICKET) {
            // Cleared before the result is read, so cancelling the picker also drops a voucher
            // chosen earlier.
            selectedTicket = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                TicketInfo ticket = (TicketInfo) data.getSerializableExtra("ticketInfo");
                // 超过套餐允许金额的代金券不能使用
                if (ticket != null && vipPrice != null && ticket.point > vipPrice.ticketLimit) {
                    Toast.makeText(getActivity(), "本套餐支持的代金券的最大金额是 ￥"
                            + PayCenterLauncher.formatPrice(vipPrice.ticketLimit), Toast.LENGTH_LONG).show();
                } else {
                    selectedTicket = ticket;
                }
            }
        }
        // resetPayParams writes to the views, so it runs only while the view exists.
        if (getView() != null) {
            resetPayParams();
        }
    }

    @Override
    public void resetPayParams() {
        // Example: a price of 3000 and a voucher of 1000 leave 2000. With the balance box checked
        // and a balance of 500, leidianUsed becomes 500 and payMode becomes 1500. With a balance
        // of 5000, leidianUsed becomes 2000 and payMode becomes 0.
        payMode = 0;
        leidianUsed = 0;
        if (vipPrice != null) {
            payMode = vipPrice.price;
            packageText.setText(vipPrice.months + "个月  ￥" + PayCenterLauncher.formatPrice(vipPrice.price));
        }
        if (selectedTicket != null) {
            payMode -= selectedTicket.point;
            voucherText.setText("￥" + PayCenterLauncher.formatPrice(selectedTicket.point));
        } else {
            voucherText.setText("未使用");
        }
        // A voucher worth more than the price would leave a negative amount, so it is clamped to 0
        // before the balance is applied.
        if (payMode < 0) {
            payMode = 0;
        }
        // Takes the smaller of the balance and the remaining amount, so payMode never goes below
        // 0.
        if (balanceCheck.isChecked() && balance > 0) {
            leidianUsed = balance >= payMode ? payMode : balance;
            payMode -= leidianUsed;
        }
        payButton.setText("立即付款： ￥" + PayCenterLauncher.formatPrice(payMode));
    }

    @Override
    public OrderInfo buildOrderInfo() {
        // Returns null when no package is chosen. Otherwise the order uses the payMode and
        // leidianUsed from the most recent resetPayParams.
        OrderInfo orderInfo = null;
        if (vipPrice != null) {
            // The source is payFromType when one was given, else the version name. An empty ticket
            // id stands for no voucher.
            String from = payFromType != -1 ? String.valueOf(payFromType) : AppVersionUtils.getVersionName();
            orderInfo = PayOrderManager.getInstance().createVipOrder(
                    vipPrice.months,
                    leidianUsed,
                    selectedTicket != null ? selectedTicket.ticketId : "",
                    payMode,
                    from,
                    payChannel);
        }
        return orderInfo;
    }

    @Override
    public void onPayPrepared() {
        // progressBar can still be null if a load callback arrives before initViews has run.
        if (isAllLoaded() && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVipPriceListLoaded(VipPriceList data) {
        // Only fills in a missing package, so a package from the arguments or the picker is never
        // replaced. The first price with selected == 1 wins; if none has it, the last one is used.
        // For example, with three prices and none selected, position becomes 2.
        if (vipPrice == null && data.data != null && data.data.prices != null) {
            VipPrice[] prices = data.data.prices;
            for (int i = 0; i < prices.length; i++) {
                if (prices[i].selected == 1 || i == prices.length - 1) {
                    vipPrice = prices[i];
                    position = i;
                    break;
                }
            }
            resetPayParams();
        }
        // Called whether or not a package was picked, so this request still counts toward loading.
        onPayPrepared();
    }

    @Override
    public void onTicketListLoaded(TicketList data) {
        // The ticket list only counts toward loading here; voucher choice goes through the voucher
        // activity.
        onPayPrepared();
    }

    @Override
    public void onVipInfoLoaded(VipInfo vipInfo) {
        // The cast drops any fraction of the balance, and a negative balance is treated as 0.
        balance = (int) vipInfo.data.balance;
        if (balance < 0) {
            balance = 0;
        }
        balanceText.setText("￥" + PayCenterLauncher.formatPrice(balance));
        balanceCheck.setEnabled(balance > 0);
        // Unchecks the box when there is no balance, so a disabled box cannot keep balance applied
        // in resetPayParams.
        if (balance <= 0) {
            balanceCheck.setChecked(false);
        }
        resetPayParams();
        onPayPrepared();
    }

    @Override
    public void onUserThunderNumLoaded(UserThunderNum data) {
        // Like the ticket list, this load only counts toward the loading state.
        onPayPrepared();
    }
}
