/*
 * Base activity for the app's screens. It sets the shared content_frame layout, turns on the
 * action bar Up button, registers with ActivityTracker and ties analytics and push into resume and
 * pause. While resumed it listens for a user-dialog broadcast and shows the VIP dialog. Starts and
 * finishes get slide animations, Home goes to a fragment, the back stack or finish, and the
 * hardware Menu key becomes a delayed options-menu open.
 */
package com.alnolia.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.app.ActivityTracker;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.local.wifidirect.WifiDirectSelectFileFragment;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

/**
 * Activity基类，统一处理统计、标题和Home键
 */
public class KankanActivity extends SherlockFragmentActivity {

	/**
	 * When true, finish skips the closing slide; set it through setSkipExitAnimation before
	 * calling finish.
	 */
	private boolean skipExitAnimation = false;

	// 菜单键按下后延迟打开选项菜单
	private Handler menuHandler = new Handler() {
		// Any message opens the options menu, whatever its code. The only one sent is code 0 from
		// dispatchKeyEvent, and onDestroy removes it so a queued open cannot run after
		// destruction.
		@Override
		public void dispatchMessage(Message msg) {
			openOptionsMenu();
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityTracker.getInstance().register(this);
		// Every fragment helper in this class, FragmentActivity and KankanFragment puts its
		// fragment into this content_frame container.
		super.setContentView(R.layout.content_frame);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DeviceInfo.initDisplayMetrics(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnolia.phone.UserDialogBroadcast");
		// The receiver is only registered between onResume and onPause; broadcasts sent while
		// paused are not received.
		// From Android 14 the receiver must be marked exported or not; only this app sends it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Must be matched by the unregister in onPause; each resume/pause cycle registers and
			// unregisters once.
			this.registerReceiver(userDialogReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(userDialogReceiver, filter);
		}
		MobclickAgent.onResume(this);
		PushManager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(userDialogReceiver);
		MobclickAgent.onPause(this);
		PushManager.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (menuHandler != null) {
			menuHandler.removeMessages(0);
		}
		ActivityTracker.getInstance().unregister(this);
	}

	private UserDialogReceiver userDialogReceiver = new UserDialogReceiver();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.content_frame);
			// Home goes first to WifiDirectSelectFileFragment. Otherwise it pops one back-stack
			// entry if there is one, and finishes only when the stack is empty. The item is always
			// reported as handled.
			if (fragment instanceof WifiDirectSelectFileFragment) {
				((WifiDirectSelectFileFragment) fragment).onBackPressed();
			} else if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			} else {
				finish();
			}
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	protected void replaceCurrentFragment(
			Class<? extends KankanFragment> contentClass) {
		// The launching Intent's extras become the new fragment's arguments; a null Intent gives
		// no arguments.
		replaceCurrentFragmentWithBundle(contentClass,
				getIntent() != null ? getIntent().getExtras() : null);
	}

	protected void replaceCurrentFragmentFromIntent(
			Class<? extends KankanFragment> contentClass, Intent intent,
			String title) {
		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		replaceCurrentFragmentWithBundle(contentClass, bundle);
	}

	protected void replaceCurrentFragmentWithBundle(
			Class<? extends KankanFragment> contentClass, Bundle bundle) {
		Fragment fragment = Fragment.instantiate(this, contentClass.getName(),
				bundle);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		// No back-stack entry is added, so Back does not return to the previous fragment.
		// commitAllowingStateLoss lets this run after state has been saved, but the change is then
		// lost if the activity is restored.
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 忽略重复的菜单键按下事件
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 1) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			// Every Menu key event, both down and up, is consumed here and schedules an
			// options-menu open 100 ms later.
			menuHandler.sendEmptyMessageDelayed(0, 100);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every start through this activity, including those from KankanFragment.startActivity,
		// slides the new screen in from the right.
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	public void finish() {
		super.finish();
		if (!skipExitAnimation) {
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}

	private class UserDialogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			User user = UserManager.getInstance().getUser();
			UserManager.getInstance().showVipDialog(KankanActivity.this, user, VipInfoCache.getInstance().getVipInfo(user));
		}
	}

	public void setSkipExitAnimation(boolean skipExitAnimation) {
		this.skipExitAnimation = skipExitAnimation;
	}


}
