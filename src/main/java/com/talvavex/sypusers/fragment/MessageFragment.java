package com.talvavex.sypusers.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.MessageDetailActivity;
import com.talvavex.sypusers.model.NewMessage;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 消息 tab: the user's messages, newest first; a message opens its page.
 */
public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView lv_show;
    private MyApplication myApplication;
    private List<NewMessage> list = new ArrayList<NewMessage>();
    private ArrayAdapter<NewMessage> adapter;
    private String message = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        lv_show = (ListView) view.findViewById(R.id.lv_show);
        myApplication = (MyApplication) getActivity().getApplication();
        adapter = new ArrayAdapter<NewMessage>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(list.get(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(list.get(position).add_time + "  " + list.get(position).content);
                return row;
            }
        };
        lv_show.setAdapter(adapter);
        lv_show.setOnItemClickListener(this);
        showMessage();
        return view;
    }

    private void showMessage() {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("http://api.service.example/i/message")
                        .addHeader("cookie", myApplication.cookie)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    String status = jsonObject.getString("status");
                    message = jsonObject.getString("msg");
                    if ("true".equals(status)) {
                        List<NewMessage> messages = new Gson().fromJson(jsonObject.getString("data"),
                                new TypeToken<List<NewMessage>>() {}.getType());
                        mHandler.obtainMessage(1, messages).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    list.clear();
                    list.addAll((List<NewMessage>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    if (!BaseActivity.loginExpired(getActivity(), message)) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    Toast.makeText(getActivity(), "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(getActivity(), MessageDetailActivity.class).putExtra("url", list.get(position).link));
    }
}
