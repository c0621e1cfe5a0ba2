/*
 * Lets a logged-in user change the password. onCreate binds the two fields and the buttons.
 * onClick posts both texts with the session cookie held in MyApplication, and mHandler reads the
 * reply on the main thread. Message 1 shows a success toast and closes the screen; any other code
 * goes to BaseActivity.showFailure.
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
 * Changes the password: the old one and the new one are posted.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These fields are read only when the change button is pressed, so the values posted are
     * whatever they hold at that moment, including empty text.
     */
    private EditText ed_old_password, ed_new_password;
    private MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        ed_old_password = (EditText) findViewById(R.id.ed_old_password);
        ed_new_password = (EditText) findViewById(R.id.ed_new_password);
        myApplication = (MyApplication) getApplication();
        // The back control draws a glyph from the icon font in assets, so it needs this typeface
        // to show as an icon rather than as a plain character.
        tv_back.setTypeface(Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf"));
        tv_back.setOnClickListener(this);
        findViewById(R.id.btn_change_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.btn_change_password) {
            FormBody body = new FormBody.Builder()
                    .add("old_password", ed_old_password.getText().toString())
                    .add("password", ed_new_password.getText().toString())
                    .build();
            // The code 1 passed here must match the success branch in mHandler; the cookie header
            // is what ties the request to the logged-in account.
            request(new Request.Builder().url("https://api.parking.example/i/changepassword").post(body)
                    .addHeader("cookie", myApplication.cookie).build(), 1, mHandler);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Success is judged only by the message code; no field of the reply body is read.
                Toast.makeText(ChangePasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                showFailure(ChangePasswordActivity.this, msg);
            }
        }
    };
}
