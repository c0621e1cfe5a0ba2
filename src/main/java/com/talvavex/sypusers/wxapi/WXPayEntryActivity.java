/*
 * Receives the result intent that the WeChat SDK opens this activity with. onCreate hands it to
 * handleIntent with this activity as the handler, which leads to onResp with the pay outcome.
 */
package com.talvavex.sypusers.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.talvavex.sypusers.support.BaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands a pay result here. Success broadcasts "action.updateUI", which the waiting pay
 * screen acts on; anything else shows 支付失败.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, APP_ID).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only errCode 0 counts as paid; every other code takes the toast branch.
        if (resp.errCode == 0) {
            sendBroadcast(new Intent("action.updateUI"));
        } else {
            Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
        }
        // Both outcomes close this screen.
        finish();
    }
}
