/*
 * Static helpers that tear down a Wi-Fi Direct link and remember the last chosen peer across
 * fragments. disconnectDevice picks its action from the peer's status: removeGroup for CONNECTED,
 * cancelConnect for INVITED or AVAILABLE, and nothing for other states, a null peer or a missing
 * p2p service.
 */
package com.alnolia.phone.local.wifidirect;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public class WifiDirectUtils {
	
/**
 * Shared across fragments in the process: discovery sets it, and the next discovery start reads
 * it.
 */
private static WifiP2pDevice connectedDevice = null;
	
	public enum Wifi_Direct_From
	{
		Sender,
		Receiver
	}

	@TargetApi(14)
	public static void disconnectDevice(Context context, WifiP2pDevice peer) {
		WifiP2pManager wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		if (wifiP2pManager == null || peer == null) {
			return;
		}
		// Each call opens a new channel on the main looper with no disconnect listener; the
		// outcome of cancelConnect is ignored.
		final WifiP2pManager.Channel channel = wifiP2pManager
				.initialize(context, context.getMainLooper(), null);
		if (peer.status == WifiP2pDevice.CONNECTED) {
			removeGroup(wifiP2pManager, channel);
		} else if (peer.status == WifiP2pDevice.INVITED
				|| peer.status == WifiP2pDevice.AVAILABLE) {
			wifiP2pManager.cancelConnect(channel,
					new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure(int reason) {
							
						}
					});
		}
	}
	
	/**
	 * The result is only logged.
	 */
	public static void removeGroup(WifiP2pManager manager, WifiP2pManager.Channel channel) {
		manager.removeGroup(channel,  new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				Log.d("WifiDirect", " remove group success");
			}

			@Override
			public void onFailure(int reason) {
				Log.d("WifiDirect", " remove group fail " + reason);
			}
		});
	}
	
	public static void setConnectedDevice(WifiP2pDevice device)
	{
		connectedDevice = device;
	}
	public static WifiP2pDevice getConnectedDevice()
	{
		return connectedDevice;
	}
}
