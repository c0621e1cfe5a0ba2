/*
 * Lets the user pick one of their parking cards, choose a term of 1, 3, 6 or 12 months, and pay
 * for it by Alipay or WeChat. Loading the cards and creating a recharge order each run OkHttp on a
 * plain background thread, sending the session cookie held by MyApplication. Each thread reports
 * back to mHandler with a code in Message.what: 1 for the card list, 2 for a failure the server
 * reports, 3 for an exception, 4 for an Alipay order, 5 for WeChat parameters, and SDK_PAY_FLAG
 * for the Alipay result. The chosen card, term and payment fields are shared by the click
 * handlers, the worker threads and the handler. The card list reloads when the view is created,
 * when the fragment enters again, on an ACTION_UPDATEUI broadcast, and after a successful Alipay
 * payment.
 */
package com.talvavex.sypusers.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.LoginActivity;
import com.talvavex.sypusers.model.PayResult;
import com.talvavex.sypusers.model.RechargePayment;
import com.talvavex.sypusers.support.DensityUtil;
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

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles its own clicks and checkbox changes, so one onClick and one onCheckedChanged serve every
 * term button, the pay button and both payment boxes.
 */
public class RechargePaymentFragment extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

    private ListView lv_show;
    private TextView tv_one_month;
    private TextView tv_three_month;
    private TextView tv_six_month;
    private TextView tv_one_year;
    private CheckBox cb_alipay;
    private CheckBox cb_weChat;
    private Button btn_recharge_payment;
    private LinearLayout layout_no_card;
    private LinearLayout layout_have_card;

    /**
     * Index of the row the user last tapped, or -1 before any tap; the adapter reads it to decide
     * which radio button to draw as checked.
     */
    public int selectPosition = -1;
    /**
     * Opened in onCreateView and closed in onDestroyView. It is only used to wipe the cookie table
     * when the session is rejected.
     */
    private SQLiteDatabase db;
    /**
     * Replaced as a whole by each card load in handler case 1; row clicks index into whichever
     * list is current.
     */
    private List<RechargePayment> list = new ArrayList<>();
    /**
     * Last "msg" text from the server. Worker threads write it and handler case 2 reads it, so it
     * must be set before code 2 is sent.
     */
    private String message = "";
    /**
     * Starts true, so the entering animation right after onCreateView does not load again when
     * that method has already called showPark. onPause or any other animation clears it, so the
     * next entering animation reloads.
     */
    private boolean isGetData = true;
    private RechargePaymentAdapter adapter;
    private MyApplication myApplication;
    /**
     * 0 means no term is chosen yet; the pay button refuses to start a payment while it is 0.
     */
    private int monthOption = 0;//1为一个月，2为3个月，3为6个月，4为12个月
    /**
     * Empty until a card is chosen by a row tap or picked automatically when the user has exactly
     * one card; the pay button checks for empty.
     */
    private String card_sn = "";
    private String months = "";
    /**
     * Whole-number price sent to the server, built as the monthly price times the month count,
     * e.g. "150" × 3 gives "450".
     */
    private String amount = "";
    /**
     * "1" for Alipay and "2" for WeChat, posted with the recharge form.
     */
    private String pay_way = "";
    /**
     * Monthly price as the server sends it; it is parsed with Integer.valueOf each time a total or
     * a label is computed.
     */
    private String card_month_amount = "";
    /**
     * Handler code for the Alipay result map; it is kept apart from codes 1 to 5.
     */
    private static final int SDK_PAY_FLAG = 10;//支付宝标记
    /**
     * Alipay order string from the recharge reply. rechargeZFB sets it before sending code 4, and
     * case 4 passes it to PayTask.
     */
    private String data = "";
    /**
     * Fields below are filled from the WeChat recharge reply before code 5 is sent; case 5 copies
     * them into a PayReq.
     */
    private String appid;
    private String partnerid;
    private String prepayid;
    private String packageValue;
    private String noncestr;
    private String timestamp;
    private String sign;
    /**
     * Used for the install check, for registering the app with the WeChat API, and as the appId of
     * each PayReq.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Any broadcast with this action, received while the view exists, makes the fragment load the
     * cards again.
     */
    public static final String ACTION_UPDATEUI = "action.updateUI";
    UpdateUIBroadcastReceiver broadcastReceiver;

    /**
     * Binds the views, wires the listeners, starts the first card load, and registers the refresh
     * receiver. The views are bound before showPark, so handler case 1 always finds them set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_recharge_payment,container,false);
        // Private database file on this app; onDestroyView closes it, so it is reopened on each
        // view creation.
        db = getActivity().openOrCreateDatabase("SYP.db",Context.MODE_PRIVATE,null);
        lv_show = (ListView) layout.findViewById(R.id.lv_show);
        tv_one_month = (TextView)layout.findViewById(R.id.tv_one_month);
        tv_three_month = (TextView) layout.findViewById(R.id.tv_three_month);
        tv_six_month = (TextView) layout.findViewById(R.id.tv_six_month);
        tv_one_year = (TextView) layout.findViewById(R.id.tv_one_year);
        cb_alipay = (CheckBox) layout.findViewById(R.id.cb_alipay);
        cb_weChat = (CheckBox) layout.findViewById(R.id.cb_weChat);
        btn_recharge_payment = (Button) layout.findViewById(R.id.btn_recharge_payment);
        layout_no_card = (LinearLayout) layout.findViewById(R.id.layout_no_card);
        layout_have_card = (LinearLayout) layout.findViewById(R.id.layout_have_card);
        // Source of the session cookie sent with every request.
        myApplication = (MyApplication)getActivity().getApplication();

        tv_one_month.setOnClickListener(this);
        tv_three_month.setOnClickListener(this);
        tv_six_month.setOnClickListener(this);
        tv_one_year.setOnClickListener(this);
        btn_recharge_payment.setOnClickListener(this);
        cb_alipay.setOnCheckedChangeListener(this);
        cb_weChat.setOnCheckedChangeListener(this);
        showPark();

        //注册刷新界面的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATEUI);
        broadcastReceiver = new UpdateUIBroadcastReceiver();
        // Registered on the activity, not the fragment, so it must be unregistered in
        // onDestroyView or it would outlive the view it updates.
        getActivity().registerReceiver(broadcastReceiver,filter);
        return layout;
    }

    /**
     * Undoes what onCreateView set up: the receiver goes first so no broadcast can start a load
     * after the views are gone.
     */
    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(broadcastReceiver);
        db.close();
        super.onDestroyView();
    }

    /**
     * Reloads only on an entering animation that follows a pause or a leave. For example: create
     * (flag true) then enter (flag set to false, no reload), then pause (false) then enter again
     * (reload, flag true).
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if(enter && !isGetData){//进入Fragment，刷新数据
            isGetData = true;
            showPark();
        }else {
            isGetData = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Clears the flag so the next entering animation triggers a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        isGetData = false;
    }

    /**
     * Each term button resets all four buttons, highlights itself and records monthOption. The pay
     * button computes months and amount, then checks the payment box, the card and the term before
     * starting a payment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_one_month:
                // Resetting first leaves exactly one term button highlighted.
                resetImg();
                tv_one_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_pressed));
                tv_one_month.setTextColor(Color.WHITE);
                monthOption = 1;
                break;
            case R.id.tv_three_month:
                resetImg();
                tv_three_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_pressed));
                tv_three_month.setTextColor(Color.WHITE);
                monthOption = 2;
                break;
            case R.id.tv_six_month:
                resetImg();
                tv_six_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_pressed));
                tv_six_month.setTextColor(Color.WHITE);
                monthOption = 3;
                break;
            case R.id.tv_one_year:
                resetImg();
                tv_one_year.setBackground(getResources().getDrawable(R.drawable.buy_month_card_pressed));
                tv_one_year.setTextColor(Color.WHITE);
                monthOption = 4;
                break;
            case R.id.btn_recharge_payment:
                // 未选择月卡时没有月费，不计算金额
                if(!"".equals(card_sn)){
                    // Maps the option to a month count and a total, e.g. card_month_amount "150"
                    // with option 2 gives months "3" and amount "450". Option 0 leaves both fields
                    // as they were, but the checks below stop the payment anyway.
                    switch (monthOption){
                        case 1:
                            months = "1";
                            amount = String.valueOf(Integer.valueOf(card_month_amount) * 1);
                            break;
                        case 2:
                            months = "3";
                            amount = String.valueOf(Integer.valueOf(card_month_amount) * 3);
                            break;
                        case 3:
                            months = "6";
                            amount = String.valueOf(Integer.valueOf(card_month_amount) * 6);
                            break;
                        case 4:
                            months = "12";
                            amount = String.valueOf(Integer.valueOf(card_month_amount) * 12);
                            break;
                    }
                }
                // Alipay is checked first. When neither box is checked the button does nothing,
                // with no message.
                if(cb_alipay.isChecked()){
                    pay_way = "1";
                    if("".equals(card_sn)){
                        Toast.makeText(getContext(),"请先选择月卡",Toast.LENGTH_SHORT).show();
                    }else if(monthOption == 0){
                        Toast.makeText(getContext(),"请选择充值时间",Toast.LENGTH_SHORT).show();
                    }else {
                        rechargeZFB();
                    }
                }else if(cb_weChat.isChecked()){
                    pay_way = "2";
                    // The WeChat install check runs before the card and term checks, so without
                    // WeChat the user only sees the install message.
                    if(isWXAppInstalledAndSupported()){
                        if("".equals(card_sn)){
                            Toast.makeText(getContext(),"请先选择月卡",Toast.LENGTH_SHORT).show();
                        }else if(monthOption == 0){
                            Toast.makeText(getContext(),"请选择充值时间",Toast.LENGTH_SHORT).show();
                        }else {
                            rechargeWX();
                        }
                    }else {
                        Toast.makeText(getContext(),"请先安装微信客户端",Toast.LENGTH_SHORT).show();
                    }
                }

                break;
        }
    }

    /**
     * 微信充值
     */
    private void rechargeWX() {
        // Posts the recharge form. If status is "true", it stores the seven WeChat fields from the
        // "data" object and sends code 5; any other status sends code 2. A network error, bad JSON
        // or a missing key lands in the catch and sends code 3.
        new Thread(){
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("card_sn",card_sn)
                        .add("months",months)
                        .add("amount",amount)
                        .add("pay_way",pay_way)
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.carpark.example/card/recharge")
                        .post(formBody)
                        .addHeader("cookie", myApplication.cookie)
                        .build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    // The whole body is read into a string before parsing.
                    String s = response.body().string();
                    JSONObject jsonObject = new JSONObject(s);
                    String status = jsonObject.getString("status");
                    // Stored before the status check so that case 2 can show the server's text; a
                    // reply without "msg" throws and ends as code 3.
                    message = jsonObject.getString("msg");
                    if("true".equals(status)){
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        // All fields are written before sendMessage, so the handler sees the
                        // complete set when code 5 arrives.
                        appid = dataObj.getString("appid");
                        partnerid = dataObj.getString("partnerid");
                        prepayid = dataObj.getString("prepayid");
                        packageValue = dataObj.getString("package");
                        noncestr = dataObj.getString("noncestr");
                        timestamp = dataObj.getString("timestamp");
                        sign = dataObj.getString("sign");
                        // This local Message hides the message field within the block; the field
                        // already holds the server text.
                        Message message = new Message();
                        message.what = 5;
                        mHandler.sendMessage(message);
                    }else {
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * 支付宝充值
     */
    private void rechargeZFB() {
        // Same endpoint and form as rechargeWX, but here "data" is read as a plain string (the
        // Alipay order info) and forwarded with code 4.
        new Thread(){
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("card_sn",card_sn)
                        .add("months",months)
                        .add("amount",amount)
                        .add("pay_way",pay_way)
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.carpark.example/card/recharge")
                        .post(formBody)
                        .addHeader("cookie", myApplication.cookie)
                        .build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    String s = response.body().string();
                    JSONObject jsonObject = new JSONObject(s);
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    if("true".equals(status)){
                        // Set before code 4 is sent; case 4 reads it into a final local before it
                        // starts the payment thread.
                        data = jsonObject.getString("data");
                        Message message = new Message();
                        message.what = 4;
                        mHandler.sendMessage(message);
                    }else {
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * 显示月卡
     */
    private void showPark() {
        // Fetches the user's cards. "data" is read before status is checked; a failure reply
        // without "data" still ends in code 2.
        new Thread(){
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();
                // Empty form body: the user is identified only by the cookie header.
                FormBody formBody = new FormBody.Builder().build();
                Request request = new Request.Builder()
                        .url("https://api.carpark.example/i/card")
                        .post(formBody)
                        .addHeader("cookie",myApplication.cookie)
                        .build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    String s = response.body().string();
                    JSONObject jsonObject = new JSONObject(s);
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    String data = jsonObject.optString("data");
                    if("true".equals(status)){
                        Gson gson = new Gson();
                        // Handler case 1 replaces the list object with these cards entirely, and
                        // therefore builds a new adapter instead of notifying the old one.
                        List<RechargePayment> cards = gson.fromJson(data,new TypeToken<List<RechargePayment>>(){}.getType());
                        Message message = new Message();
                        message.what = 1;
                        // Cards travel in msg.obj instead of a field, so the worker thread never
                        // touches the list the adapter is showing.
                        message.obj = cards;
                        mHandler.sendMessage(message);
                    }else {
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Makes the two boxes behave like radio buttons: checking one unchecks the other.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (view.getId()){
            case R.id.cb_alipay:
                if(isChecked){
                    // The checked box is made unclickable, so tapping it again cannot uncheck it
                    // and leave no method chosen; the other box becomes clickable again.
                    cb_alipay.setClickable(false);
                    cb_weChat.setClickable(true);
                    cb_weChat.setChecked(false);
                }
                break;
            case R.id.cb_weChat:
                if(isChecked){
                    cb_alipay.setClickable(true);
                    cb_weChat.setClickable(false);
                    cb_alipay.setChecked(false);
                }
                break;
        }
    }

    /**
     * 重置图片
     */
    private void resetImg() {
        // Puts all four term buttons back to grey text and the normal background before one is
        // highlighted.
        tv_one_month.setTextColor(getResources().getColor(R.color.text_gray));
        tv_three_month.setTextColor(getResources().getColor(R.color.text_gray));
        tv_six_month.setTextColor(getResources().getColor(R.color.text_gray));
        tv_one_year.setTextColor(getResources().getColor(R.color.text_gray));
        tv_one_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_normal));
        tv_three_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_normal));
        tv_six_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_normal));
        tv_one_year.setBackground(getResources().getDrawable(R.drawable.buy_month_card_normal));
    }

    /**
     * Inner, non-static adapter, so getView can read the fragment's selectPosition directly.
     */
    public class RechargePaymentAdapter extends BaseAdapter {

        private Context context;
        /**
         * The list given at construction. Case 1 builds a new adapter for each load rather than
         * changing this one.
         */
        private List<RechargePayment> list;
        private LayoutInflater mInflater;
        /**
         * A single holder field shared across getView calls; each call assigns it before using it.
         */
        private ViewHolder viewHolder;

        public class ViewHolder {
            public TextView tv_card_sn ;
            public TextView tv_parking_lot_name ;
            public TextView tv_expiry ;
            public RadioButton select;
        }

        public RechargePaymentAdapter(Context context, List<RechargePayment> list) {
            this.context = context;
            this.list = list;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return list.size() ;
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row position doubles as the id; nothing else here identifies a card.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // A recycled row keeps its holder in the tag, so lookups by view id happen only when a
            // row is first inflated.
            if(view == null){
                viewHolder = new RechargePaymentAdapter.ViewHolder();
                view = mInflater.inflate(R.layout.fragment_recharge_payment_item,viewGroup,false);
                viewHolder.tv_card_sn = (TextView) view.findViewById(R.id.tv_card_sn);
                viewHolder.tv_parking_lot_name = (TextView) view.findViewById(R.id.tv_parking_lot_name);
                viewHolder.tv_expiry = (TextView) view.findViewById(R.id.tv_expiry);
                viewHolder.select = (RadioButton)view.findViewById(R.id.id_select);
                view.setTag(viewHolder);
            }else {
                viewHolder = (RechargePaymentAdapter.ViewHolder) view.getTag();
            }
            viewHolder.tv_card_sn.setText(list.get(i).card_sn);
            viewHolder.tv_parking_lot_name.setText(list.get(i).parking_lot_name);
            viewHolder.tv_expiry.setText(list.get(i).expiry);
            // A single card is always drawn checked, matching case 1, which selects it
            // automatically without a tap.
            if(list.size() == 1){
                viewHolder.select.setChecked(true);
            }else {
                if (selectPosition == i) {
                    viewHolder.select.setChecked(true);
                } else {
                    viewHolder.select.setChecked(false);
                }
            }
            return view;
        }
    }

    /**
     * 确认是否安装微信客户端
     */
    private boolean isWXAppInstalledAndSupported() {
        // Builds an API object with a null app id, registers APP_ID, and returns only the install
        // check result.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(getContext(), null);
        // 将该app注册到微信
        msgApi.registerApp(APP_ID);
        return msgApi.isWXAppInstalled();
    }


    /**
     * Every UI change from the worker threads and the Alipay thread passes through this handler,
     * which dispatches on msg.what.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen has gone has no views or resources to show in.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 2://错误
                    // Compares the server text with four string resources. A match is treated as
                    // an expired login: the stored cookie is deleted and the login screen opens;
                    // any other text is shown as-is.
                    if(getResources().getString(R.string.error1).equals(message)
                            ||getResources().getString(R.string.error2).equals(message)
                            ||getResources().getString(R.string.error3).equals(message)
                            ||getResources().getString(R.string.error4).equals(message)){
                        Toast.makeText(getContext(),"登录失效,请重新登录",Toast.LENGTH_SHORT).show();
                        db.execSQL("delete from cookie");
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back cannot
                        // return to this screen without logging in again.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else {
                        Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3://网络异常
                    Toast.makeText(getContext(),"网络异常,请查看网络连接",Toast.LENGTH_SHORT).show();
                    break;
                case 1: // 显示月卡
                    // No cards may come as a null data, which shows as an empty list.
                    list = msg.obj != null ? (List<RechargePayment>) msg.obj : new ArrayList<RechargePayment>();
                    // An empty list shows the no-card layout and hides the card layout; any card
                    // shows the reverse.
                    if (list.size() == 0||list==null) {
                        layout_no_card.setVisibility(View.VISIBLE);
                        layout_have_card.setVisibility(View.GONE);
                    } else {
                        layout_no_card.setVisibility(View.GONE);
                        layout_have_card.setVisibility(View.VISIBLE);
                    }
                    // With exactly one card it is selected automatically: its price and number are
                    // stored and the labels are set, e.g. a price of "100" gives 100, 300, 600 and
                    // 1200 on the four buttons.
                    if (list.size() == 1) {
                        card_month_amount = list.get(0).card_month_amount;
                        card_sn = list.get(0).card_sn;
                        tv_one_month.setText("1个月" + Integer.valueOf(card_month_amount) * 1 + "元");
                        tv_three_month.setText("3个月" + Integer.valueOf(card_month_amount) * 3 + "元");
                        tv_six_month.setText("6个月" + Integer.valueOf(card_month_amount) * 6 + "元");
                        tv_one_year.setText("一年" + Integer.valueOf(card_month_amount) * 12 + "元");
                        ViewGroup.LayoutParams layoutParams = lv_show.getLayoutParams();
                        // The list height is sized to the card count: 80dp for one, 160dp for two,
                        // and 200dp for three or more, so longer lists scroll within that height.
                        layoutParams.height = DensityUtil.dip2px(getContext(), 80);
                        lv_show.setLayoutParams(layoutParams);
                    } else if (list.size() == 2) {
                        ViewGroup.LayoutParams layoutParams = lv_show.getLayoutParams();
                        layoutParams.height = DensityUtil.dip2px(getContext(), 160);
                        lv_show.setLayoutParams(layoutParams);
                    } else if (list.size() > 2) {
                        ViewGroup.LayoutParams layoutParams = lv_show.getLayoutParams();
                        layoutParams.height = DensityUtil.dip2px(getContext(), 200);
                        lv_show.setLayoutParams(layoutParams);
                    }
                    // A fresh adapter over the new list object; notifying the old adapter would
                    // not show the replacement.
                    adapter = new RechargePaymentAdapter(getContext(), list);
                    lv_show.setAdapter(adapter);
                    lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            // Records the tapped row and redraws, so only that row's radio button
                            // is checked, then copies the card's price and number and relabels the
                            // term buttons. monthOption is left unchanged, so an earlier term
                            // choice applies to the new card's price.
                            selectPosition = position;
                            adapter.notifyDataSetChanged();
                            card_month_amount = list.get(position).card_month_amount;
                            card_sn = list.get(position).card_sn;
                            tv_one_month.setText("1个月" + Integer.valueOf(card_month_amount) * 1 + "元");
                            tv_three_month.setText("3个月" + Integer.valueOf(card_month_amount) * 3 + "元");
                            tv_six_month.setText("6个月" + Integer.valueOf(card_month_amount) * 6 + "元");
                            tv_one_year.setText("一年" + Integer.valueOf(card_month_amount) * 12 + "元");
                        }
                    });

                    break;
                // Receives the map that payV2 returned. On "9000" the cards reload to show the new
                // expiry; any other status shows a failure toast.
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showPark();
                        Toast.makeText(getContext(),"充值成功",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(),"充值失败",Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // payV2 blocks until the user finishes in the Alipay flow, so it runs on its own
                // thread and returns the result as an SDK_PAY_FLAG message.
                case 4://发起支付宝支付
                    final String orderInfo = data;   // 订单信息
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(getActivity());
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Log.i("msp", result.toString());

                            // Sending the result back through mHandler keeps the toast and the
                            // reload on the handler's thread.
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };

                    // 支付调用会阻塞，放到子线程执行
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                // Builds a PayReq from the fields rechargeWX stored and hands it to the WeChat
                // app. The result does not come back through this handler.
                case 5://发起微信支付
                    IWXAPI api = WXAPIFactory.createWXAPI(getContext(), APP_ID);
                    api.registerApp(APP_ID);
                    if (api != null) {
                        PayReq request = new PayReq();
                        request.appId = APP_ID;
                        request.partnerId = partnerid;
                        request.prepayId = prepayid;
                        request.packageValue = packageValue;
                        request.nonceStr = noncestr;
                        request.timeStamp = timestamp;
                        request.sign = sign;
                        api.sendReq(request);
                    }
                    break;
            }
        }
    };

    /**
     * Reloads the card list on each ACTION_UPDATEUI broadcast while it is registered, between
     * onCreateView and onDestroyView.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            showPark();
        }
    }
}
