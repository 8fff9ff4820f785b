/*
 * Process-wide settings store over a private SharedPreferences file. getInstance() opens the file
 * once the application context exists, and tries again on each call until it does. Until then
 * every getter returns its default and every setter does nothing. All writes use commit(), so they
 * are written to disk before the call returns.
 */
package com.alnolia.phone.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.playrecord.bean.CloudRecordConfig;
import com.alnolia.phone.util.AppVersionUtils;

/**
 * 应用设置：保存在 SharedPreferences 中的开关、下载路径、提示状态等
 */
public class AppPrefs {

	/**
	 * Renaming the file or any key below leaves the values already stored under the old name
	 * unread.
	 */
	private static final String PREFS_NAME = "kankan_settings";

	private static final String KEY_MOBILE_PLAY = "mobile_play";
	private static final String KEY_MOBILE_DOWNLOAD = "mobile_download";
	private static final String KEY_AUTO_PLAY = "auto_play";
	private static final String KEY_DISABLE_GESTURE = "disable_gesture";
	private static final String KEY_PORTRAIT_EXIT_PLAY = "portrait_exit_play";
	private static final String KEY_DISABLE_RECEIVE_JPUSH = "disable_receive_jpush";
	private static final String KEY_USED_VIDEO_HARDWARE_DECODER = "used_video_hardware_decoder";
	private static final String KEY_DEVICE_VIDEO_USE_HARDWARE_DECODER = "device_video_use_hardware_decoder";
	private static final String KEY_DEVICE_VIDEO_DECODER_TIP = "device_video_decoder_tip";
	private static final String KEY_ADVERTISEMENT_MUTE = "advertisement_mute";
	private static final String KEY_TIP_CHOOSE_1080P = "tip_choose_1080p";
	private static final String KEY_TIP_LOCAL_VIDEO_SCAN = "tip_local_video_scan";
	private static final String KEY_PRICE_DIALOG_SHOW = "price_dialog_show";
	private static final String KEY_PRIZE_SHARE_ADD_COUNT = "prize_share_add_count";
	private static final String KEY_PRIZE_CHECK_COUNT = "prize_check_count";
	private static final String KEY_PLAY_PROFILE = "play_profile";
	private static final String KEY_DOWNLOAD_PROFILE = "download_profile";
	private static final String KEY_DOWNLOAD_PATH = "download_path";
	private static final String KEY_LOCAL_FRAGMENT_CURRENT_INDEX = "local_fragment_current_index";
	private static final String KEY_IMEI_24_TIMES_MILLIS = "imei_24_times_millis";
	private static final String KEY_LAST_NETWORK_TIP_TIME = "last_network_tip_time";
	private static final String KEY_START_UP_IMAGE_URL = "start_up_image_url";
	private static final String KEY_DEVICE_CURRENT_SET = "device_current_set";
	private static final String KEY_PRIVACY_FOLDER_DIR = "privacy_folder_dir";
	private static final String KEY_PRIVACY_LOGIN_PSW = "privacy_login_psw";
	private static final String KEY_KANKAN_VERSION = "kankan_version";
	private static final String KEY_FIRST_OPEN = "first_open";
	private static final String KEY_UPDATE_DIALOG_DISPLAY_STATE = "update_dialog_display_state";
	private static final String KEY_MARK_CHANNEL_VIP = "mark_channel_vip";
	private static final String KEY_LOCAL_RANDOM_VIDEO_SWITCH = "local_random_video_switch";
	private static final String KEY_COLLECTION_REQUEST_URL = "collection_request_url";
	private static final String KEY_COLLECTION_INTERVAL = "collection_interval";
	private static final String KEY_FOLLOW_REQUEST_URL = "follow_request_url";
	private static final String KEY_FOLLOW_INTERVAL = "follow_interval";
	private static final String KEY_PLAY_RECORD_REQUEST_URL = "play_record_request_url";
	private static final String KEY_PLAY_RECORD_INTERVAL = "play_record_interval";

	/**
	 * Created lazily in getInstance(); prefs may stay null until the application context is set.
	 */
	private static AppPrefs instance;

	private SharedPreferences prefs;

	private AppPrefs() {
	}

	public static synchronized AppPrefs getInstance() {
		if (instance == null) {
			instance = new AppPrefs();
		}
		// The preferences are opened as soon as the application context exists.
		if (instance.prefs == null && PhoneKankanApplication.appContext != null) {
			instance.prefs = PhoneKankanApplication.appContext.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
		}
		return instance;
	}

