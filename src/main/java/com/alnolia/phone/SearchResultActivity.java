/*
 * Shows search results by replacing the current fragment with SearchResultFragment when this
 * BaseStartupActivity subclass is created.
 */
package com.alnolia.phone;

import android.os.Bundle;

import com.alnolia.phone.search.SearchResultFragment;

public class SearchResultActivity extends BaseStartupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceCurrentFragment(SearchResultFragment.class);

	}

}
