/*
 * Displays SearchResult items in the platform's two-line list item. getView lets ArrayAdapter
 * inflate or reuse the row, then overwrites both lines from the item at that position.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.model.SearchResult;

import java.util.List;

/**
 * Place search results: the place's name over its address.
 */
public class SearchResultsAdapter extends ArrayAdapter<SearchResult> {

    public SearchResultsAdapter(Context context, List<SearchResult> list) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The text1 id passed to super tells ArrayAdapter where to put toString. The setText calls
        // then replace that text: detailAddress goes on the top line and text on the lower one.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).detailAddress);
        ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).text);
        return row;
    }
}
