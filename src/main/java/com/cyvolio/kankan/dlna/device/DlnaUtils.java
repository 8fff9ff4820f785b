/*
 * Static helpers for Cling devices and for time text: a readable device name, the device's UDN as
 * a string, and a seconds count formatted as hours, minutes and seconds.
 */
package com.cyvolio.kankan.dlna.device;

import java.util.Locale;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;

public class DlnaUtils {

    public static String getDeviceName(Device device) {
        // Prefer the friendly name, fall back to the device's display string
        DeviceDetails details = device.getDetails();
        String displayString = null;
        if (details != null) {
            displayString = details.getFriendlyName();
        }

        // A device with no details, or with details but no friendly name, gets
        // device.getDisplayString(), so the result is non-null whenever that call returns
        // non-null.
        return (displayString == null ? device.getDisplayString() : displayString);
    }

    public static String getDeviceUdn(Device device) {
        // Returns the identifier string of the identity's UDN, so device.getIdentity() and its UDN
        // must not be null.
        return device.getIdentity().getUdn().getIdentifierString();
    }
    
    /**
     * Integer division and modulo split the count: for 3725, hour = 3725/3600 = 1, minute = 62 %
     * 60 = 2, sec = 5, giving "01:02:05". Hours are not capped, so 360000 gives "100:00:00". A
     * negative input gives negative fields.
     */
    public static String formatDuration(int seconds) {
        int hour = seconds / 60 / 60;
        int minute = (seconds / 60) % 60;
        int sec = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, sec);
    }

}
