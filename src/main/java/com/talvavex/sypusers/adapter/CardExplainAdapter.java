/*
 * Shows each string of the list as one row of the platform's single-line list item; the list is
 * handed to ArrayAdapter as given.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Month card rules, one per row.
 */
public class CardExplainAdapter extends ArrayAdapter<String> {

    public CardExplainAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
