/*
 * Lets a signed-in user buy a parking month card for 1, 3, 6 or 12 months at a chosen parking lot,
 * paying through the Alipay SDK or the WeChat open SDK. Picking a lot in another activity fills in
 * the monthly price; the period boxes and payment checkboxes then set fields that the buy button
 * turns into a form POST on a background thread. Each worker thread writes its results into fields
 * and posts a numbered message to mHandler, which runs on the UI looper and shows errors, launches
 * the payment SDK, or sends an expired session back to login. A successful Alipay payment, or a
 * received action.updateUI broadcast, opens MyMonthCardActivity and finishes the host activity.
 */
package com.talvavex.sypusers.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.LoginActivity;
import com.talvavex.sypusers.activity.MonthCardRulesActivity;
import com.talvavex.sypusers.activity.MyMonthCardActivity;
import com.talvavex.sypusers.activity.SelectParkActivity;
import com.talvavex.sypusers.model.PayResult;
import com.talvavex.sypusers.support.MyApplication;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Listens to its own clicks and to the two payment checkboxes, so onClick and onCheckedChanged are
 * the single entry points for every user action on this screen.
 */
public class BuyMonthCardFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Typeface iconfont;
    private LinearLayout layout_one_month, layout_three_month, layout_six_month, layout_one_year;
    private TextView tv_one_month_text, tv_three_month_text, tv_six_month_text, tv_one_year_text;
    private TextView tv_one_month, tv_three_month, tv_six_month, tv_one_year;
    private TextView tv_select_park, tv_agreement;
    private TextView tv_park_name;
    private CheckBox cb_alipay, cb_weChat, cb_agree;
    private Button btn_buy_month_card;
    private MyApplication myApplication;

    /**
     * Empty until SelectParkActivity returns a result; the buy flow checks parking_lot_id against
     * "" to decide whether a lot was chosen.
     */
    private String parking_lot_id = "";
    private String parking_name = "";
    /**
     * Monthly price as an integer string from the lot selection; it is multiplied by 1, 3, 6 or 12
     * both for the labels and for the amount that is sent.
     */
    private String card_month_amount = "";
    /**
     * 0 means no period chosen; 1 to 4 map to 1, 3, 6 and 12 months in the buy switch.
     */
    private int monthType = 0;
    /**
     * months and amount are filled only when the buy button is pressed and are then read by the
     * worker thread as form fields.
     */
    private String months = "";
    private String amount = "";
    /**
     * "1" for Alipay, "2" for WeChat, sent to the server as pay_way.
     */
    private String pay_way;

    /**
     * Server msg text, written on a worker thread before a message is posted, then read by the
     * handler for case 2.
     */
    private String message = "";

    /**
     * Opened in onCreateView and closed in onDestroyView; used only to clear the stored cookie
     * when the session has expired.
     */
    private SQLiteDatabase db;

    /**
     * Message code for the Alipay SDK result; it is kept apart from the codes 1 to 4 that the HTTP
     * threads use.
     */
    private static final int SDK_PAY_FLAG = 10;
    /**
     * Alipay order string from the server's data field, handed unchanged to PayTask.payV2.
     */
    private String data = "";
    /**
     * Used both to register with the WeChat API and as the appId of the PayReq that is sent.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Filled from the data object of a successful WeChat order reply and read in handler case 4 to
     * build the PayReq.
     */
    private String appid;
    private String partnerid;
    private String prepayid;
    private String packageValue;
    private String noncestr;
    private String timestamp;
    private String sign;

    /**
     * Intent action this fragment listens for; a matching broadcast ends the screen and opens the
     * month card list.
     */
    public final static String ACTION_UPDATEUI = "action.updateUI";
    /**
     * Created and registered in onCreateView, unregistered in onDestroyView, so the two calls must
     * stay paired.
     */
    UpdateUIBroadcastReceiver broadcastReceiver;

    /**
     * Inflates the layout, looks up every view, wires the listeners, and registers the broadcast
     * receiver; the receiver and db opened here are released in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_month_card, container, false);

        // Opens the same SYP.db file that holds the cookie table, so handler case 2 can delete the
        // saved session.
        db = getActivity().openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
        iconfont = Typeface.createFromAsset(getActivity().getAssets(), "iconfont/iconfont.ttf");

        tv_park_name = (TextView) view.findViewById(R.id.tv_park_name);
        tv_select_park = (TextView) view.findViewById(R.id.tv_select_park);
        layout_one_month = (LinearLayout) view.findViewById(R.id.layout_one_month);
        tv_one_month_text = (TextView) view.findViewById(R.id.tv_one_month_text);
        tv_one_month = (TextView) view.findViewById(R.id.tv_one_month);
        layout_three_month = (LinearLayout) view.findViewById(R.id.layout_three_month);
        tv_three_month_text = (TextView) view.findViewById(R.id.tv_three_month_text);
        tv_three_month = (TextView) view.findViewById(R.id.tv_three_month);
        layout_six_month = (LinearLayout) view.findViewById(R.id.layout_six_month);
        tv_six_month_text = (TextView) view.findViewById(R.id.tv_six_month_text);
        tv_six_month = (TextView) view.findViewById(R.id.tv_six_month);
        layout_one_year = (LinearLayout) view.findViewById(R.id.layout_one_year);
        tv_one_year_text = (TextView) view.findViewById(R.id.tv_one_year_text);
        tv_one_year = (TextView) view.findViewById(R.id.tv_one_year);
        cb_alipay = (CheckBox) view.findViewById(R.id.cb_alipay);
        cb_weChat = (CheckBox) view.findViewById(R.id.cb_weChat);
        cb_agree = (CheckBox) view.findViewById(R.id.cb_agree);
        tv_agreement = (TextView) view.findViewById(R.id.tv_agreement);
        btn_buy_month_card = (Button) view.findViewById(R.id.btn_buy_month_card);

        myApplication = (MyApplication) getActivity().getApplication();

        // Period boxes, the buy button, the park picker and the agreement link all go to onClick;
        // the two payment boxes go to onCheckedChanged.
        tv_select_park.setOnClickListener(this);
        layout_one_month.setOnClickListener(this);
        layout_three_month.setOnClickListener(this);
        layout_six_month.setOnClickListener(this);
        layout_one_year.setOnClickListener(this);
        btn_buy_month_card.setOnClickListener(this);
        tv_agreement.setOnClickListener(this);
        cb_alipay.setOnCheckedChangeListener(this);
        cb_weChat.setOnCheckedChangeListener(this);

        // Underlines the agreement text so it reads as a link; its click opens
        // MonthCardRulesActivity.
        tv_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Registered on the activity rather than the fragment, so the unregister call in
        // onDestroyView must use the same activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATEUI);
        broadcastReceiver = new UpdateUIBroadcastReceiver();
        getActivity().registerReceiver(broadcastReceiver, filter);

        return view;
    }

    /**
     * Undoes what onCreateView set up; if the receiver were left registered it would keep a
     * reference to a destroyed view hierarchy.
     */
    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(broadcastReceiver);
        db.close();
        super.onDestroyView();
    }

    /**
     * Dispatches by view id: park picking, period selection, the buy flow and the rules page.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Request code 0 here must match the check in onActivityResult, which reads the lot
            // id, name and monthly price from the result.
            case R.id.tv_select_park:
                intent = new Intent();
                intent.setClass(getActivity(), SelectParkActivity.class);
                intent.putExtra("must", "must");
                startActivityForResult(intent, 0);
                break;
            // Each period case first calls resetImg to grey out all four boxes, then highlights
            // this one in white, so only one box ever looks selected and monthType holds the last
            // tap.
            case R.id.layout_one_month:
                resetImg();
                layout_one_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_pressed));
                tv_one_month_text.setTextColor(Color.WHITE);
                tv_one_month.setTextColor(Color.WHITE);
                monthType = 1;
                break;
            case R.id.layout_three_month:
                resetImg();
                layout_three_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_pressed));
                tv_three_month_text.setTextColor(Color.WHITE);
                tv_three_month.setTextColor(Color.WHITE);
                monthType = 2;
                break;
            case R.id.layout_six_month:
                resetImg();
                layout_six_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_pressed));
                tv_six_month_text.setTextColor(Color.WHITE);
                tv_six_month.setTextColor(Color.WHITE);
                monthType = 3;
                break;
            case R.id.layout_one_year:
                resetImg();
                layout_one_year.setBackground(getResources().getDrawable(R.drawable.buy_month_card_pressed));
                tv_one_year_text.setTextColor(Color.WHITE);
                tv_one_year.setTextColor(Color.WHITE);
                monthType = 4;
                break;
            // The checks run in this order: agreement, then period price, then payment method,
            // then (WeChat only) app installed, then lot chosen, then period chosen. If neither
            // payment box is checked, the click does nothing after the amount step.
            case R.id.btn_buy_month_card:
                if (cb_agree.isChecked()) {
                    // For example, with card_month_amount "200" and monthType 2, months becomes
                    // "3" and amount becomes "600". When no lot is chosen, amount is left
                    // unchanged and a hint is shown instead.
                    switch (monthType) {
                        case 1:
                            months = "1";
                            if (!"".equals(card_month_amount))
                                amount = String.valueOf(Integer.valueOf(card_month_amount) * 1);
                            else
                                Toast.makeText(getContext(), "请先选择停车场", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            months = "3";
                            if (!"".equals(card_month_amount))
                                amount = String.valueOf(Integer.valueOf(card_month_amount) * 3);
                            else
                                Toast.makeText(getContext(), "请先选择停车场", Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            months = "6";
                            if (!"".equals(card_month_amount))
                                amount = String.valueOf(Integer.valueOf(card_month_amount) * 6);
                            else
                                Toast.makeText(getContext(), "请先选择停车场", Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            months = "12";
                            if (!"".equals(card_month_amount))
                                amount = String.valueOf(Integer.valueOf(card_month_amount) * 12);
                            else
                                Toast.makeText(getContext(), "请先选择停车场", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // The payment checkboxes act as a radio pair through onCheckedChanged, so at
                    // most one of these branches runs.
                    if (cb_alipay.isChecked()) {
                        pay_way = "1";
                        if (!"".equals(parking_lot_id)) {
                            if (monthType != 0) {
                                rechargeZFB();
                            } else
                                Toast.makeText(getContext(), "请选择充值金额", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getContext(), "请先选择停车场", Toast.LENGTH_SHORT).show();

                    } else if (cb_weChat.isChecked()) {
                        pay_way = "2";
                        // WeChat is checked for installation before the lot and period checks, so
                        // a missing client is reported first.
                        if (isWXAppInstalledAndSupported()) {
                            if (!"".equals(parking_lot_id)) {
                                if (monthType != 0) {
                                    rechargeWX();
                                } else
                                    Toast.makeText(getContext(), "请选择充值金额", Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(getContext(), "请先选择停车场", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getContext(), "请先安装微信客户端", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(getContext(), "请先阅读并同意随意停月卡使用规则", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_agreement:
                intent = new Intent();
                intent.setClass(getActivity(), MonthCardRulesActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Handles the lot picker result started with request code 0; cancelled or other results leave
     * the current lot and prices as they are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // card_month_amount must parse as an integer, because Integer.valueOf throws on
            // anything else. For a price of "150" the labels become 150元, 450元, 900元 and 1800元.
            Bundle bundle = data.getExtras();
            parking_lot_id = bundle.getString("parking_lot_id");
            parking_name = bundle.getString("parking_name");
            card_month_amount = bundle.getString("card_month_amount");
            tv_park_name.setText(parking_name);
            // Price labels are shown only once a lot is known, because until then there is no
            // monthly price to multiply.
            tv_one_month.setVisibility(View.VISIBLE);
            tv_three_month.setVisibility(View.VISIBLE);
            tv_six_month.setVisibility(View.VISIBLE);
            tv_one_year.setVisibility(View.VISIBLE);
            tv_one_month.setText(String.valueOf(Integer.valueOf(card_month_amount) * 1) + "元");
            tv_three_month.setText(String.valueOf(Integer.valueOf(card_month_amount) * 3) + "元");
            tv_six_month.setText(String.valueOf(Integer.valueOf(card_month_amount) * 6) + "元");
            tv_one_year.setText(String.valueOf(Integer.valueOf(card_month_amount) * 12) + "元");
        }
    }

    /**
     * Returns all four period boxes to the grey text and normal background, so a period case can
     * then highlight just its own box.
     */
    private void resetImg() {
        tv_one_month_text.setTextColor(getResources().getColor(R.color.text_gray));
        tv_one_month.setTextColor(getResources().getColor(R.color.text_gray));
        tv_three_month_text.setTextColor(getResources().getColor(R.color.text_gray));
        tv_three_month.setTextColor(getResources().getColor(R.color.text_gray));
        tv_six_month_text.setTextColor(getResources().getColor(R.color.text_gray));
        tv_six_month.setTextColor(getResources().getColor(R.color.text_gray));
        tv_one_year_text.setTextColor(getResources().getColor(R.color.text_gray));
        tv_one_year.setTextColor(getResources().getColor(R.color.text_gray));
        layout_one_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_normal));
        layout_three_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_normal));
        layout_six_month.setBackground(getResources().getDrawable(R.drawable.buy_month_card_normal));
        layout_one_year.setBackground(getResources().getDrawable(R.drawable.buy_month_card_normal));
    }

    /**
     * Makes the two payment boxes behave like radio buttons. Checking one clears the other and
     * makes the checked one unclickable, so it cannot be unticked into a state with no method.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_alipay:
                if (isChecked) {
                    // The setChecked(false) call below fires this listener again with isChecked
                    // false, and that call falls through without changes.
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
        }
    }

    /**
     * Posts the card order with pay_way 1 on a new thread, since OkHttp's execute blocks. The
     * outcome goes to mHandler: 1 with data set on success, 2 with the server message on a refused
     * order, 3 on any exception, including a JSON parse failure.
     */
    private void rechargeZFB() {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // Reads parking_lot_id, months, amount and pay_way as they were when the thread
                // ran; they are set by onClick on the UI thread just before.
                RequestBody formBody = new FormBody.Builder()
                        .add("parking_lot_id", parking_lot_id)
                        .add("months", months)
                        .add("amount", amount)
                        .add("pay_way", pay_way)
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.parking.example/card/buy")
                        .post(formBody)
                        .addHeader("cookie", myApplication.cookie)
                        .build();
                // The session cookie from MyApplication authorises the request; a rejected session
                // comes back as status other than "true" and is handled in case 2.
                try {
                    Response response = client.newCall(request).execute();
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // status is compared as the string "true"; msg is stored before either branch
                    // so case 2 can show it or match it against the expired-session texts.
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    if ("true".equals(status)) {
                        data = jsonObject.getString("data");
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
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

    /**
     * Same request as rechargeZFB with pay_way 2, but a successful reply carries a JSON object of
     * WeChat payment fields instead of an order string, and the thread reports it with code 4.
     */
    private void rechargeWX() {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                RequestBody formBody = new FormBody.Builder()
                        .add("parking_lot_id", parking_lot_id)
                        .add("months", months)
                        .add("amount", amount)
                        .add("pay_way", pay_way)
                        .build();
                Request request = new Request.Builder()
                        .url("https://api.parking.example/card/buy")
                        .post(formBody)
                        .addHeader("cookie", myApplication.cookie)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    if ("true".equals(status)) {
                        // Any of these keys missing throws a JSONException, which lands in the
                        // catch block and is shown as a network error (code 3).
                        JSONObject object = jsonObject.getJSONObject("data");
                        appid = object.getString("appid");
                        partnerid = object.getString("partnerid");
                        prepayid = object.getString("prepayid");
                        packageValue = object.getString("package");
                        noncestr = object.getString("noncestr");
                        timestamp = object.getString("timestamp");
                        sign = object.getString("sign");
                        Message msg = new Message();
                        msg.what = 4;
                        mHandler.sendMessage(msg);
                    } else {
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

    //检查是否已安装微信客户端
    private boolean isWXAppInstalledAndSupported() {
        // Creates an API instance with no app id, registers APP_ID and returns only whether the
        // WeChat app is installed.
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), null);
        api.registerApp(APP_ID);
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled();
        return sIsWXAppInstalledAndSupported;
    }

    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that builds the
     * fragment. The worker threads reach the UI only through this handler, after setting the
     * fields each code reads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen has gone has no views or resources to show in.
            if (!isAdded()) {
                return;
            }
            Runnable payRunnable;
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // msg.obj is the Map returned by PayTask.payV2 in case 1, wrapped in PayResult
                    // to read its status.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success the card list is opened and the host activity finished, so
                        // the user does not return to this purchase screen.
                        Toast.makeText(getContext(), "购买成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MyMonthCardActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        // 判断resultStatus 为非9000则代表可能支付失败
                        Toast.makeText(getContext(), "购买失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Order string is ready in data; PayTask.payV2 blocks while the Alipay UI runs,
                // and its result comes back here as SDK_PAY_FLAG.
                case 1:
                    payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(getActivity());
                            Map<String, String> result = alipay.payV2(data, true);
                            Log.i("msp", result.toString());
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };
                    // 在子线程中调用支付
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    break;
                // Server refused the order. If the message equals one of four resource strings,
                // the session is treated as expired; any other message is shown as it stands.
                case 2:
                    if (getResources().getString(R.string.error1).equals(message) ||
                            getResources().getString(R.string.error2).equals(message) ||
                            getResources().getString(R.string.error3).equals(message) ||
                            getResources().getString(R.string.error4).equals(message)) {
                        Toast.makeText(getContext(), "登录失效,请重新登录", Toast.LENGTH_SHORT).show();
                        // Deleting the stored cookie keeps the expired session from being reused,
                        // and the task-clearing flags make LoginActivity the only screen left in
                        // the stack.
                        db.execSQL("delete from cookie");
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    break;
                // Every exception from the HTTP threads ends here, including bad JSON and missing
                // keys, not only connection failures.
                case 3:
                    Toast.makeText(getContext(), "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
                    break;
                // WeChat order fields are ready; the PayReq is built from them and handed to the
                // WeChat client, which reports the payment outcome outside this fragment.
                case 4:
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
     * Reuses the received intent with its extras, retargets it at MyMonthCardActivity and starts
     * it, then finishes the host activity. It only fires while registered, between onCreateView
     * and onDestroyView.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.setClass(getActivity(), MyMonthCardActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }
}
