package com.cyvolio.kankan.player.playerutils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Parser for pubnet urls.
 */
public class PubnetUrlParser {
    /**
     * Parts of a pubnet url.
     */
    public static class PubnetUrlInfo {
    	/** second path segment, upper-cased */
        public String groupCode;
        /** third path segment, upper-cased */
        public String fileHash;
        /** fourth path segment, parsed as hex */
        public long offset;
    }

    /**
     * Parses a pubnet url.
     *
     * @return the parsed info, or null if the url cannot be parsed
     */
    public static PubnetUrlInfo parsePubnetUrl(String pubnetUrl) {
        PubnetUrlInfo result = null;
        // The raw string must contain the host before decoding; any parse error, such as a non-hex
        // offset, yields null.
        if (!TextUtils.isEmpty(pubnetUrl) && pubnetUrl.contains("pubnet.vod.example")) {
            try {
                String tmp = Uri.decode(pubnetUrl);
                if (tmp.contains("http://pubnet.vod.example:8080/")) {
                    // Segments count from the text after the port, so strs[0] is skipped and at
                    // least four segments are required.
                    String str = tmp.substring("http://pubnet.vod.example:8080/".length());
                    String[] strs = str.split("/");
                    if (strs != null && strs.length >= 4) {
                        PubnetUrlInfo info = new PubnetUrlInfo();
                        info.groupCode = strs[1].toUpperCase();
                        info.fileHash = strs[2].toUpperCase();
                        String offset = strs[3];
                        // The offset is hexadecimal, so "1f" becomes 31.
                        info.offset = Long.parseLong(offset, 16);
                        result = info;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
