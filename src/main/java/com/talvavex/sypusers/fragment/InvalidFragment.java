/*
 * Shows a paged list of parking coupons of the kind given by type, "3" here, from the backend's
 * coupon endpoint. showCoupon() loads page 1 and loadCoupon() loads the next page, each on a new
 * thread that sends the saved cookie. The thread turns the "coupons" part of the reply into
 * ParkingCoupon objects with Gson and posts a result code to mHandler, which updates list and the
 * adapter on the main thread. refresh() and loadMore() only start a request while the refresh and
 * load flags are set, and the handler sets them again after each reply.
 */
package com.talvavex.sypusers.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.LoginActivity;
import com.talvavex.sypusers.adapter.InvalidAdapter;
import com.talvavex.sypusers.model.ParkingCoupon;
import com.talvavex.sypusers.support.BaseRefreshListener;
import com.talvavex.sypusers.support.MyApplication;
import com.talvavex.sypusers.support.PullToRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

//失效优惠券页面
public class InvalidFragment extends Fragment implements BaseRefreshListener {
    /**
     * Backing list of the adapter; page 1 replaces its contents and later pages are appended.
     */
    private List<ParkingCoupon> list=new ArrayList<>();
    /**
     * Holds the rows of the latest next page; it is set on the worker thread before code 5 is
     * posted, and the handler copies it into list.
     */
    private List<ParkingCoupon> loadList=new ArrayList<>();
    /**
     * showCoupon() resets it to 1 and loadCoupon() bumps it before sending, stepping it back on
     * failure so the same page is retried.
     */
    private int page=1;
    private SQLiteDatabase db;
    private MyApplication myApplication;
    private ProgressDialog dialog;
    private ListView lv_show;
    private int pagecount=0;
    private String message = "";
    /**
     * Path segment of the request URL, e.g. "3" gives /i/coupon/3?page=1; being protected, it can
     * be given another value by a subclass.
     */
    protected String type = "3";//优惠券类型: 1 可用, 3 已失效
    private LinearLayout layout_no_record;
    private PullToRefreshLayout refresh_view;
    private InvalidAdapter adapter;
    /**
     * Both flags start false, so gestures before the first reply are ignored; each accepted
     * gesture clears both until the handler sets them again.
     */
    private boolean refresh=false;
    private boolean load=false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_invalid, container,false);
        db=getActivity().openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
        lv_show=(ListView) view.findViewById(R.id.lv_show);
        myApplication=((MyApplication)getActivity().getApplication());
        layout_no_record=(LinearLayout)view.findViewById(R.id.layout_no_record);
        refresh_view=(PullToRefreshLayout)view.findViewById(R.id.refresh_view);

        refresh_view.setRefreshListener(this);
        // The adapter exists from the start, so code 5 can call notifyDataSetChanged even when
        // page 1 came back empty.
        adapter=new InvalidAdapter(getContext(),list);
        lv_show.setAdapter(adapter);
        showCoupon();
        return view;
    }

    @Override
    public void onDestroyView() {
        db.close();
        super.onDestroyView();
    }

    //显示首页优惠券
    private void showCoupon(){
        // Reset before the thread starts so the URL asks for page=1.
        page=1;
        dialog= ProgressDialog.show(getContext(), null, "请稍候...");
        new Thread(){
            @Override
            public void run() {
                //网络请求
                OkHttpClient client = new OkHttpClient();
                Request request=new Request.Builder().url("https://api.app-backend.example/i/coupon/"+type+"?page="+page)
                        .addHeader("cookie",myApplication.cookie).build();
                try {
                    Response response=client.newCall(request).execute();
                    String result=response.body().string();
                    JSONObject jsonObject=new JSONObject(result);
                    JSONObject data=jsonObject.optJSONObject("data");
                    String status=jsonObject.getString("status");
                    message=jsonObject.getString("msg");
                    if ("true".equals(status)){
                        // getString yields the "coupons" value as JSON text, which Gson then reads
                        // as a list using the generic type captured by the TypeToken.
                        String coupons=data.getString("coupons");
                        Gson gson=new Gson();
                        List<ParkingCoupon> rows=gson.fromJson(coupons, new TypeToken<List<ParkingCoupon>>() {}.getType());
                        Message msg=new Message();
                        msg.what=1;
                        msg.obj=rows;
                        mHandler.sendMessage(msg);
                    }else {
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

    //加载下一页优惠券
    private void loadCoupon(){
        // Bumped before the request, so after page 1 this asks for page=2.
        page+=1;
        dialog= ProgressDialog.show(getContext(), null, "请稍候...");
        new Thread(){
            @Override
            public void run() {
                //网络请求
                OkHttpClient client = new OkHttpClient();
                Request request=new Request.Builder().url("https://api.app-backend.example/i/coupon/"+type+"?page="+page)
                        .addHeader("cookie",myApplication.cookie).build();
                try {
                    Response response=client.newCall(request).execute();
                    String result=response.body().string();
                    JSONObject jsonObject=new JSONObject(result);
                    String status=jsonObject.getString("status");
                    message=jsonObject.getString("msg");
                    JSONObject data=jsonObject.optJSONObject("data");
                    if ("true".equals(status)){
                        JSONObject pages=data.getJSONObject("pages");
                        pagecount=pages.getInt("maxpage");
                        // With maxpage 2, the request for page=3 is past the end and posts code 4
                        // without touching loadList.
                        if (page>pagecount){
                            Message msg=new Message();
                            msg.what=4;
                            mHandler.sendMessage(msg);
                        }else {
                            String coupons=data.getString("coupons");
                            Gson gson=new Gson();
                            loadList=gson.fromJson(coupons, new TypeToken<List<ParkingCoupon>>() {}.getType());
                            Message msg=new Message();
                            msg.what=5;
                            mHandler.sendMessage(msg);
                        }
                    }else {
                        // Undone on a refused status or an exception, so a failed page=3 leaves
                        // page at 2 and the next loadMore retries page 3.
                        page-=1;
                        Message msg=new Message();
                        msg.what=2;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    page-=1;
                    Message msg=new Message();
                    msg.what=3;
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    @Override
    public void refresh() {
        // Only runs once the previous reply has been handled; the flags are then cleared so
        // repeated pulls during the request are ignored.
        if (refresh)
            showCoupon();
        refresh=false;
        load=false;
    }

    @Override
    public void loadMore() {
        if (load)
            loadCoupon();
        refresh=false;
        load=false;
    }

    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Skips replies that arrive after the fragment is detached, when its views and
            // resources may be gone.
            if (!isAdded())
                return;
            switch (msg.what){
                // Code 1: page 1 replaces the list; an empty result shows the no-record layout and
                // keeps the old adapter, otherwise a new adapter over the same list is set.
                case 1:
                    refresh_view.finishRefresh();
                    list.clear();
                    list.addAll((List<ParkingCoupon>) msg.obj);
                    if (list.size()==0){
                        layout_no_record.setVisibility(View.VISIBLE);
                    }else {
                        layout_no_record.setVisibility(View.INVISIBLE);
                        adapter =new InvalidAdapter(getContext(),list);
                        lv_show.setAdapter(adapter);
                    }
                    if (dialog.isShowing())
                        dialog.dismiss();
                    refresh=true;
                    load=true;
                    break;
                // Code 2: the server refused the request; both animations are ended because
                // refresh and load-more can each send it.
                case 2:
                    refresh_view.finishRefresh();
                    refresh_view.finishLoadMore();
                    if (dialog.isShowing())
                        dialog.dismiss();
                    // A msg equal to any of the four error strings means the login expired: the
                    // stored cookie rows are deleted and LoginActivity starts in a new task that
                    // clears this one; other messages are simply shown.
                    if (getResources().getString(R.string.error1).equals(message )
                            ||getResources().getString(R.string.error2).equals(message )
                            ||getResources().getString(R.string.error3).equals(message )
                            ||getResources().getString(R.string.error4).equals(message )){
                        Toast.makeText(getContext(),"登录失效,请重新登录",Toast.LENGTH_SHORT).show();
                        db.execSQL("delete from cookie");
                        Intent intent=new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else {
                        Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
                    }
                    refresh=true;
                    load=true;
                    break;
                case 3:
                    refresh_view.finishRefresh();
                    refresh_view.finishLoadMore();
                    Toast.makeText(getContext(),"网络异常,请查看网络连接",Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing())
                        dialog.dismiss();
                    refresh=true;
                    load=true;
                    break;
                // Code 4: no more pages; the list stays unchanged and only the load-more animation
                // ends.
                case 4:
                    refresh_view.finishLoadMore();
                    Toast.makeText(getContext(),"数据已经全部加载完毕",Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing())
                        dialog.dismiss();
                    refresh=true;
                    load=true;
                    break;
                case 5:
                    refresh_view.finishLoadMore();
                    // Rows are appended one by one to the list the adapter already holds, so
                    // notifyDataSetChanged is enough to show them.
                    for (int i=0;i<loadList.size();i++){
                        list.add(loadList.get(i));
                    }
                    adapter.notifyDataSetChanged();
                    if (dialog.isShowing())
                        dialog.dismiss();
                    // Each branch restores both flags, re-enabling the next gesture.
                    refresh=true;
                    load=true;
                    break;
                default:
                    break;
            }
        }
    };
}
