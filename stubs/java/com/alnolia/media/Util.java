// Stand-in for the maker's native media library's device check: looks for a hardware H.264 decoder in MediaCodecList.
package com.alnolia.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class Util {

    public static boolean isVideoHardwareDecoderSupported() {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                continue;
            }
            String name = info.getName();
            if (name.startsWith("OMX.google.") || name.startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