	/**
	 * False while the application context was still missing on every getInstance() call so far.
	 */
	public boolean isInitialized() {
		return prefs != null;
	}

	/**
	 * The typed helpers fall back to defValue while prefs is null, so callers never see a
	 * null-pointer failure from an unopened file.
	 */
	private boolean getBoolean(String key, boolean defValue) {
		return prefs != null ? prefs.getBoolean(key, defValue) : defValue;
	}

	private int getInt(String key, int defValue) {
		return prefs != null ? prefs.getInt(key, defValue) : defValue;
	}

	private long getLong(String key, long defValue) {
		return prefs != null ? prefs.getLong(key, defValue) : defValue;
	}

	private String getString(String key, String defValue) {
		return prefs != null ? prefs.getString(key, defValue) : defValue;
	}

	/**
	 * Each setter builds a new editor and commits a single key at once; a setter called before
	 * initialization is lost.
	 */
	private void putBoolean(String key, boolean value) {
		if (prefs != null) {
			prefs.edit().putBoolean(key, value).commit();
		}
	}

	private void putInt(String key, int value) {
		if (prefs != null) {
			prefs.edit().putInt(key, value).commit();
		}
	}

	private void putLong(String key, long value) {
		if (prefs != null) {
			prefs.edit().putLong(key, value).commit();
		}
	}

	private void putString(String key, String value) {
		if (prefs != null) {
			prefs.edit().putString(key, value).commit();
		}
	}

	// 移动网络下播放
	public boolean isMobilePlay() {
		// Off by default, so playback over mobile data must be allowed explicitly.
		return getBoolean(KEY_MOBILE_PLAY, false);
	}

	public void setMobilePlay(boolean value) {
		putBoolean(KEY_MOBILE_PLAY, value);
	}

	// 移动网络下下载
	public boolean isMobileDownload() {
		// Off by default, like mobile playback.
		return getBoolean(KEY_MOBILE_DOWNLOAD, false);
	}

	public void setMobileDownload(boolean value) {
		putBoolean(KEY_MOBILE_DOWNLOAD, value);
	}

	// 详情页自动播放
	public boolean isAutoPlay() {
		// On by default; it stays on until setAutoPlay(false) is stored.
		return getBoolean(KEY_AUTO_PLAY, true);
	}

	public void setAutoPlay(boolean value) {
		putBoolean(KEY_AUTO_PLAY, value);
	}

	public boolean isDisableGesture() {
		return getBoolean(KEY_DISABLE_GESTURE, false);
	}

	public void setDisableGesture(boolean value) {
		putBoolean(KEY_DISABLE_GESTURE, value);
	}

	// 竖屏时退出全屏播放
	public boolean isPortraitExitPlay() {
		return getBoolean(KEY_PORTRAIT_EXIT_PLAY, false);
	}

	public void setPortraitExitPlay(boolean value) {
		putBoolean(KEY_PORTRAIT_EXIT_PLAY, value);
	}

	public boolean isDisableReceiveJpush() {
		return getBoolean(KEY_DISABLE_RECEIVE_JPUSH, false);
	}

	public void setDisableReceiveJpush(boolean value) {
		putBoolean(KEY_DISABLE_RECEIVE_JPUSH, value);
	}

	// 用户选择的硬件解码
	public boolean isUsedVideoHardwareDecoder() {
		// Defaults to true; whether the device can decode in hardware is kept separately under
		// isDeviceVideoUseHardwareDecoderState.
		return getBoolean(KEY_USED_VIDEO_HARDWARE_DECODER, true);
	}

	public void setUsedVideoHardwareDecoder(boolean value) {
		putBoolean(KEY_USED_VIDEO_HARDWARE_DECODER, value);
	}

	// 设备是否可以使用硬件解码
	public boolean isDeviceVideoUseHardwareDecoderState() {
		// Defaults to false until a value is stored.
		return getBoolean(KEY_DEVICE_VIDEO_USE_HARDWARE_DECODER, false);
	}

	public void setDeviceVideoUseHardwareDecoderState(boolean value) {
		putBoolean(KEY_DEVICE_VIDEO_USE_HARDWARE_DECODER, value);
	}

