/*
 * Hosts MyDetailFragment, passing along the launching intent's extras, and closes itself when any
 * payment result arrives. The pay listener is added in onCreate and removed in both finish and
 * onDestroy, so it is dropped as soon as the activity starts finishing.
 */
package com.alnolia.phone.tab.my;

import android.os.Bundle;

import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.PayResultListener;

public class MyDetailActivity extends KankanActivity {
	private PayResultListener payCallback = new PayResultListener() {

		@Override
		public void onPayResult(AlixId.AlixPayType type, Object data) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceCurrentFragmentWithBundle(MyDetailFragment.class,
				getIntent().getExtras());
		PayCenterLauncher.addPayListener(payCallback);
	}

	@Override
	public void finish() {
		super.finish();
		PayCenterLauncher.removePayListener(payCallback);
	}

	@Override
	protected void onDestroy() {
		PayCenterLauncher.removePayListener(payCallback);
		super.onDestroy();
	}
}
