/*
 * Fetches the user's device list on a background thread and hands a filtered list to a listener on
 * the main thread. loadDevices queues a task on the singleton's one single-thread executor, so
 * loads run one at a time in call order. Each task asks the data proxy for the list and keeps the
 * devices whose path_list and pid are both non-empty. It then posts the result through a
 * main-looper Handler.
 */
package com.alnolia.phone.local;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.remote.Device;
import com.alnolia.phone.data.remote.DevicesListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备列表加载器
 */
public class DeviceListLoader {
	private ExecutorService executor;
	private static DeviceListLoader instance;

	private DeviceListLoader() {
		executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * The whole check runs under the class lock, so concurrent first calls still create only one
	 * instance.
	 */
	public static DeviceListLoader getInstance() {
		synchronized (DeviceListLoader.class) {
			if (instance == null) {
				synchronized (DeviceListLoader.class) {
					instance = new DeviceListLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * 加载设备列表
	 * @param listener
	 */
	public void loadDevices(OnDevicesLoadedListener listener) {
		executor.execute(new DeviceListTask(listener));
	}

	class DeviceListTask implements Runnable {
		private OnDevicesLoadedListener listener;

		public DeviceListTask(OnDevicesLoadedListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			// 将线程优先级调低一点
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			List<Device> devices = null;
			DevicesListResponse devicesList = DataProxy.getInstance().getUserDevicesList();
			// The listener gets null when the response or its peerList is null or empty. It gets
			// an empty list when every device is filtered out.
			if (devicesList != null && devicesList.peerList != null && devicesList.peerList.length > 0) {
				final Device[] deviceArrays = devicesList.peerList;
				devices = new ArrayList<Device>();
				for (Device device : deviceArrays) {
					String path = device.path_list;
					String pid = device.pid;
					if( !TextUtils.isEmpty(path) && !TextUtils.isEmpty(pid)) {
						devices.add(device);
					}				
				}
			}
			final List<Device> result = devices;

			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					OnDevicesLoadedListener l = (OnDevicesLoadedListener) msg.obj;
					if (l != null) {
						l.onDevicesLoaded(result);
					}
				}
			};
			// The listener travels in msg.obj and is null-checked in handleMessage, so passing
			// null to loadDevices just skips the callback.
			Message msg = handler.obtainMessage();
			msg.obj = listener;
			handler.sendMessage(msg);
		}
	}

	public interface OnDevicesLoadedListener {
		void onDevicesLoaded(List<Device> devices);
	}
}
