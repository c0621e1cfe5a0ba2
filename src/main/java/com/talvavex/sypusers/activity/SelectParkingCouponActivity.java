/*
 * Shows the user's coupons and hands one choice back through select, which sets RESULT_OK with
 * value, user_coupon_id and name and then finishes. onCreate fetches the first page of coupons
 * with code 1. mHandler unwraps the coupons array from the reply object into list and shows one
 * text row per coupon. Both the "no coupon" button and a row tap go through select, so a
 * successful return always carries all three extras.
 */
package com.talvavex.sypusers.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.ParkingCoupon;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * Picks one of the user's valid coupons for a parking, or none. Returns value, user_coupon_id
 * and name; value "0" means no coupon.
 */
public class SelectParkingCouponActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView lv_show;
    private List<ParkingCoupon> list = new ArrayList<ParkingCoupon>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_parking_coupon);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        lv_show = (ListView) findViewById(R.id.lv_show);
        tv_back.setTypeface(Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf"));
        tv_back.setOnClickListener(this);
        findViewById(R.id.tv_no_coupon).setOnClickListener(this);
        lv_show.setOnItemClickListener(this);
        // Only page 1 is requested; no later pages are loaded.
        request(new Request.Builder().url("https://api.app-backend.example/i/coupon/1?page=1")
                .addHeader("cookie", ((MyApplication) getApplication()).cookie).build(), 1, mHandler);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_no_coupon) {
            select("0", "", "");
        } else if (v.getId() == R.id.tv_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ParkingCoupon coupon = list.get(position);
        // list and the rows are built in the same order, so position picks the coupon shown in the
        // tapped row.
        select(coupon.value, coupon.user_coupon_id, coupon.name);
    }

    private void select(String value, String user_coupon_id, String name) {
        Intent intent = new Intent();
        intent.putExtra("value", value);
        intent.putExtra("user_coupon_id", user_coupon_id);
        intent.putExtra("name", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) {
                showFailure(SelectParkingCouponActivity.this, msg);
                return;
            }
            // If the body is not an object with a coupons field, the exception is printed and list
            // keeps its earlier contents, empty at first. The rows below are then rebuilt from
            // those contents.
            try {
                list = new Gson().fromJson(new JSONObject((String) msg.obj).getString("coupons"),
                        new TypeToken<List<ParkingCoupon>>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            List<String> names = new ArrayList<String>();
            for (ParkingCoupon coupon : list) {
                // Each row shows the name, then ¥ and the value, then the expiry text, separated
                // by two spaces.
                names.add(coupon.name + "  ¥" + coupon.value + "  " + coupon.expired);
            }
            lv_show.setAdapter(new ArrayAdapter<String>(SelectParkingCouponActivity.this, android.R.layout.simple_list_item_1, names));
        }
    };
}
