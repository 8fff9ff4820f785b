/*
 * Shows Wi-Fi signal strength as the image level of an icon. The view inflates its own layout when
 * constructed. While attached to a window it keeps a broadcast receiver registered for Wi-Fi state
 * and signal-strength changes, and it unregisters that receiver on detach. Each broadcast reads
 * the current connection: when connected, the icon level follows the signal level; otherwise it
 * drops to 0 for the disabling, disabled or unknown states.
 */
package com.cyvolio.kankan.player.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavelio.kankan.R;

public class KankanWifiView extends RelativeLayout {

    private Context context;
    private ImageView wifiStatusIcon;

    private Handler handler = new Handler();

    private WifiManager wifiManager;
    private WifiBroadcastReceiver wifiReceiver;

    public KankanWifiView(Context context) {
        super(context);
        initView(context);
    }

    public KankanWifiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public KankanWifiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerWifiReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterWifiReceiver();
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.kankan_player_wifi_view, this);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        wifiStatusIcon = (ImageView) findViewById(R.id.iv_wifi_status);
    }

    /**
     * The null check keeps a second attach from registering a second receiver;
     * unregisterWifiReceiver clears the field so a later attach registers again.
     */
    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiBroadcastReceiver(); 
            IntentFilter filter = new IntentFilter(); 
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); 
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            context.registerReceiver(wifiReceiver, filter); 
        }
    }

    private void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    public class WifiBroadcastReceiver extends BroadcastReceiver { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
            // RSSI broadcasts carry no state extra, so the default 0 applies, which equals
            // WIFI_STATE_DISABLING; the state only matters when there is no BSSID.
            int wifiState = intent.getIntExtra("wifi_state", 0); 
            WifiInfo info = wifiManager.getConnectionInfo(); 
            // A non-null BSSID is taken to mean the device is connected to an access point.
            if (info.getBSSID() != null) { 
                // calculateSignalLevel maps the RSSI onto 5 levels, 0 to 4, and that level becomes
                // the icon's image level.
                int strength = WifiManager.calculateSignalLevel(info.getRssi(), 5);
                info.getLinkSpeed(); 
                info.getSSID(); 
                wifiStatusIcon.setImageLevel(strength);
            } else { 
                // The enabling and enabled states, when there is no BSSID, leave the icon's level
                // unchanged.
                switch (wifiState) { 
                case WifiManager.WIFI_STATE_DISABLING: 
                    wifiStatusIcon.setImageLevel(0);
                    break; 
                case WifiManager.WIFI_STATE_DISABLED: 
                    wifiStatusIcon.setImageLevel(0);
                    break; 
                case WifiManager.WIFI_STATE_UNKNOWN: 
                    wifiStatusIcon.setImageLevel(0);
                    break; 
                default: 
                    break; 
                } 
            } 
        } 
    }; 

}
