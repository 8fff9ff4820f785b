/*
 * Builds the settings screen. Checkboxes write straight to the AppPrefs singleton, and list
 * dialogs choose the default play quality, the decoder and the download storage. initViews loads
 * every saved value into the views before attaching listeners, lists the available storage, shows
 * the current download path and subscribes to storage-change events. storageOptions,
 * downloadPathType and selectedStorageIndex are shared by loadStorageOptions, refreshDownloadPath,
 * findStorageOption and the path dialog. findStorageOption needs storageOptions already built,
 * because it records the matching row index as a side effect. Picking the fourth quality for the
 * first time, or switching to hardware decoding, goes through a confirmation dialog first.
 */
package com.alnolia.phone.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.logging.Log2;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.settings.StoragePaths;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.playerutils.HardwareDecoderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends CustomActionBarFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, EventListener {

	private AppPrefs appSettings;
	private CheckBox mobilePlayCheckBox;
	private CheckBox mobileDownloadCheckBox;
	private CheckBox audioPagePlayCheckBox;
	private CheckBox disableGestureCheckBox;
	private CheckBox portraitExitFullScreenCheckBox;
	private CheckBox disableJpushCheckBox;
	private View decodingMethodView;
	private TextView decodingMethodValue;

	private View defaultQualityView;
	private TextView defaultQualityValue;

	private View downloadPathDivider;
	private View downloadPathChooser;
	private TextView downloadPathValue;
	private String[] downloadPathNames;

	private View aboutUsView;

	/**
	 * Zero-based row in qualityNames, kept within 0..3 by qualityToIndex.
	 */
	private int qualityIndex;
	private String[] qualityNames;
	private String[] decoderNames;

	/**
	 * Row 0 of decoderNames means hardware decoding and row 1 the other method. initViews,
	 * decoderListener and showDecoderTip all use this mapping.
	 */
	private int decoderIndex = 0;
	/**
	 * Saved storage type, 77 or 47 as assigned in loadStorageOptions.
	 */
	private int downloadPathType;
	/**
	 * Storage present right now, external before internal, so list order matches the rows of the
	 * path dialog.
	 */
	private List<StorageOption> storageOptions;
	/**
	 * Last quality or decoder dialog shown; onDestroy drops this reference.
	 */
	private SettingDialog dialog = null;

	/**
	 * Row of the current download storage in storageOptions. Integer.MAX_VALUE when the saved type
	 * is absent; that never equals a dialog row, so any pick counts as a change.
	 */
	private int selectedStorageIndex = Integer.MAX_VALUE;
	private SettingDialog tipDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.setting_base, container, false);
		initViews(root);
		return root;
	}

	private void initViews(View root) {
		appSettings = AppPrefs.getInstance();
		aboutUsView = (LinearLayout) root.findViewById(R.id.about_us);
		aboutUsView.setOnClickListener(this);

		defaultQualityView = (RelativeLayout) root
				.findViewById(R.id.default_play_quality);
		defaultQualityView.setOnClickListener(this);
		qualityNames = getActivity().getResources().getStringArray(
				R.array.quality_string_array);
		decoderNames = getActivity().getResources().getStringArray(
				R.array.player_decoder_string_array);
		defaultQualityValue = (TextView) root
				.findViewById(R.id.default_play_quality_value);
		// The saved play profile is 1-based, so qualityToIndex maps it into range before it
		// indexes qualityNames.
		qualityIndex = qualityToIndex(appSettings.getPlayProfile());
		if (defaultQualityValue != null) {
			defaultQualityValue.setText(qualityNames[qualityIndex]);
		}

		mobilePlayCheckBox = (CheckBox) root
				.findViewById(R.id.settings_mobile_play_checkbox);
		mobileDownloadCheckBox = (CheckBox) root
				.findViewById(R.id.settings_mobile_download_checkbox);
		audioPagePlayCheckBox = (CheckBox) root
				.findViewById(R.id.audo_page_play_checkbox);

		disableGestureCheckBox = (CheckBox) root
				.findViewById(R.id.disable_gesture_checkbox);
		portraitExitFullScreenCheckBox = (CheckBox) root
				.findViewById(R.id.portrait_exit_full_screen_checkbox);
		disableJpushCheckBox = (CheckBox) root
				.findViewById(R.id.disable_jpush_checkbox);

		downloadPathDivider = root.findViewById(R.id.download_path_diving);
		downloadPathChooser = root.findViewById(R.id.download_path_chooser);
		downloadPathChooser.setOnClickListener(this);
		downloadPathValue = (TextView) root.findViewById(R.id.download_path);

		downloadPathNames = getActivity().getResources().getStringArray(
				R.array.download_path_choice);
		loadStorageOptions();
		refreshDownloadPath();

		// Below API 11 the download path row and its divider are hidden, so the path cannot be
		// changed from this screen.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			downloadPathDivider.setVisibility(View.GONE);
			downloadPathChooser.setVisibility(View.GONE);
		}

		// Saved values are applied before the listeners are attached below, so these setChecked
		// calls do not write back to prefs or start or stop push.
		boolean checked = appSettings.isMobilePlay();

		mobilePlayCheckBox.setChecked(checked);

		checked = appSettings.isMobileDownload();
		mobileDownloadCheckBox.setChecked(checked);

		checked = appSettings.isAutoPlay();
		audioPagePlayCheckBox.setChecked(checked);

		checked = appSettings.isDisableGesture();
		disableGestureCheckBox.setChecked(checked);

		checked = appSettings.isPortraitExitPlay();
		portraitExitFullScreenCheckBox.setChecked(checked);

		checked = appSettings.isDisableReceiveJpush();
		disableJpushCheckBox.setChecked(checked);

		mobilePlayCheckBox.setOnCheckedChangeListener(this);
		mobileDownloadCheckBox.setOnCheckedChangeListener(this);
		audioPagePlayCheckBox.setOnCheckedChangeListener(this);

		disableGestureCheckBox.setOnCheckedChangeListener(this);
		portraitExitFullScreenCheckBox.setOnCheckedChangeListener(this);
		disableJpushCheckBox.setOnCheckedChangeListener(this);
		// Paired with unregister in onDestroy; onEvent reloads the storage list when this event
		// arrives.
		EventBus.getInstance().register(this, "sdcard_change");

		decodingMethodView = (RelativeLayout) root
				.findViewById(R.id.default_player_decoding_method);
		decodingMethodView.setOnClickListener(this);
		boolean usingHardwareDecoder = appSettings.isUsedVideoHardwareDecoder();
		decodingMethodValue = (TextView) root
				.findViewById(R.id.default_player_decoding_method_value);
		boolean isAvailable = HardwareDecoderHelper.canUseHardwareDecoder();
		// Hardware shows as selected only when it is both saved and supported. Otherwise row 1 is
		// shown, even if the pref says hardware.
		if (usingHardwareDecoder && isAvailable) {
			decoderIndex = 0;
		} else {
			decoderIndex = 1;
		}
		decodingMethodValue.setText(decoderNames[decoderIndex]);

	}

	/**
	 * Rebuilds the list from scratch on each call. A storage whose path is empty gets no entry, so
	 * the list can hold zero, one or two options. Labels come from the first two entries of
	 * downloadPathNames.
	 */
	private void loadStorageOptions() {
		storageOptions = new ArrayList<StorageOption>();

		String externalPath = StoragePaths.getSecondaryStoragePath();
		String internalPath = StoragePaths.getPrimaryStoragePath();

		if (!TextUtils.isEmpty(externalPath)) {
			StorageOption option = new StorageOption();
			// 77: external storage
			option.storageType = 77;
			option.label = downloadPathNames[0];
			option.path = externalPath;
			storageOptions.add(option);
		}
		if (!TextUtils.isEmpty(internalPath)) {
			StorageOption option = new StorageOption();
			// 47: internal storage
			option.storageType = 47;
			option.label = downloadPathNames[1];
			option.path = internalPath;
			storageOptions.add(option);
		}
	}

	/**
	 * Re-reads the saved type and shows its label if that storage is present. If other storage
	 * exists, the text says which saved device is unavailable. If the list is empty, it says no
	 * storage was detected. A saved type other than 47 or 77 leaves the text unchanged.
	 */
	private void refreshDownloadPath() {
		downloadPathType = AppPrefs.getInstance().getDownloadPath();
		// Besides the null check, this call sets selectedStorageIndex to the match or to
		// Integer.MAX_VALUE.
		if (storageOptions == null
				|| findStorageOption(downloadPathType) == null) {
			if (storageOptions != null && storageOptions.size() > 0) {
				if (downloadPathType == 47) {
					downloadPathValue.setText("内存设备不可用");
				} else if (downloadPathType == 77) {
					downloadPathValue.setText("SD卡不可用");
				}
			} else {
				downloadPathValue.setText("未检测到存储设备");
			}
		} else {
			StorageOption option = findStorageOption(downloadPathType);
			downloadPathValue.setText(option.label);
		}
	}

	/**
	 * Linear search for the first option with a matching type. For example, with only internal
	 * storage present, 47 gives index 0 and 77 gives null. Requires storageOptions to be non-null.
	 */
	private StorageOption findStorageOption(int settingId) {
		int i = -1;
		for (StorageOption option : storageOptions) {
			i++;
			if (option.storageType == settingId) {
				this.selectedStorageIndex = i;
				return option;
			}
		}
		this.selectedStorageIndex = Integer.MAX_VALUE;
		return null;
	}

	class StorageOption {
		public int storageType;
		public String label;
		public String path;
	}

	/**
	 * Maps a 1-based profile to a 0-based index clamped to 0..3: 2 gives 1, 7 gives 3, and 0 or a
	 * negative value gives 0.
	 */
	private int qualityToIndex(int quality) {
		int index = 0;
		if (quality >= 1 && quality <= 4) {
			index = quality - 1;
		} else if (quality > 4) {
			index = 3;
		}
		return index;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(true, "设置", null, null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog = null;
		}
		EventBus.getInstance().unregister(this, "sdcard_change");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.default_play_quality:
			showQualityDialog(getActivity(), qualityListener);
			break;
		case R.id.about_us:
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.default_player_decoding_method:
			// Without hardware decoding support the chooser is never opened; a toast is shown
			// instead.
			if (!HardwareDecoderHelper.canUseHardwareDecoder()) {
				Toast.makeText(getActivity(), "您的设备目前不支持其它解码方式", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			showDecoderDialog(getActivity(), decoderListener);
			break;
		case R.id.download_path_chooser:
			showDownloadPathDialog(getActivity(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picking the row already in use only dismisses the dialog.
					if (which != selectedStorageIndex) {
						StorageOption option = storageOptions.get(which);
						// The new folder is the chosen storage root with the app's download
						// subpath appended.
						String newDownloadPath = option.path
								+ PhoneKankanApplication.downloadPath;
						File dir = new File(newDownloadPath);
						// mkdirs returns false for a folder that already exists, so isDirectory is
						// checked too. Setting fails only when the folder could neither be made
						// nor already exists.
						if (dir == null || (!dir.mkdirs() && !dir.isDirectory())) {
							Toast.makeText(getActivity(), "设置失败",
									Toast.LENGTH_SHORT).show();
							Log2.info("pop", "set download path fail");
						} else {
							// The engine is switched first. The label, selectedStorageIndex and
							// the saved type change only when it returns 0, so a refused path
							// keeps the old setting.
							int ret = DownloadEngine
									.setDownloadPath(newDownloadPath);
							if (ret == 0) {
								selectedStorageIndex = which;
								downloadPathValue.setText(option.label);
								AppPrefs.getInstance().setDownloadPath(
										option.storageType);
							} else {
								Toast.makeText(getActivity(), "设置失败",
										Toast.LENGTH_SHORT).show();
								Log2.info("pop", "set download path fail");
							}
						}
					}
					// Dismissed in every case: no change, failure or success.
					dialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
	}

	private DialogInterface.OnClickListener qualityListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (defaultQualityValue != null) {
				// Row 3, profile 4, needs a confirmation tip until it has been accepted once. Any
				// other row is saved at once as which + 1, e.g. row 1 saves profile 2.
				if (!appSettings.isTipChoose1080P() && (which + 1) == 4) {
					showQualityTip(getActivity(), which);
				} else {
					defaultQualityValue.setText(qualityNames[which]);
					appSettings.setPlayProfile(which + 1);
				}

			}
		}
	};

	private DialogInterface.OnClickListener decoderListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Choosing the decoder already in use, or having no names loaded, does nothing.
			if (which == decoderIndex || decoderNames == null) {
				return;
			}
			// Switching to row 0, hardware, waits for confirmation in showDecoderTip. Switching to
			// row 1 saves at once with the hardware flag false.
			if (which == 0) {
				showDecoderTip(getActivity());
			} else {
				decoderIndex = which;
				decodingMethodValue.setText(decoderNames[decoderIndex]);
				appSettings
						.setUsedVideoHardwareDecoder(decoderIndex == 0 ? true
								: false);
			}
		}
	};

	private void showQualityDialog(Activity mActivity,
			DialogInterface.OnClickListener listener) {
		SettingDialog.Builder builder = new SettingDialog.Builder(mActivity);
		builder.setTitle("选择播放清晰度");
		int quality = appSettings.getPlayProfile();
		// The selected row is recomputed from prefs each time, so the dialog marks the saved
		// quality even after the tip path changed it.
		qualityIndex = qualityToIndex(quality);
		builder.setItems(qualityNames, qualityIndex, listener);
		dialog = builder.create();
		dialog.show();
	}

	private void showDecoderDialog(Activity mActivity,
			DialogInterface.OnClickListener listener) {
		SettingDialog.Builder builder = new SettingDialog.Builder(mActivity);
		builder.setTitle("选择解码方式");
		boolean usingHardwareDecoder = appSettings.isUsedVideoHardwareDecoder();
		// The row is taken from the raw pref, without the support check initViews makes. This
		// dialog opens only when hardware decoding is supported, so both give the same row.
		builder.setItems(decoderNames, usingHardwareDecoder ? 0 : 1, listener);
		dialog = builder.create();
		dialog.show();
	}

	private void showDownloadPathDialog(final Activity mActivity,
			final DialogInterface.OnClickListener listener) {
		if (storageOptions != null && storageOptions.size() > 0) {
			SettingDialog.Builder builder = new SettingDialog.Builder(mActivity);
			builder.setTitle("离线缓存路径设置");
			// Each row pairs a storage label with its free-space text from
			// formatStorageUsageString, and selectedStorageIndex is passed as the current row.
			Pair<String, String>[] items = new Pair[storageOptions.size()];
			for (int i = 0; i < storageOptions.size(); i++) {
				StorageOption option = storageOptions.get(i);
				items[i] = new Pair<String, String>(option.label,
						formatStorageUsageString("剩余:", option.path));
			}
			builder.setTwoLineItems(items, selectedStorageIndex, listener);
			SettingDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(mActivity, "请插入存储设备", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.settings_mobile_play_checkbox:
			appSettings.setMobilePlay(isChecked);
			break;
		case R.id.settings_mobile_download_checkbox:
			appSettings.setMobileDownload(isChecked);
			// Turning mobile download off on a mobile connection pauses every task in state 0 or
			// 1, and only when mService is set. Turning it on, or being on another network, leaves
			// tasks alone.
			if (NetworkStateManager.getInstance().isMobileConnected()) {
				if (!isChecked && mService != null) {
					final TaskInfo[] taskList = mService.getTaskList();
					for (com.alnolia.mediaserver.download.TaskInfo taskInfo : taskList) {
						if (taskInfo.state == 1 || taskInfo.state == 0) {
							// 任务正在进行
							mService.pauseTask(taskInfo.taskId);
						}
					}
				}
			}
			break;
		case R.id.audo_page_play_checkbox:
			appSettings.setAutoPlay(isChecked);
			break;
		case R.id.disable_gesture_checkbox:
			appSettings.setDisableGesture(isChecked);
			break;
		case R.id.portrait_exit_full_screen_checkbox:
			appSettings.setPortraitExitPlay(isChecked);
			break;
		case R.id.disable_jpush_checkbox:
			appSettings.setDisableReceiveJpush(isChecked);
			// A checked box disables push messages.
			if (isChecked) {
				PushManager.stopPush(getActivity().getApplicationContext());
			} else {
				PushManager.resumePush(getActivity().getApplicationContext());
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Asks for confirmation before saving quality row which. OK saves it and records that the tip
	 * was accepted, so later picks skip it. Cancel only dismisses, and back or an outside touch
	 * cannot close the dialog.
	 */
	public void showQualityTip(Activity mActivity, final int which) {
		SettingDialog.Builder builder = new SettingDialog.Builder(mActivity).setTitleResource(
				R.string.tip).setMessageResource(R.string.tip_1080_first_tip);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which2) {
						// which is the quality row captured from the outer call; the pressed
						// button's index is which2.
						defaultQualityValue.setText(qualityNames[which]);
						appSettings.setPlayProfile(which + 1);
						appSettings.setTipChoose1080P(true);
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tipDialog.dismiss();
					}
				});
		tipDialog = builder.create();
		tipDialog.setCancelable(false);
		tipDialog.setCanceledOnTouchOutside(false);
		tipDialog.show();

	}

	@Override
	public void onEvent(Object source, String eventCode) {
		if (eventCode.equals("sdcard_change")) {
			// Reload the storage options after a one second delay
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					loadStorageOptions();
					refreshDownloadPath();
				}
			}, 1000);
		}
	}

	// 设备不支持硬件解码提示框
	public void showDecoderTip(Activity mActivity) {
		// The positive button selects and saves hardware decoding. Back closes the dialog and
		// keeps the old choice, but an outside touch does not close it.
		SettingDialog.Builder builder = new SettingDialog.Builder(mActivity);
		builder.setTitle("提示");
		builder.setMessageResource(R.string.device_nonsupport_hard_decoder_tips);
		builder.setMessageGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		builder.setPositiveButton(
				R.string.device_nonsupport_hard_decoder_btn_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						decoderIndex = 0;
						decodingMethodValue
								.setText(decoderNames[decoderIndex]);
						appSettings.setUsedVideoHardwareDecoder(true);
					}
				});
		SettingDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
