package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat Open SDK (stubs/): WeChat is taken as present. A share request is
 * accepted and kept in SENT; a pay request is refused, so no payment ever succeeds.
 */
public class WXAPIFactory {

    public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return createWXAPI(context, appId);
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof PayReq) {
                    Log.i("WXAPI", "pay request not paid: " + ((PayReq) req).prepayId);
                    return false;
                }
                Log.i("WXAPI", "share request kept: " + req.transaction);
                SENT.add(req);
                return true;
            }
        };
    }
}
