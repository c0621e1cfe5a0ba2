/*
 * Runs the account and security screen: it shows the stored mobile number, opens password change,
 * logs out, or starts account cancellation depending on the balance. Logout and cancellation each
 * run an OkHttp request on a new thread, carrying the application's cookie. Each parses a JSON
 * reply with status and msg, stores msg in a shared field and posts a numeric code to mHandler. On
 * the main thread, the handler shows toasts. On logout success or a session-expired message, it
 * also clears the local cookie table and restarts at the login screen with a cleared task.
 */
package com.talvavex.sypusers.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.AlertIosDialog;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * 账户与安全
 */
public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Local database that the handler uses to delete rows from the cookie table, which drops the
     * saved session.
     */
    private SQLiteDatabase db;
    private TextView tv_back;
    private TextView tv_change_password;
    private TextView tv_sign_out;
    private TextView tv_mobile;
    private Button btn_sign_out;

    /**
     * Written by the worker threads before they post to mHandler, and read by the handler for code
     * 2. The value is therefore set before that message is handled.
     */
    private String message = "";
    /**
     * Parsed from the "balance" intent extra, so the caller must pass a numeric string. Its sign
     * decides which path tv_sign_out takes.
     */
    private double balance;

    private Typeface iconfont;
    private MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);

        //创建数据库
        db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);

        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        //页面各控件
        tv_back = (TextView)findViewById(R.id.tv_back);
        tv_change_password = (TextView)findViewById(R.id.tv_change_password);
        tv_sign_out = (TextView)findViewById(R.id.tv_sign_out);
        tv_mobile = (TextView)findViewById(R.id.tv_mobile);
        btn_sign_out = (Button)findViewById(R.id.btn_sign_out);

        //myApplication
        myApplication = (MyApplication)getApplication();

        //标题栏
        tv_back.setTypeface(iconfont);

        //显示手机号
        tv_mobile.setText(myApplication.mobile);

        //监听
        tv_back.setOnClickListener(this);
        tv_change_password.setOnClickListener(this);
        tv_sign_out.setOnClickListener(this);
        btn_sign_out.setOnClickListener(this);

        //获取余额
        balance = Double.valueOf(getIntent().getStringExtra("balance"));
    }

    @Override
    public void onClick(View v){

        switch(v.getId()){

            case R.id.btn_sign_out:

                exit();

                break;

            case R.id.tv_change_password:

                Intent intent = new Intent();

                intent.setClass(AccountSecurityActivity.this, ChangePasswordActivity.class);

                startActivity(intent);

                break;

            case R.id.tv_sign_out:

                // A zero balance asks for confirmation and then cancels. A positive balance opens
                // RefundInfoActivity and passes the balance back as a string, for example 12.5
                // becomes "12.5". A negative balance only shows a toast asking the user to
                // recharge first.
                if(balance == 0){

                    cancellation_alert();
                }else if(balance > 0){

                    Intent intent_sign_out = new Intent();

                    intent_sign_out.setClass(AccountSecurityActivity.this, RefundInfoActivity.class);

                    intent_sign_out.putExtra("balance", String.valueOf(balance));

                    startActivity(intent_sign_out);
                }else if(balance < 0){

                    Toast.makeText(AccountSecurityActivity.this, "当前账户已欠费，请先充值后再注销", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.tv_back:

                finish();

                break;
        }
    }

    /**
     * Confirmation dialog: only the positive button starts logout, and the negative one just
     * dismisses.
     */
    public void exit(){

        new AlertIosDialog(AccountSecurityActivity.this).builder(R.style.AlertDialogStyle)
                .setTitle("是否退出登录？")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View i) {

                        logout();
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View i) {

                    }
                })
                .show();
    }

    /**
     * Same dialog pattern for cancellation, reached only when the balance is exactly zero.
     */
    public void cancellation_alert(){

        new AlertIosDialog(AccountSecurityActivity.this).builder(R.style.AlertDialogStyle)
                .setTitle("是否注销账户？")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View i) {

                        cancellation();
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View i) {

                    }
                })
                .show();
    }
