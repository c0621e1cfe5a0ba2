/*
 * Logs a user in by phone number and password, and also leads to registration or password
 * recovery. On start it reads a stored session cookie from the local SQLite table "cookie", and
 * any non-empty value sends the user straight to ParkingActivity. Tapping login posts the
 * credentials and the application's cid on a background thread. The session cookie from the reply
 * is saved into that table and MyApplication, and the outcome goes to mHandler as code 1, 2 or 3,
 * which shows a toast and, on success, opens ParkingActivity. A keyboard listener hides the bottom
 * bar or shifts the content up while the soft keyboard is open.
 */
package com.talvavex.sypusers.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.KeyBoardHelper;
import com.talvavex.sypusers.support.MyApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private Typeface iconfont;
    private EditText ed_account, ed_password;
    private Button btn_forget_password, btn_register, btn_login;
    private MyApplication myApplication;
    private SQLiteDatabase db;
    /**
     * password and phone are read from the fields on the UI thread just before login() and then
     * read by the worker thread. message is written by the worker and shown by the handler for
     * code 2. cookie holds the stored or newly received session value.
     */
    private String password, cookie, message, phone;

    private View layoutContent;
    private View layoutBottom;

    private LinearLayout layout_content;

    private KeyBoardHelper boardHelper;
    /**
     * Height of the bottom layout in pixels. It stays 0 until the runnable posted in onCreate runs
     * after the first layout pass.
     */
    private int bottomHeight;
    /**
     * Created in login() and dismissed by every handler branch, so the handler relies on login()
     * having run before any message arrives.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制竖屏显示

        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        ed_account = findViewById(R.id.ed_account);
        ed_password = findViewById(R.id.ed_password);
        // layoutContent and layout_content are the same view, R.id.layout_content. The keyboard
        // listener moves one reference and the touch listener is set on the other.
        layoutContent = findViewById(R.id.layout_content);
        layoutBottom = findViewById(R.id.layout_bottom);
        layout_content = findViewById(R.id.layout_content);

        btn_forget_password = findViewById(R.id.btn_forget_password);
        btn_register = findViewById(R.id.btn_register);
        btn_login = findViewById(R.id.btn_login);

        myApplication = (MyApplication) getApplication();
        btn_forget_password.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        btn_login.setOnClickListener(this);

        boardHelper = new KeyBoardHelper(this);
        boardHelper.onCreate();
        boardHelper.setOnKeyBoardStatusChangeListener(onKeyBoardStatusChangeListener);

        // Posting defers the read until the view has been measured; calling getHeight() directly
        // here in onCreate would give 0.
        layoutBottom.post(new Runnable() {
            @Override
            public void run() {
                /*获取底部布局的高度*/
                bottomHeight = layoutBottom.getHeight();
            }
        });

        // Touching the content area dismisses the soft keyboard, and the result of
        // hideSoftInputFromWindow is returned as the touch-consumed flag.
        layout_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        LoginActivity.this.getCurrentFocus().getWindowToken(), 0
                );
            }
        });
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * messages run on the main thread. The worker in login() uses it to reach the UI: 1 is
     * success, 2 is a rejection carrying the server's msg, and 3 is a failed request or parse.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) dialog.dismiss();
                    // Stores today's date in yyyy-MM-dd form under key updateDay in the "title"
                    // preferences before leaving.
                    String time = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
                    WriteSharedPreferences("updateDay", time);
                    Intent intent = new Intent();

                    intent.setClass(LoginActivity.this, ParkingActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so pressing back in
                    // ParkingActivity does not return here.
                    finish();
                    break;
                case 2:
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) dialog.dismiss();
                    break;
                case 3:
                    Toast.makeText(LoginActivity.this, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        //数据库对象
        db = LoginActivity.this.openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
        // Only the first row is read, so the table is treated as holding a single session row.
        Cursor cursor = db.rawQuery("SELECT * FROM cookie", null);
        if (cursor.moveToNext()) {
            cookie = cursor.getString(cursor.getColumnIndex("cookie"));
            myApplication.cookie = cookie;
        }
        cursor.close();
        // The empty-string test is false for null, and the null test then catches that case. Any
        // non-empty stored cookie skips the login screen without contacting the server.
        if (!"".equals(cookie) && cookie != null) {
            Intent intent = new Intent();
            intent.setClass(this, ParkingActivity.class);
            startActivity(intent);
            finish();
        }
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                //注册
                Intent intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_forget_password:
                //忘记密码
                Intent intent1 = new Intent();
                intent1.setClass(this, FrogotPasswordActivity.class);
                startActivity(intent1);
                break;
            case R.id.btn_login:
                //登录
                phone = ed_account.getText().toString();
                password = ed_password.getText().toString();
                login();
                break;
        }
    }

    /**
     * Shows a modal progress dialog, then runs the request on a new thread because OkHttp's
     * execute() blocks until the reply arrives.
     */
    private void login() {
        dialog = ProgressDialog.show(LoginActivity.this, null, "正在登入...");
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                RequestBody requestBody = new FormBody.Builder()
                        .add("mobile", phone)
                        .add("password", password)
                        .add("cid", myApplication.cid)
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.parking-service.example/login")
                        .post(requestBody)
                        .build();
                try {
                    // Network failure, a non-JSON body, or a missing status or msg key all throw
                    // into the catch below and produce code 3.
                    Response response = client.newCall(request).execute();
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    // status is compared as the string "true". getString also turns a JSON boolean
                    // true into "true", so either form counts as success.
                    if ("true".equals(status)) {
                        List<String> cookies = response.headers("Set-Cookie");
                        // Takes the second Set-Cookie header and keeps only the part before the
                        // first ";". For example, "SID=abc; Path=/" becomes "SID=abc" and the
                        // attributes are dropped.
                        String session = cookies.get(1);
                        String cookie1[] = session.split(";");
                        cookie = cookie1[0];
                        // If a row exists, its cookie, username and first columns are updated in
                        // place; each update statement affects every row. Otherwise one row is
                        // inserted with first and isFirst set to "false" and the app version.
                        Cursor cursor = db.rawQuery("SELECT * FROM cookie", null);
                        if (cursor.moveToNext()) {
                            db.execSQL("update cookie set cookie=?", new Object[]{cookie});
                            db.execSQL("update cookie set username=?", new Object[]{phone}); //账号
                            db.execSQL("update cookie set first=?", new Object[]{"true"}); //是否第一次登陆
                            myApplication.cookie = cookie;
                        } else {
                            db.execSQL("insert into cookie(cookie,first,username,version,isFirst) values(?,?,?,?,?)", new Object[]{cookie, "false", phone, myApplication.version, "false"});
                            myApplication.cookie = cookie;
                        }
                        cursor.close();
                        // Sending a message to mHandler is how this worker hands its result back
                        // to the UI thread.
                        Message m = new Message();
                        m.what = 1;
                        mHandler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = 2;
                        mHandler.sendMessage(m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message m = new Message();
                    m.what = 3;
                    mHandler.sendMessage(m);
                }
            }
        }.start();
    }

    /**
     * 键盘状态改变的监听
     */
    private KeyBoardHelper.OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener = new KeyBoardHelper.OnKeyBoardStatusChangeListener() {
        // Receives the keyboard height. If the bottom bar is taller, the bar is hidden. Otherwise
        // the content's top margin becomes bottomHeight minus the keyboard height, a negative
        // value: 200 - 700 = -500 pulls the content up by 500 pixels.
        public void OnKeyBoardPop(int keyBoardheight) {
            if (bottomHeight > keyBoardheight) {
                layoutBottom.setVisibility(View.GONE);
            } else {
                int recordHeight = bottomHeight - keyBoardheight;
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutContent.getLayoutParams();
                mlp.topMargin = recordHeight;
                layoutContent.setLayoutParams(mlp);
            }
        }

        // Undoes both effects of OnKeyBoardPop. Visibility and margin are each set only when they
        // differ, which avoids needless layout requests.
        public void OnKeyBoardClose(int oldKeyBoardheight) {
            if (layoutBottom.getVisibility() != View.VISIBLE) {
                layoutBottom.setVisibility(View.VISIBLE);
            }
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutContent.getLayoutParams();
            if (mlp.topMargin != 0) {
                mlp.topMargin = 0;
                layoutContent.setLayoutParams(mlp);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the keyboard helper, matching the boardHelper.onCreate() call made in onCreate.
        boardHelper.onDestory();
    }

    private void WriteSharedPreferences(String key, String value) {
        SharedPreferences sp = this.getSharedPreferences("title", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit() writes synchronously and returns once the value is stored.
        editor.commit();
    }

    /**
     * Returns the SHA-1 fingerprint of the app's first signing certificate as uppercase hex byte
     * pairs joined by colons. Returns null if the package or the algorithm is not found.
     */
    public static String sHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                // Masking with 0xFF maps a negative byte into 0..255. A value below 16 yields a
                // single digit and gets a leading "0", so 0x0A becomes "0A".
                String appendString = Integer.toHexString(0xFF & publicKey[i]).toUpperCase(Locale.US);
                if (appendString.length() == 1) hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            // Drops the trailing colon left by the loop. A 20-byte digest gives 20 pairs and 19
            // colons, 59 characters in all.
            return result.substring(0, result.length() - 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
