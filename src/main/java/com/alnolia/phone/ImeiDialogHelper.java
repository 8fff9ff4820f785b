/*
 * Fetches a login-streak record for this device on a background AsyncTask and shows a dialog for
 * it at most once per calendar day. The dialog cannot be cancelled and shows a title image plus a
 * row of checked boxes for the streak length, capped at seven. The constructor sets the
 * once-per-day flag by comparing the next midnight with the value stored in AppPrefs, so the flag
 * stays fixed for the helper's lifetime. The record's type decides whether the button only closes
 * the dialog or also reloads account info and opens UserActivity when the user is not logged in.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.ImeiInfo;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import java.util.Calendar;

public class ImeiDialogHelper {
	
	private Context context;
	private Dialog dialog;
	private LayoutInflater inflater;
	/**
	 * At most one fetch is kept; executeImeiTask cancels the previous one before replacing it.
	 */
	private ImeiInfoTask imeiTask;
	/**
	 * Fixed in the constructor. When false, showDialog does nothing, but handleInfo still reloads
	 * account info.
	 */
	private boolean shouldShowToday;

	public ImeiDialogHelper(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		// updateResetTime writes the new midnight to AppPrefs here, so a second helper built later
		// the same day gets false and shows no dialog.
		shouldShowToday = updateResetTime();
	}
	
	private int getTipImageRes(int days) {
		// A day count of zero or below maps to the first image. showDialog caps counts at 7 first,
		// so the index stays within 0..6; for example, 3 days gives index 2, the third image.
		return tipImageIds[Math.max(days, 1) - 1];
	}

	/**
	 * Indexed by day count minus one: one title image for each streak length from one to seven
	 * days.
	 */
	private int[] tipImageIds = {
		R.drawable.imei_dialog_tips_title01,
		R.drawable.imei_dialog_tips_title02,
		R.drawable.imei_dialog_tips_title03,
		R.drawable.imei_dialog_tips_title04,
		R.drawable.imei_dialog_tips_title05,
		R.drawable.imei_dialog_tips_title06,
		R.drawable.imei_dialog_tips_title07
	};
	
	// swallows the back key so the dialog can only be left through its button
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	};
	
	private final View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (dialog != null) {
				dialog.dismiss();
				// Account info is refreshed before the login check so isLoggedIn sees current
				// state. When a type-2 dialog is shown, handleInfo skips its own refresh and
				// relies on this click.
				UserManager.getInstance().loadAccountInfo();
				if(!UserManager.getInstance().isLoggedIn()) {
					Intent intent = new Intent(context, UserActivity.class);
					context.startActivity(intent);
				}
			}
		}
	};
	
	private final View.OnClickListener closeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};
	
	public void loadImeiInfo() {
		executeImeiTask();
	}

	public void cancelImeiTask() {
		if (imeiTask != null) {
			imeiTask.cancel(true);
			imeiTask = null;
		}
	}
	
	@TargetApi(11)
	private void executeImeiTask() {
		// Cancelling first keeps a single task in flight.
		cancelImeiTask();
		imeiTask = new ImeiInfoTask();
		// Before API 11, execute already runs tasks in parallel. From API 11 on, execute is
		// serial, so the thread pool executor is named explicitly.
		if (Build.VERSION.SDK_INT < 11) {
			imeiTask.execute();
		} else {
			imeiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}
	
	/** Next midnight, in seconds since the epoch. */
	public long getMidnightSeconds() {
		Calendar c = Calendar.getInstance();
		// Setting HOUR_OF_DAY to 24 makes the lenient Calendar roll over to 00:00 of the next day.
		// Minute, second and millisecond are zeroed, so every call on the same day yields the same
		// value.
		c.set(Calendar.HOUR_OF_DAY, 24);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis()/1000;
	}
	
	// true only on the first call of a new day; stores the new reset time
	private boolean updateResetTime() {
		long resetTime = getMidnightSeconds();
		// Comparing midnight values rather than timestamps makes the check per day: calls at 09:00
		// and 21:00 on one day share a midnight, so only the first returns true.
		if (resetTime != AppPrefs.getInstance().getImei24TimesMillis()) {
			AppPrefs.getInstance().setImei24TimesMillis(resetTime);
			return true;
		}
		return false;
	}
	
	private class ImeiInfoTask extends AsyncTask<Void, Void, ImeiInfo> {

		@Override
		protected ImeiInfo doInBackground(Void... params) {
			return fetchInfo(params);
		}

		@TargetApi(11)
		@Override
		protected void onPostExecute(ImeiInfo result) {
			handleInfo(result);
		}

		protected ImeiInfo fetchInfo(Void... params) {
			// Runs on the worker thread and sends the IMEI and the device model with the request;
			// a null result leads handleInfo to show nothing.
			return DataProxy.getInstance().getImeiInfo(
					AppUtils.getImei(),
					String.valueOf(FeatureSwitch.appId),
					Build.MODEL,
					"0",
					"");
		}

		@TargetApi(11)
		protected void handleInfo(ImeiInfo info) {
			// Returns early for a cancelled task or a null record, so neither a dialog nor an
			// account reload happens.
			if (isCancelled() ||info == null) {
				return;
			}
			// Type 1 gets a close-only button and type 2 a login button; any other type shows no
			// dialog.
			switch (info.type) {
				case 1:
					showDialog(closeClickListener, R.drawable.imei_dialog_known_selector, info.logindays);
					break;
				case 2:
					showDialog(loginClickListener, R.drawable.imei_dialog_login_selector, info.logindays);
					break;
				default:
			}
			// When a type-2 dialog is actually shown, the reload is left to the login button; in
			// every other case it happens here. For example, type 2 on a second helper the same
			// day reloads here because no dialog appears.
			if (info.type != 2 || !shouldShowToday) {
				UserManager.getInstance().loadAccountInfo();
			}
		}
	}
	
	private void showDialog(View.OnClickListener clickListener, int drawableId, int daysLogin) {
		if (shouldShowToday) {
			// Caps the streak at 7 so the image index and the number of checked boxes stay in the
			// seven-item range; for example, 12 days becomes 7.
			daysLogin = daysLogin >= 7 ? 7 : daysLogin;
			View contentView = inflater.inflate(R.layout.imei_dialog_for_kankan, null);
			ImageView imageView = (ImageView) contentView.findViewById(R.id.imei_dialog_tips_title);
			imageView.setImageResource(getTipImageRes(daysLogin));
			
			Button btn = (Button) contentView.findViewById(R.id.imei_dialog_submit_btn);
			btn.setBackgroundResource(drawableId);
			btn.setOnClickListener(clickListener);
			
			setCheckedCount((ViewGroup) contentView.findViewById(R.id.imei_dialog_radio_group), daysLogin);
			
			SettingDialog.Builder builder = new SettingDialog.Builder(this.context);
			builder.setContentView(contentView);
			builder.setBackground(this.context.getResources().getDrawable(R.color.transparent));
			builder.setCustomContainer(true);
			dialog = builder.create();
			// With back swallowed and no cancel or outside touch, the button's listener is the
			// only way out, and for type 2 that listener drives the login path.
			dialog.setOnKeyListener(keyListener);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	private void setCheckedCount(ViewGroup container, int count) {
		// Checks the first count children in order; count 3 checks children 0, 1 and 2. Every
		// child is then disabled so none can be toggled.
		for (int i = 0; i < count; i++) {
			CheckBox checkedBox = (CheckBox) container.getChildAt(i);
			checkedBox.setChecked(true);
		}
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setEnabled(false);
		}
	}
	
	public static boolean isDialogEnabled() {
		// Reads feature switch 10, passing false as its default.
		return FeatureSwitch.isEnabled(10, false);
	}
}