/*******************************************注销方法*******************************************/
    /**
     * 注销方法
     */
    private void cancellation() {

        // Uses a blocking execute call, so the work runs on a background thread and reaches the UI
        // only through mHandler.
        new Thread() {
            @Override
            public void run() {

                //Okhttp的使用方式
                OkHttpClient client = new OkHttpClient();
                Request request = null;
                FormBody formBody = null;
                formBody = new FormBody.Builder()
                        .add("channel", "")
                        .add("account", "")
                        .build();

                // Sends the form with the session cookie from the application object, so the
                // request applies to the logged-in account.
                request = new Request.Builder().url("https://api.service.example/i/unsubscribe")
                        .post(formBody)
                        .addHeader("cookie", myApplication.cookie)
                        .build();

                try {
                    //通过client.newCall(request).execute()获取返回数据
                    String result = client.newCall(request).execute().body().string();
                    JSONObject jarray = new JSONObject(result);
                    //json对象中选择两个数据
                    String status = jarray.getString("status");
                    message = jarray.getString("msg");

                    // Only the literal string "true" in status counts as success (code 1). Any
                    // other value posts code 2, which lets the handler inspect msg.
                    if("true".equals(status)){
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }else {
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }
/*******************************************登出方法*******************************************/
    /**
     * 登出方法
     */
    private void logout() {

        new Thread() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();
                // A GET that carries only the session cookie. Success posts code 4 rather than 1,
                // so the handler clears the session and moves to login.
                Request request = new Request.Builder().url("https://api.service.example/logout")
                        .addHeader("cookie",myApplication.cookie).build();

                try {
                    //通过client.newCall(request).execute()获取返回数据
                    String result = client.newCall(request).execute().body().string();
                    JSONObject jarray = new JSONObject(result);
                    //json对象中选择两个数据
                    String status = jarray.getString("status");
                    message = jarray.getString("msg");
                    if("true".equals(status)){
                        //若成功，提交sql语句,并跳出登录
                        Message msg = new Message();
                        msg.what = 4;
                        mHandler.sendMessage(msg);
                    }else {
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /*******************************************Handler数据写入*******************************************/
    /**
     * Handler数据处理
     */
    private Handler mHandler = new Handler() {
        // Handles the codes posted by the two worker threads: 1 is cancellation success, 2 is a
        // refusal by the server, 3 is a request or parse failure, and 4 is logout success.
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    // Cancellation success only shows a toast; the stored session and the current
                    // screen are left as they are.
                    Toast.makeText(AccountSecurityActivity.this, "注销成功", Toast.LENGTH_SHORT).show();

                    break;
                case 2:

                    // If msg equals any of the four error strings from resources, the session is
                    // treated as expired and handled like a logout. Any other msg is shown as it
                    // stands.
                    if(getResources().getString(R.string.error1).equals(message) || getResources().getString(R.string.error2).equals(message)
                            || getResources().getString(R.string.error3).equals(message)|| getResources().getString(R.string.error4).equals(message)){

                        Toast.makeText(AccountSecurityActivity.this, "登录失效,请重新登录", Toast.LENGTH_SHORT).show();

                        //登录失效，清除cookie并跳转登录
                        db.execSQL("delete from cookie");

                        Intent intent = new Intent(AccountSecurityActivity.this, LoginActivity.class);

                        // NEW_TASK combined with CLEAR_TASK removes this activity and everything
                        // below it, so pressing back from login cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else {

                        Toast.makeText(AccountSecurityActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 3:

                    Toast.makeText(AccountSecurityActivity.this, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();

                    break;
                case 4:

                    //若成功，提交sql语句,并跳出登录
                    db.execSQL("delete from cookie");

                    // The cookie rows are deleted just above, so the stored session is already
                    // gone when the login screen opens.
                    Intent intent = new Intent(AccountSecurityActivity.this, LoginActivity.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    break;
            }
        }
    };
}
