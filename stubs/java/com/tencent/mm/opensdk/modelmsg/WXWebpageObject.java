package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for the WeChat Open SDK (stubs/): a web page to share. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