	/**
	 * Whether the hardware decoder tip was shown before; false only on the first call, which
	 * marks it as shown.
	 */
	public boolean checkDeviceVideoDecoderTip() {
		// Example: on a fresh install the first call stores true and returns false, and every
		// later call returns true. Before initialization the write is dropped, so every call
		// returns false.
		boolean shown = getBoolean(KEY_DEVICE_VIDEO_DECODER_TIP, false);
		if (!shown) {
			putBoolean(KEY_DEVICE_VIDEO_DECODER_TIP, true);
		}
		return shown;
	}

	public boolean isAdvertisementMute() {
		return getBoolean(KEY_ADVERTISEMENT_MUTE, false);
	}

	public void setAdvertisementMute(boolean value) {
		putBoolean(KEY_ADVERTISEMENT_MUTE, value);
	}

	public boolean isTipChoose1080P() {
		return getBoolean(KEY_TIP_CHOOSE_1080P, false);
	}

	public void setTipChoose1080P(boolean value) {
		putBoolean(KEY_TIP_CHOOSE_1080P, value);
	}

	public boolean isTipLocalVideoScan() {
		return getBoolean(KEY_TIP_LOCAL_VIDEO_SCAN, false);
	}

	public void setTipLocalVideoScan(boolean value) {
		putBoolean(KEY_TIP_LOCAL_VIDEO_SCAN, value);
	}

	public boolean isPriceDialogShow() {
		// Defaults to true, unlike the other flags in this group.
		return getBoolean(KEY_PRICE_DIALOG_SHOW, true);
	}

	public void setPriceDialogShow(boolean value) {
		putBoolean(KEY_PRICE_DIALOG_SHOW, value);
	}

	public boolean isPrizeShareAddCount() {
		return getBoolean(KEY_PRIZE_SHARE_ADD_COUNT, false);
	}

	public void setPrizeShareAddCount(boolean value) {
		putBoolean(KEY_PRIZE_SHARE_ADD_COUNT, value);
	}

	public int getPrizeCheckCount() {
		// Defaults to 0 when nothing has been stored.
		return getInt(KEY_PRIZE_CHECK_COUNT, 0);
	}

	public void setPrizeCheckCount(int value) {
		putInt(KEY_PRIZE_CHECK_COUNT, value);
	}

	/**
	 * 播放清晰度，1~4
	 */
	public int getPlayProfile() {
		// Playback and download quality both default to 2 and are stored independently.
		return getInt(KEY_PLAY_PROFILE, 2);
	}

	public void setPlayProfile(int value) {
		putInt(KEY_PLAY_PROFILE, value);
	}

	public int getDownloadProfile() {
		return getInt(KEY_DOWNLOAD_PROFILE, 2);
	}

	public void setDownloadProfile(int value) {
		putInt(KEY_DOWNLOAD_PROFILE, value);
	}

	/**
	 * 下载路径：77 外置存储，47 内置存储，0 尚未选择
	 */
	public int getDownloadPath() {
		return getInt(KEY_DOWNLOAD_PATH, 0);
	}

	public void setDownloadPath(int value) {
		putInt(KEY_DOWNLOAD_PATH, value);
	}

	public int getLocalFragmentCurrentIndex() {
		// Defaults to 1 when absent, including after clearLocalFragmentCurrentIndex().
		return getInt(KEY_LOCAL_FRAGMENT_CURRENT_INDEX, 1);
	}

	public void setLocalFragmentCurrentIndex(int value) {
		putInt(KEY_LOCAL_FRAGMENT_CURRENT_INDEX, value);
	}

	public void clearLocalFragmentCurrentIndex() {
		if (prefs != null) {
			// Removes the key instead of writing a value, so the getter falls back to its default
			// of 1.
			prefs.edit().remove(KEY_LOCAL_FRAGMENT_CURRENT_INDEX).commit();
		}
	}

	public long getImei24TimesMillis() {
		// Defaults to 0 when nothing has been stored.
		return getLong(KEY_IMEI_24_TIMES_MILLIS, 0L);
	}

	public void setImei24TimesMillis(long value) {
		putLong(KEY_IMEI_24_TIMES_MILLIS, value);
	}

	public long getLastNetworkTipTime() {
		// Defaults to 0, meaning no time has been recorded.
		return getLong(KEY_LAST_NETWORK_TIP_TIME, 0L);
	}

	public void setLastNetworkTipTime(long value) {
		putLong(KEY_LAST_NETWORK_TIP_TIME, value);
	}

