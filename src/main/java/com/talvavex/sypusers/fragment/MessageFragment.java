/*
 * Shows the user's messages and opens a tapped message's link in MessageDetailActivity.
 * onCreateView builds an ArrayAdapter over the list field itself and starts the fetch. mHandler
 * refills that same list in place and notifies the adapter, so the rows and onItemClick always
 * read one list object. Messages appear in the order the reply lists them. The fetch runs each
 * time the view is created.
 */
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.MessageDetailActivity;
import com.talvavex.sypusers.model.NewMessage;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * 消息 tab: the user's messages, newest first; a message opens its page.
 */
public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView lv_show;
    private MyApplication myApplication;
    /**
     * This field must not be reassigned, because the adapter holds this instance. clear and addAll
     * keep the adapter in step with it.
     */
    private List<NewMessage> list = new ArrayList<NewMessage>();
    private ArrayAdapter<NewMessage> adapter;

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
        // request and showFailure are called statically on BaseActivity, since a Fragment does not
        // inherit them.
        BaseActivity.request(new Request.Builder().url("https://api.service.example/i/message")
                .addHeader("cookie", myApplication.cookie).build(), 1, mHandler);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply can arrive after the fragment is detached. getActivity is then null, and the
            // message is dropped without touching any view.
            if (getActivity() == null) {
                return;
            }
            if (msg.what == 1) {
                // The list is cleared first, so a reload replaces the old messages instead of
                // appending to them.
                list.clear();
                list.addAll(new Gson().<List<NewMessage>>fromJson((String) msg.obj, new TypeToken<List<NewMessage>>() {}.getType()));
                adapter.notifyDataSetChanged();
            } else {
                BaseActivity.showFailure(getActivity(), msg);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The link field of the tapped message is passed as the "url" extra.
        startActivity(new Intent(getActivity(), MessageDetailActivity.class).putExtra("url", list.get(position).link));
    }
}
