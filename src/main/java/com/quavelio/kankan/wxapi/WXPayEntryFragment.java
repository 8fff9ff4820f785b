/*
 * Shows a fixed layout and holds no state or logic of its own; attachToRoot is false because the
 * fragment manager adds the view to the container.
 */
package com.quavelio.kankan.wxapi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavelio.kankan.R;

/**
 * 微信支付返回后，向服务器确认订单期间显示的等待界面
 */
public class WXPayEntryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_pay_entry, container, false);
    }
}
