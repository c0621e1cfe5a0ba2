package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat Open SDK (stubs/): WeChat's answer to a request; 0 is success. */
public class BaseResp {
    public int errCode;
}
