/*
 * Lists the user's plates and lets a row be edited or deleted. showPlates fetches the list as code
 * 1. mHandler parses it, builds a NoSenseParkingAdapter and registers this activity as that
 * adapter's edit and delete listener. edit and delete send their change through post with code 4,
 * and a code-4 reply makes mHandler call showPlates again. After each change the rows are reloaded
 * from the server rather than patched locally.
 */
package com.talvavex.sypusers.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.NoSenseParkingAdapter;
import com.talvavex.sypusers.model.LicensePlateInfo;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * No-sense parking: the user's plates; a row swiped open can be edited or deleted.
 */
public class NoSenseParkingActivity extends BaseActivity implements View.OnClickListener,
        NoSenseParkingAdapter.editListener, NoSenseParkingAdapter.deleteListener {
    private ListView lv_show;
    private MyApplication myApplication;
    /**
     * Each code-1 reply replaces this list wholesale. edit and delete index into it by adapter
     * position, so a position refers to the list most recently shown.
     */
    private List<LicensePlateInfo> list = new ArrayList<LicensePlateInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_sense_parking);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        lv_show = (ListView) findViewById(R.id.lv_show);
        myApplication = (MyApplication) getApplication();
        tv_back.setTypeface(Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf"));
        tv_back.setOnClickListener(this);
        showPlates();
    }

    private void showPlates() {
        // No post(...) is set on the builder, so this is a GET.
        request(new Request.Builder().url("https://api.service.example/i/plates")
                .addHeader("cookie", myApplication.cookie).build(), 1, mHandler);
    }

    /**
     * Shared by edit and delete. Code 4 sends the reply to the reload branch of mHandler instead
     * of the list-parsing branch.
     */
    private void post(String url, FormBody body) {
        request(new Request.Builder().url(url).post(body).addHeader("cookie", myApplication.cookie).build(), 4, mHandler);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        }
    }

    @Override
    public void edit(int position) {
        // The old plate is captured when the dialog opens, so the server is told which plate to
        // rename whatever the user types.
        final String plate = list.get(position).license_plate_no;
        final EditText ed_plate = new EditText(this);
        ed_plate.setText(plate);
        new AlertDialog.Builder(this).setTitle("修改车牌").setView(ed_plate)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the original plate as the key and the dialog's current text as the
                        // new number; empty text is sent as it is.
                        post("https://api.service.example/i/plate/edit", new FormBody.Builder()
                                .add("license_plate_no", plate)
                                .add("new_license_plate_no", ed_plate.getText().toString())
                                .build());
                    }
                }).setNegativeButton("取消", null).show();
    }

    @Override
    public void delete(int position) {
        // The delete is posted at once, with no confirmation dialog.
        post("https://api.service.example/i/plate/del", new FormBody.Builder()
                .add("license_plate_no", list.get(position).license_plate_no)
                .build());
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    list = new Gson().fromJson((String) msg.obj, new TypeToken<List<LicensePlateInfo>>() {}.getType());
                    for (LicensePlateInfo info : list) {
                        // Every row gets the same stop string resource id as its icon before the
                        // adapter is built.
                        info.icon = R.string.stop;
                    }
                    NoSenseParkingAdapter adapter = new NoSenseParkingAdapter(list, NoSenseParkingActivity.this);
                    adapter.setEditListener(NoSenseParkingActivity.this);
                    adapter.setDeleteListener(NoSenseParkingActivity.this);
                    lv_show.setAdapter(adapter);
                    break;
                case 4:
                    showPlates();
                    break;
                default:
                    showFailure(NoSenseParkingActivity.this, msg);
                    break;
            }
        }
    };
}
