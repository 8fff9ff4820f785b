/*
 * Singleton camera wrapper for code scanning. The call order is: init once with a context,
 * openDriver with a surface, startPreview, then request single frames and autofocus rounds. Each
 * request arms one callback; the callback posts its Handler message and then clears the handler,
 * so every frame or focus round needs a new request. The preview size is picked to match the
 * screen's shape. In portrait, both the display and the captured frames are turned 90 degrees so
 * that the centered framing rectangle can be mapped into frame coordinates for decoding.
 */
package com.alnolia.phone.orc.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的相机：打开/关闭相机、预览、自动对焦、取单帧预览数据，以及屏幕中央的取景框。
 * 竖屏时预览旋转 90 度，取到的帧也转成竖向再解码。
 */
public class CameraManager {

	/**
	 * Set by init; get returns null until init has run.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private Point screenResolution;
	private Point previewResolution;
	private Rect framingRect;
	private boolean portrait;

	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				Message message = previewHandler.obtainMessage(previewMessage,
						previewResolution.x, previewResolution.y, data);
				message.sendToTarget();
				// Cleared so that only one frame is delivered per request.
				previewHandler = null;
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// 1.5 秒后再对焦一次
				autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), 1500L);
				// Cleared so each focus round needs a new requestAutoFocus; the delayed message is
				// what prompts the receiver to make it.
				autoFocusHandler = null;
			}
		}
	};

	public static void init(Context context) {
		if (cameraManager == null) {
			// Holds the application context, so the singleton keeps no activity alive.
			cameraManager = new CameraManager(context.getApplicationContext());
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null when the device has no back-facing camera; that case is
			// reported as an IOException.
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
			// Portrait means the display is taller than it is wide. This flag drives both the
			// 90-degree display rotation and the frame rotation in buildLuminanceSource.
			portrait = screenResolution.y > screenResolution.x;
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = findPreviewSize(parameters);
			previewResolution = new Point(size.width, size.height);
			parameters.setPreviewSize(size.width, size.height);
			camera.setParameters(parameters);
			if (portrait) {
				camera.setDisplayOrientation(90);
			}
		}
	}

	public void closeDriver() {
		if (camera != null) {
			// Stopping the preview first drops any pending handlers. framingRect is reset so it is
			// recomputed after the next open.
			stopPreview();
			camera.release();
			camera = null;
			framingRect = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// The one-shot callback is removed before stopping so that no frame arrives
			// afterwards.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * 下一帧预览数据以 message(what, 宽, 高, data) 发给 handler
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				autoFocusHandler = null;
			}
		}
	}

	/**
	 * 屏幕中央的正方形取景框，边长为屏幕短边的 5/8
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			if (screenResolution == null) {
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
			}
			// Example on a 1080x1920 screen: side = 1080*5/8 = 675, left = (1080-675)/2 = 202, top
			// = (1920-675)/2 = 622, which gives the rect (202, 622, 877, 1297).
			int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
			int left = (screenResolution.x - side) / 2;
			int top = (screenResolution.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * 取景框在预览帧中的位置；竖屏时按转正后的帧计算
	 */
	private Rect getFramingRectInPreview(int width, int height) {
		Rect rect = new Rect(getFramingRect());
		// Screen coordinates are scaled linearly into the frame size. For example, with a
		// 1080x1920 screen and an upright 720x1280 frame, left 202 becomes 202*720/1080 = 134 and
		// top 622 becomes 622*1280/1920 = 414.
		rect.left = rect.left * width / screenResolution.x;
		rect.right = rect.right * width / screenResolution.x;
		rect.top = rect.top * height / screenResolution.y;
		rect.bottom = rect.bottom * height / screenResolution.y;
		return rect;
	}

	/**
	 * 用取景框内的亮度数据构造解码源
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		if (portrait) {
			// Only width*height bytes are rotated, which is the luminance plane at the start of
			// the default preview format. The turn is 90 degrees clockwise: pixel (x, y) moves to
			// row x, column height-1-y.
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			data = rotated;
			// Width and height are swapped so the rest of the method works with the upright frame.
			int tmp = width;
			width = height;
			height = tmp;
		}
		Rect rect = getFramingRectInPreview(width, height);
		// The final false means the image is not mirrored horizontally.
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}

	/**
	 * 选和屏幕长宽比最接近、且不超过屏幕像素数的预览尺寸
	 */
	private Camera.Size findPreviewSize(Camera.Parameters parameters) {
		int screenLong = Math.max(screenResolution.x, screenResolution.y);
		int screenShort = Math.min(screenResolution.x, screenResolution.y);
		float screenRatio = (float) screenLong / screenShort;
		// Starts from the camera's current size, so a size is returned even when no supported size
		// passes the filter.
		Camera.Size best = parameters.getPreviewSize();
		float bestDiff = Float.MAX_VALUE;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Sizes with more pixels than the screen are skipped.
				if (size.width * size.height > screenLong * screenShort) {
					continue;
				}
				float diff = Math.abs((float) size.width / size.height - screenRatio);
				// On an equal ratio difference the wider size wins. For example, on a 1920x1080
				// screen (ratio 1.778), 1280x720 and 1920x1080 both differ by 0, and 1920x1080 is
				// kept.
				if (diff < bestDiff || (diff == bestDiff && size.width > best.width)) {
					best = size;
					bestDiff = diff;
				}
			}
		}
		return best;
	}
}
