/*
 * Shows charging rules as plain strings, one text row each. A row layout is inflated only when no
 * recycled view is offered; otherwise the cached TextView is read back from the view's tag.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;

import java.util.List;

public class CharingRulesAdapter extends BaseAdapter {

    /**
     * The reference is stored as given, so later edits to this list show up on the next getView
     * after the host notifies the adapter.
     */
    private List<String> list;
    private Context context;
    private ViewHolder viewHolder;

    public CharingRulesAdapter(Context context, List<String> list) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.activity_charging_rules_item, null);
            viewHolder.tv_rule = convertView.findViewById(R.id.tv_rule);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tv_rule.setText(list.get(position));

        return convertView;
    }

    /**
     * One holder per inflated row, kept in that row's tag.
     */
    class ViewHolder {
        public TextView tv_rule;
    }
}
