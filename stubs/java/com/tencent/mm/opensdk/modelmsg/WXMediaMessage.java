package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for the WeChat Open SDK (stubs/): a message to share. */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public interface IMediaObject {
    }
}
