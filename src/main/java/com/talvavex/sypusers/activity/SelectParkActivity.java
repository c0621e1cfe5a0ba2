/*
 * Lists lots that sell month cards and returns the chosen one to the caller. onCreate requests the
 * lots with empty coordinates. The search button opens BuyMonthCardSearchActivity, and the lng and
 * lat it returns are fed back into showParks to reload the list. mHandler keeps the parsed
 * MonthCardPark list in list and shows one text row per lot. onItemClick returns the fields of the
 * lot at the tapped position.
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
import com.talvavex.sypusers.model.MonthCardPark;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Picks the lot of a month card to buy, nearest a searched place first. Returns parking_lot_id,
 * parking_name and card_month_amount.
 */
public class SelectParkActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView lv_show;
    /**
     * The rows are built from this list in the same order, so row n is list.get(n), and
     * onItemClick relies on that.
     */
    private List<MonthCardPark> list = new ArrayList<MonthCardPark>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_park);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        lv_show = (ListView) findViewById(R.id.lv_show);
        tv_back.setTypeface(Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf"));
        tv_back.setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
        lv_show.setOnItemClickListener(this);
        // Empty strings are posted as lng and lat, giving the list before any place has been
        // searched.
        showParks("", "");
    }

    private void showParks(String lng, String lat) {
        // The coordinates are posted exactly as received, as strings, with no parsing.
        FormBody body = new FormBody.Builder().add("lng", lng).add("lat", lat).build();
        request(new Request.Builder().url("https://api.carpark.example/card/parks").post(body)
                .addHeader("cookie", ((MyApplication) getApplication()).cookie).build(), 1, mHandler);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_search) {
            // The search screen hands back the extras it was given, with the place's lng and lat.
            startActivityForResult(new Intent(this, BuyMonthCardSearchActivity.class).putExtra("must", "must"), 0);
        } else if (v.getId() == R.id.tv_back) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the search launch. A cancelled search is not RESULT_OK, so the
        // current list stays as it is.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            showParks(data.getStringExtra("lng"), data.getStringExtra("lat"));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("parking_lot_id", list.get(position).parking_lot_id);
        intent.putExtra("parking_name", list.get(position).parking_name);
        intent.putExtra("card_month_amount", list.get(position).card_month_amount);
        // The caller receives the id, name and monthly amount as extras with RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A failed reply leaves list and the current rows untouched.
            if (msg.what != 1) {
                showFailure(SelectParkActivity.this, msg);
                return;
            }
            list = new Gson().fromJson((String) msg.obj, new TypeToken<List<MonthCardPark>>() {}.getType());
            List<String> names = new ArrayList<String>();
            for (MonthCardPark park : list) {
                // Each row reads the name, two spaces, then the amount followed by 元/月, for
                // example "Lot A  300元/月".
                names.add(park.parking_name + "  " + park.card_month_amount + "元/月");
            }
            lv_show.setAdapter(new ArrayAdapter<String>(SelectParkActivity.this, android.R.layout.simple_list_item_1, names));
        }
    };
}
