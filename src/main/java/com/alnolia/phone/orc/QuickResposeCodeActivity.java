/*
 * Scans a QR code from the camera preview and uses its text to bind a remote device to the account
 * through a background request. Resume opens the camera after a short delay, or waits for the
 * surface callback, and creates a CaptureActivityHandler that calls handleDecode with each result.
 * Decoded text with device-id and name parameters goes to a four-parameter bind task. Any other
 * text is sent as a bind key. Both tasks share one progress dialog; success stores the returned
 * pid and closes the screen, and failure restarts the preview after one second.
 */
package com.alnolia.phone.orc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.alnolia.event.EventBus;
import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.remote.BindDeviceResponse;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.orc.camera.CameraManager;
import com.alnolia.phone.orc.decode.CaptureActivityHandler;
import com.alnolia.phone.orc.decode.FinishListener;
import com.alnolia.phone.orc.decode.InactivityTimer;
import com.alnolia.phone.orc.view.ViewfinderView;
import com.alnolia.phone.settings.AppPrefs;
import com.quavelio.kankan.R;

import java.io.IOException;
import java.util.Vector;

public class QuickResposeCodeActivity extends KankanActivity implements SurfaceHolder.Callback {

	/**
	 * Created in initCamera only while null, then quit and nulled in onPause, so each resume gets
	 * a fresh decode handler.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; initPreview uses it to open the
	 * camera now or register for the surface callback.
	 */
	private boolean surfaceReady;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer beepPlayer;
	/**
	 * Cleared on each resume unless the ringer is in normal mode; initBeepSound and
	 * playBeepAndVibrate both check it.
	 */
	private boolean playBeep;
	private boolean vibrateOnScan;
	private BindXiaomiTask xiaomiBindTask;
	private BindByKeyTask bindKeyTask;
	/**
	 * Shared by both bind tasks; whichever task started last owns it and dismisses it in its
	 * post-execute step.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Filled from a parsed code, or cleared to an empty string before a key bind so that request
	 * sends an empty name.
	 */
	private String deviceName;
	private String deviceId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the camera waits for a code.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initActionBar();
		setContentView(R.layout.capture_orc);
		// Must run before CameraManager.get() is used in initCamera and onPause.
		CameraManager.init(getApplication());
		surfaceReady = false;
		inactivityTimer = new InactivityTimer(this);
	}

	public void initActionBar() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View mActionBarView = inflater.inflate(R.layout.home_action_bar_layout, null);

		ImageView action_bar_back = (ImageView) mActionBarView.findViewById(R.id.action_bar_back);
		final TextView action_bar_title = (TextView) mActionBarView.findViewById(R.id.action_bar_title);
		View mLogoLayout = mActionBarView.findViewById(R.id.action_bar_logo_layout_cover);

		action_bar_back.setVisibility(View.VISIBLE);

		mLogoLayout.setOnClickListener(new View.OnClickListener() {

			// Built once per listener, so a tap on the logo area reaches onOptionsItemSelected as
			// if the home item had been chosen.
			final MenuItem homeItem = new ActionMenuItem(QuickResposeCodeActivity.this, 0, android.R.id.home, 0, 0, "");

			public void onClick(View v) {
				onOptionsItemSelected(homeItem);
			}
		});

		action_bar_title.setVisibility(View.VISIBLE);
		action_bar_title.setBackgroundResource(android.R.color.transparent);
		action_bar_title.setText("添加远程设备");

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setCustomView(mActionBarView);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		// Replaces the whole option set, leaving only the custom view shown.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Below API 11 the preview starts at once; on later versions it starts after 300 ms
		// through a Handler on the main thread.
		if (Build.VERSION.SDK_INT < 11) {
			initPreview();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					initPreview();
				}
			}, 300);
		}
	}

	private void initPreview() {
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// True when the surface from an earlier resume is still alive, so the camera can open
		// without waiting.
		if (surfaceReady) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// On 3.0 and later the camera is opened here as well; initCamera reuses an existing
		// handler because of its null check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 3.0及以上版本不等待surface回调，直接初始化相机
			initCamera(surfaceHolder);
		}
		// Null formats and charset are passed unchanged to CaptureActivityHandler when it is
		// created.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn the beep off for this session; vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrateOnScan = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped before the camera driver closes, and nulled so initCamera builds
		// a new one.
		if (handler != null) {
			handler.quit();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	public void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * Resets the inactivity timer and gives audio and haptic feedback before the text is
	 * dispatched.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String resultString = rawResult.getText();
		handleQrContent(resultString);
	}

	/**
	 * 处理二维码扫描后的逻辑，分发授权码绑定和小米设备绑定
	 * @param resultString 二维码内容
	 */
	private void handleQrContent(String resultString) {

		// Example: "deviceId=a1&name=Cam&company=C&platform=P" splits into four parts: deviceId
		// "a1", name "Cam", company "C", platform "P". With only two parts, the fixed defaults
		// below are used. Text missing either marker is treated as a bind key.
		if (resultString.contains("deviceId=") && resultString.contains("name=")) {

			// deviceId=xxx&name=xxx&company=xxx&platform=xxx
			String[] paramsArray = resultString.split("&");
			// Depends on the order: deviceId must be the first pair and name the second. Each
			// value is the text between the first and second '='.
			deviceId = paramsArray[0].split("=")[1];
			deviceName = paramsArray[1].split("=")[1];

			String company;
			String platform;
			if (paramsArray.length > 2) {
				// Strips the key prefix rather than splitting, so values may contain '='.
				company = paramsArray[2].replace("company=", "");
				platform = paramsArray[3].replace("platform=", "");
			} else {
				company = "591X";
				platform = "0020";
			}

			startXiaomiBinding(deviceId, deviceName, company, platform);
		} else {
			startKeyBinding(resultString);
		}
	}

	/**
	 * 执行普通设备通过授权码绑定的逻辑
	 * @param resultString 授权码字符串
	 */
	private void startKeyBinding(String resultString) {
		// Offline, a toast is shown and the preview restarts after 1000 ms so another code can be
		// scanned.
		if (NetworkStateManager.getInstance().isNetworkAvailable()) {
			deviceName = "";
			bindKeyTask = new BindByKeyTask();
			// From Honeycomb on, the thread pool is used so the request does not queue behind
			// other tasks on the default serial executor.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				bindKeyTask.execute(resultString);
			} else {
				bindKeyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resultString);
			}
		} else {
			Toast.makeText(this, getString(R.string.lanvideo_wifi_not_exists), Toast.LENGTH_SHORT).show();
			restartPreviewDelayed(1000);
		}
	}

	/**
	 * 执行小米设备绑定
	 * @param paramsArray deviceId、name、company、platform
	 */
	private void startXiaomiBinding(String... paramsArray) {
		// Same network guard and executor choice as startKeyBinding; the varargs order must be id,
		// name, company, platform.
		if (NetworkStateManager.getInstance().isNetworkAvailable()) {
			xiaomiBindTask = new BindXiaomiTask();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				xiaomiBindTask.execute(paramsArray);
			} else {
				xiaomiBindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramsArray);
			}
		} else {
			Toast.makeText(this, getString(R.string.lanvideo_wifi_not_exists), Toast.LENGTH_SHORT).show();
			restartPreviewDelayed(1000);
		}
	}

	/**
	 * Any failure to open the camera, checked or unchecked, ends in the same error dialog.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
			if (handler == null) {
				handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
			}
		} catch (IOException ioe) {
			showCameraError();
		} catch (RuntimeException e) {
			showCameraError();
		} catch (Exception e) {
			showCameraError();
		}
	}

	/**
	 * Both the OK button and cancelling the dialog go to FinishListener.
	 */
	private void showCameraError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("警告");
		builder.setMessage("抱歉，相机出现问题，您可能需要重启设备");
		builder.setPositiveButton("确定", new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first creation after a destroy opens the camera.
		if (!surfaceReady) {
			surfaceReady = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	/**
	 * Size and format changes need no action because the camera is opened in surfaceCreated or
	 * initPreview.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns null between onPause and the next successful initCamera.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Built once: skipped when the beep is off or a player already exists. A failed load nulls the
	 * player, so scans stay silent. The music stream is tied to the volume keys and played at 0.1
	 * volume.
	 */
	private void initBeepSound() {
		if (playBeep && beepPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepCompletionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				beepPlayer.setVolume(0.1f, 0.1f);
				beepPlayer.prepare();
			} catch (IOException e) {
				beepPlayer = null;
			}
		}
	}

	/**
	 * Vibrates for 200 ms on each decode unless vibrateOnScan is false.
	 */
	private void playBeepAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrateOnScan) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start plays the beep from the start.
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Posts a restart_preview message after the delay; if no handler exists the message is
	 * skipped, but the viewfinder is still made visible.
	 */
	public void restartPreviewDelayed(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
		showViewfinder();
	}

	private void showViewfinder() {
		viewfinderView.setVisibility(View.VISIBLE);
	}

	/**
	 * 通过授权码绑定普通远程设备的异步类
	 */
	private class BindByKeyTask extends AsyncTask<String, Void, BindDeviceResponse> {

		@Override
		protected BindDeviceResponse doInBackground(String... params) {
			// Runs on a worker thread; the bind key is the only parameter.
			return requestBinding(params);
		}

		@Override
		protected void onPostExecute(BindDeviceResponse response) {
			handleBindResponse(response);
		}

		/**
		 * Runs on the UI thread before the request. Cancelling the dialog with back calls
		 * onBackPressed, and touches outside it are ignored.
		 */
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(QuickResposeCodeActivity.this);
			progressDialog.setMessage("正在绑定设备，请稍候...");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}

			});
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * 请求授权码绑定接口
		 * @param params 第一个元素为授权码
		 * @return 绑定结果
		 */
		protected BindDeviceResponse requestBinding(String... params) {
			String bindToken = params[0];
			// deviceName is the empty string set in startKeyBinding.
			BindDeviceResponse response = DataProxy.getInstance().bindRemoteDeviceByKey(deviceName, bindToken, "1");
			return response;
		}

		/**
		 * 处理绑定结果
		 * @param response BindDeviceResponse
		 */
		protected void handleBindResponse(BindDeviceResponse response) {
			// The dialog is dismissed first, whether or not the task was cancelled.
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!isCancelled()) {
				// rtn 0 saves the returned pid as the current device, closes this screen and posts
				// the device-manage event. 63 and 106 have their own messages, and a null response
				// or any other code shows a retry message. Every failure restarts scanning after
				// one second.
				if (null != response && response.rtn == 0) {
					Toast.makeText(QuickResposeCodeActivity.this, "绑定成功！", Toast.LENGTH_SHORT).show();
					AppPrefs.getInstance().setDeviceCurrentSet(response.pid);
					finish();
					EventBus.getInstance().post(QuickResposeCodeActivity.this, "forward_to_deviceManage");
				} else if (null != response && response.rtn == 63) {
					Toast.makeText(QuickResposeCodeActivity.this, "绑定失败， 已有用户绑定", Toast.LENGTH_SHORT).show();
					restartPreviewDelayed(1000);
				}else if (null != response && response.rtn == 106) {
					Toast.makeText(QuickResposeCodeActivity.this, "请重新生成绑定码", Toast.LENGTH_SHORT).show();
					restartPreviewDelayed(1000);
				}  else {
					Toast.makeText(QuickResposeCodeActivity.this, "绑定失败， 请重试...", Toast.LENGTH_SHORT).show();
					restartPreviewDelayed(1000);
				}
			}
			super.onPostExecute(response);
		}
	}

	/**
	 * 小米设备绑定异步类
	 */
	private class BindXiaomiTask extends AsyncTask<String, Void, BindDeviceResponse> {

		@Override
		protected BindDeviceResponse doInBackground(String... params) {
			// Runs on a worker thread with the four parsed values.
			return requestXiaomiBinding(params);
		}

		@Override
		protected void onPostExecute(BindDeviceResponse response) {
			handleXiaomiBindResponse(response);
		}

		/**
		 * Same cancelable dialog setup as the key task; it overwrites the shared progressDialog
		 * field.
		 */
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(QuickResposeCodeActivity.this);
			progressDialog.setMessage("正在绑定设备，请稍候...");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}

			});
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
			progressDialog.show();
			super.onPreExecute();
		}

		protected BindDeviceResponse requestXiaomiBinding(String... params) {
			String deviceId = params[0];
			String deviceName = params[1];
			String company = params[2];
			String platform = params[3];
			// The data call takes the name before the id, the reverse of the parameter order.
			BindDeviceResponse response = DataProxy.getInstance().bindXiaomiDevice(deviceName, deviceId, company, platform);
			return response;
		}

		/**
		 * Same flow as the key task, but with no separate branch for 106, so that code gets the
		 * generic retry message.
		 */
		protected void handleXiaomiBindResponse(BindDeviceResponse response) {
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!isCancelled()) {
				if (null != response && response.rtn == 0) {
					Toast.makeText(QuickResposeCodeActivity.this, "绑定成功！", Toast.LENGTH_SHORT).show();
					AppPrefs.getInstance().setDeviceCurrentSet(response.pid);
					finish();
					EventBus.getInstance().post(QuickResposeCodeActivity.this, "forward_to_deviceManage");
				} else if (null != response && response.rtn == 63) {
					Toast.makeText(QuickResposeCodeActivity.this, "绑定失败， 已有用户绑定", Toast.LENGTH_SHORT).show();
					restartPreviewDelayed(1000);
				} else {
					Toast.makeText(QuickResposeCodeActivity.this, "绑定失败， 请重试...", Toast.LENGTH_SHORT).show();
					restartPreviewDelayed(1000);
				}
			}
			super.onPostExecute(response);
		}
	}
}
