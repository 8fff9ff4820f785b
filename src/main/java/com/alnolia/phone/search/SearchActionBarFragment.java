/*
 * Replaces the Sherlock action bar content with a custom layout. onCreate inflates the layout,
 * keeps its back arrow and search container, and installs it as the only thing the bar shows. A
 * tap on the logo cover hides the soft keyboard and hands a home menu item to the hosting
 * KankanActivity. setTitle needs onCreate to have run; setSearchView does nothing before it.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.MovieSearchView;
import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.KankanFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.quavelio.kankan.R;

public class SearchActionBarFragment extends KankanFragment {
	private View mActionBarView;
	private ImageView mActionBarBack;
	private FrameLayout mSearchViewContainer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBarView = View.inflate(getActivity(), R.layout.search_action_bar_layout, null);
		mActionBarBack = (ImageView) mActionBarView.findViewById(R.id.action_bar_back);
		mSearchViewContainer = (FrameLayout) mActionBarView.findViewById(R.id.search_view_container);
		mActionBarView.findViewById(R.id.action_bar_logo_layout_cover).setOnClickListener(new View.OnClickListener() {
			// Built once with android.R.id.home, so the activity handles the tap as its home item.
			MenuItem mLogoNavItem = new ActionMenuItem(getActivity(), 0, android.R.id.home, 0, 0, "");

			@Override
			public void onClick(View v) {
				// The host activity must be a KankanActivity, or the cast below throws.
				hideSoftKeyboard();
				((KankanActivity) getActivity()).onOptionsItemSelected(mLogoNavItem);
			}
		});

		ActionBar ab = getSherlockActivity().getSupportActionBar();
		ab.setCustomView(mActionBarView);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		// This call replaces all display flags with DISPLAY_SHOW_CUSTOM alone, so only the custom
		// view is shown.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) PhoneKankanApplication.appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing is hidden when no view has focus or the focused view has no window token.
		if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					0);
		}
	}

	public void setTitle(boolean isVisible) {
		if (isVisible) {
			// The layout is set again as the custom view after the visibility change.
			mActionBarBack.setVisibility(View.VISIBLE);
		} else {
			mActionBarBack.setVisibility(View.GONE);
		}

		mActionBarView.invalidate();
		getSherlockActivity().getSupportActionBar().setCustomView(mActionBarView);
	}

	public void setSearchView(MovieSearchView msView) {
		if (mSearchViewContainer != null) {
			// Each call adds another child; the container is not cleared first.
			mSearchViewContainer.addView(msView);
			mActionBarView.invalidate();
			getSherlockActivity().getSupportActionBar().setCustomView(mActionBarView);
		}
	}
}
