/*
 * Keeps at most one broadcast receiver that forwards screen-off, unlock, outgoing-call and
 * phone-state broadcasts to a mini view. The target view can be swapped without registering again.
 */
package com.alnolia.phone.mini.window;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * 为小窗注册锁屏、解锁和来去电广播
 */
public class MiniReceiverRegistrar {

	private MiniNetBoradcastReceiver receiver;

	public void register(Context context, AbstractMiniView miniView) {
		// Repeated register calls are ignored while a receiver exists, so the first view stays in
		// use until setMiniView changes it.
		if (receiver == null) {
			receiver = new MiniNetBoradcastReceiver(context, miniView);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			context.registerReceiver(receiver, filter);
		}
	}

	public void setMiniView(AbstractMiniView miniView) {
		if (receiver != null) {
			receiver.setMiniView(miniView);
		}
	}

	public void unregister(Context context) {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			// Cleared so a later register creates a new receiver and a second unregister does
			// nothing.
			receiver = null;
		}
	}
}
