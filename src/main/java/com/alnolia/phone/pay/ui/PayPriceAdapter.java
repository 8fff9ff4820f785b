/*
 * Turns a list of VipPrice entries into rows built from the pay_method_list_item layout. Each row
 * shows the current price, a struck-through original price and a month count. The list starts
 * empty and is swapped whole by setPrices. getView reuses recycled rows through a holder stored in
 * each row's tag. Which price is picked is read only from each entry's selected flag, which this
 * adapter reads but never writes.
 */
package com.alnolia.phone.pay.ui;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolia.phone.data.pay.VipPrice;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class PayPriceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Owned by the caller once setPrices runs: the reference is kept as given, so changes the
     * caller makes later show up on the next refresh.
     */
    private List<VipPrice> prices;

    public PayPriceAdapter(Context context) {
        this.context = context;
        prices = new ArrayList<VipPrice>();
    }

    public void setPrices(List<VipPrice> prices) {
        // Does not refresh the list; the caller must call notifyDataSetChanged afterwards. A null
        // argument makes getCount throw on the next layout.
        this.prices = prices;
    }

    @Override
    public int getCount() {
        return prices.size();
    }

    @Override
    public Object getItem(int position) {
        return getPrice(position);
    }

    public VipPrice getPrice(int position) {
        return prices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PayPriceViewHolder holder = null;
        // A null convertView means a fresh row, so it is inflated and a holder is attached;
        // recycled rows already carry their holder in the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.pay_method_list_item, null);
            holder = new PayPriceViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PayPriceViewHolder) convertView.getTag();
        }
        holder.bind(prices.get(position));

        return convertView;
    }

    public VipPrice getSelectedPrice() {
        // Returns the first entry whose flag is 1. It returns null when no entry is flagged or the
        // list is empty.
        for (VipPrice p : prices) {
            if (p.selected == 1) {
                return p;
            }
        }
        return null;
    }

    class PayPriceViewHolder {
        View itemView;
        TextView priceText;
        TextView unitText;
        TextView payCostText;

        public PayPriceViewHolder(View convertView) {
            this.itemView = convertView;
            priceText = (TextView) convertView.findViewById(R.id.text_price);
            unitText = (TextView) convertView.findViewById(R.id.text_unit);
            payCostText = (TextView) convertView.findViewById(R.id.text_pay_cost);
        }

        public void bind(VipPrice price) {
            // Both amounts are divided by 100 before the yuan sign is prefixed. With integer
            // fields, a stored 1990 shows as ¥ 19 and the remainder is dropped.
            priceText.setText("¥ " + String.valueOf(price.price / 100));
            payCostText.setText("¥ " + String.valueOf(price.originalPrice / 100));
            // setFlags replaces the paint's whole flag set with strike-through rather than adding
            // it to the existing flags.
            payCostText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            unitText.setText(price.months + "个月     ");

        }
    }

}
