/*
 * Drives Wi-Fi Direct discovery and connection for one screen. onCreate opens a p2p channel and
 * registers WiFiDirectBroadcastReceiver. That receiver calls back into setWifiEnableRequested and
 * clearPeers, and through the manager's requestPeers and requestConnectionInfo it reaches
 * onPeersAvailable and onConnectionInfoAvailable. onActivityCreated drops any device remembered in
 * WifiDirectUtils, binds the views, reads the role argument and starts discovery with a looping
 * fade over three signal images. The first peer found becomes selectedDevice, and for the Sender
 * role a connection is requested. Once a group forms, the fragment is replaced by the file picker
 * for Sender or by WifiDirectListFragment for any other role.
 */
package com.alnolia.phone.local.wifidirect;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment discovers nearby Wi-Fi Direct peers and connects to them.
 */
public class WifiDirectDisoverFragment extends CustomActionBarFragment
		implements  WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener {

	
	/**
	 * Set by the receiver, true only while the p2p state is enabled; while it is false,
	 * discoverPeers tries to turn Wi-Fi on first.
	 */
	private boolean wifiEnableRequested = false;
	/**
	 * Latest peer list, replaced whole in onPeersAvailable and emptied on disconnect; the
	 * reconnect button walks it to drop old links.
	 */
	private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	private WifiManager wifiManager;
	/**
	 * First entry of the most recent non-empty peer list, null until a peer is seen;
	 * disconnectDevice returns early on null, so connectionCheckTask and onBackPressed still work
	 * then.
	 */
	private WifiP2pDevice selectedDevice;
	private WifiP2pManager p2pManager;
	private WifiP2pManager.Channel p2pChannel;
	private Button reconnectButton;
	private TextView statusText;
	private ImageView[] signalViews;
	private AnimatorSet animatorSet;
	/**
	 * One animator per signal image; filled by startSignalAnimation, which must run before
	 * startAnimation because playSequentially reads this array.
	 */
	private Animator[] signalAnimators = new Animator[3];
	/**
	 * Value of the "intent_key_wifi_direct_from" argument; only "Sender" makes onPeersAvailable
	 * connect and routes to the file picker, and null or anything else acts as the receiving side.
	 */
	private String fromRole;
	private BroadcastReceiver receiver = null;
	private final IntentFilter intentFilter = new IntentFilter();
	/**
	 * Guards onChannelDisconnected so the channel is re-initialised at most once; nothing in this
	 * class sets it back to false.
	 */
	private boolean channelReconnecting = false;
	// Resets the discovery UI when no connection to the selected device exists.
	private Runnable connectionCheckTask = new Runnable() {
		@Override
		public void run() {
			// Acts when nothing is selected or the selection is not CONNECTED; with a null
			// selection the disconnect is a no-op but the UI is still reset to the no-devices
			// state.
			if (selectedDevice == null || selectedDevice.status != WifiP2pDevice.CONNECTED) {
				WifiDirectUtils.disconnectDevice(getActivity(), selectedDevice);
				setSearchingState(false);
				stopAnimation();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Services come from the application context, while the channel is bound to the activity's
		// main looper, so p2p callbacks arrive on the UI thread.
		wifiManager = (WifiManager) PhoneKankanApplication.appContext
				.getSystemService(Context.WIFI_SERVICE);
		p2pManager = (WifiP2pManager) PhoneKankanApplication.appContext
				.getSystemService(Context.WIFI_P2P_SERVICE);
		if (p2pManager != null) {
			p2pChannel = p2pManager.initialize(getActivity(), getActivity()
					.getMainLooper(), new WifiP2pManager.ChannelListener() {
				@Override
				public void onChannelDisconnected() {
					// The re-initialised channel replaces the value in p2pChannel.
					if (p2pManager != null && !channelReconnecting) {
						// Setting the flag before re-initialising means a disconnect reported
						// during re-init does nothing.
						channelReconnecting = true;
						p2pChannel = p2pManager.initialize(getActivity(), getActivity()
								.getMainLooper(), this);
					}

				}
			});
			// A null channel marks p2p unusable: nulling p2pManager makes discoverPeers,
			// connectToPeer and the receiver's peer and connection branches skip their calls.
			if (p2pChannel == null) {
				Log.e("WifiDirect",
						"Failed to set up connection with wifi p2p service");
				p2pManager = null;
			}

		}
		// add neccessary intent values to be matched.

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		// The receiver gets the manager after the null check above; registration here is paired
		// with unregisterReceiver in onDestroy.
		receiver = new WiFiDirectBroadcastReceiver(p2pManager, p2pChannel, this);
		getActivity().registerReceiver(receiver, intentFilter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so layout params from the container are not applied.
		View mView = inflater.inflate(R.layout.device_detail, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A device remembered from an earlier screen is disconnected first (removeGroup if
		// connected, cancelConnect if invited or available). The order of the following calls
		// matters: initViews must come before startSignalAnimation and discoverPeers, which use
		// signalViews, the button and the status text.
		WifiP2pDevice connected = WifiDirectUtils.getConnectedDevice();
		WifiDirectUtils.disconnectDevice(getActivity(), connected);
		initViews();
		loadRole();
		startSignalAnimation(signalViews);
		discoverPeers();

	}

	private void loadRole() {
		// getArguments() must be non-null here; a missing key leaves fromRole null.
		String value = getArguments().getString("intent_key_wifi_direct_from");
		fromRole = value;

	}

	private void initViews() {
		reconnectButton = (Button) getView()
				.findViewById(R.id.reconnect);
		// Stays disabled while searching; setSearchingState(false) enables it when no peer is
		// found or the connection check fails.
		reconnectButton.setEnabled(false);
		reconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the searching text, drops the link to every known peer, waits 100 ms on
				// the calling thread, then runs discovery again.
				setSearchingState(true);
				if (peers.size() > 0) {
					for (int i = 0; i < peers.size(); i++) {
						WifiP2pDevice device = peers.get(i);
						Log.d("WifiDirect", "device.status= " + device.status);
						WifiDirectUtils.disconnectDevice(getActivity(), device);

					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				discoverPeers();
			}
		});
		statusText = (TextView) getView()
				.findViewById(R.id.discover_device);
		// Array order is the fade order: first signal image, second, then the full one.
		signalViews = new ImageView[3];
		signalViews[0] = (ImageView) getView().findViewById(
				R.id.discover_signal_01);
		signalViews[1] = (ImageView) getView().findViewById(
				R.id.discover_signal_02);
		signalViews[2] = (ImageView) getView().findViewById(
				R.id.discover_signal_full);
	}

	private void startSignalAnimation(final ImageView[] view) {
		// Builds but does not start one alpha animator from 0 to 1 per image; startAnimation
		// chains them.
		for (int i = 0; i < 3; i++) {
			signalAnimators[i] = createAlphaAnimator(view[i], 0f, 1f);
		}
	}

	private Animator createAlphaAnimator(final View view, float... values) {
		// Each step lasts 330 ms, so one pass over the three images takes about 990 ms before they
		// are hidden and the set restarts.
		int animationDuration = 330;
		ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(view, "alpha",
				values);
		fadeAnim.setDuration((long) animationDuration);
		fadeAnim.setInterpolator(new LinearInterpolator());
		// The view is made visible on start because stopAnimation and the loop leave the images
		// INVISIBLE.
		fadeAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				view.setVisibility(View.VISIBLE);
			}
		});
		return fadeAnim;
	}

	private void setViewVisibilityAndAlpha(final View view, float alpha,
			int visibility) {
		view.setVisibility(visibility);
		ViewHelper.setAlpha(view, alpha);
	}

	private void startAnimation() {
		// The set is built once and reused; later calls only restart it.
		if (animatorSet == null) {
			animatorSet = new AnimatorSet();
			animatorSet.playSequentially(signalAnimators);
			animatorSet
					.addListener(new AnimatorListenerAdapter() {
						// Tracks whether the current run was cancelled; AnimatorSet calls
						// onAnimationEnd after onAnimationCancel, so without this flag
						// stopAnimation would restart the loop.
						private boolean cancelled = false;

						@Override
						public void onAnimationStart(Animator animation) {
							cancelled = false;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							cancelled = true;
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// On a natural end every image is hidden at alpha 0 and the set starts
							// again, looping until cancelled.
							if (!cancelled) {
								for (View v : signalViews) {
									setViewVisibilityAndAlpha(v, 0f,
											View.INVISIBLE);
								}
								animatorSet.start();
							}
						}

					});
		}
		animatorSet.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopAnimation();
		getActivity().unregisterReceiver(receiver);
	}

	private void stopAnimation() {
		// Only a started set is cancelled; the images are hidden either way, even if the set was
		// never built.
		if (animatorSet != null && animatorSet.isStarted()) {
			animatorSet.cancel();
		}
		for (View view : signalViews) {
			setViewVisibilityAndAlpha(view, 0, View.INVISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.quick_transfer, true);
	}

	private void discoverPeers() {
		Log.e("WifiDirect", "=========discover===========" + System.currentTimeMillis());

		// Discovery is requested right after asking for Wi-Fi, without waiting for the radio to
		// come up.
		if (!wifiEnableRequested) {
			enableWifi();
		}
		startAnimation();
		if (p2pManager != null && p2pChannel != null) {
			// Success is only logged; found peers arrive later through the receiver's
			// peers-changed branch and onPeersAvailable.
			p2pManager.discoverPeers(p2pChannel,
					new WifiP2pManager.ActionListener() {

						@Override
						public void onSuccess() {
							Log.d("WifiDirect", " discover success");

						}

						@Override
						public void onFailure(int reasonCode) {
							Log.d("WifiDirect", " discover fail " + reasonCode);
						}
					});
		}
	}

	private void enableWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void setWifiEnableRequested(boolean wifiEnableRequested) {
		this.wifiEnableRequested = wifiEnableRequested;
	}

	public void clearPeers() {
		peers.clear();
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		Log.e("WifiDirect", "=========found===========" + System.currentTimeMillis());
		// The list is replaced, not merged.
		peers.clear();
		peers.addAll(peerList.getDeviceList());
		// An empty result stops the animation, shows the no-devices text and enables reconnect.
		if (peers.size() == 0) {
			stopAnimation();
			setSearchingState(false);
		} else {
			// Only the first peer is used: with peers [A, B], A is stored here and in
			// WifiDirectUtils, so the next onActivityCreated disconnects it.
			selectedDevice = peers.get(0);
			WifiDirectUtils.setConnectedDevice(selectedDevice);
			if (selectedDevice.status != WifiP2pDevice.CONNECTED) {
				WifiP2pConfig config = new WifiP2pConfig();
				config.deviceAddress = selectedDevice.deviceAddress;
				// PBC is push-button WPS setup, so no PIN is exchanged.
				config.wps.setup = WpsInfo.PBC;
				// for sender role just connect to the peer device.
				if (fromRole != null && fromRole.equals("Sender")) {
					// groupOwnerIntent 0 is the lowest preference on the 0 to 15 scale, so the
					// sender asks not to be group owner; other roles do not connect and wait for
					// an incoming connection.
					config.groupOwnerIntent = 0;
					connectToPeer(config);
				}
			}
		}
	}

	/**
	 * true shows the looking-for-devices text and disables reconnect; false shows the no-devices
	 * text and enables it.
	 */
	private void setSearchingState(boolean done) {
		if (done) {
			reconnectButton.setEnabled(false);
			statusText.setText(getString(R.string.looking_for_devices));
		} else {
			reconnectButton.setEnabled(true);
			statusText.setText(getString(R.string.found_no_devices));
		}
	}

	private void connectToPeer(WifiP2pConfig config) {
		if (p2pManager != null && p2pChannel != null) {
			// Success is only logged; the link is noticed through the receiver's connection
			// branch, which calls onConnectionInfoAvailable.
			p2pManager.connect(p2pChannel, config,
					new WifiP2pManager.ActionListener() {

						@Override
						public void onSuccess() {
							Log.d("WifiDirect", "connect success");

						}

						@Override
						public void onFailure(int reasonCode) {
							Log.d("WifiDirect", "connect fail " + reasonCode);
						}
					});
		}
	}

	@TargetApi(14)
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		stopAnimation();
		Bundle bundle = new Bundle();
		Class fragment = null;
		// Nothing is replaced until a group exists; the sender passes on the info and the selected
		// device, the other side only the status and the "Receiver" role.
		if (info.groupFormed) {
			// a group has been formed;
			if (fromRole != null && fromRole.equals("Sender")) {
				bundle.putParcelable("intent_key_wifi_direct_info", info);
				bundle.putParcelable("intent_key_wifi_direct_device",
						selectedDevice);
				bundle.putInt("intent_key_wifi_direct_status",
						WifiP2pDevice.CONNECTED);
				fragment = WifiDirectSelectFileFragment.class;
			} else {
				bundle.putInt("intent_key_wifi_direct_status",
						WifiP2pDevice.CONNECTED);
				bundle.putString("intent_key_wifi_direct_from", "Receiver");
				fragment = WifiDirectListFragment.class;
			}
		}

		if (fragment != null) {
			replaceFragment(fragment, bundle);
		}

	}

	@Override
	public void onBackPressed() {
		// Drops the selected link and closes the whole activity instead of popping the fragment.
		WifiDirectUtils.disconnectDevice(getActivity(), selectedDevice);
		getActivity().finish();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
