/*
 * Hosts VipPriceFragment as the activity's only content once the activity is created.
 */
package com.alnolia.phone.pay.ui;

import android.os.Bundle;

import com.alnolia.phone.KankanActivity;

public class VipPriceActivity extends KankanActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceCurrentFragment(VipPriceFragment.class);
    }
}
