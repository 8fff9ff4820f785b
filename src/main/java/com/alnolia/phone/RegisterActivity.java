/*
 * Hosts SMS registration, replacing the current fragment with SmsRegisterFragment and passing a
 * null bundle on creation.
 */
package com.alnolia.phone;

import android.os.Bundle;

import com.alnolia.phone.login.regisgter.SmsRegisterFragment;

public class RegisterActivity extends KankanActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		replaceCurrentFragmentWithBundle(SmsRegisterFragment.class,null);
	}
}
