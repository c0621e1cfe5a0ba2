/*
 * Shows the user's month cards. onCreate posts an empty form with the session cookie, and mHandler
 * turns the JSON array in a code-1 reply into MyMonthCard objects for MyMonthCardAdapter. The list
 * loads once each time the activity is created, with no refresh.
 */
package com.talvavex.sypusers.activity;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.MyMonthCardAdapter;
import com.talvavex.sypusers.model.MyMonthCard;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The user's month cards.
 */
public class MyMonthCardActivity extends BaseActivity implements View.OnClickListener {
    private ListView lv_show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_month_card);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        lv_show = (ListView) findViewById(R.id.lv_show);
        tv_back.setTypeface(Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf"));
        tv_back.setOnClickListener(this);
        // An empty FormBody makes this a POST with no fields, so the cookie alone identifies whose
        // cards are returned.
        request(new Request.Builder().url("https://api.carpark.example/i/card").post(new FormBody.Builder().build())
                .addHeader("cookie", ((MyApplication) getApplication()).cookie).build(), 1, mHandler);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The reply body must be a bare JSON array. The TypeToken carries the generic List
                // type, which Gson cannot infer from a plain class literal.
                List<MyMonthCard> list = new Gson().fromJson((String) msg.obj, new TypeToken<List<MyMonthCard>>() {}.getType());
                lv_show.setAdapter(new MyMonthCardAdapter(MyMonthCardActivity.this, list));
            } else {
                // Any code other than 1 leaves the list without an adapter and reports the
                // failure.
                showFailure(MyMonthCardActivity.this, msg);
            }
        }
    };
}
