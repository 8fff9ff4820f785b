/*
 * Activity whose only job is to show VouchersFragment as its current fragment once it is created.
 */
package com.alnolia.phone.tab.my;

import android.os.Bundle;

import com.alnolia.phone.KankanActivity;

public class VouchersActivity  extends KankanActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceCurrentFragment(VouchersFragment.class);
	};

}
