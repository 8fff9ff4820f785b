/*
 * Panel shown while playback is sent to a DLNA device, showing the connection state, the device
 * name and a reconnect button. The caller first gives it a device with setDevice, then calls
 * updateState with a status code; each code sets the status text, icon and which parts are shown.
 * The reconnect button appears only in the disconnected state, and its tap goes to the
 * ReconnectListener set by setCallback.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;
import com.cyvolio.kankan.dlna.device.DlnaUtils;

import org.fourthline.cling.model.meta.Device;

public class KankanDlnaView extends RelativeLayout {
	
	public KankanDlnaView(Context context) {
		super(context);
		// This constructor inflates the layout itself; the XML constructors bind their children in
		// onFinishInflate instead.
		LayoutInflater.from(getContext()).inflate(R.layout.kankan_player_dlna_view, this);
		initViews();
	}

	public KankanDlnaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KankanDlnaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Device device;
	/**
	 * Status codes passed to updateState; any other value leaves the panel unchanged.
	 */
	private static final int STATUS_PREPARE = 0;
	private static final int STATUS_CONNECTING = 1;
	private static final int STATUS_CONNECTED = 2;
	private static final int STATUS_DISCONNECT = 3;
	private int state = STATUS_PREPARE;

	
	private RelativeLayout infoLayout;
	private TextView stateText;
	private TextView deviceText;
	private LinearLayout reconnectLayout;
	private ImageView stateIcon;

	
	/**
	 * May be null, so reconnect taps are dropped until setCallback is called.
	 */
	private ReconnectListener callback;
	
	
	private void initViews() {
		infoLayout = (RelativeLayout)findViewById(R.id.layout_dlna_info);
		stateText = (TextView)findViewById(R.id.tv_dlna_state);
		deviceText = (TextView)findViewById(R.id.tv_dlna_device);
		reconnectLayout = (LinearLayout)findViewById(R.id.layout_dlna_reconnect);
		stateIcon = (ImageView)findViewById(R.id.iv_dlna_state);
		
		reconnectLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onReconnect();
				}
			}
		});
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	
	
	public void setDevice(Device device) {
		this.device = device;
	}
	
	public void updateState(int state) {
		// Without a device nothing is updated, not even the stored state, so setDevice must be
		// called first.
		if (device == null) {
			return;
		}
		if (state == STATUS_PREPARE) {
			this.state = state;
			stateText.setText(R.string.player_dlna_preparing);
			deviceText.setText(DlnaUtils.getDeviceName(device));
			stateIcon.setBackgroundResource(R.drawable.player_controller_dlna_connected);
			// INVISIBLE rather than GONE keeps the space of the device name and the reconnect
			// button, so the layout does not shift between states.
			deviceText.setVisibility(View.INVISIBLE);
			reconnectLayout.setVisibility(View.INVISIBLE);
		} else if (state == STATUS_CONNECTING) {
			this.state = state;
			stateText.setText(R.string.player_dlna_connecting);
			deviceText.setText(DlnaUtils.getDeviceName(device));
			stateIcon.setBackgroundResource(R.drawable.player_controller_dlna_connected);
			deviceText.setVisibility(View.VISIBLE);
			reconnectLayout.setVisibility(View.INVISIBLE);
		} else if (state == STATUS_CONNECTED) {
			this.state = state;
			stateText.setText(R.string.player_dlna_connected);
			deviceText.setText(DlnaUtils.getDeviceName(device));
			stateIcon.setBackgroundResource(R.drawable.player_controller_dlna_connected);
			deviceText.setVisibility(View.VISIBLE);
			reconnectLayout.setVisibility(View.INVISIBLE);
		} else if (state == STATUS_DISCONNECT) {
			this.state = state;
			stateText.setText(R.string.player_dlna_disconnect);
			deviceText.setText(DlnaUtils.getDeviceName(device));
			// Disconnected is the only state with a different icon and the only one that shows the
			// reconnect button.
			stateIcon.setBackgroundResource(R.drawable.player_controller_dlna_disconnect);
			deviceText.setVisibility(View.INVISIBLE);
			reconnectLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void show() {
		// Makes the panel visible only if it is not already; this class has no matching hide.
		if (!isVisible()) {
			setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}
	
	
	public void setCallback(ReconnectListener callback) {
		this.callback = callback;
	}
	
	public interface ReconnectListener {
		public void onReconnect();
	}
}
