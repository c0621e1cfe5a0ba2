/*
 * Collects where the remaining balance should be refunded when the account is unsubscribed.
 * onCreate shows the balance passed in the "balance" extra. The refund button posts the channel
 * and account texts with the session cookie. A code-1 reply shows a toast saying the request was
 * submitted and closes the screen; other codes go to showFailure.
 */
package com.talvavex.sypusers.activity;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Unsubscribing with a balance left: the balance is refunded through the channel and account
 * given here.
 */
public class RefundInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both fields are read only on the refund click and posted as typed, empty or not.
     */
    private EditText ed_channel, ed_account;
    private MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_info);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        ed_channel = (EditText) findViewById(R.id.ed_channel);
        ed_account = (EditText) findViewById(R.id.ed_account);
        myApplication = (MyApplication) getApplication();
        ((TextView) findViewById(R.id.tv_balance)).setText("¥" + getIntent().getStringExtra("balance"));
        // The back glyph comes from the icon font, as on the other screens.
        tv_back.setTypeface(Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf"));
        tv_back.setOnClickListener(this);
        findViewById(R.id.btn_refund).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.btn_refund) {
            FormBody body = new FormBody.Builder()
                    .add("channel", ed_channel.getText().toString())
                    .add("account", ed_account.getText().toString())
                    .build();
            // This single POST is the unsubscribe request itself, with the refund destination in
            // the same form; code 1 routes the reply to the success toast.
            request(new Request.Builder().url("https://api.service.example/i/unsubscribe").post(body)
                    .addHeader("cookie", myApplication.cookie).build(), 1, mHandler);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Toast.makeText(RefundInfoActivity.this, "注销申请已提交,余额将退回您的账户", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                showFailure(RefundInfoActivity.this, msg);
            }
        }
    };
}
