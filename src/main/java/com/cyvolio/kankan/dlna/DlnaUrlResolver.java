/*
 * Turns a media address into one a DLNA renderer on the same Wi-Fi network can fetch. Without
 * Wi-Fi it returns null. A path starting with "/" is decoded and served as a media server file
 * URI, and a loopback address gets the phone's Wi-Fi IP put in its place.
 */
package com.cyvolio.kankan.dlna;

import android.content.Context;
import android.net.Uri;

import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.phone.network.NetworkStateManager;

import java.io.File;

public class DlnaUrlResolver
{
    /**
     * 解析数据地址为dlna可以请求的地址
     * <p>
     * Notes: 仅wifi状态可用；手机端的数据，通过http://127.0.0.1请求
     * 
     * @param ctx
     *            Android context
     * @param url
     *            数据地址
     * @return 可用于dlna解析的有效数据地址
     */
    public static String resolveUrl(Context ctx, String url)
    {
        // Stays null when Wi-Fi is off, so callers must handle a null result.
        String resolved = null;
        // 判断是否wifi状态
        if (NetworkStateManager.isWifiConnected())
        {
            resolved = url;
            // 判断是否手机端
            if (resolved.startsWith("/"))
            {
                String path = Uri.decode(resolved);
                resolved = MediaServerManager.getInstance().fileToUri(new File(path)).toString();
            }

            // 判断是否本地地址
            if (resolved.startsWith("http://127.0.0.1"))
            {
                resolved = resolved.replace("127.0.0.1", NetworkStateManager.getWifiIpAddress(ctx));
            }
        }
        return resolved;
    }
}
