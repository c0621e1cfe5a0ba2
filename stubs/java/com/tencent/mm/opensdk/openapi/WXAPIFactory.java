package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat Open SDK (stubs/): WeChat is taken as present. A share request is
 * accepted and kept in SENT; a pay request is answered at once, as WeChat answers, by starting the
 * app's wxapi.WXPayEntryActivity, and the answer is always unpaid.
 */
public class WXAPIFactory {

    public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

    private static final String ERR_CODE = "errCode";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return createWXAPI(context, appId);
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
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
                    Log.i("WXAPI", "pay request answered: " + ((PayReq) req).prepayId);
                    context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                            .putExtra(ERR_CODE, payAnswer()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                }
                Log.i("WXAPI", "share request kept: " + req.transaction);
                SENT.add(req);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, payAnswer());
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** No WeChat takes the money here: the user is taken to have cancelled (-2). */
    static int payAnswer() {
        return -2;
    }
}
