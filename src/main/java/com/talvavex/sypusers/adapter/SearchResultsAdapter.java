package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.model.SearchResult;

import java.util.List;

/**
 * Place search results: the place's name over its address.
 */
public class SearchResultsAdapter extends BaseAdapter {
    private List<SearchResult> list;
    private Context context;

    public SearchResultsAdapter(Context context, List<SearchResult> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(list.get(position).detailAddress);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(list.get(position).text);
        return convertView;
    }
}
