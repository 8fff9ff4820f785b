// Stand-in for the WeChat open SDK: video content of a shared message.
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject {
    public String videoUrl;
    public String videoLowBandUrl;
}
