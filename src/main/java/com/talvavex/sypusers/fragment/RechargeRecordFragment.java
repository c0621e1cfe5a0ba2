/*
 * Shows the user's recharge history as a paged list fetched from a web service with the stored
 * session cookie. show() fetches page 1 and load() fetches the next page, each on a new thread
 * with its own OkHttp call and a progress dialog. Every outcome is posted as a numbered message to
 * mHandler, which updates the list, adapter and empty view. The pull-to-refresh view calls
 * refresh() and loadMore(), and these start a fetch only after the last reply has been handled,
 * because only mHandler sets their flags back to true. A reply whose msg marks the login as
 * expired clears the stored cookie table and restarts at the login screen.
 */
package com.talvavex.sypusers.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.LoginActivity;
import com.talvavex.sypusers.adapter.RechargeRecordAdapter;
import com.talvavex.sypusers.model.RechargeRecord;
import com.talvavex.sypusers.support.BaseRefreshListener;
import com.talvavex.sypusers.support.MyApplication;
import com.talvavex.sypusers.support.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeRecordFragment extends Fragment implements BaseRefreshListener {
    private MyApplication myApplication;
    private SQLiteDatabase db;
    private ListView lv_show;
    private LinearLayout layout_no_record;
    private List<RechargeRecord> list = new ArrayList<>();
    private RechargeRecordAdapter adapter;
    private ProgressDialog dialog;
    private PullToRefreshLayout refresh_view;
    /**
     * Shared with the worker threads: show() sets it to 1, and load() adds one before its request
     * and takes it back when the request fails, so a retry asks for the same page.
     */
    private int page = 1;//页码
    /**
     * Set only from load() replies, from data.pages.maxpage; show() never reads or sets it.
     */
    private int pagecount;//总页面
    /**
     * Both start false, so a pull before the first reply is handled starts nothing; refresh() and
     * loadMore() clear both, and every mHandler case sets both back to true.
     */
    private boolean refresh = false;
    private boolean load = false;
    /**
     * Written by the worker thread from the reply's msg field, and read by case 2 of mHandler to
     * choose between the toast and the logout path.
     */
    private String message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge_record, container, false);
        // Opened with each view and closed in onDestroyView; used here only to delete the cookie
        // table when the login has expired.
        db = getActivity().openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
        lv_show = (ListView) view.findViewById(R.id.lv_show);
        myApplication = (MyApplication) getActivity().getApplication();
        refresh_view = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        layout_no_record = (LinearLayout) view.findViewById(R.id.layout_no_record);

        refresh_view.setRefreshListener(this);

        show();

        return view;
    }

    @Override
    public void onDestroyView() {
        db.close();
        super.onDestroyView();
    }

    //显示
    private void show() {
        // The dialog field holds only the latest dialog, and mHandler dismisses whichever one it
        // points to when the reply comes.
        dialog = ProgressDialog.show(getContext(), null, "请稍候...");
        page = 1;

        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // Sends the cookie kept in MyApplication as the cookie header; a reply rejecting
                // it comes back through the msg field checked in case 2.
                Request request = new Request.Builder()
                        .url("https://api.lot-service.example/i/rechargelog?page=" + page)
                        .addHeader("cookie", myApplication.cookie)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    // The whole body is read and parsed as JSON whatever the HTTP code, and a body
                    // that isn't JSON throws and ends as what 3.
                    String u = response.body().string();
                    JSONObject text = new JSONObject(u);
                    String status = text.getString("status");
                    message = text.getString("msg");

                    // data is read before status is checked; a failure reply without a data object
                    // still ends as what 2.
                    JSONObject data = text.optJSONObject("data");

                    if (("true").equals(status)) {
                        // Collected apart, so that page 1 replaces the rows on the main thread instead of
                        // appending to them.
                        List<RechargeRecord> rows = new ArrayList<>();
                        // With status "true" and no data object, data is null here; the exception
                        // that follows is caught and ends as what 3.
                        JSONArray recharges = data.getJSONArray("recharges");
                        for (int i = 0; i < recharges.length(); i++) {
                            JSONObject one = (JSONObject) recharges.get(i);

                            RechargeRecord m = new RechargeRecord();

                            m.pay_no = one.getString("pay_no");
                            m.pay_status = one.getString("pay_status");
                            m.pay_name = one.getString("pay_name");
                            m.amount = one.getString("amount");
                            m.add_time = one.getString("add_time");

                            rows.add(m);
                        }
                        // Rows reach the main thread in msg.obj, so this thread never touches list
                        // or the views.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = rows;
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

    //加载
    private void load() {
        // Incremented before the thread starts, so a second load would ask for the page after this
        // one; the flags in loadMore() keep that from happening while this one is pending.
        page = page + 1;
        dialog = ProgressDialog.show(getContext(), null, "请稍候...");
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://api.lot-service.example/i/rechargelog?page=" + page)
                        .addHeader("cookie", myApplication.cookie)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    String u = response.body().string();
                    JSONObject text = new JSONObject(u);
                    String status = text.getString("status");
                    message = text.getString("msg");

                    if (("true").equals(status)) {
                        JSONObject data = text.getJSONObject("data");

                        JSONObject pages = data.getJSONObject("pages");
                        pagecount = pages.getInt("maxpage");//获取总页数

                        JSONArray recharges = data.getJSONArray("recharges");

                        // Example: with maxpage 3 and page 3 shown, the next load asks for page 4,
                        // gets what 4 and leaves page at 4, so a further load asks for 5; only
                        // show() brings page back to 1.
                        if (page > pagecount) {
                            Message msg = new Message();
                            msg.what = 4;
                            mHandler.sendMessage(msg);
                        } else {
                            List<RechargeRecord> rows = new ArrayList<>();
                            for (int i = 0; i < recharges.length(); i++) {
                                JSONObject one = (JSONObject) recharges.get(i);

                                RechargeRecord m = new RechargeRecord();

                                m.pay_no = one.getString("pay_no");
                                m.pay_status = one.getString("pay_status");
                                m.pay_name = one.getString("pay_name");
                                m.amount = one.getString("amount");
                                m.add_time = one.getString("add_time");

                                rows.add(m);
                            }
                            Message msg = new Message();
                            msg.what = 5;
                            msg.obj = rows;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        // Taken back here and in the catch below, so that after what 2 or 3 the
                        // next load asks for the same page again.
                        page = page - 1;
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    page = page - 1;
                    Message msg = new Message();
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment; the views and list are
     * touched only here and never from the worker threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen has gone has no views or resources to show in.
            if (!isAdded()) {
                return;
            }
            // The what codes are: 1 for page-one rows, 2 for a reply whose status isn't "true", 3
            // for a network or parse failure, 4 for a page beyond maxpage, and 5 for rows of a
            // further page.
            switch (msg.what) {
                case 1:
                    refresh_view.finishRefresh();
                    list.clear();
                    list.addAll((List<RechargeRecord>) msg.obj);
                    if (list.size() == 0) {
                        layout_no_record.setVisibility(View.VISIBLE);
                    } else {
                        layout_no_record.setVisibility(View.INVISIBLE);

                        // The adapter wraps the same list instance that case 5 appends to later.
                        adapter = new RechargeRecordAdapter(getContext(), list);
                        lv_show.setAdapter(adapter);
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    refresh = true;
                    load = true;
                    break;
                case 2:
                    refresh_view.finishRefresh();
                    refresh_view.finishLoadMore();
                    // The reply's msg is compared with four string resources, and a match with any
                    // of them is treated as an expired login.
                    if (getResources().getString(R.string.error1).equals(message) || getResources().getString(R.string.error2).equals(message)
                            || getResources().getString(R.string.error3).equals(message) || getResources().getString(R.string.error4).equals(message)) {
                        Toast.makeText(getContext(), "登录失效,请重新登录", Toast.LENGTH_SHORT).show();
                        db.execSQL("delete from cookie");//清空本地cookie
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK drops every activity in the current task, this
                        // fragment's host included, so back cannot return to the list.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    refresh = true;
                    load = true;
                    break;
                case 3:
                    refresh_view.finishRefresh();
                    refresh_view.finishLoadMore();
                    Toast.makeText(getContext(), "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    refresh = true;
                    load = true;
                    break;
                case 4:
                    // Only finishLoadMore is called, because what 4 comes only from load(); the
                    // rows of that page are dropped.
                    refresh_view.finishLoadMore();
                    Toast.makeText(getContext(), "数据已经全部加载完毕", Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    refresh = true;
                    load = true;
                    break;
                case 5://加载
                    refresh_view.finishLoadMore();
                    list.addAll((List<RechargeRecord>) msg.obj);
                    // The adapter from case 1 wraps the list that now holds the appended rows; when
                    // page 1 brought none, the adapter is made here.
                    if (adapter == null) {
                        adapter = new RechargeRecordAdapter(getContext(), list);
                        lv_show.setAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    refresh = true;
                    load = true;
                    break;
            }
        }
    };

    @Override
    public void refresh() {
        // A pull while a fetch is pending starts nothing, and the flags are cleared anyway.
        if (refresh) {
            show();
        }

        refresh = false;
        load = false;
    }

    @Override
    public void loadMore() {
        // Works like refresh(): both flags go false, so neither a refresh nor a load starts until
        // mHandler handles the pending reply.
        if (load) {
            load();
        }
        refresh = false;
        load = false;
    }
}
