/*
 * Builds a modal voucher picker: the list view from the voucher tab layout is reused inside a
 * SettingDialog with OK and Cancel buttons, and all selection handling is left to the adapter and
 * listeners the caller supplies.
 */
package com.alnolia.phone.pay.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.alnolia.phone.data.TicketInfo;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

import java.util.List;

public class TicketDialogFactory {

    public static Dialog createTicketDialog(Context context, List<TicketInfo> ticketInfoList,
            BaseAdapter adapter, AdapterView.OnItemClickListener itemListener,
            DialogInterface.OnClickListener positiveOnClick,
            DialogInterface.OnClickListener negativeOnClick) {
        View ticketListView = (View) LayoutInflater.from(context).inflate(
                R.layout.fragment_tab_vouchers, null);
        ListView listView = (ListView) ticketListView.findViewById(R.id.vouchers_listview);
        // Padding is zeroed and the height set to wrap content so the list sizes to its rows
        // inside the dialog.
        listView.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listView.setLayoutParams(lp);
        // Single choice mode lets the list mark exactly one checked voucher.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(itemListener);
        listView.setClickable(true);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Dialog dialog;
        SettingDialog.Builder builder = new SettingDialog.Builder(context);
        builder.setTitle("选择代金券");
        builder.setContentView(ticketListView);
        builder.setPositiveButton("确定", positiveOnClick);
        builder.setNegativeButton("取消", negativeOnClick);
        dialog = builder.create();
        // Both flags are off, so neither the back key nor a tap outside dismisses the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
