/*
 * Decides whether hardware video decoding may be offered and, if it may, asks the user in a dialog
 * before playback goes on. canUseHardwareDecoder screens the device. chooseDecoder combines that
 * check with two AppPrefs values and writes the user's answer back to AppPrefs. Every path through
 * chooseDecoder ends in the callback, so callers can start playback there.
 */
package com.cyvolio.kankan.player.playerutils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

import com.alnolia.media.Util;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

import java.util.Arrays;

/**
 * Hardware decoder availability check and decoder choice dialog.
 */
public class HardwareDecoderHelper {

	public interface DecoderChoiceCallback {
		void onDecoderChosen();
	}

	/** Device models on which hardware decoding is not used */
	private static final String[] MODEL_BLACKLIST = {
			"AMOI N890", "GT-S7568", "SM-A7000", 
	};

	/**
	 * Whether hardware decoding can be used on this device; true on any error.
	 */
	public static boolean canUseHardwareDecoder() {
		boolean result = false;
		try {
			// All three conditions must hold: a CPU ABI other than x86, hardware support reported
			// by Util, and a model not in MODEL_BLACKLIST. An exception from any check lands in
			// the catch block, which returns true.
			if ((!android.os.Build.CPU_ABI.toLowerCase().equals("x86"))
					&& Util.isVideoHardwareDecoderSupported()
					&& (!Arrays.asList(MODEL_BLACKLIST).contains(
							android.os.Build.MODEL))) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = true;
		}
		return result;
	}

	/**
	 * Shows the decoder choice dialog if needed, otherwise calls back directly.
	 */
	public static void chooseDecoder(Context context,
			final DecoderChoiceCallback callback) {
		final AppPrefs pref = AppPrefs.getInstance();
		// The dialog appears only when the tip flag is not yet set, the device passes
		// canUseHardwareDecoder and hardware decoding is currently on in preferences.
		if (!pref.checkDeviceVideoDecoderTip() && canUseHardwareDecoder()
				&& PlaybackUtils.isHardwareDecode()) {
			// Hardware decoding is switched off before the dialog shows, so it stays off unless
			// the positive button turns it back on.
			pref.setUsedVideoHardwareDecoder(false);
			SettingDialog dialog = new SettingDialog.Builder(context)
					.setTitleResource(R.string.device_choose_decoder_dialog_title)
					.setMessageResource(R.string.device_use_hard_decoder_tips)
					.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL)
					.setPositiveButton(
							R.string.device_choose_decoder_dialog_positive_btn_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									pref.setUsedVideoHardwareDecoder(true);
									if (null != callback) {
										callback.onDecoderChosen();
									}
								}
							})
					.setNegativeButton(
							R.string.device_choose_decoder_dialog_negative_btn_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									pref.setUsedVideoHardwareDecoder(false);
									if (null != callback) {
										callback.onDecoderChosen();
									}
								}
							}).create();
			// Back-cancel keeps hardware decoding off and still goes on with playback.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (null != callback) {
						callback.onDecoderChosen();
					}
				}
			});
			dialog.setCancelable(true);
			// Back press cancels, but a touch outside does not, so the user must press a button or
			// press back.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			if (null != callback) {
				callback.onDecoderChosen();
			}
		}
	}
}
