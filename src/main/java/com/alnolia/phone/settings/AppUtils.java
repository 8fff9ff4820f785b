/*
 * Static helpers shared across the app: they read the app version and device identifiers, format
 * sizes, dates and durations, copy streams while posting progress to a Handler, probe the CPU to
 * decide whether the player can run, and keep a few preference flags. Most of them reach the
 * system through PhoneKankanApplication.appContext, so that context must be set first; only some
 * methods check it for null. Several getters cache their first successful result in static fields
 * and reuse it for the life of the process. checkPlayerSupport must run before isPlayerSupported
 * or isPlayerAvailable mean anything, and initSmartBar must run before isSmartBar.
 */
package com.alnolia.phone.settings;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.alnolia.logging.Log2;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.util.AppVersionUtils;
import com.alnolia.phone.helper.TaskStatus;
import com.alnolia.util.StringUtils2;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.playerutils.PlayerLibraryLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class AppUtils {
    private static Toast sToast = null;

    static List<ActivityManager.RunningAppProcessInfo> sRunningAppProcesses = null;

    static int sCounter = 0;

    private static AlertDialog sDialog = null;

    private static Set<String> sStringSet = new HashSet<String>();

    /**
     * Asks the package manager on every call, with no caching. A failed lookup is printed and
     * yields an empty string. A null versionName in the returned info is passed through as null.
     */
    public static String getAppVersionName() {
        String packageName = PhoneKankanApplication.appContext.getPackageName();
        String versionName = "";
        try {
            PackageInfo pinfo = PhoneKankanApplication.appContext.getPackageManager().getPackageInfo(packageName, 0);
            versionName = pinfo == null ? "" : pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * The comparison ignores case, and only the plain mounted state counts, so storage mounted
     * read-only returns false.
     */
    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equalsIgnoreCase(state);
    }

    /**
     * Picks the unit by counting how many whole divisions by 1024 the size allows, then cuts the
     * decimal string of size/unit by character position, without rounding. Example: 1536000 bytes
     * divides twice, so ct is 2 and the unit is M; 1536000/1048576 gives "1.46484375". With
     * bitcount 1 the result is "1.4M", and with bitcount 0 it is "1M".
     */
    public static String formatFileSize(long fileSize, int bitcount) {
        String unitStr = "M";
        int unit = 1;
        // The original size is kept here because the loop below overwrites fileSize with the
        // quotient.
        double fixfileSize = fileSize;
        int ct = 0;
        while (fileSize / 1024 > 0) {
            fileSize /= 1024;
            ct++;
        }

        switch (ct) {
            case 0:
                unit = 1;
                unitStr = "B";
                break;
            case 1:
                unit = 1024;
                unitStr = "KB";
                break;
            case 2:
                unit = 1024 * 1024;
                unitStr = "M";
                break;
            case 3:
                unit = 1024 * 1024 * 1024;
                unitStr = "G";
                break;
            case 4:
                unit = 1;
                unitStr = "M";
                break;
            default:

                break;
        }

        String ss = Double.toString(fixfileSize / unit);

        String result = "";

        // With bitcount 0 everything from the decimal point onward is dropped.
        if (bitcount == 0) {
            int point = ss.indexOf('.');
            if (-1 == point) {
                result = ss + unitStr;
            } else {
                result = ss.substring(0, point) + unitStr;
            }
        } else {
            int point = ss.indexOf('.');
            if (-1 == point) {
                result = ss + unitStr;
            } else {
                // When the string already has no more than bitcount digits after the point, it is
                // kept whole.
                if (ss.length() <= point + bitcount + 1) {
                    result = ss + unitStr;
                } else {
                    // For integer parts of three or more digits, the cut starts at the point
                    // itself and grows by bitcount only while the end index stays below 6.
                    // Example: "1023.748046875" with bitcount 2 gives 4+2=6, which is not below 6,
                    // so the result is "1023KB".
                    if (point >= 3) {
                        if (point + bitcount < 6) {
                            point = point + bitcount;
                        }

                        result = ss.substring(0, point) + unitStr;
                    } else {
                        // For shorter integer parts, the cut starts just past the point so at
                        // least one decimal survives, then grows by bitcount while it stays below
                        // 6.
                        point = point + 1;
                        if (point + bitcount < 6) {
                            point = point + bitcount;
                        }
                        result = ss.substring(0, point) + unitStr;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks only while status.state is 1, so another thread can cancel the copy by
     * changing that field. Every 100 chunks it posts message 123, with arg1 set to the kilobytes
     * copied so far. Both buffered wrappers and the input are closed at the end; closing the
     * buffered output also closes the output stream passed in.
     */
    public static void copyStreamWithProgress(InputStream input, OutputStream output, Handler handler,
            TaskStatus status) throws IOException {

        BufferedInputStream in = new BufferedInputStream(input);
        BufferedOutputStream out = new BufferedOutputStream(output);

        byte[] buf = new byte[1024];

        int size;

        int count = 0;

        int dataSize = 0;

        // The state is tested before each read, so a cancelled copy does not consume another
        // chunk.
        while ((status.state == 1) && (size = in.read(buf)) != -1) {

            out.write(buf, 0, size);

            out.flush();

            dataSize = dataSize + size;

            count++;

            if (count % 100 == 0) {
                if (handler != null) {
                    Message mes = handler.obtainMessage(123);

                    // dataSize is an int, so the kilobyte count is only meaningful for totals
                    // below 2^31 bytes.
                    mes.arg1 = dataSize / 1024;

                    handler.sendMessage(mes);
                }
            }
        }

        // This sends the final progress report only when the last loop message did not already
        // cover it, and it sends nothing after a cancel.
        if ((status.state == 1) && (count % 100) != 0) {

            if (handler != null) {

                Message mes = handler.obtainMessage(123);

                mes.arg1 = dataSize / 1024;

                handler.sendMessage(mes);
            }
        }

        in.close();

        out.close();

        input.close();

    }

    /**
     * FileOutputStream creates the file or truncates an existing one before the copy starts.
     */
    public static void copyFileWithProgress(InputStream input, File file, Handler handler,
            TaskStatus status) throws IOException {

        FileOutputStream out = new FileOutputStream(file);

        copyStreamWithProgress(input, out, handler, status);

        out.close();
    }

    public static void copyFile(InputStream input, File file, TaskStatus status) throws IOException {
        FileOutputStream out = new FileOutputStream(file);

        copyStreamWithProgress(input, out, null, status);

        out.close();
    }

    /**
     * Runs the command as an argument array with no shell. It reads standard output byte by byte
     * until end of stream and decodes it with the platform default charset. Any exception,
     * including a failure to start the process, returns null.
     */
    public static String execCommand(String[] command) {

        ProcessBuilder processBuilder = new ProcessBuilder(command);

        Process process;

        ByteArrayOutputStream out = null;

        InputStream in = null;

        try {

            process = processBuilder.start();

            out = new ByteArrayOutputStream();

            in = process.getInputStream();

            int c = -1;

            while (-1 != (c = in.read())) {

                out.write(c);

            }

            return new String(out.toByteArray());
        } catch (Exception e) {

            return null;

        } finally {

            try {

                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    private static String sCachedMacAddress = null;
    
    /**
     * mac地址, 直接使用的地址， 建议获取的时候去掉所有的： ,
     */
    public static String getMacAddress3() {
        // The Wi-Fi service is queried only while nothing is cached. If no connection info is
        // available the cache stays null and the next call tries again.
        if (null == sCachedMacAddress && null != PhoneKankanApplication.appContext) {
            WifiManager kankanApplicationManager = (WifiManager)PhoneKankanApplication.appContext.getSystemService(Context.WIFI_SERVICE);
            if (null != kankanApplicationManager && null != kankanApplicationManager.getConnectionInfo()) {
                sCachedMacAddress = kankanApplicationManager.getConnectionInfo().getMacAddress();
                // The fixed suffix is appended before colons, commas and dots are stripped. For
                // example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" followed by the suffix.
                sCachedMacAddress += "004V";
                sCachedMacAddress = sCachedMacAddress.replaceAll(":", "");
                sCachedMacAddress = sCachedMacAddress.replaceAll(",", "");
                sCachedMacAddress = sCachedMacAddress.replaceAll("[.]", "");
            }
        }
        // Uppercasing runs on every call, including calls that return the cached value; a value
        // that was never obtained is returned as null.
        if(!TextUtils.isEmpty(sCachedMacAddress)){
        	sCachedMacAddress = sCachedMacAddress.toUpperCase();
        }
        return sCachedMacAddress;
    }

    private static String sCachedVersionName = null;

    /**
     * Caches only a successful lookup. If the context is null or the package is not found, this
     * returns null and the next call retries.
     */
    public static String getVersionName() {
        if (null == sCachedVersionName && null != PhoneKankanApplication.appContext) {
            try {
                sCachedVersionName = PhoneKankanApplication.appContext.getPackageManager().getPackageInfo(
                        PhoneKankanApplication.appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return sCachedVersionName;
    }

    private static String sCachedImei = null;

    private static String sCachedDeviceId = null;

    public static String getImei() {
        // The device id is requested at most once per process, because a value is always cached
        // when the context exists. The SecurityException is swallowed so a denied read falls
        // through to the default.
        if (null == sCachedDeviceId && null != PhoneKankanApplication.appContext) {
            TelephonyManager telephonyManager = (TelephonyManager) PhoneKankanApplication.appContext
                    .getSystemService("phone");

            if (null != telephonyManager) {
                try {
                    sCachedDeviceId = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    // From Android 10 only privileged apps may read the device id.
                }
            }

            // Caching a fixed default when no id is available keeps callers from seeing null and
            // stops repeated telephony queries.
            if (null == sCachedDeviceId)
                sCachedDeviceId = "000000000000000";
        }

        return sCachedDeviceId;
    }

    /**
     * Despite its name, this holds the isVersionChanged result: -1 not yet checked, 0 unchanged, 1
     * changed.
     */
    private static int sPlayerSupportState = -1;

    // 检测版本是否与上次记录的版本不一致, 不一致时记录当前版本并返回true
    public static boolean isVersionChanged() {
        // The stored version is compared only once per process, so the answer stays fixed until
        // restart. Example: stored "1.0" and current "1.1" writes "1.1" and returns true for this
        // whole process; the next launch then returns false.
        if (sPlayerSupportState == -1) {
            sPlayerSupportState = 0;
            SharedPreferences sharedPreferences = PhoneKankanApplication.appContext.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);
            String pastVersion = sharedPreferences.getString("version", "");
            String curVersion = AppVersionUtils.getVersionName();
            if (!(pastVersion.equals(curVersion))) {
                sPlayerSupportState = 1;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("version", curVersion);
                editor.commit();
            }
        }
        return !(sPlayerSupportState == 0);
    }

    // 历史搜索 第一次调用为true, 之后为false;
    public static boolean isHistoryFirstLaunch() {
        SharedPreferences sharedPreferences = PhoneKankanApplication.appContext.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);
        boolean isFirstLaunch = sharedPreferences.getBoolean("isHistoryFirstLaunch", true);
        boolean isFirst;
        if (isFirstLaunch) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isHistoryFirstLaunch", false);
            editor.commit();
            isFirst = true;
        } else {
            isFirst = false;
        }
        return isFirst;
    }

    /**
     * 按指定格式比较两个日期
     * 
     * @return date1与date2的比较结果, 解析失败时返回-2
     */
    public static int compareDates(String date1, String date2, String formatStr) {
        int flags = -2;
        // Both strings are parsed with the same pattern in the default locale. Date.compareTo then
        // gives negative, zero or positive, which cannot collide with the -2 parse-failure result.
        SimpleDateFormat df = new SimpleDateFormat(formatStr, Locale.getDefault());
        try {
            Date d1 = df.parse(date1);
            Date d2 = df.parse(date2);
            flags = d1.compareTo(d2);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return flags;
    }

    /**
     * The argument is in seconds since the epoch, so it is scaled to milliseconds. The date is
     * formatted in the device's default time zone.
     */
    public static String formatDate(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return formatter.format(calendar.getTime());

    }

    public static String formatDateTime(long seconds) {
        return formatDateWithPattern(seconds, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * This formatter takes the default locale implicitly, unlike formatDate, which passes it
     * explicitly.
     */
    public static String formatDateWithPattern(long seconds, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(calendar.getTime());
    }

    /**
     * Hashes the UTF-8 bytes and writes each digest byte as two lowercase hex digits. If MD5 or
     * UTF-8 is unavailable, the digest stays empty and the loop produces an empty result.
     */
    public static String md5(String input) {
        byte[] digest = {};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking turns the signed byte into 0..255. For example, -1 becomes 255 and prints
            // "ff", while 10 gets a leading zero and prints "0a".
            int i = b & 0xff;
            if (i < 16) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(i));

        }
        return builder.toString();
    }

    /**
     * Returns true on x86, or on armeabi-v7a when /proc/cpuinfo contains "neon". The match is
     * case-sensitive here, while checkPlayerSupport lowercases first. Other ABIs, API levels below
     * Gingerbread and read errors give false.
     */
    public static boolean hasNeonSupport() {
        boolean hasNeon = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (Build.CPU_ABI.equals("armeabi-v7a")) {
                File cpuinfo = new File("/proc/cpuinfo");
                if (cpuinfo.exists()) {
                    StringWriter writer = new StringWriter();
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(cpuinfo);
                        IOUtils.copy(inputStream, writer);
                        String cpuinfoStr = writer.toString();
                        hasNeon = cpuinfoStr.contains("neon");
                    } catch (IOException e) {
                        return hasNeon;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignore) {
                                ignore = null;
                            }
                        }
                    }
                }
            } else if (Build.CPU_ABI.equals("x86")) {
                hasNeon = true;
            }
        }
        return hasNeon;

    }

    /**
     * Copies in 8 KB chunks and flushes after each write. Errors are printed, not thrown. Both
     * streams are closed in the finally block even on failure, so the caller must not reuse them.
     */
    public static void copyStream(InputStream inputStream, OutputStream out) {

        try {
            byte[] buffer = new byte[8 * 1024];

            int cnt = 0;
            while ((cnt = inputStream.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, cnt);

                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Stores its verdict in sPlayerSupported for isPlayerSupported. Support needs API level 9 or
     * higher, plus either the x86 ABI or armeabi-v7a with "neon" in the lowercased /proc/cpuinfo.
     */
    public static boolean checkPlayerSupport() {
        boolean versionSupported = false;
        boolean cpuAbiArmSupported = false;
        boolean cpuAbiX86Supported = false;
        boolean neonSupported = false;
        boolean cpuFreqSupported = false;
        if (Build.VERSION.SDK_INT >= 9) {
            versionSupported = true;
            if (Build.CPU_ABI.toLowerCase().equals("armeabi-v7a")) {
                cpuAbiArmSupported = true;
                File cpuinfo = new File("/proc/cpuinfo");
                if (cpuinfo.exists()) {
                    StringWriter writer = new StringWriter();
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(cpuinfo);
                        IOUtils.copy(inputStream, writer);
                        String cpuinfostr = writer.toString().toLowerCase();
                        neonSupported = cpuinfostr.contains("neon");
                    } catch (IOException ignore) {
                        ignore = null;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e = null;
                            }
                        }
                    }
                }

                File cpuFreqf = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
                if (cpuFreqf.exists()) {
                    StringWriter writer = new StringWriter();
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(cpuFreqf);
                        IOUtils.copy(inputStream, writer);
                        String cpuFreqstr = writer.toString().toLowerCase();
                        // The file reports kilohertz; adding 999 before dividing by 1000 rounds up
                        // to megahertz. For example, 1512000 gives 1512 and 799001 gives 800.
                        int cpuFreq = (Integer.parseInt(cpuFreqstr.trim()) + 999) / 1000;
                        cpuFreqSupported = (cpuFreq >= 800);
                        Log2.debug("updateKankanPlayerSupportedDevice cpuFreq = " + cpuFreq);
                    } catch (IOException ignore) {
                        ignore = null;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e = null;
                            }
                        }
                    }
                }

            } else if (Build.CPU_ABI.toLowerCase().equals("x86")) {
                cpuAbiX86Supported = true;
            }
        }
        Log2.debug("updateKankanPlayerSupportedDevice" + " versionSupported = " + versionSupported);
        Log2.debug("updateKankanPlayerSupportedDevice" + " cpuAbiArmSupported = " + cpuAbiArmSupported);
        Log2.debug("updateKankanPlayerSupportedDevice" + " cpuAbiX86Supported = " + cpuAbiX86Supported);
        Log2.debug("updateKankanPlayerSupportedDevice" + " neonSupported = " + neonSupported);
        Log2.debug("updateKankanPlayerSupportedDevice" + " cpuFreqSupported = " + cpuFreqSupported);
        sPlayerSupported = versionSupported
                && ((cpuAbiArmSupported && neonSupported) || (cpuAbiX86Supported));

        return sPlayerSupported;
    }

    /**
     * Stays false until checkPlayerSupport has run.
     */
    private static boolean sPlayerSupported = false;

    public static boolean isPlayerSupported() {

        return sPlayerSupported;
    }

    public static boolean isTablet() {
        // The flag comes from a boolean resource, so it follows whichever resource configuration
        // matches the device.
        return PhoneKankanApplication.appContext.getResources().getBoolean(R.bool.isTablet);
    }

    private static boolean sSmartBar = false;

    // 智能栏
    public static boolean isSmartBar() {
        return sSmartBar;
    }

    /**
     * Runs the reflective check once and caches it; isSmartBar returns false before this is
     * called.
     */
    public static void initSmartBar() {
        sSmartBar = SmartBarUtils.hasSmartBar();
    }

    /**
     * Converts milliseconds to "mm:ss" and does not cap minutes at 59. Example: 125500 gives 125
     * s, which prints "02:05"; 3725000 gives 3725 s, which prints "62:05".
     */
    public static String formatDuration(int interval) {
        interval /= 1000;
        int min = 0;
        int sec = interval;
        if (interval >= 60) {
            min = interval / 60;
            sec = interval % 60;
        }
        return twoDigits(min) + ":" + twoDigits(sec);
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : n + "";
    }

    /**
     * Sign-in and the member features (cloud records, VIP) exist only in the full app; the player
     * SDK mode runs without them.
     */
    public static boolean isMemberFeatureEnabled() {
        return PhoneKankanApplication.instance != null;
    }

    /**
     * Both conditions are required: the device check stored by checkPlayerSupport, and the player
     * library being loaded.
     */
    public static boolean isPlayerAvailable() {
        return isPlayerSupported() && PlayerLibraryLoader.isLoaded();
    }

    /**
     * Colors only the first match, found case-insensitively by lowercasing both strings in the US
     * locale so the device locale cannot change the match. The color argument is a resource id
     * resolved through the app context. A blank text is returned with no span.
     */
    public static SpannableStringBuilder highlightText(String string, String subString, int color) {
        SpannableStringBuilder style = new SpannableStringBuilder(string);
        // 如果文本为空，直接返回
        if (StringUtils2.isBlank(string)) {
            return style;
        }
        int start = string.toLowerCase(Locale.US).indexOf(subString.toLowerCase(Locale.US));
        int end = -1;
        if (start != -1) {
            end = start + subString.length();
        }
        if (end != -1) {
            style.setSpan(new ForegroundColorSpan(PhoneKankanApplication.appContext.getResources().getColor(color)),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return style;
    }
    
    /**
     * Returns an empty string when the application context is not yet set.
     */
    public static String getAndroidId() {
    	
    	if(PhoneKankanApplication.appContext == null){
    		return "";
    	}else{
    		return Settings.Secure.getString(PhoneKankanApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    	}
        
    }
}
