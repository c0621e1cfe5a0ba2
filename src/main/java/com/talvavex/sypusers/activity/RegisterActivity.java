/*
 * Creates an account in two steps. The code button checks the typed number, starts a 60-second
 * countdown on itself and requests an SMS with code 0. The register button then posts the stored
 * number, the SMS code and the password through register. register uses its own worker thread
 * instead of BaseActivity.request, because it must read the Set-Cookie header, write the session
 * to SYP.db and MyApplication, and pull coupon_amount from the reply. mHandler opens
 * ParkingActivity on 1, ignores 0, and passes every other code to showFailure.
 */
package com.talvavex.sypusers.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.talvavex.sypusers.support.MyApplication;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registers an account: the phone gets an SMS code, then the code and a password are posted. The
 * new account is logged in at once and ParkingActivity shows its new-user coupon.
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
                // phone is stored before validation, so a rejected number still replaces it; the
                // register button later posts whatever this holds.
                phone = ed_phone.getText().toString();
                // Both checks must pass: the text has to be 11 characters long and
                // CheckInfoUtill.isMobileNO must also accept it.
                if (phone.length() == 11 && CheckInfoUtill.isMobileNO(phone)) {
                    // 60000 ms in total with a 1000 ms tick gives 60 updates of the code button.
                    new CountDownTimerUtils(tv_vcode, 60000L, 1000L).start();
                    // Code 0 marks the SMS reply, which mHandler deliberately ignores.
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
                register(new Request.Builder().url("https://api.parking.example/register").post(body).build());
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(RegisterActivity.this, ParkingActivity.class).putExtra("coupon_amount", (String) msg.obj));
                finish();
            } else if (msg.what != 0) {
                showFailure(RegisterActivity.this, msg);
            }
        }
    };

    /**
     * Posts the registration on a worker thread. On success the session is stored as
     * LoginActivity stores a first login, and its coupon amount reaches mHandler as 1.
     */
    private void register(final Request request) {
        final MyApplication myApplication = (MyApplication) getApplication();
        new Thread() {
            @Override
            public void run() {
                try {
                    Response response = new OkHttpClient().newCall(request).execute();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // status is compared as a string, so only the literal "true" counts. Anything
                    // else sends the server's msg text as code 2.
                    if (!"true".equals(jsonObject.getString("status"))) {
                        mHandler.obtainMessage(2, jsonObject.getString("msg")).sendToTarget();
                        return;
                    }
                    // Takes the second Set-Cookie header and keeps the part before the first
                    // semicolon, so "sid=abc; Path=/" becomes "sid=abc". A reply with fewer than
                    // two such headers throws and ends as code 3.
                    String cookie = response.headers("Set-Cookie").get(1).split(";")[0];
                    // Writes the session row with username set to the registered number and with
                    // "false" for first and isFirst. The cookie table must already exist in
                    // SYP.db.
                    openOrCreateDatabase("SYP.db", MODE_PRIVATE, null).execSQL("insert into cookie(cookie,first,username,version,isFirst) values(?,?,?,?,?)",
                            new Object[]{cookie, "false", phone, myApplication.version, "false"});
                    myApplication.cookie = cookie;
                    myApplication.mobile = phone;
                    // Saves today's date as yyyy-MM-dd under updateDay in the "title" preferences.
                    // commit writes synchronously, which is acceptable on this worker thread.
                    getSharedPreferences("title", MODE_PRIVATE).edit()
                            .putString("updateDay", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
                    // Sent only after the cookie is stored in both the database and MyApplication,
                    // so ParkingActivity starts with a usable session.
                    mHandler.obtainMessage(1, jsonObject.getJSONObject("data").getString("coupon_amount")).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(3);
                }
            }
        }.start();
    }
}
