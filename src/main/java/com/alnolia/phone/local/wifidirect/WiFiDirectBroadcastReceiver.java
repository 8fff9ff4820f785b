package com.alnolia.phone.local.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
	private WifiP2pManager wifiP2pManager;
	private WifiP2pManager.Channel channel;
	private WifiDirectDisoverFragment fragment;

	/**
	 * @param manager
	 *            WifiP2pManager system service
	 * @param channel
	 *            Wifi p2p channel
	 * @param activity
	 *            discover fragment that is notified of the events
	 */
	public WiFiDirectBroadcastReceiver(WifiP2pManager manager,
			WifiP2pManager.Channel channel, WifiDirectDisoverFragment activity) {
		super();
		this.wifiP2pManager = manager;
		this.channel = channel;
		this.fragment = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("WifiDirect","action = " + action);
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Check to see if Wi-Fi P2P is enabled and notify the fragment
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			Log.e("WifiDirect", "P2P state changed - " + state);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				// Wifi P2P is enabled
				fragment.setWifiEnableRequested(true);
			} else {
				// Wi-Fi P2P is not enabled
				fragment.setWifiEnableRequested(false);

			}
			Log.d("WifiDirect", "P2P state changed - " + state);
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// Request the peers list when the available peers change
			Log.e("WifiDirect", "=========peer recieved =============");

			// The manager is null when the fragment could not open a P2P channel; then no peer
			// request is made.
			if (wifiP2pManager != null) {
				wifiP2pManager.requestPeers(channel, fragment);
			}
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
				.equals(action)) {
			// Without a manager no connection info can be requested, so the fragment is neither
			// told of a connection nor has its peers cleared.
			if (wifiP2pManager == null) {
				return;
			}
			// Assumes the broadcast always carries network info; a missing extra would throw on
			// the next call.
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			// Respond to new connection or disconnections
			if (networkInfo.isConnected()) {
				// We are connected with the other device, request connection
				// info to find group owner IP

				wifiP2pManager.requestConnectionInfo(channel, fragment);
			} else {
				// clear all peers on discover page
				fragment.clearPeers();
			}

			Log.d("WifiDirect",
					"onReceive - networkInfo connect ? "
							+ networkInfo.isConnected());
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
				.equals(action)) {
			Log.e("WifiDirect", "device changed");
			WifiP2pDevice device = (WifiP2pDevice) intent
					.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
		}
	}
}