	public String getStartUpImageUrl() {
		// An empty string means nothing is stored.
		return getString(KEY_START_UP_IMAGE_URL, "");
	}

	public void setStartUpImageUrl(String value) {
		putString(KEY_START_UP_IMAGE_URL, value);
	}

	/**
	 * 当前选中的远程设备 pid
	 */
	public String getDeviceCurrentSet() {
		// An empty string means no device has been chosen.
		return getString(KEY_DEVICE_CURRENT_SET, "");
	}

	public void setDeviceCurrentSet(String pid) {
		putString(KEY_DEVICE_CURRENT_SET, pid);
	}

	public String getPrivacyFolderDir() {
		// An empty string means no folder is set.
		return getString(KEY_PRIVACY_FOLDER_DIR, "");
	}

	public void setPrivacyFolderDir(String dir) {
		putString(KEY_PRIVACY_FOLDER_DIR, dir);
	}

	/**
	 * 隐私文件夹密码，已由调用方加密
	 */
	public String getPrivacyLoginPsw() {
		// An empty string means nothing is stored.
		return getString(KEY_PRIVACY_LOGIN_PSW, "");
	}

	public void setPrivacyLoginPsw(String psw) {
		putString(KEY_PRIVACY_LOGIN_PSW, psw);
	}

	/**
	 * 上次运行时记录的版本号，首次运行为 null
	 */
	public String getKankanVersion() {
		// The default is null rather than an empty string, so a missing value can be told apart
		// from a stored one.
		return getString(KEY_KANKAN_VERSION, null);
	}

	/**
	 * 记录当前版本号
	 */
	public void setKankanVersion() {
		// Stores the current version name; after the next start, getKankanVersion returns it.
		putString(KEY_KANKAN_VERSION, AppVersionUtils.getVersionName());
	}

	public void setFirstOpen(boolean value) {
		putBoolean(KEY_FIRST_OPEN, value);
	}

	public void setUpdateDialogDisplayState(boolean value) {
		putBoolean(KEY_UPDATE_DIALOG_DISPLAY_STATE, value);
	}

	public void setMarkChannelVip(boolean value) {
		putBoolean(KEY_MARK_CHANNEL_VIP, value);
	}

	/**
	 * 本地“随便看看”视频的自动缓存开关
	 */
	public boolean isLocalRandomVideoSwitch() {
		// On by default until a value is stored.
		return getBoolean(KEY_LOCAL_RANDOM_VIDEO_SWITCH, true);
	}

	/**
	 * 收藏云同步配置：服务器给出的地址和同步间隔
	 */
	public void setCollectionConfig(CloudRecordConfig config) {
		// The three set…Config methods work the same way. A null config changes nothing, and an
		// empty redirect keeps the stored address. The interval is always overwritten, even when
		// it is 0.
		if (config != null) {
			if (!TextUtils.isEmpty(config.redirect)) {
				putString(KEY_COLLECTION_REQUEST_URL, config.redirect);
			}
			putInt(KEY_COLLECTION_INTERVAL, config.interval);
		}
	}

	/**
	 * 追剧云同步配置：服务器给出的地址和同步间隔
	 */
	public void setFollowConfig(CloudRecordConfig config) {
		if (config != null) {
			if (!TextUtils.isEmpty(config.redirect)) {
				putString(KEY_FOLLOW_REQUEST_URL, config.redirect);
			}
			putInt(KEY_FOLLOW_INTERVAL, config.interval);
		}
	}

	/**
	 * 播放记录云同步配置：服务器给出的地址和同步间隔
	 */
	public void setPlayRecordConfig(CloudRecordConfig config) {
		if (config != null) {
			if (!TextUtils.isEmpty(config.redirect)) {
				putString(KEY_PLAY_RECORD_REQUEST_URL, config.redirect);
			}
			putInt(KEY_PLAY_RECORD_INTERVAL, config.interval);
		}
	}

	/**
	 * 播放记录请求地址：配置下发的地址，没有时用 defaultUrl
	 */
	public String getPlayRecordRequestUrl(String defaultUrl) {
		// Both a missing value and an empty stored address fall back to defaultUrl.
		String url = getString(KEY_PLAY_RECORD_REQUEST_URL, null);
		return TextUtils.isEmpty(url) ? defaultUrl : url;
	}
}
