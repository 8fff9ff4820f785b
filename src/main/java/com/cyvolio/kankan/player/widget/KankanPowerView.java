/*
 * Shows a battery level icon and a charging icon, updated from system battery broadcasts. A
 * receiver is registered on the view's context when the view is attached and removed when it is
 * detached, so updates arrive only while the view is in a window. Each ACTION_BATTERY_CHANGED sets
 * the charging icon from the status and maps the charge percentage to one of eight image levels
 * through levelThresholds. ACTION_POWER_DISCONNECTED only hides the charging icon.
 */
package com.cyvolio.kankan.player.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavelio.kankan.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class KankanPowerView extends RelativeLayout {

    private Context context;
    private PowerBroadcastReceiver receiver;

    private ImageView statusIcon;
    private ImageView chargingIcon;

    /**
     * Maps image levels 0 to 7 to the highest percentage each covers. It is filled in init and
     * read by key in onReceive.
     */
    private Map<Integer, Integer> levelThresholds = new LinkedHashMap<Integer, Integer>();
    public KankanPowerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public KankanPowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KankanPowerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.kankan_player_power_view, this);

        // Levels 0 to 6 get 12, 24, ..., 84, and level 7 gets 100, so 85 to 100 percent all show
        // level 7.
        for (int i = 0; i < 8; i++) {
            if (i == 7) {
                levelThresholds.put(i, 100);
            } else {
                levelThresholds.put(i, (i + 1) * 12);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The icons are looked up here, which runs when the view is inflated from XML. onReceive
        // dereferences both icons.
        statusIcon = (ImageView) findViewById(R.id.iv_power_status);
        chargingIcon
                = (ImageView) findViewById(R.id.iv_power_charging);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        unregisterReceiver();
    }

    private void registerReceiver() {
        // The null check keeps repeated attaches from registering twice. ACTION_BATTERY_CHANGED is
        // a sticky broadcast, so the current state is delivered right after registering.
        if (receiver == null) {
            receiver = new PowerBroadcastReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            context.registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets the next attach register again.
            receiver = null;
        }
    }

    public class PowerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Statuses other than charging and not-charging leave the charging icon as it is.
                switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    chargingIcon.setVisibility(View.VISIBLE);
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    chargingIcon.setVisibility(View.GONE);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    // The percentage loop below runs after this and sets the level again.
                    statusIcon.setImageLevel(7);
                    break;
                default:
                    break;
                }

                // Integer percentage; the extras default to 0 and 100 when absent. For example,
                // level 50 with scale 200 gives 25. The first threshold not below 25 is 36 at key
                // 2, so image level 2 is shown.
                int l = level * 100 / scale;
                for (int i = 0; i < 8; i++) {
                    if (l <= levelThresholds.get(i)) {
                        statusIcon.setImageLevel(i);
                        return;
                    }
                }
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                chargingIcon.setVisibility(View.GONE);
            }
        }
    }
}
