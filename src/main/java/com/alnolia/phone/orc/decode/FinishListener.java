/*
 * Finishes one activity from any of three triggers: a dialog button click, a dialog cancel, or
 * being run as a Runnable. All three go through run.
 */
package com.alnolia.phone.orc.decode;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 点击、取消对话框或到时后关闭界面
 */
public final class FinishListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener, Runnable {

	private final Activity activityToFinish;

	public FinishListener(Activity activityToFinish) {
		this.activityToFinish = activityToFinish;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		run();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		run();
	}

	@Override
	public void run() {
		activityToFinish.finish();
	}
}
