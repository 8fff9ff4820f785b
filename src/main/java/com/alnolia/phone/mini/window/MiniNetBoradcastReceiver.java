/*
 * Turns screen-off, unlock, outgoing-call and phone-state broadcasts into calls on the current
 * AbstractMiniView. It does nothing while no view is set.
 */
package com.alnolia.phone.mini.window;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class MiniNetBoradcastReceiver extends BroadcastReceiver {
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private AbstractMiniView miniView;

	public MiniNetBoradcastReceiver(Context context, AbstractMiniView miniView) {
		this.miniView = miniView;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void setMiniView(AbstractMiniView miniView) {
		this.miniView = miniView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive after the view has been cleared are dropped.
		if (miniView == null) {
			return;
		}
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			miniView.onScreenOff();
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			miniView.onUserPresent();
		} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			miniView.onOutgoingCall();
		} else if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			// The call state is read from TelephonyManager when the broadcast arrives, not from
			// the intent extras. Any state other than the three below is ignored.
			switch (telephonyManager.getCallState()) {
			case TelephonyManager.CALL_STATE_IDLE:
				miniView.onCallIdle();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				miniView.onCallOffhook();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				miniView.onCallRinging();
				break;
			}
		} 
	}

}
