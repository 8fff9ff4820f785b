/*
 * Runs the scan loop between the camera and a decode thread. Each preview frame goes to a
 * dedicated HandlerThread, which decodes it with a MultiFormatReader and posts the outcome back to
 * this handler. A failed decode requests the next frame, while a success stops the loop and passes
 * the result to the activity. The state field gates autofocus and restarts: PREVIEW while
 * scanning, SUCCESS after a hit, and DONE after quit. The constructor starts the preview right
 * away, so CameraManager.get() must already return an instance.
 */
package com.alnolia.phone.orc.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alnolia.phone.orc.QuickResposeCodeActivity;
import com.alnolia.phone.orc.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quavelio.kankan.R;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码界面的消息处理：预览帧交给解码线程，解码失败再取下一帧，成功后回调界面。
 * 未指定格式时只解二维码。
 */
public final class CaptureActivityHandler extends Handler {

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final QuickResposeCodeActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	public CaptureActivityHandler(QuickResposeCodeActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.activity = activity;
		final MultiFormatReader reader = new MultiFormatReader();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// When no formats are given, only QR codes are searched for.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					Looper.myLooper().quit();
				}
			}
		};

		// Set to SUCCESS so that the guard in restartPreviewAndDecode passes and the first cycle
		// starts.
		state = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.auto_focus) {
			// 只在预览中才继续对焦，解码成功后停止
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
		} else if (message.what == R.id.restart_preview) {
			// Scanning resumes here after a success. The call does nothing unless state is
			// SUCCESS.
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			state = State.SUCCESS;
			activity.handleDecode((Result) message.obj, null);
		} else if (message.what == R.id.decode_failed) {
			// Back to PREVIEW with another single frame sent to the decode thread; this repeats
			// until a decode succeeds.
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	public void quit() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		// The quit message stops the decode looper, and join then waits up to 500 ms for the
		// thread to end.
		Message.obtain(decodeHandler, R.id.quit).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// 继续退出
		}
		// Drops results and requests that are already queued, so nothing reaches the activity
		// after quit.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
		removeMessages(R.id.auto_focus);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			// The frame and focus requests start together. While in PREVIEW, each returning
			// auto_focus message triggers another focus round about 1.5 s later.
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			activity.drawViewfinder();
		}
	}

	/**
	 * 在解码线程上运行
	 */
	private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
		Result rawResult = null;
		try {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
					CameraManager.get().buildLuminanceSource(data, width, height)));
			rawResult = reader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			// 这一帧没有码
		} catch (RuntimeException e) {
			// 取景框超出帧
		} finally {
			// reset clears the reader's state after every attempt, whether it succeeded or threw.
			reader.reset();
		}
		if (rawResult != null) {
			// Both outcomes are posted to this handler, so they are handled on its thread rather
			// than the decode thread.
			Message.obtain(this, R.id.decode_succeeded, rawResult).sendToTarget();
		} else {
			Message.obtain(this, R.id.decode_failed).sendToTarget();
		}
	}
}
