// Stand-in for the device's Wi-Fi Direct radio (WifiP2pManager, through Robolectric's shadow): the
// peers nearby are those the host adds; discovery finds them, and connecting to one forms a group
// whose owner is that peer, reached at the stand-in servers' address (stub.ip).
package com.quavelio.kankan.stub.natives;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.quavelio.kankan.stub.ContentServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirectRadio extends ShadowWifiP2pManager {

    private static final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    /** The group formed by the last connect; none before. */
    private static WifiP2pInfo group;

    /** A device in range that discovery finds. */
    public static void addPeer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        peers.add(device);
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peers.clear();
        group = null;
    }

    /**
     * Discovery succeeds at once, and the peers-changed broadcast goes out only when the host has
     * added peers. Like every method here, this one ignores the channel and posts its callbacks on
     * the main looper, whereas WifiP2pManager delivers them on the looper the channel was
     * initialized with.
     */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess();
                }
                if (!peers.isEmpty()) {
                    RuntimeEnvironment.getApplication().sendBroadcast(
                            new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
                }
            }
        });
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(list);
            }
        });
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config,
            final WifiP2pManager.ActionListener listener) {
        WifiP2pDevice peer = null;
        for (WifiP2pDevice device : peers) {
            if (device.deviceAddress.equals(config.deviceAddress)) {
                peer = device;
            }
        }
        if (peer == null) {
            post(() -> listener.onFailure(WifiP2pManager.ERROR));
            return;
        }
        peer.status = WifiP2pDevice.CONNECTED;
        group = new WifiP2pInfo();
        group.groupFormed = true;
        group.isGroupOwner = false;
        try {
            group.groupOwnerAddress = InetAddress.getByName(ContentServer.address());
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess();
                }
                NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        13, 0, true, NetworkInfo.State.CONNECTED);
                // This broadcast carries only the network info, unlike the platform's, which also
                // carries the WifiP2pInfo and WifiP2pGroup extras. Here, only
                // requestConnectionInfo gives the group owner's address.
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
            }
        });
    }

    @Implementation
    @Override
    protected void requestConnectionInfo(WifiP2pManager.Channel channel,
            final WifiP2pManager.ConnectionInfoListener listener) {
        final WifiP2pInfo info = group != null ? new WifiP2pInfo(group) : new WifiP2pInfo();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionInfoAvailable(info);
            }
        });
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        post(() -> listener.onSuccess());
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        group = null;
        for (WifiP2pDevice device : peers) {
            device.status = WifiP2pDevice.AVAILABLE;
        }
        post(() -> listener.onSuccess());
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
