/*
 * Shows a recharge screen: it loads the user's balance and four preset top-up amounts from the
 * backend, lets the user pick one amount and one payment method, then requests a payment order and
 * hands it to the Alipay or WeChat SDK. Every network call runs on its own background thread,
 * stores its parsed result in an activity field and posts a numbered Message to mHandler. mHandler
 * reads those fields and updates the views on the main thread. A 9000 Alipay result and any
 * ACTION_UPDATEUI broadcast both call userInfo() again, so the balance is reloaded. The session
 * cookie held by the application object is sent as a header on every request.
 */
package com.talvavex.sypusers.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.PayResult;
import com.talvavex.sypusers.model.RechargeConfig;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Acts as its own click and checked-change listener, so onClick and onCheckedChanged both dispatch
 * on the view id.
 */
public class QuickRechargeActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Message code for Alipay results; 10 keeps it apart from the codes 1 to 6 that the request
     * threads post, so one handler can tell them apart.
     */
    private static final int SDK_PAY_FLAG = 10;
    private TextView tv_back;
    private SQLiteDatabase db;
    private Typeface iconfont;
    private TextView tv_balance;
    private Button btn_quick_recharge;
    /**
     * Written by the userInfo thread before it posts code 1; the handler reads it only after that
     * message arrives.
     */
    private String balance;
    /**
     * Overwritten by every request thread with the response msg, and by handler case 2 with the
     * text carried in msg.obj.
     */
    private String message;
    private TextView tv_30;
    private TextView tv_100;
    private TextView tv_300;
    private TextView tv_500;
    /**
     * Text of the last tapped amount tile; it is copied into tv_money, and the recharge button
     * reads tv_money rather than this field.
     */
    private String money;
    private TextView tv_money;
    /**
     * Set from tv_money on each recharge tap and sent as the amount form field; an empty value
     * stops the request.
     */
    private String amount = "";
    /**
     * Alipay order string from the recharge response; handler case 4 copies it before starting the
     * payment thread.
     */
    private String data;
    /**
     * Form value sent with the recharge request: 1 for Alipay, 2 for WeChat.
     */
    private String pay_way;
    private CheckBox cb_alipay;
    private CheckBox cb_weChat;
    /**
     * Any broadcast with this action makes UpdateUIBroadcastReceiver reload the balance while this
     * activity is registered.
     */
    public static final String ACTION_UPDATEUI = "action.updateUI";
    UpdateUIBroadcastReceiver broadcastReceiver;
    private TextView tv_100_coupon;
    private MyApplication myApplication;
    private LinearLayout layout_100;
    private TextView tv_300_coupon;
    private TextView tv_500_coupon;
    private TextView tv_30_coupon;
    private LinearLayout layout_30;
    private LinearLayout layout_300;
    private LinearLayout layout_500;
    /**
     * Filled from the data object of the recharge response in rechargeWX and read by handler case
     * 5 to build the PayReq.
     */
    private String appid;
    private String partnerid;
    private String prepayid;
    private String packageValue;
    private String noncestr;
    private String timestamp;
    private String sign;
    /**
     * Recharge presets in server order; handler case 6 maps entries 0 to 3 onto the 30, 100, 300
     * and 500 tiles, so it needs at least four entries. The config thread replaces this reference
     * with the list Gson builds.
     */
    private List<RechargeConfig> list = new ArrayList<RechargeConfig>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_recharge);
        // Local database whose cookie table is emptied when the server reports an invalid session.
        db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        tv_back = findViewById(R.id.tv_back);
        tv_balance = findViewById(R.id.tv_balance);
        btn_quick_recharge = findViewById(R.id.btn_quick_recharge);
        tv_30 = findViewById(R.id.tv_30);
        tv_100 = findViewById(R.id.tv_100);
        tv_300 = findViewById(R.id.tv_300);
        tv_500 = findViewById(R.id.tv_500);
        tv_money = findViewById(R.id.tv_money);
        cb_alipay = findViewById(R.id.cb_alipay);
        cb_weChat = findViewById(R.id.cb_weChat);
        layout_100 = findViewById(R.id.layout_100);
        tv_100_coupon = findViewById(R.id.tv_100_coupon);
        myApplication = (MyApplication) getApplication();
        layout_300 = findViewById(R.id.layout_300);
        tv_300_coupon = findViewById(R.id.tv_300_coupon);
        layout_500 = findViewById(R.id.layout_500);
        tv_500_coupon = findViewById(R.id.tv_500_coupon);
        layout_30 = findViewById(R.id.layout_30);
        tv_30_coupon = findViewById(R.id.tv_30_coupon);

        tv_back.setTypeface(iconfont);


        tv_back.setOnClickListener(this);
        btn_quick_recharge.setOnClickListener(this);
        layout_30.setOnClickListener(this);
        layout_100.setOnClickListener(this);
        layout_300.setOnClickListener(this);
        layout_500.setOnClickListener(this);
        cb_alipay.setOnCheckedChangeListener(this);
        cb_weChat.setOnCheckedChangeListener(this);
        // Both loads start at once on separate threads; their results can arrive in either order,
        // and each handler case touches only its own views.
        userInfo();
        showConfig();
        // Registered here and unregistered in onDestroy, so the receiver is active for the life of
        // the activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATEUI);
        broadcastReceiver = new UpdateUIBroadcastReceiver();
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there,
     * and every view update from the request threads passes through here. Codes: 1 balance, 2
     * server error text in obj, 3 request or parse failure, 4 start Alipay, 5 start WeChat, 6 show
     * presets, SDK_PAY_FLAG Alipay result.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //显示余额
                case 1:
                    // Shows the balance exactly as the server sent it after the currency sign, for
                    // example 12.50 becomes ¥12.50.
                    tv_balance.setText("¥" + balance);
                    break;
                //错误信息
                case 2:
                    message = (String) msg.obj;
                    // A msg equal to any of the four error strings means the session is no longer
                    // valid. The stored cookie rows are then deleted and login is started. Any
                    // other text is only shown as a toast.
                    if (getResources().getString(R.string.error1).equals(message) ||
                            getResources().getString(R.string.error2).equals(message) ||
                            getResources().getString(R.string.error3).equals(message) ||
                            getResources().getString(R.string.error4).equals(message)) {
                        Toast.makeText(QuickRechargeActivity.this, "登录失效,请重新登录", Toast.LENGTH_SHORT).show();
                        db.execSQL("delete from cookie");
                        // NEW_TASK with CLEAR_TASK removes this activity and the rest of the back
                        // stack, so back cannot return to a screen without a session.
                        startActivity(new Intent(QuickRechargeActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    } else {
                        Toast.makeText(QuickRechargeActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                    break;
                //网络异常
                case 3:
                    Toast.makeText(QuickRechargeActivity.this, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
                    break;
                //充值
                case 4:
                    // Copies the order string at this moment, so a later recharge response that
                    // overwrites data cannot change what this payment sends.
                    final String orderInfo = data;
                    final Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay flow ends, so it runs on a new thread
                            // instead of the main thread.
                            PayTask alipay = new PayTask(QuickRechargeActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Log.i("msp", result.toString());

                            // The result map travels back to this handler as SDK_PAY_FLAG, because
                            // the views can only be updated on the main thread.
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                //微信充值
                case 5:
                    // Registers APP_ID with the WeChat SDK, then fills the PayReq from the fields
                    // set by rechargeWX. sendReq hands the request to the WeChat app, and this
                    // handler has no case for its outcome.
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(QuickRechargeActivity.this, APP_ID);

                    // 将该app注册到微信
                    msgApi.registerApp(APP_ID);

                    if (msgApi != null) {
                        PayReq payReq = new PayReq();
                        payReq.appId = APP_ID;
                        payReq.partnerId = partnerid;
                        payReq.prepayId = prepayid;
                        payReq.packageValue = packageValue;
                        payReq.nonceStr = noncestr;
                        payReq.timeStamp = timestamp;
                        payReq.sign = sign;
                        msgApi.sendReq(payReq);
                    }
                    break;
                //充值配置
                case 6:
                    // Each tile shows its preset money text. An empty give string hides the coupon
                    // label; otherwise the label is made visible and shows that text. For example,
                    // an entry with money 100 and give "" shows 100 and no coupon.
                    tv_30.setText(list.get(0).money);
                    if ("".equals(list.get(0).give)) {
                        tv_30_coupon.setVisibility(View.GONE);
                    } else {
                        tv_30_coupon.setVisibility(View.VISIBLE);
                        tv_30_coupon.setText(list.get(0).give);
                    }

                    tv_100.setText(list.get(1).money);
                    if ("".equals(list.get(1).give)) {
                        tv_100_coupon.setVisibility(View.GONE);
                    } else {
                        tv_100_coupon.setVisibility(View.VISIBLE);
                        tv_100_coupon.setText(list.get(1).give);
                    }

                    tv_300.setText(list.get(2).money);
                    if ("".equals(list.get(2).give)) {
                        tv_300_coupon.setVisibility(View.GONE);
                    } else {
                        tv_300_coupon.setVisibility(View.VISIBLE);
                        tv_300_coupon.setText(list.get(2).give);
                    }

                    tv_500.setText(list.get(3).money);
                    if ("".equals(list.get(3).give)) {
                        tv_500_coupon.setVisibility(View.GONE);
                    } else {
                        tv_500_coupon.setVisibility(View.VISIBLE);
                        tv_500_coupon.setText(list.get(3).give);
                    }

                    break;
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    // A status of exactly 9000 reloads the balance and shows success; any other
                    // status shows failure and leaves the balance as it was.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        userInfo();
                        Toast.makeText(QuickRechargeActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(QuickRechargeActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.tv_back:
                finish();
                break;
            //30-充值
            case R.id.layout_30:
                // resetImg first returns all four tiles to their unselected look, so only one tile
                // is highlighted at a time. The outer tiles use rounded pressed drawables, while
                // the middle two use a flat colour.
                resetImg();
                layout_30.setBackground(getResources().getDrawable(R.drawable.money_round_left_pressed));
                tv_30.setTextColor(Color.WHITE);
                tv_30_coupon.setTextColor(Color.WHITE);
                // The amount is the tile's current text, which handler case 6 set from the server
                // config, so the amount sent follows the server presets rather than the tile ids.
                money = tv_30.getText().toString();
                tv_money.setText(money);
                break;
            //100-充值
            case R.id.layout_100:
                resetImg();
                layout_100.setBackgroundColor(getResources().getColor(R.color.main_color));
                tv_100.setTextColor(Color.WHITE);
                tv_100_coupon.setTextColor(Color.WHITE);
                money = tv_100.getText().toString();
                tv_money.setText(money);
                break;
            //300-充值
            case R.id.layout_300:
                resetImg();
                layout_300.setBackgroundColor(getResources().getColor(R.color.main_color));
                tv_300.setTextColor(Color.WHITE);
                tv_300_coupon.setTextColor(Color.WHITE);
                money = tv_300.getText().toString();
                tv_money.setText(money);
                break;
            //500-充值
            case R.id.layout_500:
                resetImg();
                layout_500.setBackground(getResources().getDrawable(R.drawable.money_round_right_pressed));
                tv_500.setTextColor(Color.WHITE);
                tv_500_coupon.setTextColor(Color.WHITE);
                money = tv_500.getText().toString();
                tv_money.setText(money);
                break;
            //立即充值
            case R.id.btn_quick_recharge:
                // Alipay is checked first. If neither box is checked, the tap does nothing.
                if (cb_alipay.isChecked()) {
                    pay_way = "1";
                    amount = tv_money.getText().toString();
                    // An empty tv_money means no tile has been chosen, so no request is sent.
                    if ("".equals(amount)) {
                        Toast.makeText(QuickRechargeActivity.this, "请选择充值金额", Toast.LENGTH_SHORT).show();
                    } else {
                        //充值
                        recharge();
                    }
                } else if (cb_weChat.isChecked()) {
                    // WeChat is used only when its app is found, and that check runs before
                    // pay_way and amount are set.
                    if (isWeChatAppInstalled(this)) {
                        pay_way = "2";
                        amount = tv_money.getText().toString();
                        if ("".equals(amount)) {
                            Toast.makeText(QuickRechargeActivity.this, "请选择充值金额", Toast.LENGTH_SHORT).show();
                        } else {
                            //充值
                            rechargeWX();
                        }
                    } else {
                        Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    //充值配置显示
    private void showConfig() {
        // Fetches the preset amounts. On success it stores them in list and posts code 6; on a
        // false status it posts the server msg as code 2; on any exception it posts code 3.
        new Thread() {
            @Override
            public void run() {
                String url = "https://api.backend.example/recharge/config";
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("cookie", myApplication.cookie)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    // A network error, a missing body, invalid JSON or a missing status or msg key
                    // throws here or below and ends in the catch, which posts code 3.
                    String string = response.body().string();
                    JSONObject jsonObject = new JSONObject(string);
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    // status is compared as the text true; any other value posts the server msg as
                    // code 2.
                    if ("true".equals(status)) {
                        String data = jsonObject.getString("data");
                        // The old list is cleared and then replaced by a new Gson-built list.
                        // Handler case 6 reads the field only after the message arrives.
                        list.clear();
                        Gson gson = new Gson();
                        list = gson.fromJson(data, new TypeToken<List<RechargeConfig>>() {
                        }.getType());

                        Message msg = new Message();
                        msg.what = 6;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = jsonObject.getString("msg");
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

    //显示余额
    private void userInfo() {
        // Fetches the account and posts code 1 after storing data.balance. It is called at start,
        // after a 9000 Alipay result and on each ACTION_UPDATEUI broadcast, and each call starts a
        // fresh thread and OkHttpClient.
        new Thread() {
            @Override
            public void run() {
                String url = "https://api.backend.example/i/userinfo";
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        //添加头部cookie
                        .addHeader("cookie", myApplication.cookie)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    String string = response.body().string();
                    JSONObject jsonObject = new JSONObject(string);
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    if ("true".equals(status)) {
                        // data must be a JSON object with a balance key; if it is not,
                        // getJSONObject or getString throws and code 3 is posted instead.
                        JSONObject data = jsonObject.getJSONObject("data");
                        balance = data.getString("balance");
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = jsonObject.getString("msg");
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


    //重置背景图片
    private void resetImg() {
        // Restores gray amount text, default backgrounds and coupon colours on all four tiles; the
        // drawables set after the white colours are the backgrounds that show.
        tv_30.setTextColor(getResources().getColor(R.color.text_gray));
        tv_100.setTextColor(getResources().getColor(R.color.text_gray));
        tv_300.setTextColor(getResources().getColor(R.color.text_gray));
        tv_500.setTextColor(getResources().getColor(R.color.text_gray));
        layout_30.setBackgroundColor(Color.WHITE);
        layout_100.setBackgroundColor(Color.WHITE);
        layout_300.setBackgroundColor(Color.WHITE);
        layout_500.setBackgroundColor(Color.WHITE);
        layout_30.setBackground(getResources().getDrawable(R.drawable.money_round_left));
        layout_100.setBackground(getResources().getDrawable(R.drawable.money_everyborder));
        layout_300.setBackground(getResources().getDrawable(R.drawable.money_everyborder));
        layout_500.setBackground(getResources().getDrawable(R.drawable.money_round_right));
        tv_30_coupon.setTextColor(getResources().getColor(R.color.sign_out));
        tv_100_coupon.setTextColor(getResources().getColor(R.color.sign_out));
        tv_300_coupon.setTextColor(getResources().getColor(R.color.sign_out));
        tv_500_coupon.setTextColor(getResources().getColor(R.color.sign_out));

    }


    //选择支付方式
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Makes the two checkboxes act like radio buttons. The checked box becomes unclickable, so
        // tapping it again cannot clear it, and the other box becomes clickable and is unchecked.
        // For example, checking WeChat while Alipay is checked unchecks Alipay; that calls back
        // here with isChecked false, which changes nothing more.
        switch (buttonView.getId()) {
            case R.id.cb_alipay:
                if (isChecked) {
                    cb_alipay.setClickable(false);
                    cb_weChat.setClickable(true);
                    cb_weChat.setChecked(false);
                }
                break;
            case R.id.cb_weChat:
                if (isChecked) {
                    cb_alipay.setClickable(true);
                    cb_weChat.setClickable(false);
                    cb_alipay.setChecked(false);
                }
                break;
            default:
                break;
        }
    }


    //充值
    private void recharge() {
        // Posts amount and pay_way to the recharge endpoint. On success, data is read as a plain
        // string holding the Alipay order info, and code 4 starts the payment. The fields are read
        // when the thread runs, after onClick has set them.
        new Thread() {
            @Override
            public void run() {
                String url = "https://api.backend.example/recharge";
                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder()
                        .add("amount", amount)
                        .add("pay_way", pay_way)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("cookie", myApplication.cookie)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    String string = response.body().string();
                    JSONObject jsonObject = new JSONObject(string);
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    if ("true".equals(status)) {
                        // Stored before code 4 is posted, so handler case 4 finds the new order
                        // string.
                        data = jsonObject.getString("data");

                        Message msg = new Message();
                        msg.what = 4;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = jsonObject.getString("msg");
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


    //微信充值
    private void rechargeWX() {
        // Sends the same request as recharge, but data is parsed as an object whose seven keys are
        // copied into the WeChat fields before code 5 is posted. A missing key throws and ends in
        // code 3 instead.
        new Thread() {
            @Override
            public void run() {
                String url = "https://api.backend.example/recharge";
                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder()
                        .add("amount", amount)
                        .add("pay_way", pay_way)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("cookie", myApplication.cookie)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    String string = response.body().string();
                    JSONObject jsonObject = new JSONObject(string);
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    if ("true".equals(status)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        appid = data.getString("appid");
                        partnerid = data.getString("partnerid");
                        prepayid = data.getString("prepayid");
                        // The response key is package, which is a reserved word in Java, so the
                        // value is kept in packageValue.
                        packageValue = data.getString("package");
                        noncestr = data.getString("noncestr");
                        timestamp = data.getString("timestamp");
                        sign = data.getString("sign");

                        // All seven fields are written before sendMessage, so handler case 5 sees
                        // the full set from this response.
                        Message msg = new Message();
                        msg.what = 5;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = jsonObject.getString("msg");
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

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate, so the receiver is not left registered
        // after the activity is gone.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * 收到广播后刷新余额
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {
        /**
         * Ignores the intent's extras; any matching broadcast only starts a new balance request.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            userInfo();
        }
    }

    /**
     * App id passed to the WeChat SDK for the install check and for registering and paying in
     * handler case 5.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Static SDK handle, replaced on every install check.
     */
    private static IWXAPI api;

    //判断微信是否安装
    public static boolean isWeChatAppInstalled(Context context) {
        // Asks the SDK first. If the SDK reports the app missing, falls back to scanning the
        // installed packages for the WeChat package name, compared without regard to case. Returns
        // true on the first match, and false when neither check finds it or the package list is
        // null.
        api = WXAPIFactory.createWXAPI(context, APP_ID);
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled();
        if (!sIsWXAppInstalledAndSupported) {
            // 在所有已安装程序的包信息中查找微信
            List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName;
                    if (pn.equalsIgnoreCase("com.tencent.mm")) {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        // Reached only when the SDK check failed and no installed package name matched.
        return false;
    }

}
