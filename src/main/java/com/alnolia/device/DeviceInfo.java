/*
 * Caches display metrics taken from the first activity passed in and reports screen sizes from
 * them, or 0 before that. It also reads /proc/cpuinfo by running cat and flattens the output to
 * one line. It builds an uppercase id string from the Wi-Fi MAC address plus a fixed suffix.
 */
package com.alnolia.device;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class DeviceInfo {
    private static DisplayMetrics displayMetrics = null;

    public static void initDisplayMetrics(Activity act) {
        // Only the first activity's display is measured, and later calls keep those metrics even
        // if the screen size or orientation changes.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            Display display = act.getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
        }
    }

    public static int getScreenWidth() {
        return displayMetrics == null ? 0 : displayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        return displayMetrics == null ? 0 : displayMetrics.heightPixels;
    }

    public static int getMinScreenSize() {
        // This is the smaller side, so a 1080x1920 screen gives 1080, and it is 0 before
        // initDisplayMetrics runs.
        return getScreenHeight() < getScreenWidth()
                ? getScreenHeight() : getScreenWidth();
    }

    public static String getCpuInfo() {
        String result = runCommand(new String[]{"/system/bin/cat", "/proc/cpuinfo"});
        if (result != null) {
            // Spaces and tabs are removed and newlines become spaces, so "processor\t: 0\n"
            // becomes "processor:0 ".
            result = result.replaceAll(" ", "");
            result = result.replaceAll("\t", "");
            result = result.replaceAll("\n", " ");
        }
        return result;
    }

    // Runs the command and returns its standard output, or null if it fails.
    private static String runCommand(String cmds[]) {
        ProcessBuilder cmd;
        String result = null;
        ByteArrayOutputStream bout = null;
        InputStream in = null;
        try {
            cmd = new ProcessBuilder(cmds);
            Process process = cmd.start();
            bout = new ByteArrayOutputStream();
            in = process.getInputStream();
            int c;
            // Standard output is read byte by byte until end of stream, and any exception leaves
            // the result null.
            while (-1 != (c = in.read())) {
                bout.write(c);
            }
            // The bytes are decoded with the platform default charset.
            result = new String(bout.toByteArray());
        } catch (Exception e) {

        } finally {
            try {
                // Both streams are closed even after a failure, and an error while closing is
                // ignored.
                if (bout != null) {
                    bout.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static String getMacAddress2(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        String mac = null;
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            // The suffix is appended before cleanup, so "aa:bb:cc:dd:ee:ff" becomes
            // "AABBCCDDEEFF004V", and a null MAC becomes "NULL004V" through string concatenation.
            mac = wifiManager.getConnectionInfo().getMacAddress() + "004V";
            mac = mac.replaceAll(":", "");
            mac = mac.replaceAll(",", "");
            mac = mac.replaceAll("[.]", "");
            mac = mac.toUpperCase(Locale.US);
        }
        return mac;
    }

}
