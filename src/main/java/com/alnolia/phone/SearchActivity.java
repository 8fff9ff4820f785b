/*
 * Hosts the search screen, replacing the current fragment with SearchFragment when the activity is
 * created.
 */
package com.alnolia.phone;

import android.os.Bundle;

import com.alnolia.phone.search.SearchFragment;

public class SearchActivity extends KankanActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceCurrentFragment(SearchFragment.class);
	}

}
