// Stand-in for the WeChat open SDK: a message to share.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    /**
     * Only video here: the WeChat SDK types this field as any IMediaObject.
     */
    public WXVideoObject mediaObject;

    public WXMediaMessage(WXVideoObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
