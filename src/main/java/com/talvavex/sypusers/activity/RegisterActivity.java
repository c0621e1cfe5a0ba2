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
import com.talvavex.sypusers.support.CheckInfoUtill;
import com.talvavex.sypusers.support.CountDownTimerUtils;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Registers an account: the phone gets an SMS code, then the code and a password are posted.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_vcode;
    private EditText ed_phone, ed_vcode, ed_password;
    /** Set when a code is requested; the registration posts this number. */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        ed_phone = (EditText) findViewById(R.id.ed_phone);
        ed_vcode = (EditText) findViewById(R.id.ed_vcode);
        tv_vcode = (TextView) findViewById(R.id.tv_vcode);
        ed_password = (EditText) findViewById(R.id.ed_password);
        tv_back.setTypeface(Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf"));
        tv_back.setOnClickListener(this);
        tv_vcode.setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_vcode:
                phone = ed_phone.getText().toString();
                if (phone.length() == 11 && CheckInfoUtill.isMobileNO(phone)) {
                    new CountDownTimerUtils(tv_vcode, 60000L, 1000L).start();
                    request(new Request.Builder().url("https://api.parking.example/sendsms?mobile=" + phone).build(), 0, mHandler);
                } else {
                    Toast.makeText(this, "手机号输入有误,请确认", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_register:
                FormBody body = new FormBody.Builder()
                        .add("mobile", phone)
                        .add("vcode", ed_vcode.getText().toString())
                        .add("password", ed_password.getText().toString())
                        .build();
                request(new Request.Builder().url("https://api.parking.example/register").post(body).build(), 1, mHandler);
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Toast.makeText(RegisterActivity.this, "注册成功,请登录", Toast.LENGTH_SHORT).show();
                finish();
            } else if (msg.what != 0) {
                showFailure(RegisterActivity.this, msg);
            }
        }
    };
}
