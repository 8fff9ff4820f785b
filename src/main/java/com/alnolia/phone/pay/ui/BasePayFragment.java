/*
 * Drives a payment screen that either opens a membership at one of four price tiers or buys a
 * single item, with optional voucher and account-balance deductions and a choice between two pay
 * channels. onActivityCreated calls initViews, which wires every view and starts with the
 * deduction checkboxes locked. The results of onVipInfoLoaded and onTicketListLoaded unlock their
 * parts, and those two and onUserThunderNumLoaded each call onPayPrepared, which hides the spinner
 * once isAllLoaded reports true. Tier, voucher and balance changes call resetPayParams, and
 * markLoaded subtracts the chosen voucher and balance from payMode to label the pay button. The
 * pay button requests an order only when loading has finished.
 */
package com.alnolia.phone.pay.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.data.TicketInfo;
import com.alnolia.phone.data.TicketList;
import com.alnolia.phone.data.UserThunderNum;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.pay.VipPrice;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.TicketDialogFactory;
import com.alnolia.phone.tab.my.VoucherAdapter;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply the loading and order logic through BasePayInterface: payMode, payChannel,
 * isAllLoaded, resetPayParams and requestOrderInfo are inherited from there.
 */
public abstract class BasePayFragment extends BasePayInterface implements
        View.OnClickListener {

    protected RadioGroup monthRadioGroup;
    protected RadioGroup priceRadioGroup;

    protected RadioButton month1Radio;
    protected RadioButton month2Radio;
    protected RadioButton month3Radio;
    protected RadioButton month4Radio;

    protected Button payButton;

    protected TextView totalPriceText;
    protected TextView monthlyPriceText;
    protected TextView topNoticeText;
    protected TextView accountText;

    protected View openVipParent;//开通购买父容器
    protected View buyMovieParent;//购买单片父容器

    protected CheckBox voucherTitleCheck;
    protected CheckBox voucherPriceCheck;
    protected CheckBox leidianTitleCheck;
    protected CheckBox leidianPriceCheck;
    protected TextView voucherPriceText;
    protected TextView leidianPriceText;

    protected ProgressBar progressBar;

    /**
     * Set by markLoaded to the chosen ticket's id, or to an empty string when no voucher applies.
     */
    protected String selectedTicketId;

    protected List<TicketInfo> ticketList;
    protected VipPriceList priceList;

    protected VipPrice selectedPrice;
    protected TicketInfo selectedTicket;

    /**
     * Account balance from the membership info, truncated to int and clamped at 0. It is shown
     * through PayCenterLauncher.formatPrice, like payMode.
     */
    protected int balance;
    /**
     * Part of the balance applied to the current payment, as computed in markLoaded.
     */
    protected int leidianUsed;

    private Dialog ticketDialog = null;
    /**
     * Index of the voucher confirmed in the dialog; -1 means none has been chosen yet.
     */
    private int selectedTicketIndex = -1;

    private LinearLayout accountLayout;

    /**
     * Ceiling for selectable vouchers: a ticket whose point exceeds this can't be picked in the
     * dialog and is dropped on confirm.
     */
    protected long userPoints = 0;

    /**
     * Selection at the moment the voucher dialog opens, restored when the dialog is cancelled.
     */
    private int defaultTicketIndex = 0;
    private CheckBox alipayCheckBox;
    private CheckBox wxpayCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_vip_alipay, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(getView());
    }

    /** 设置是开通页面还是购买单片页面 true为开通 false为购买单片*/
    protected void setTopPanelVisible(boolean isOperVip) {
        // Exactly one of the two top panels is visible at a time.
        openVipParent.setVisibility(isOperVip ? View.VISIBLE : View.GONE);
        buyMovieParent.setVisibility(isOperVip ? View.GONE : View.VISIBLE);
    }

    private void initViews(View v) {
        openVipParent = v.findViewById(R.id.vip_alipay_top_openvip_parent_ll);
        buyMovieParent = v.findViewById(R.id.vip_alipay_top_buy_movie_parent_ll);
        accountLayout = (LinearLayout) v.findViewById(R.id.vip_pay_account);
        accountText = (TextView) v.findViewById(R.id.vip_pay_account_tv);
        topNoticeText = (TextView) v.findViewById(R.id.vip_alipay_top_notice_tv);
        monthlyPriceText = (TextView) v.findViewById(R.id.vip_alipay_single_month_tv);
        progressBar = (ProgressBar)v.findViewById(R.id.vip_alipay_pb);
        // The spinner stays visible until onPayPrepared sees every load complete.
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
        monthRadioGroup = (RadioGroup)v.findViewById(R.id.vip_alipay_rg1);
        priceRadioGroup = ( RadioGroup)v.findViewById(R.id.vip_alipay_rg2);
        priceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Without price data, both groups fall back to the first button. The nested check
                // can fire this listener again, which lands on this same guard.
                if(priceList == null ||  (priceList != null && (priceList.data == null || priceList.data.prices == null))) {
                    monthRadioGroup.check(R.id.vip_alipay_rg1_rb1);
                    priceRadioGroup.check(R.id.vip_alipay_rg2_rb1);
                    return;
                }

                // Buttons rb1 to rb4 map to prices[0] to prices[3], so the price array must hold
                // at least four entries. The month group is checked to mirror the price group.
                switch (checkedId) {
                    case R.id.vip_alipay_rg2_rb1:
                        monthRadioGroup.check(R.id.vip_alipay_rg1_rb1);
                        selectedPrice = priceList.data.prices[0];
                        break;

                    case R.id.vip_alipay_rg2_rb2:
                        monthRadioGroup.check(R.id.vip_alipay_rg1_rb2);
                        selectedPrice = priceList.data.prices[1];
                        break;

                    case R.id.vip_alipay_rg2_rb3:
                        monthRadioGroup.check(R.id.vip_alipay_rg1_rb3);
                        selectedPrice = priceList.data.prices[2];
                        break;

                    case R.id.vip_alipay_rg2_rb4:
                        monthRadioGroup.check(R.id.vip_alipay_rg1_rb4);
                        selectedPrice = priceList.data.prices[3];
                        break;

                    default:
                        break;
                }
                // Runs for every change, including unknown ids that leave selectedPrice untouched.
                resetPayParams();
            }
        });

        month1Radio = (RadioButton)v.findViewById(R.id.vip_alipay_rg1_rb1);
        month2Radio = (RadioButton)v.findViewById(R.id.vip_alipay_rg1_rb2);
        month3Radio = (RadioButton)v.findViewById(R.id.vip_alipay_rg1_rb3);
        month4Radio = (RadioButton)v.findViewById(R.id.vip_alipay_rg1_rb4);

        payButton = (Button)v.findViewById(R.id.vip_pay_btn);
        payButton.setOnClickListener(this);
        // Only the RadioGroup itself is made unclickable; its child buttons keep their own click
        // state.
        setPriceClickable(false);

        totalPriceText = (TextView)v.findViewById(R.id.vip_alipay_total_price_tv);

        /** 代金券*/
        voucherTitleCheck = (CheckBox) v.findViewById(R.id.vip_alipay_voucher_title_cb);
        voucherPriceCheck = (CheckBox) v.findViewById(R.id.vip_alipay_voucher_price_cb);
        leidianTitleCheck = (CheckBox) v.findViewById(R.id.vip_alipay_leidian_title_cb);
        leidianPriceCheck = (CheckBox) v.findViewById(R.id.vip_alipay_leidian_price_cb);

        /** 代金券价格*/
        voucherPriceText = (TextView) v.findViewById(R.id.vip_alipay_voucher_price_tv);
        voucherPriceText.setOnClickListener(this);

        this.leidianPriceText = ((TextView) v.findViewById(R.id.vip_alipay_leidian_price_tv));

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {

                if (v == voucherTitleCheck) {

                    // Checking the voucher title with no tickets shows a notice and forces it back
                    // to unchecked. The setChecked call re-enters this listener with false.
                    if(ticketList == null || ticketList.size() <= 0 ){
                        Toast.makeText(getActivity(), "没有可直接使用的代金券", Toast.LENGTH_SHORT).show();
                        isChecked = false;
                        voucherTitleCheck.setChecked(isChecked);
                    }
                    System.out.println("paramBoolean:"+isChecked);
                    voucherPriceCheck.setChecked(isChecked);
                    voucherPriceCheck.setClickable(isChecked);
                    if (leidianPriceText.isEnabled()) {
                        voucherPriceText.setTextColor(isChecked ? getResources()
                                .getColor(R.color.text_highlight) : getResources()
                                .getColor(R.color.text_normal));
                    } else {
                        voucherPriceText.setTextColor(Color.parseColor("#7f5e5e5e"));
                    }
                    // Unchecking drops any chosen voucher and resets both selection indices, so
                    // the next dialog starts at the first ticket.
                    if(!isChecked){
                        defaultTicketIndex = 0;
                        selectedTicketIndex = -1;
                        selectedTicket = null;
                        voucherPriceText.setText("￥0");
                    }
                } else if (v == leidianTitleCheck) {

                    // Same guard for the balance: with a zero balance the box is forced back off.
                    if(balance <= 0){
                        Toast.makeText(getActivity(), "没有可用的账户余额", Toast.LENGTH_SHORT).show();
                        isChecked = false;
                        leidianTitleCheck.setChecked(isChecked);
                    }
                    leidianPriceCheck.setChecked(isChecked);
                    if (leidianPriceText.isEnabled()) {
                        leidianPriceText.setTextColor(isChecked ? getResources()
                                .getColor(R.color.text_highlight) : getResources()
                                .getColor(R.color.text_normal));
                    } else {
                        leidianPriceText.setTextColor(Color.parseColor("#7f5e5e5e"));
                    }
                }
                resetPayParams();
            }
        };

        voucherTitleCheck.setOnCheckedChangeListener(listener);
        leidianTitleCheck.setOnCheckedChangeListener(listener);

        voucherPriceCheck.setOnClickListener(this);
        voucherTitleCheck.setOnClickListener(this);

        // Puts placeholder amounts in place and locks the deduction checkboxes until the ticket
        // list and membership info arrive.
        showLoadingDialog();

        if (UserManager.getInstance().isLoggedIn()) {
            accountLayout.setVisibility(View.VISIBLE);
            // Shows the username first; the block below replaces it with the nickname, username or
            // id, whichever is first non-empty, and hides the row if all are empty.
            accountText.setText(String.format(
                    getActivity().getResources().getString(R.string.pay_account),
                    UserManager.getInstance().getUser().username));

            User user = UserManager.getInstance().getUser();
            String name = null;
            if (user != null) {
                if (!TextUtils.isEmpty(user.nickName)) {
                    name = user.nickName;
                } else if (!TextUtils.isEmpty(user.username)) {
                    name = user.username;
                } else if (!TextUtils.isEmpty(user.id)) {
                    name = user.id;
                }
                if (!TextUtils.isEmpty(name)) {
                    accountText.setText(String.format(getString(R.string.pay_account), name));
                } else {
                    accountLayout.setVisibility(View.GONE);
                }
            }
        } else {
            accountLayout.setVisibility(View.GONE);
        }

        alipayCheckBox = (CheckBox) v.findViewById(R.id.vip_pay_alipay_cb);
        // This initial check runs before the listeners below are attached, so it doesn't assign
        // payChannel. The box is disabled so a tap can't uncheck the only selected channel.
        alipayCheckBox.setChecked(true);
        alipayCheckBox.setEnabled(false);
        wxpayCheckBox = (CheckBox) v.findViewById(R.id.vip_pay_wxpay_cb);
        wxpayCheckBox.setChecked(false);

        alipayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two channel boxes are mutually exclusive. Checking one unchecks the other
                // and disables itself, so a channel is only changed by choosing the other one.
                // Becoming unchecked re-enables the box so it can be chosen again.
                if(isChecked) {
                    wxpayCheckBox.setChecked(false);
                    alipayCheckBox.setEnabled(false);
                    // Each channel writes its own code into the inherited payChannel.
                    payChannel = "N1";
                } else {
                    alipayCheckBox.setEnabled(true);
                }
            }
        });
        wxpayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    alipayCheckBox.setChecked(false);
                    wxpayCheckBox.setEnabled(false);
                    payChannel = "W1";
                } else {
                    wxpayCheckBox.setEnabled(true);
                }
            }
        });

        // Tapping a whole channel row checks its box, which triggers the exclusivity listener
        // above.
        v.findViewById(R.id.vip_pay_alipay_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alipayCheckBox.isChecked()) {
                    alipayCheckBox.setChecked(true);
                }
            }});
        v.findViewById(R.id.vip_pay_wxpay_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!wxpayCheckBox.isChecked()) {
                    wxpayCheckBox.setChecked(true);
                }
            }});
    }

    /**
     * Subtracts directly from payMode, so calling it twice without payMode being restored would
     * deduct twice. It does nothing once the activity is gone or finishing.
     */
    protected void markLoaded() {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }

        if(voucherTitleCheck.isChecked() && selectedTicket != null) {
            selectedTicketId = selectedTicket.ticketId;
            payMode -= selectedTicket.point;
        } else {
            selectedTicketId = "";
        }

        if(leidianTitleCheck.isChecked()) {
            // Example: payMode 3000, ticket point 500, balance 1000 gives payMode 2500,
            // leidianUsed 1000 and then payMode 1500. With balance 3000, leidianUsed is 2500 and
            // payMode becomes -500, which is clamped to 0 below.
            if (payMode > 0) {
                if (balance >= payMode) {
                    leidianUsed = payMode;
                } else {
                    leidianUsed = balance;
                }
            }
            payMode -= balance;
        }
        if(payMode < 0) payMode = 0;
        payButton.setText("立即付款： ￥" + PayCenterLauncher.formatPrice(payMode));
    }

    @Override
    public void onPayPrepared() {
        // Called after each load and on pay; the spinner hides only on the call where everything
        // is loaded.
        if(isAllLoaded()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void setPriceClickable(boolean clickable) {
        priceRadioGroup.setClickable(clickable);
    }

    protected void setPriceTexts(VipPrice[] prices) {
        // Each label must contain "个" for formatMonthSpan; appending "个月" here guarantees it.
        month1Radio.setText(formatMonthSpan(prices[0].months + "个月"));
        month2Radio.setText(formatMonthSpan(prices[1].months + "个月"));
        month3Radio.setText(formatMonthSpan(prices[2].months + "个月"));
        month4Radio.setText(formatMonthSpan(prices[3].months + "个月"));
    }

    /**
     * Despite its name this shows no dialog. It only resets the amount texts and locks the four
     * deduction checkboxes.
     */
    private void showLoadingDialog() {
        voucherPriceText.setText("￥0");
        leidianPriceText.setText("￥0.00");

        voucherTitleCheck.setClickable(false);
        voucherPriceCheck.setClickable(false);
        leidianTitleCheck.setClickable(false);
        leidianPriceCheck.setClickable(false);
    }

    private void dismissLoadingDialog() {
        // Refreshes the voucher amount from selectedTicket using integer division by 100. A point
        // of 550 shows "￥5". With no ticket, the text and its checkbox are disabled.
        if(selectedTicket != null) {
            voucherPriceText.setText("￥"+selectedTicket.point/100);
            voucherPriceText.setEnabled(true);
            voucherPriceCheck.setEnabled(true);
        } else {
            voucherPriceText.setText("￥0");
            voucherPriceText.setEnabled(false);
            voucherPriceCheck.setEnabled(false);
        }
    }

    /**
     * Enlarges and bolds the number before "个" and shrinks the rest. For "12个月", "12" gets 1.2x
     * bold and "个月" gets 0.96x. A source without "个" gives index -1, and setSpan rejects that
     * range.
     */
    private SpannableString formatMonthSpan(String source) {
        SpannableString ss = new SpannableString(source);
        ss.setSpan(new RelativeSizeSpan(1.2f), 0, source.indexOf("个"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.96f), source.indexOf("个"), source.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, source.indexOf("个"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    @Override
    public void onClick(View v) {
        if (v == payButton) {
            // onPayPrepared runs first so the spinner is hidden before the order request starts.
            if (isAllLoaded()) {
                onPayPrepared();
                requestOrderInfo();
            } else {
                Toast.makeText(getActivity(), "请稍后，加载数据中...", Toast.LENGTH_SHORT).show();
            }
        } else if (v == voucherPriceCheck || v == voucherPriceText) {
            // With tickets available, the voucher amount or its box opens the chooser. Otherwise
            // both voucher boxes are unchecked and locked.
            if (ticketList != null && ticketList.size() > 0) {
                voucherPriceCheck.setChecked(true);
                showNoLoginNotice();
            } else {
                Toast.makeText(getActivity(), "没有可直接使用的代金券", Toast.LENGTH_SHORT).show();
                voucherPriceCheck.setChecked(false);
                voucherPriceCheck.setClickable(false);
                voucherTitleCheck.setChecked(false);
                voucherTitleCheck.setClickable(false);
            }
        }
    }

    protected void setMonthlyPrice(int totalPrice) {
        // Rounds a total in hundredths up to whole units: 1550 gives 15, and the remainder 50
        // makes it "16"; 1500 stays "15". The number is drawn at 5x size between "￥" and " /月".
        int leidian = totalPrice / 100;

        String s = String.valueOf(totalPrice % 100 > 0 ? leidian + 1 : leidian);
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new RelativeSizeSpan(5f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        monthlyPriceText.setText("￥");
        monthlyPriceText.append(ss);
        monthlyPriceText.append(" /月");
    }

    @Override
    public void onUserThunderNumLoaded(UserThunderNum thunderNum) {
        if(thunderNum.data.is_success == 'Y') {
            if(thunderNum.data.userstatus == 'N') {

            }
        }
            // onPayPrepared is called whatever the status fields hold.
            onPayPrepared();
    }

    @Override
    public void onVipInfoLoaded(VipInfo vipInfo) {
        // The balance boxes are unchecked on every reload so no earlier deduction carries over.
        leidianTitleCheck.setChecked(false);
        leidianPriceCheck.setChecked(false);
        // Notice priority: a current video membership gets the renewal text, then an expired one
        // gets the reactivation text, otherwise the purchase text.
        if(vipInfo.isVideoVip()) {
            topNoticeText.setText(R.string.vip_alipay_top_renew_vip_notice);
        } else {
            if(vipInfo.isExpiredVip()) {
                topNoticeText.setText(R.string.vip_alipay_top_activate_vip__notice);
            } else {
                topNoticeText.setText(R.string.vip_alipay_top_buy_vip_notice);
            }
        }

        balance = (int)vipInfo.data.balance;
        // A non-positive balance is clamped to 0, and the balance text and its box are disabled.
        // Checking the title box then trips the zero-balance guard in initViews.
        if (balance <= 0) {
            balance = 0;
            leidianPriceText.setEnabled(false);
            leidianPriceCheck.setEnabled(false);
        } else {
            leidianPriceText.setEnabled(true);
            leidianPriceCheck.setEnabled(true);
        }
        leidianPriceText.setText("￥" + PayCenterLauncher.formatPrice(balance));
        // Unlocks the balance title box that showLoadingDialog locked.
        leidianTitleCheck.setClickable(true);

        onPayPrepared();
    }

    @Override
    public void onTicketListLoaded(TicketList ticketList) {
        voucherTitleCheck.setChecked(false);
        voucherPriceCheck.setChecked(false);

        // Arrays.asList gives a fixed-size list backed by the loaded array.
        this.ticketList = Arrays.asList(ticketList.data.ticketList);
        voucherTitleCheck.setClickable(true);

        // The first ticket is preselected and its amount shown. This only takes effect once the
        // voucher title box is checked, which it was just cleared from.
        if(this.ticketList.size() > 0) {
            selectedTicket = this.ticketList.get(0);
            dismissLoadingDialog();
        } else {
            voucherPriceText.setEnabled(false);
            voucherPriceCheck.setEnabled(false);
        }
        onPayPrepared();
    }

    private void showNoLoginNotice() {

        // A fresh adapter is built on each call, while the dialog below is created only once, on
        // the first call with tickets.
        final VoucherAdapter adapter = new VoucherAdapter(getActivity(), ticketList);
        adapter.showCheckBox = true;

        if(ticketList != null && ticketList.size() > 0) {
            if (ticketDialog == null) {

                ticketDialog = TicketDialogFactory.createTicketDialog(getActivity(), ticketList,
                        adapter, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                TicketInfo ticket = (TicketInfo)adapter.getItem(position);
                                // Tickets whose point exceeds userPoints can't be selected; the
                                // tap is ignored.
                                if(ticket.point <= userPoints) {
                                    adapter.setSelectedPosition(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirm reads the adapter's selection. A ticket above userPoints
                                // is discarded, and -1 means nothing was chosen; both leave
                                // selectedTicket null.
                                selectedTicketIndex = adapter.getSelectedPosition();
                                adapter.notifyDataSetChanged();
                                // 一张券也没选中的情况
                                if (selectedTicketIndex != -1) {
                                    selectedTicket = (TicketInfo) adapter.getItem(selectedTicketIndex);
                                    if (userPoints < selectedTicket.point) {
                                        selectedTicket = null;
                                    }
                                } else {
                                    selectedTicket = null;
                                }
                                // Refreshes the voucher amount before resetPayParams recomputes
                                // the payment with the new selection.
                                dismissLoadingDialog();
                                resetPayParams();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel restores the selection held when the dialog opened,
                                // without changing selectedTicket.
                                selectedTicketIndex = defaultTicketIndex;
                                adapter.setSelectedPosition(selectedTicketIndex);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });
            }
            // With nothing chosen yet, the first ticket is highlighted by default, and that index
            // is remembered for cancel.
            if (selectedTicketIndex == -1) {
                selectedTicketIndex = 0;
            }
            defaultTicketIndex = selectedTicketIndex;
            adapter.setSelectedPosition(selectedTicketIndex);
            adapter.setSelectedId(userPoints);
            adapter.notifyDataSetChanged();
            ticketDialog.show();
        } else {
            // Without tickets, both voucher boxes are unchecked and locked, as in onClick.
            Toast.makeText(getActivity(), "没有可用的代金券。", Toast.LENGTH_SHORT).show();
            voucherPriceCheck.setClickable(false);
            voucherTitleCheck.setClickable(false);
            voucherPriceCheck.setChecked(false);
            voucherTitleCheck.setChecked(false);
        }
    }
}
