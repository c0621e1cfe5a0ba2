/*
 * Shows the charging rules for one berth. A background thread fetches them over HTTP, parses the
 * JSON into WeekRules entries, and hands control to a main-thread Handler with code 1 (success), 2
 * (server refusal) or 3 (any exception). The worker writes list, cap_price and message before
 * sending, and the handler reads them afterwards, so those fields are the state both threads
 * share. showRules runs on every onStart, so the rules reload each time the screen becomes
 * visible.
 */
package com.talvavex.sypusers.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.CharingRulesAdapter;
import com.talvavex.sypusers.model.WeekRules;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargingRulesActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_back,tv_help;
    private ProgressDialog dialog;
    private ListView lv_show;
    private TextView tv_cap;
    private Typeface iconfont;
    /**
     * Read from the launching Intent in onCreate and appended to the rule URL in showRules.
     */
    private String berth_number;

    private CharingRulesAdapter adapter;
    /**
     * Filled by the worker thread and read by the handler only after message 1 arrives.
     */
    private List<WeekRules> list=new ArrayList<>();

    private String cap_price;
    /**
     * Set from the response's "msg" field before the status is checked, so branch 2 can show the
     * server's own text.
     */
    private String message;

    private MyApplication myApplication;
    private SQLiteDatabase db;

    /**
     * Created while the activity is constructed, so handleMessage runs on the main thread and may
     * touch views.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    tv_cap.setText(cap_price+"元");
                    // Each rule becomes one display line; e.g. weekday "周一", times 08:00 and
                    // 20:00, price 2, unit 小时 and free_time 15 give "周一 08:00-20:00 2元/小时 免费15分钟".
                    List<String> rules=new ArrayList<>();
                    for(WeekRules rule:list){
                        rules.add(rule.weekday+" "+rule.start_toll_time+"-"+rule.end_toll_time+" "+rule.price+"元/"+rule.unit+" 免费"+rule.free_time+"分钟");
                    }
                    // A new adapter is built on every successful load, replacing the one from the
                    // previous onStart.
                    adapter=new CharingRulesAdapter(ChargingRulesActivity.this,rules);
                    lv_show.setAdapter(adapter);

                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }

                    break;
                case 2:
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }

                    // A message equal to any of the four error strings is treated as an expired
                    // login; any other refusal text is only shown.
                    if(getResources().getString(R.string.error1).equals(message)||
                            getResources().getString(R.string.error2).equals(message)||
                            getResources().getString(R.string.error3).equals(message)||
                            getResources().getString(R.string.error4).equals(message)){
                        Toast.makeText(ChargingRulesActivity.this, "登录失效,请重新登录", Toast.LENGTH_SHORT).show();
                        // Cookies are deleted before LoginActivity starts, and CLEAR_TASK with
                        // NEW_TASK empties the back stack, so Back cannot return to this screen.
                        db.execSQL("delete from cookie");
                        startActivity(new Intent(ChargingRulesActivity.this,LoginActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
                    }else{
                        Toast.makeText(ChargingRulesActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 3:
                    Toast.makeText(ChargingRulesActivity.this, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();

                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charging_rules);

        // The database is used here only to delete the cookie table when the login has expired.
        db=this.openOrCreateDatabase("SYP.db",MODE_PRIVATE,null);
        iconfont=Typeface.createFromAsset(getAssets(),"iconfont/iconfont.ttf");

        tv_back=(TextView)findViewById(R.id.tv_back);
        tv_help=(TextView)findViewById(R.id.tv_help);
        lv_show=(ListView)findViewById(R.id.lv_show);
        tv_cap=(TextView)findViewById(R.id.tv_cap);

        myApplication=(MyApplication)this.getApplication();

        tv_back.setTypeface(iconfont);
        tv_help.setTypeface(iconfont);

        tv_back.setOnClickListener(this);

        berth_number=getIntent().getStringExtra("berth_number");
    }

    @Override
    protected void onStart() {
        // A progress dialog appears and a request is sent on each onStart, including returns from
        // the background.
        showRules();

        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_back:
                finish();

                break;
        }
    }

    //查看收费规则
    private void showRules(){
        // Each of the three handler branches dismisses this dialog.
        dialog=ProgressDialog.show(this,null,"请稍候...");

        new Thread(){
            @Override
            public void run() {
                OkHttpClient client=new OkHttpClient();

                Request request=new Request.Builder()
                        .url("https://api.example/parking/rule/"+berth_number)
                        .addHeader("cookie",myApplication.cookie)
                        .build();

                try {
                    // execute blocks until the response arrives, which is why the call runs on its
                    // own thread.
                    Response response=client.newCall(request).execute();
                    String object=response.body().string();
                    JSONObject jsonObject=new JSONObject(object);

                    // getString throws when a key is missing, so a malformed response takes the
                    // catch path and is reported like a network failure.
                    String status=jsonObject.getString("status");
                    message=jsonObject.getString("msg");

                    // Compared as text; getString also turns a JSON boolean true into "true".
                    if("true".equals(status)){
                        JSONObject data=jsonObject.getJSONObject("data");
                        cap_price=data.getString("cap_price");

                        JSONArray weekrules=data.getJSONArray("weekrules");
                        // Cleared before refilling so that repeated loads do not duplicate rows.
                        list.clear();

                        for(int i=0;i<weekrules.length();i++){
                            JSONObject week=(JSONObject)weekrules.get(i);

                            WeekRules weekRules=new WeekRules();

                            weekRules.weekday=week.getString("weekday");
                            weekRules.start_toll_time=week.getString("start_toll_time");
                            weekRules.end_toll_time=week.getString("end_toll_time");
                            weekRules.price=week.getString("price");
                            weekRules.free_time=week.getString("free_time");
                            weekRules.unit=week.getString("unit");

                            list.add(weekRules);
                        }

                        Message msg=new Message();
                        msg.what=1;

                        mHandler.sendMessage(msg);
                    }else{
                        Message msg=new Message();
                        msg.what=2;

                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    Message msg=new Message();
                    msg.what=3;

                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }
}
