/*
 * Hosts the detail screen. It shows DetailFragment unless the user is outside the service region,
 * in which case it shows a toast and finishes. It makes itself the only activity tracked by
 * PushManager and gives a PlayerFragment the first look at key events. A new intent carrying a
 * different positive id swaps in a fresh DetailFragment.
 */
package com.alnolia.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alnolia.phone.region.RegionChecker;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.mini.window.MiniWindowManager;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.detail.DetailFragment;
import com.alnolia.phone.tab.detail.PlayerFragment;
import com.quavelio.kankan.R;

public class DetailActivity extends KankanActivity {
	/**
	 * Stays -1 until an intent id is read; later intents are compared against it so the same item
	 * is not reloaded.
	 */
	private int detailId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Applied before super.onCreate runs, ahead of any content being set up.
	    if(AppUtils.isSmartBar()){
            getSherlock().setUiOptions(android.content.pm.ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        }
		super.onCreate(savedInstanceState);
		if (RegionChecker.getInstance().isOutOfServiceRegion()) {

			Toast.makeText(getApplicationContext(), "尚未在您所在的国家或地区提供点播服务！", Toast.LENGTH_LONG).show();
			finish();

		} else {
			detailId = getIntent().getIntExtra("id", -1);
			replaceCurrentFragment(DetailFragment.class);
			getSupportActionBar().hide();
			// Previously tracked activities are finished before this one is added, so only this
			// activity remains in PushManager's list.
			PushManager.finishAllActivities();
			PushManager.addActivity(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int newDetailId = intent.getIntExtra("id", -1);
		// For example, while showing 5, a new intent with id 5, or with no id (read as -1), is
		// ignored, while id 7 reloads the fragment from that intent.
		if (detailId != newDetailId && newDetailId > 0) {
			if (RegionChecker.getInstance().isOutOfServiceRegion()) {

				Toast.makeText(getApplicationContext(), "尚未在您所在的国家或地区提供点播服务！", Toast.LENGTH_LONG).show();
				finish();

			} else {
				detailId = newDetailId;
				replaceCurrentFragmentFromIntent(DetailFragment.class, intent, null);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MiniWindowManager.getInstance().release();
	}

	@Override
	protected void onDestroy() {
		Fragment detailFragment = getSupportFragmentManager().findFragmentByTag(DetailFragment.class.getName());
		if (detailFragment != null) {
			// commitAllowingStateLoss is used because onDestroy can run after state has been
			// saved, when a plain commit would throw.
			getSupportFragmentManager().beginTransaction().remove(detailFragment).commitAllowingStateLoss();
		}
		PushManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the main screen is started unless
		// PushManager.isCustomNotification is set.
		if (!PushManager.isCustomNotification) {
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Fragment playFragment = getSupportFragmentManager().findFragmentById(R.id.detail_base_fragment);
		// A PlayerFragment gets the event first, and returning true stops the normal dispatch.
		if (playFragment != null && playFragment instanceof PlayerFragment) {
			boolean Handle = ((PlayerFragment) playFragment).handleKeyEvent(event);
			if (Handle) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
