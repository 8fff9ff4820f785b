/*
 * Binds a list of TicketInfo vouchers to rows showing the voucher number, the expiry date, the
 * amount and a state marker. getItemState sorts each voucher into normal, used or expired.
 * bindState greys out used and expired rows and shows their icon. When showCheckBox is set, normal
 * rows show a check box that is ticked only for selectedPosition. The list is the one handed to
 * the constructor, so anyone holding that list sees the adapter's changes.
 */
package com.alnolia.phone.tab.my;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.alnolia.phone.data.TicketInfo;
import com.quavelio.kankan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** adapter of 优惠券 list page */
public class VoucherAdapter extends BaseListAdapter {
	/** 优惠卷 已使用. */
	public final static int STATE_USED = 1;
	/** 优惠卷 已过期. */
	public final static int STATE_EXPIRED = 2;
	/** 优惠卷 正常. */
	public final static int STATE_NORMAL = 0;

	/**
	 * Never null after construction, and it may be the caller's own list.
	 */
	private List<TicketInfo> tickets;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Read on every bind, so set it before the list is first drawn or call notifyDataSetChanged
	 * afterwards.
	 */
	public boolean showCheckBox = false;
	/**
	 * -1 means no row is selected, and no position matches it.
	 */
	private int selectedPosition = -1;
	private long selectedId = 0;

