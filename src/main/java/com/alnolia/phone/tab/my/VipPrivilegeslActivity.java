/*
 * Hosts VipPrivilegesFragment and passes the launching intent's extras to it as its arguments.
 */
package com.alnolia.phone.tab.my;

import android.os.Bundle;

import com.alnolia.phone.KankanActivity;

public class VipPrivilegeslActivity extends KankanActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle argBundle = getIntent().getExtras();
		// Null extras reach the fragment as null arguments, which it tolerates.
		replaceCurrentFragmentWithBundle(VipPrivilegesFragment.class, argBundle);
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void finish() {
		super.finish();
	}
}
