/*
 * Hosts one fragment, chosen at launch. The static start helpers put a fragment class name and the
 * caller's extras into an Intent, and onCreate creates that class inside the content frame that
 * KankanActivity sets up. After that the activity acts as a router: it finds the fragment now in
 * the content frame and passes it Back presses, activity results and some menu selections.
 */
package com.alnolia.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.local.LocalDownloadedFolderFragment;
import com.alnolia.phone.local.RemoteDeviceFragment;
import com.alnolia.phone.local.privacy.PrivacyAddFileFragment;
import com.alnolia.phone.local.privacy.PrivacyFragment;
import com.alnolia.phone.local.wifidirect.WifiDirectDisoverFragment;
import com.alnolia.phone.local.wifidirect.WifiDirectListFragment;
import com.alnolia.phone.local.wifidirect.WifiDirectSelectFileFragment;
import com.alnolia.phone.recommed.ui.HotAppWebViewFragment;
import com.alnolia.phone.recommed.ui.HotGameWebViewFragment;
import com.alnolia.phone.setting.ContactFragment;
import com.alnolia.phone.tab.detail.DownloadFragment;
import com.alnolia.phone.tab.detail.WebDetailFragment;
import com.alnolia.phone.tab.my.collectionrecord.VideoCollectionFragment;
import com.alnolia.phone.tab.my.follow.FollowVideoFragment;
import com.alnolia.phone.tab.my.playrecord.PlayRecordFragment;
import com.alnolia.util.StringUtils2;
import com.quavelio.kankan.R;

/**
 * 在一个Activity内承载由Intent指定的Fragment，并实现Fragment之间的跳转
 */
public class FragmentActivity extends KankanActivity {

	/**
	 * Extra key for the fragment's fully qualified class name. Caller bundles are merged into the
	 * same extras, so a bundle that uses this key replaces the name.
	 */
	private static final String INTENT_FRAGMENT_NAME = "intent_fragment_name";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first because KankanActivity sets the content_frame layout
		// there, and the replace below needs that container.
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra(INTENT_FRAGMENT_NAME);
		if (!StringUtils2.isBlank(name)) {
			// The whole extras bundle, including the name entry, becomes the fragment's arguments.
			// A blank or missing name leaves the content frame empty.
			Fragment fragment = Fragment.instantiate(this, name, getIntent()
					.getExtras());
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.content_frame, fragment);
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment curFragment = fm.findFragmentById(R.id.content_frame);

		// Branches are tested in order and the first match wins. DownloadFragment and
		// LocalDownloadedFolderFragment take Back only while their control bar or edit mode is
		// showing; otherwise Back falls through to the default. Each type in the long list below
		// always gets Back and super is not called, so the activity closes only if that fragment
		// closes it. These types are cast to KankanFragment, so each must extend it; one that
		// keeps the empty base method makes Back do nothing.
		if (curFragment instanceof DownloadFragment
				&& ((DownloadFragment) curFragment).isDownloadControlVisible()) {
			((DownloadFragment) curFragment).onBackPressed();
		} else if (curFragment instanceof LocalDownloadedFolderFragment
				&& ((LocalDownloadedFolderFragment) curFragment).isEditMode()) {
			((LocalDownloadedFolderFragment) curFragment).onBackPressed();
		} else if (curFragment instanceof HotAppWebViewFragment
				|| curFragment instanceof HotGameWebViewFragment
				|| curFragment instanceof PlayRecordFragment
				|| curFragment instanceof VideoCollectionFragment
				|| curFragment instanceof WebDetailFragment
				|| curFragment instanceof PrivacyFragment
				|| curFragment instanceof PrivacyAddFileFragment
				|| curFragment instanceof FollowVideoFragment
				|| curFragment instanceof BaseWebFragment) {
			((KankanFragment) curFragment).onBackPressed();
		} else if (curFragment instanceof RemoteDeviceFragment
				&& ((RemoteDeviceFragment) curFragment).shouldHandleBackPressed()) {
			((RemoteDeviceFragment) curFragment).onBackPressed();
		} else if (curFragment instanceof ContactFragment) {
			((ContactFragment) curFragment).onBackPressed();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Below API 14 the Wi-Fi Direct fragments are never matched and Back takes the default
			// path.
			if (curFragment instanceof WifiDirectSelectFileFragment) {
				((WifiDirectSelectFileFragment) curFragment).onBackPressed();
			} else if (curFragment instanceof WifiDirectDisoverFragment) {
				((WifiDirectDisoverFragment) curFragment).onBackPressed();
			} else if (curFragment instanceof WifiDirectListFragment) {
				((WifiDirectListFragment) curFragment).onBackPressed();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}

	}

	public static void startFragmentActivity(Activity activity,
			Class<? extends Fragment> clazz, Bundle bundle) {
		Intent intent = new Intent(activity, FragmentActivity.class);
		intent.putExtra(FragmentActivity.INTENT_FRAGMENT_NAME, clazz.getName());
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivity(intent);
	}

	/**
	 * Same as startFragmentActivity, but the result comes back through onActivityResult below,
	 * which passes it to the hosted fragment.
	 */
	public static void startFragmentActivityForResult(Activity activity,
			Class<? extends Fragment> clazz, Bundle bundle, int requestCode) {
		Intent intent = new Intent(activity, FragmentActivity.class);
		intent.putExtra(FragmentActivity.INTENT_FRAGMENT_NAME, clazz.getName());
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FragmentManager fm = getSupportFragmentManager();
		// Only the fragment in the content frame receives the result, with its request code
		// unchanged; super is not called.
		Fragment curFragment = fm.findFragmentById(R.id.content_frame);
		curFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment curFragment = fm.findFragmentById(R.id.content_frame);
		// For ContactFragment, and on API 14 and up the two Wi-Fi Direct fragments, the fragment's
		// return value is final. KankanActivity's Home handling is skipped unless the fragment
		// defers to it.
		if (curFragment instanceof ContactFragment) {
			return ((ContactFragment) curFragment).onOptionsItemSelected(item);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if (curFragment instanceof WifiDirectDisoverFragment) {
				return ((WifiDirectDisoverFragment) curFragment)
						.onOptionsItemSelected(item);
			} else if (curFragment instanceof WifiDirectListFragment) {
				return ((WifiDirectListFragment) curFragment)
						.onOptionsItemSelected(item);
			} else {
				return super.onOptionsItemSelected(item);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
