/*
 * Fragment that shows the contact page from a layout; Back and the action bar's home button both
 * finish the hosting activity.
 */
package com.alnolia.phone.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.quavelio.kankan.R;

/**
 * 联系我们
 */
public class ContactFragment extends CustomActionBarFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle("联系我们", true);
	}

	@Override
	public void onBackPressed() {
		// Finishes the whole activity rather than popping the fragment.
		getActivity().finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button leaves the page the same way Back does.
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