	public VoucherAdapter(Context context, List<TicketInfo> datas) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		// The list is kept by reference, not copied.
		if (datas != null) {
			tickets = datas;
		} else {
			tickets = new ArrayList<TicketInfo>();
		}
	}

	/** clear items. */
	public void clearTickets() {
		// Does not call notifyDataSetChanged, so the caller must refresh the view.
		if (tickets != null && tickets.size() > 0) {
			tickets.clear();
		}
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
	public void clearSelection(){
		selectedPosition = -1;
		notifyDataSetChanged();
	}
	public void setSelectedId(long selectedId) {
		this.selectedId = selectedId;
	}

	/** set items. */
	public void setTickets(List<TicketInfo> tickets) {
		// A null argument leaves the current items unchanged. Other lists are copied in, so later
		// changes to the argument do not reach the adapter.
		if (tickets == null) {
			return;
		}
		this.tickets.clear();
		this.tickets.addAll(tickets);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tickets.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < tickets.size()) {
			return tickets.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		TicketInfo item = null;
		if (position < tickets.size()) {
			item = tickets.get(position);
		}
		// Uses the item's sedType as the id, and falls back to the position only when the position
		// is past the end of the list.
		return item != null ? item.sedType : position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated with no parent, so the row's root layout parameters from the XML are not
			// applied.
			convertView = inflater.inflate(R.layout.fragment_vouchers_list_item, null);
			holder = new ViewHolder();
			holder.moneyText = (TextView) convertView.findViewById(R.id.vouchers_money_text); // money
																								// textview
			holder.useStateBox = (CheckBox) convertView.findViewById(R.id.vouchers_use_state); // 优惠卷状态
																								// 已使用
																								// /
																								// 过期icon
			holder.ticketIdText = (TextView) convertView.findViewById(R.id.vouchers_ticket_id); // 优惠劵号
			holder.validTimeText = (TextView) convertView.findViewById(R.id.vouchers_valid_time); // 有效的时间
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.vouchers_selected_cb);
			convertView.setTag(holder);
		} else {
			// A recycled view without a ViewHolder tag leaves holder null.
			Object tag = convertView.getTag();
			if (tag != null && tag instanceof ViewHolder) {
				holder = (ViewHolder) tag;
			}
		}

		TicketInfo info = tickets.get(position);
		bindItem(holder, info, position);
		return convertView;
	}

	class ViewHolder {
		/** money textview. */
		TextView moneyText;
		/** 优惠卷状态 已使用 / 过期icon. */
		CheckBox useStateBox;
		/** 优惠劵号. */
		TextView ticketIdText;
		/** 有效的时间. */
		TextView validTimeText;
		CheckBox selectBox;
	}

	private void bindItem(ViewHolder holder, TicketInfo info, int position) {
		if (info != null) {
			setLabelText(holder.ticketIdText, context.getString(R.string.vouchers_ticket_id), info.ticketId, true);
			setLabelText(holder.validTimeText, context.getString(R.string.vouchers_valid_time), formatDate(info.expiredDate),
					true);
			holder.moneyText.setText(formatMoney(info.point));
			bindState(holder, info, position);
		}
	}

	/**
	 * 设置文字是否可用
	 * */
	private void setItemEnabled(ViewHolder holder, boolean enabled) {
		holder.ticketIdText.setEnabled(enabled);
		holder.moneyText.setEnabled(enabled);
		holder.validTimeText.setEnabled(enabled);
	}

	/**
	 * 设置的UI表现
	 * */
	private void bindState(ViewHolder holder, TicketInfo info, int position) {
		// Every visibility and the enabled flag are set in every branch, because a recycled row
		// may still show the previous item's state.
		switch (getItemState(info)) {
		case STATE_NORMAL:
			setItemEnabled(holder, true);
			if (showCheckBox) {
				holder.useStateBox.setVisibility(View.INVISIBLE);
				holder.selectBox.setVisibility(View.VISIBLE);
				// Position 3 is ticked only when selectedPosition is 3, and with -1 no row is
				// ticked.
				holder.selectBox.setChecked(position == selectedPosition);
			} else {
				holder.useStateBox.setVisibility(View.INVISIBLE);
				holder.selectBox.setVisibility(View.INVISIBLE);
			}
			break;
		case STATE_USED:
			setItemEnabled(holder, false);
			holder.useStateBox.setVisibility(View.VISIBLE);
			holder.selectBox.setVisibility(View.INVISIBLE);
			holder.useStateBox.setBackgroundResource(R.drawable.vouchers_pay_used);
			break;
		case STATE_EXPIRED:
			setItemEnabled(holder, false);
			holder.useStateBox.setVisibility(View.VISIBLE);
			holder.selectBox.setVisibility(View.INVISIBLE);
			holder.useStateBox.setBackgroundResource(R.drawable.vouchers_pay_expired);
			break;
		}
	}

	/**
	 * 根据状态返回相关常量
	 * */
	public int getItemState(TicketInfo info) {
		// used == 1 wins over expired, so a voucher that is both used and expired counts as
		// STATE_USED. expired must be exactly the string "true"; null, "TRUE" or "1" count as
		// normal.
		int used = info.used;
		String isExpired = info.expired;
		if (used == 1) {
			return STATE_USED;
		}
		if ("true".equals(isExpired)) {
			return STATE_EXPIRED;
		}
		return STATE_NORMAL;
	}

	/**
	 * 格式化金额显示
	 * */
	private SpannableString formatMoney(int point) {
		// 分 --> 元
		String moneyStr = (point / 100) + context.getString(R.string.vouchers_money_signal);
		// point / 100 is integer division, so 1250 shows as 12 and any remainder below 100 is
		// dropped. The text before the first "￥" keeps its size, and from "￥" to the end is drawn
		// at half size.
		SpannableString moneyTextStyle = new SpannableString(moneyStr);
		if (!TextUtils.isEmpty(moneyStr)) {
			moneyTextStyle.setSpan(new RelativeSizeSpan(1.0f), 0, moneyStr.indexOf("￥"),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			moneyTextStyle.setSpan(new RelativeSizeSpan(0.5f), moneyStr.indexOf("￥"), moneyStr.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return moneyTextStyle;
	}

	/**
	 * 格式化时间
	 * */
	private String formatDate(long ms) {
		// The value is taken as seconds and multiplied by 1000 to get Date milliseconds, then
		// formatted as yyyy.MM.dd in the default locale and time zone.
		return dateFormat.format(new Date(ms * 1000));
	}

	private void setLabelText(TextView textView, String leftText, String rightText, boolean hasColon) {
		if (textView != null) {
			textView.setVisibility(View.VISIBLE);
			// Builds "label" + colon + "value". A null or empty label or value is replaced by the
			// unknown string.
			textView.setText(valueOrUnknown(leftText) + (hasColon ? context.getString(R.string.video_info_colon) : "")
					+ valueOrUnknown(rightText));
		}
	}

	private String valueOrUnknown(String s) {
		return (s == null || s.equals("")) ? context.getString(R.string.video_info_unknow) : s;
	}

}
