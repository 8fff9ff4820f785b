/*
 * Static helpers for the player. They format millisecond times, test the types of playlists and
 * playable items with null checks, and rewrite a play string into a uri the player can open
 * through MediaServerManager. They also read or write system and AppPrefs settings. The only
 * shared state is the StringBuilder and Formatter pair used by formatTime.
 */
package com.cyvolio.kankan.player.playerutils;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.phone.player.EpisodeItem2;
import com.alnolia.phone.player.EpisodePlayer;
import com.alnolia.phone.player.IntentPlayableItem;
import com.alnolia.phone.player.IntentPlaylist;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.Playlist;
import com.alnolia.phone.settings.AppPrefs;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

public class PlaybackUtils {

    /**
     * Formatter appends into this builder; formatTime empties it before each use so earlier
     * results do not pile up.
     */
    private static StringBuilder formatBuilder = new StringBuilder();
    private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    public static String formatTime(int timeMs) {
        // Integer division drops leftover milliseconds. Example: 3725000 ms gives 3725 s, which
        // formats as 01:02:05. 59999 ms gives 59 s with hours 0, so the short form 00:59 is used.
        // Hours are not capped.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public static boolean isNonNullPlayer(Playlist player) {
        return player != null;
    }

    public static boolean isIntentPlaylist(Playlist player) {
        return isNonNullPlayer(player) && player instanceof IntentPlaylist;
    }

    public static boolean isEpisodePlayer(Playlist player) {
        return isNonNullPlayer(player) && player instanceof EpisodePlayer;
    }

    public static boolean isNonNullSource(PlayableItem source) {
        return source != null;
    }

    public static boolean isIntentPlayableItem(PlayableItem source) {
        return isNonNullSource(source) && source instanceof IntentPlayableItem;
    }

    public static boolean isEpisodeItem(PlayableItem source) {
        return isNonNullSource(source) && source instanceof EpisodeItem2;
    }

    /**
     *
     * resolvePlayUri:检测处理播放串进入播放器 <br>
     *
     */
    public static String resolvePlayUri(String playUri) {
        // Nothing is rewritten when the string is empty or no MediaServerManager instance exists.
        // Strings that are neither pubnet addresses nor absolute paths, such as http urls, also
        // come back unchanged.
        if (!TextUtils.isEmpty(playUri)
                && MediaServerManager.getInstance() != null) {
            if (playUri.contains("pubnet.vod.example")) {
                Uri tmp = MediaServerManager.getInstance().getPubnetUri(playUri);
                if (tmp != null) {
                    playUri = tmp.toString();
                }
            } else if (playUri.startsWith("/")) {
                File file = new File(playUri);
                if (file.exists()) {
                    // Among existing files, only .xv files (case-insensitive) go through the media
                    // server. Others are percent-encoded with '/' kept, so /sdcard/a b.mp4 becomes
                    // /sdcard/a%20b.mp4.
                    if (playUri.toLowerCase(Locale.US).endsWith(".xv")) {
                        Uri tmp = MediaServerManager.getInstance()
                                .fileToUri(file);
                        if (tmp != null) {
                            playUri = tmp.toString();
                        }
                    } else {
                        playUri = Uri.encode(playUri, "/");
                    }
                } else {
                    // 不存在的 /.movies/ 路径也交给媒体服务器处理
                    if (playUri.startsWith("/.movies/")) {
                        Uri tmp = MediaServerManager.getInstance().fileToUri(file);
                        if (tmp != null) {
                            playUri = tmp.toString();
                        }
                    } else {
                        // Any other missing absolute path resolves to null, so callers must handle
                        // a null result.
                        playUri = null;
                    }
                }
            }
        }
        return playUri;
    }

    public static boolean isValueZero(int value) {
        return (value == 0);
    }

    public static boolean isValueOne(int value) {
        return (value == 1);
    }

    public static boolean isValueTwo(int value) {
        return (value == 2);
    }

    /**
     *
     * isAutoRotateEnabled: 判断是否开启自动旋转开关
     */
    public static boolean isAutoRotateEnabled(Context context) {
        boolean result = false;
        try {
            // Only a stored value of 1 counts as on; a missing setting throws, is logged and
            // leaves false.
            result = (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     *
     * setHardwareDecode: 代码设置硬解
     */
    public static void setHardwareDecode(boolean isOpen) {
        // Failures in getting or writing AppPrefs are only logged, so the preference may stay
        // unchanged without notice.
        try {
            AppPrefs appPrefs = AppPrefs.getInstance();
            appPrefs.setUsedVideoHardwareDecoder(isOpen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * isHardwareDecode:获取硬解设置 配置文件中获取
     */
    public static boolean isHardwareDecode() {
        // Reads the same preference that setHardwareDecode and HardwareDecoderHelper.chooseDecoder
        // write.
        return AppPrefs.getInstance().isUsedVideoHardwareDecoder();
    }

    /**
     *
     * setFlag:设置硬解状态标记
     */
    public static void setFlag(boolean isOpen) {
        // Writes a separate AppPrefs state from the one isHardwareDecode reads; isFlag reads it
        // back.
        AppPrefs.getInstance().setDeviceVideoUseHardwareDecoderState(isOpen);
    }

    public static boolean isFlag() {
        return AppPrefs.getInstance().isDeviceVideoUseHardwareDecoderState();
    }

}
