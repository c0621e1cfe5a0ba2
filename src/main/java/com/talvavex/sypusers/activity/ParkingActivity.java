/*
 * Runs the main screen: a bottom bar of four tabs that swap fragments in one container, a coupon
 * popup shown once, a press-back-twice exit, and a version check. Tab taps go through onClick,
 * which greys every tab with resetImg and then calls setSelect to highlight one tab and show its
 * fragment, creating the fragment on first use. A coupon amount in the launching intent decides
 * whether the popup appears when the window first gains focus. At startup timeCompare compares
 * today with a date kept in shared preferences. If that date has been reached, update fetches
 * version data on a worker thread and hands it to mHandler, which may show an update dialog whose
 * "later" button pushes the next check one day ahead.
 */
package com.talvavex.sypusers.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.fragment.MessageFragment;
import com.talvavex.sypusers.fragment.MyFragment;
import com.talvavex.sypusers.fragment.NearbyFragment;
import com.talvavex.sypusers.fragment.ParkingFragment;
import com.talvavex.sypusers.support.AlertIosDialog;
import com.talvavex.sypusers.support.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ParkingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Icon font from assets; the four icon TextViews use it to draw the glyph strings that
     * setSelect and resetImg put into them.
     */
    private Typeface iconfont;
    private TextView tv_parking_text, tv_nearby_text, tv_my_text, tv_msg_text,
            textView3;
    private LinearLayout layout_parking, layout_nearby, layout_msg, layout_my;
    private TextView tv_parking, tv_nearby, tv_msg, tv_my;
    private Fragment fg_nearby, fg_parking, fg_message, fg_my;
    private MyApplication myApplication;

    private ImageView iv_sure;


    private View pop_view;
    private PopupWindow pop_show;

    /**
     * Whether the coupon popup still has to be shown; onCreate sets it from the coupon amount and
     * onWindowFocusChanged clears it after the first showing.
     */
    private boolean isTrue = true;

    /**
     * Replaced in onCreate by the intent extra, which is null when the launcher passed none.
     */
    private String coupon_amount = "0";
    /**
     * Set only by timeCompare, and stays false when the stored date is missing or cannot be
     * parsed.
     */
    private boolean isUpdate = false;

    /**
     * With nothing saved, a recreated activity gets no restored fragments, which matches the fg_
     * fields starting null again, so setSelect adds each fragment afresh instead of beside a
     * restored copy.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {//不保存状态，故意不调用super
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking);
        // 设置为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // 初始化状态栏
        initStatus();
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Inflated without a parent because it becomes the content of the PopupWindow built in
        // initPop; iv_sure and textView3 are looked up inside it, not in the activity layout.
        pop_view = inflater.inflate(R.layout.popup_window_parking, null);


        tv_parking_text = (TextView) findViewById(R.id.tv_parking_text);
        tv_nearby_text = (TextView) findViewById(R.id.tv_nearby_text);
        tv_msg_text = (TextView) findViewById(R.id.tv_msg_text);
        tv_my_text = (TextView) findViewById(R.id.tv_my_text);
        tv_parking = (TextView) findViewById(R.id.tv_parking);
        tv_nearby = (TextView) findViewById(R.id.tv_nearby);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_my = (TextView) findViewById(R.id.tv_my);

        myApplication = (MyApplication) getApplication();

        layout_parking = (LinearLayout) findViewById(R.id.layout_parking);
        layout_nearby = (LinearLayout) findViewById(R.id.layout_nearby);
        layout_msg = (LinearLayout) findViewById(R.id.layout_msg);
        layout_my = (LinearLayout) findViewById(R.id.layout_my);

        iv_sure = (ImageView) pop_view.findViewById(R.id.iv_sure);
        textView3 = (TextView) pop_view.findViewById(R.id.textView3);

        tv_parking.setTypeface(iconfont);
        tv_nearby.setTypeface(iconfont);
        tv_msg.setTypeface(iconfont);
        tv_my.setTypeface(iconfont);


        layout_parking.setOnClickListener(this);
        layout_nearby.setOnClickListener(this);
        layout_msg.setOnClickListener(this);
        layout_my.setOnClickListener(this);
        iv_sure.setOnClickListener(this);

        coupon_amount = getIntent().getStringExtra("coupon_amount");

        // Only a non-null amount other than the literal "0" arms the popup and writes the amount
        // into it; "0".equals(null) is false, so a null amount also reaches the else branch.
        if (!"0".equals(coupon_amount) && coupon_amount != null) {
            isTrue = true;
            textView3.setText(coupon_amount);
        } else {
            isTrue = false;
        }


        // Opens on the parking tab, which adds ParkingFragment to the container.
        setSelect(0);
        //判断是否到了检查更新的日期
        timeCompare();
        // timeCompare must run before this test, since it is what sets isUpdate.
        if (isUpdate) {

            //检测版本信息
            update();
        }

    }


    @Override
    public void onClick(View v) {
        // All tabs are greyed first so that setSelect only has to colour the chosen one; the
        // popup's confirm button goes through this as well.
        resetImg();
        switch (v.getId()) {
            case R.id.layout_parking:
                setSelect(0);
                break;
            case R.id.layout_nearby:
                setSelect(1);
                break;
            case R.id.layout_msg:
                setSelect(2);
                break;
            case R.id.layout_my:
                setSelect(3);
                break;
            // Closing the popup also returns to the parking tab; pop_show is still null if the
            // popup was never built.
            case R.id.iv_sure:
                if (pop_show != null && pop_show.isShowing()) {
                    pop_show.dismiss();
                }
                setSelect(0);
                break;
            default:
                break;
        }
    }

    /**
     * Switches tabs in one transaction: every fragment already added is hidden, then the chosen
     * one is added on first use or shown again, so each fragment is created at most once and keeps
     * its state while hidden. i is 0 for parking, 1 for nearby, 2 for messages and 3 for "my"; any
     * other value just hides them all. The chosen icon gets its selected glyph string, and both
     * its icon and label turn main_color.
     */
    private void setSelect(int i) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragment(transaction);
        switch (i) {
            case 0:
                if (fg_parking == null) {
                    fg_parking = new ParkingFragment();
                    transaction.add(R.id.id_content, fg_parking);
                } else {
                    transaction.show(fg_parking);
                }
                tv_parking_text.setTextColor(getResources().getColor(R.color.main_color));
                tv_parking.setText(getResources().getText(R.string.stop_selected));
                tv_parking.setTextColor(getResources().getColor(R.color.main_color));
                break;
            case 1:
                if (fg_nearby == null) {
                    fg_nearby = new NearbyFragment();
                    transaction.add(R.id.id_content, fg_nearby);
                } else {
                    transaction.show(fg_nearby);
                }
                tv_nearby_text.setTextColor(getResources().getColor(R.color.main_color));
                tv_nearby.setText(getResources().getText(R.string.nearby_selected));
                tv_nearby.setTextColor(getResources().getColor(R.color.main_color));
                break;
            case 2:
                if (fg_message == null) {
                    fg_message = new MessageFragment();
                    transaction.add(R.id.id_content, fg_message);
                } else {
                    transaction.show(fg_message);
                }
                tv_msg_text.setTextColor(getResources().getColor(R.color.main_color));
                tv_msg.setText(getResources().getText(R.string.message_selected));
                tv_msg.setTextColor(getResources().getColor(R.color.main_color));
                break;
            case 3:
                if (fg_my == null) {
                    fg_my = new MyFragment();
                    transaction.add(R.id.id_content, fg_my);
                } else {
                    transaction.show(fg_my);
                }
                tv_my_text.setTextColor(getResources().getColor(R.color.main_color));
                tv_my.setText(getResources().getText(R.string.my_selected));
                tv_my.setTextColor(getResources().getColor(R.color.main_color));
                break;
            default:
                break;
        }
        transaction.commit();
    }

    /**
     * The null checks skip tabs never opened, because only fragments that have been added can be
     * hidden.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (fg_parking != null) {
            transaction.hide(fg_parking);
        }
        if (fg_nearby != null) {
            transaction.hide(fg_nearby);
        }
        if (fg_message != null) {
            transaction.hide(fg_message);
        }
        if (fg_my != null) {
            transaction.hide(fg_my);
        }
    }

    /**
     * Puts the unselected glyph string and grey colour back on all four tabs; callers follow it
     * with setSelect so that exactly one tab ends up highlighted.
     */
    private void resetImg() {
        tv_parking_text.setTextColor(getResources().getColor(R.color.text_gray));
        tv_parking.setText(getResources().getText(R.string.stop));
        tv_parking.setTextColor(getResources().getColor(R.color.text_gray));

        tv_nearby_text.setTextColor(getResources().getColor(R.color.text_gray));
        tv_nearby.setText(getResources().getText(R.string.nearby));
        tv_nearby.setTextColor(getResources().getColor(R.color.text_gray));

        tv_msg_text.setTextColor(getResources().getColor(R.color.text_gray));
        tv_msg.setText(getResources().getText(R.string.message));
        tv_msg.setTextColor(getResources().getColor(R.color.text_gray));

        tv_my_text.setTextColor(getResources().getColor(R.color.text_gray));
        tv_my.setText(getResources().getText(R.string.mine));
        tv_my.setTextColor(getResources().getColor(R.color.text_gray));
    }


    /**
     * 初始化状态栏
     */
    private void initStatus() {
        // The translucent flag lets the layout draw under the status bar. A view of the status
        // bar's height is then laid over the top of the decor view and painted black, so the bar
        // area gets a solid backdrop.
        Window window = getWindow();

        //透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The decor view is a FrameLayout, hence FrameLayout.LayoutParams with TOP gravity for the
        // overlay.
        ViewGroup mContentView = (ViewGroup) window.getDecorView();
        View mStatusView = new View(window.getContext());
        int statusBarHeight = getStatusBarHeight(window.getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        params.gravity = Gravity.TOP;
        mStatusView.setLayoutParams(params);
        mStatusView.setBackgroundColor(getResources().getColor(R.color.black));
        mContentView.addView(mStatusView);
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        // Reads the platform dimension status_bar_height by name; getIdentifier gives 0 when it is
        // absent, and this method then returns 0, which leaves the overlay view with no height.
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /*点击退出*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses go only to exit: super is not called for them, so the default back handling
        // never closes the activity on the first press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * The first press sets isExit, shows a toast and schedules a message 2000 ms later that clears
     * isExit. A second press inside that window finishes the activity and ends the process with
     * System.exit(0).
     */
    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(ParkingActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Static, so it is shared across instances of this activity; only the handler below resets it.
     */
    private static boolean isExit = false;
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * Builds a full-screen popup on pop_view over a translucent dark backdrop, focusable and
     * outside-touchable so that it can be dismissed. Each call creates a new PopupWindow, so the
     * caller guards it with isTrue.
     */
    private void initPop() {

        pop_show = new PopupWindow(pop_view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        pop_show.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        pop_show.setOutsideTouchable(true);
        pop_show.setFocusable(true);
        pop_show.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Showing the popup here rather than in onCreate waits until the activity window is
        // attached, which showAtLocation needs; clearing isTrue limits it to the first gain of
        // focus.
        if (isTrue) {
            initPop();
            isTrue = false;
        }
    }


    //检测版本信息
    private String version = "";
    /**
     * Together with version above, these fields are filled by update's worker thread before it
     * posts message 1, and are read by mHandler and the dialog's buttons.
     */
    private String url = "";
    private String content = "";

    /**
     * Created on the main thread, so its messages run there and may touch views. Only what == 1 is
     * acted on; 2 (status not "true") and 3 (request or parsing failed) are dropped.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                // Any string difference from the app's own version triggers the dialog; versions
                // are not ordered, so an older server version also prompts.
                if (!version.equals(myApplication.version)) {
                    new AlertIosDialog(ParkingActivity.this).builder(R.style.AlertDialogStyle)
                            .setTitle("更新提示").setCancleOnTouchOutside(false)
                            .setMsg(content)
                            .setPositiveButton("立即更新", new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Hands the server-provided url to an ACTION_VIEW intent.
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            }).setNegativeButton("下次再说", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Stores tomorrow's date as updateDay, so timeCompare skips the check
                            // until that day arrives; the update button stores nothing, so the
                            // check repeats on the next launch.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            String statetime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

                            WriteSharedPreferences("updateDay", getDateStr(statetime, 1));


                        }
                    }).show();
                }
            }
        }
    };

    //检测版本信息
    private void update() {


        // The request runs on a plain thread because execute blocks; results reach the UI only
        // through mHandler messages.
        new Thread() {
            public void run() {

                OkHttpClient httpClient1 = new OkHttpClient();
                Request request1 = new Request.Builder()
                        .url("https://updates.example/androidupdate")
                        .build();
                try {
                    Response response1 = httpClient1.newCall(request1).execute();
                    final String data1 = response1.body().string();
                    JSONObject jsonObject1 = new JSONObject(data1);
                    // The reply must be an object with a status string and, when it is "true", a
                    // data object carrying version, url and content; a missing key throws and ends
                    // up as message 3.
                    if ("true".equals(jsonObject1.getString("status"))) {
                        JSONObject jsonObject2 = jsonObject1.getJSONObject("data");
                        version = jsonObject2.getString("version");
                        url = jsonObject2.getString("url");
                        content = jsonObject2.getString("content");

                        Message message1 = new Message();
                        message1.what = 1;
                        mHandler.sendMessage(message1);
                    } else {
                        Message message1 = new Message();
                        message1.what = 2;
                        mHandler.sendMessage(message1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Message message1 = new Message();
                    message1.what = 3;
                    mHandler.sendMessage(message1);
                }
            }
        }.start();

    }


    /**
     * 对日期加几天，返回 yyyy-MM-dd 格式的字符串
     *
     * @param dateStr yyyy-MM-dd 格式的日期
     * @param day     要加的天数，后一天为1
     */
    public static String getDateStr(String dateStr, int day) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The day count becomes milliseconds through long factors: day = 1 adds 86,400,000 ms. In
        // int arithmetic, day = 25 would already pass the int maximum (2,160,000,000 >
        // 2,147,483,647). Adding whole 24-hour blocks to the parsed midnight and reformatting as
        // yyyy-MM-dd yields the date that many days later.
        Date newDate = new Date(date.getTime() + day * 24L * 60L * 60L * 1000L);
        return formatter.format(newDate);
    }


    /**
     * Both dates go through the same yyyy-MM-dd format, so the time of day is dropped and the
     * comparison is by calendar day. When today equals or follows the stored date, isUpdate is
     * set: the day after "later" was chosen, the two dates are equal and the check runs again. A
     * missing or unparseable stored date makes parse throw, which is only logged, leaving isUpdate
     * false.
     */
    private void timeCompare() {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String nowDay = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        String updateDay = ReadSharedPreferences("updateDay");//下一次检查更新的日期

        try {
            Date date = simpleDateFormat.parse(nowDay);//当前日期
            Date date1 = simpleDateFormat.parse(updateDay);//下一次检查更新的日期

            if (date.getTime() >= date1.getTime()) {
                Log.d("是否大于", "是");
                isUpdate = true;
            } else {
                Log.d("是否大于", "否");
                isUpdate = false;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Both preference helpers use the private file "title"; a missing key returns the default
     * given here.
     */
    private String ReadSharedPreferences(String key) {


        SharedPreferences sp = this.getSharedPreferences("title", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    private void WriteSharedPreferences(String key, String value) {


        SharedPreferences sp = this.getSharedPreferences("title", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, here the main thread from the dialog
        // button, and returns once the value is stored.
        editor.commit();//提交数据
    }

}
