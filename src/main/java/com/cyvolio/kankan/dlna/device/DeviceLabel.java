/*
 * Builds a one-line label from the device's name as DlnaUtils.getDeviceName picks it, then " : ",
 * then the display string of its type.
 */
package com.cyvolio.kankan.dlna.device;

import org.fourthline.cling.model.meta.Device;

public class DeviceLabel {
    public static String getDeviceLabel(Device device) {
        return DlnaUtils.getDeviceName(device) + " : " + device.getType().getDisplayString();
    }
}
