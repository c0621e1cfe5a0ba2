package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat Open SDK (stubs/): a request to WeChat. */
public abstract class BaseReq {
    public String transaction;
}
