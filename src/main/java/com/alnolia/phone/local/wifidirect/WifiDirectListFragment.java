/*
 * Moves video files between two Wi-Fi Direct peers over a single TCP connection on a fixed port.
 * In the sender role, it builds list rows from the passed LocalVideo list and, on a background
 * thread, connects to the group owner's address. It then streams an int file count, followed by
 * each file's name, byte length and raw bytes. In the receiver role, it listens on the port,
 * writes each file into the kuaichuan folder on external storage, and records it through
 * KuaiChuanVideoDao. Worker threads never touch views: list changes, progress and final status are
 * posted through handler. stopTransfer sets the volatile stopped flag and closes the sockets to
 * unblock those threads.
 */
package com.alnolia.phone.local.wifidirect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.KuaiChuanVideo;
import com.alnolia.data.local.KuaiChuanVideoDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.logging.Log2;
import com.alnolia.phone.CustomActionBarFragment;
import com.quavelio.kankan.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 快传列表。发送端连到组主的端口，依次发出所选视频；接收端在端口上等待，把收到的视频存到
 * 存储卡的 kuaichuan 目录。每个文件先发文件名和长度，再发内容；开头先发文件个数。
 */
@TargetApi(14)
public class WifiDirectListFragment extends CustomActionBarFragment implements
		ScanVideosTask.OnVideosLoadedListener {

	/**
	 * Both roles use this port: the receiver binds it, and the sender connects to it at the group
	 * owner's address.
	 */
	private static final int PORT = 8988;
	/**
	 * Connect timeout in milliseconds for each sender attempt.
	 */
	private static final int SOCKET_TIMEOUT = 5000;
	private static final int BUFFER_SIZE = 8192;

	private ListView listView;
	private TextView statusText;
	private KuaiChuanVideoAdapter adapter;
	private KuaiChuanVideoDao videoDao;
	private final List<KuaiChuanVideo> videos = new ArrayList<KuaiChuanVideo>();

	private String role;
	private WifiP2pInfo peerInfo;
	private List<LocalVideo> sendFiles;

	/**
	 * Created along with the fragment, so posted Runnables run on the looper of the thread that
	 * built the fragment; this is how worker threads reach the adapter and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Volatile because the transfer threads read it while stopTransfer sets it from the UI side.
	 */
	private volatile boolean stopped = false;
	private ServerSocket serverSocket;
	private Socket socket;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoDao = new KuaiChuanVideoDao();
		Bundle args = getArguments();
		if (args != null) {
			role = args.getString("intent_key_wifi_direct_from");
			peerInfo = args.getParcelable("intent_key_wifi_direct_info");
			sendFiles = (List<LocalVideo>) args.getSerializable("intent_key_send_file_list");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wifi_direct_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.quick_transfer, true);
		statusText = (TextView) getView().findViewById(R.id.wifi_direct_list_status);
		listView = (ListView) getView().findViewById(R.id.wifi_direct_list);
		adapter = new KuaiChuanVideoAdapter(getActivity(), null);
		adapter.setRole(role);
		listView.setAdapter(adapter);

		if (isSender()) {
			if (sendFiles != null) {
				for (LocalVideo file : sendFiles) {
					KuaiChuanVideo video = new KuaiChuanVideo();
					video.name = file.name;
					video.path = file.path;
					video.displaySize = file.size;
					// realSize is the file's current byte length on disk, while displaySize is
					// copied unchanged from LocalVideo.size.
					video.realSize = new File(file.path).length();
					video.status = 2;
					video.isSending = 1;
					videos.add(video);
				}
			}
			adapter.setVideos(videos);
			statusText.setText(R.string.wifi_direct_sending);
			startSending();
		} else {
			// The receiver lists files already in the folder through ScanVideosTask and starts
			// listening at the same time; files that arrive before the scan finishes are merged by
			// path in onVideosLoaded.
			File dir = getReceiveDir();
			ScanVideosTask scanTask = new ScanVideosTask(getActivity(), dir);
			scanTask.setListener(this);
			scanTask.execute();
			statusText.setText(R.string.wifi_direct_receiving);
			startReceiving(dir);
		}
	}

	@Override
	public void onDestroy() {
		stopTransfer();
		super.onDestroy();
	}

	private boolean isSender() {
		return "Sender".equals(role);
	}

	private static File getReceiveDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "kuaichuan");
		dir.mkdirs();
		return dir;
	}

	@Override
	public void onVideosLoaded(List<KuaiChuanVideo> found) {
		if (adapter != null && !isSender()) {
			for (KuaiChuanVideo video : found) {
				// Skips paths already listed, such as a file received while the scan was running,
				// so no row appears twice.
				if (!containsPath(video.path)) {
					videos.add(video);
				}
			}
			adapter.setVideos(videos);
		}
	}

	private boolean containsPath(String path) {
		for (KuaiChuanVideo video : videos) {
			if (video.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private void startSending() {
		// Without a group owner address or anything to send, the status shows failure and no
		// thread is started.
		if (peerInfo == null || peerInfo.groupOwnerAddress == null || videos.isEmpty()) {
			statusText.setText(R.string.wifi_direct_fail);
			return;
		}
		final String host = peerInfo.groupOwnerAddress.getHostAddress();
		new Thread() {
			@Override
			public void run() {
				sendAll(host);
			}
		}.start();
	}

	/**
	 * 接收端可能还没开始监听，连接失败时隔一秒重试，最多 10 次
	 */
	private void sendAll(String host) {
		boolean success = false;
		try {
			// Makes at most 10 connect attempts, each taking up to 5 seconds plus a 1-second pause
			// after a failure, so giving up takes roughly 60 seconds at most. The loop also ends
			// once socket is set or stopped turns true.
			for (int attempt = 0; attempt < 10 && !stopped && socket == null; attempt++) {
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, PORT), SOCKET_TIMEOUT);
					socket = s;
				} catch (IOException e) {
					Thread.sleep(1000);
				}
			}
			if (socket != null) {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				// Wire format: a 4-byte file count, then for each file a writeUTF name, an 8-byte
				// length and exactly that many bytes. receiveAll reads the fields in the same
				// order.
				out.writeInt(videos.size());
				for (KuaiChuanVideo video : videos) {
					sendFile(out, video);
				}
				out.flush();
				success = true;
			}
		} catch (Exception e) {
			Log2.debug("wifi direct send failed: " + e);
		} finally {
			// Runs on every path, including a failed connect or an interrupted sleep, so the
			// socket is released and the UI always gets a final status.
			closeSocket();
			finishSending(success);
		}
	}

	private void sendFile(DataOutputStream out, KuaiChuanVideo video) throws IOException {
		File file = new File(video.path);
		// The length is read once and exactly that many bytes are copied, which lets the receiver
		// know where the next file's header starts.
		long length = file.length();
		// Only the bare file name is sent; the receiver chooses the folder.
		out.writeUTF(file.getName());
		out.writeLong(length);
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out, length, true, video.path);
		} finally {
			in.close();
		}
	}

	private void finishSending(final boolean success) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (KuaiChuanVideo video : videos) {
					// Every row not at status 3 is given status 4, and no row stays marked as
					// sending.
					if (video.status != 3) {
						video.status = 4;
					}
					video.isSending = 0;
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					statusText.setText(success ? R.string.wifi_direct_send_finished : R.string.wifi_direct_fail);
				}
			}
		});
	}

	private void startReceiving(final File dir) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The port is bound on the worker thread; if binding fails, the IOException
					// ends the thread with only a log line.
					serverSocket = new ServerSocket(PORT);
					while (!stopped) {
						// accept blocks until a sender connects. When stopTransfer closes
						// serverSocket, accept throws, and the loop exits through the outer catch.
						Socket client = serverSocket.accept();
						try {
							// A broken transfer is only logged and that client is closed; the loop
							// then waits for the next connection.
							receiveAll(client, dir);
						} catch (IOException e) {
							Log2.debug("wifi direct receive failed: " + e);
						} finally {
							client.close();
						}
					}
				} catch (IOException e) {
					Log2.debug("wifi direct receive stopped: " + e);
				}
			}
		}.start();
	}

	private void receiveAll(Socket client, File dir) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
		int count = in.readInt();
		// stopped is checked only between files, so the file being copied continues until its
		// bytes are in or the stream fails.
		for (int i = 0; i < count && !stopped; i++) {
			String name = in.readUTF();
			long length = in.readLong();
			// getName drops any directory parts of the received name, so the file always lands
			// directly in dir, and uniqueFile avoids overwriting an existing file.
			File target = uniqueFile(dir, new File(name).getName());
			final KuaiChuanVideo video = new KuaiChuanVideo();
			video.name = target.getName();
			video.path = target.getAbsolutePath();
			video.realSize = length;
			// Bytes divided by 1048576, so 3145728 bytes gives a displaySize of 3.0.
			video.displaySize = (float) (length / 1048576.0);
			video.status = 1;
			video.isSending = 0;
			// The row is stored with status 1 before copying starts, then updated to status 3 with
			// progress 100 once all bytes are written.
			videoDao.insert(video);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The newest received file goes to the top, and the list is changed on the
					// handler's thread rather than on this worker.
					videos.add(0, video);
					if (adapter != null) {
						adapter.setVideos(videos);
					}
				}
			});
			OutputStream out = new FileOutputStream(target);
			try {
				copy(in, out, length, false, video.path);
			} finally {
				out.close();
			}
			video.status = 3;
			video.progress = 100;
			videoDao.update(video);
		}
	}

	private static File uniqueFile(File dir, String name) {
		File file = new File(dir, name);
		// Only a dot after the first character splits off a suffix. If "movie.mp4" exists, the
		// next copy becomes "movie(1).mp4", then "movie(2).mp4"; ".hidden" and "clip" simply get
		// "(1)" appended.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String suffix = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "(" + i + ")" + suffix);
		}
		return file;
	}

	/**
	 * 复制 length 字节，进度每变一个百分点在主线程更新一次
	 */
	private void copy(InputStream in, OutputStream out, long length, final boolean sender,
			final String path) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long done = 0;
		int lastProgress = -1;
		while (done < length) {
			// Never reads past length, so the next file's header stays in the stream; for a
			// 10000-byte file, the reads ask for at most 8192 bytes, then the remaining 1808.
			int count = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
			// End of stream before length bytes means the peer stopped early; throwing here keeps
			// receiveAll from marking a short file as done.
			if (count < 0) {
				throw new IOException("connection closed");
			}
			out.write(buffer, 0, count);
			done += count;
			// An update is posted only when the whole percentage changes, so a 819200-byte file
			// read in full 8192-byte chunks posts 1, 2, … 100 once each.
			final int progress = (int) (done * 100 / length);
			if (progress != lastProgress) {
				lastProgress = progress;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (adapter != null) {
							adapter.updateProgress(sender, path, progress);
						}
					}
				});
			}
		}
		// An empty file never enters the loop and so gets no progress update there; 100 is posted
		// here instead.
		if (length == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (adapter != null) {
						adapter.updateProgress(sender, path, 100);
					}
				}
			});
		}
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// 已关闭
		}
		// Cleared even if close threw, so later calls see no socket.
		socket = null;
	}

	private void stopTransfer() {
		// The flag alone is seen only between steps; closing the sockets is what unblocks threads
		// waiting in accept or stream I/O.
		stopped = true;
		closeSocket();
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// 已关闭
		}
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder quitDialog = new AlertDialog.Builder(getActivity());
		quitDialog.setMessage(R.string.quit_wifi_direct);
		quitDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stops the transfer before disconnecting the peer and finishing the activity.
				stopTransfer();
				WifiDirectUtils.disconnectDevice(getActivity(), WifiDirectUtils.getConnectedDevice());
				getActivity().finish();
			}
		});
		quitDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		quitDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button takes the same confirmation path as the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
