/*
 * Handles JPush broadcasts by action. A tapped notification opens either the pushed title's
 * screen, after finishing the activities registered with PushManager, or MainActivity, depending
 * on PushManager.isCustomNotification, and then reports the open by message ID. A received custom
 * message is turned into a locally built notification.
 */
package com.alnolia.phone.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

public class KankanJPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent showIntent = null;
			if (PushManager.isCustomNotification) {
				PushManager.finishAllActivities();
				showIntent = PushManager.buildDetailIntent(context, bundle);
			} else {
				showIntent = PushManager.buildMainActivityIntent(context, bundle);
			}
			context.startActivity(showIntent);
			PushManager.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			PushNotificationHelper.showPushNotification(context, bundle);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
		}
	}
}
