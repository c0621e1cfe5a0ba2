/*
 * Shows the user's monthly parking cards. Each row gives the card number, parking lot name and
 * expiry from a MyMonthCard entry. A row's views are looked up once at inflation and kept in a
 * ViewHolder on its tag, so recycled rows only get new text.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.MyMonthCard;

import java.util.List;

public class MyMonthCardAdapter  extends BaseAdapter {

    /**
     * The list reference is stored as given, so changes to it appear on the next getView after the
     * host notifies the adapter.
     */
    private List<MyMonthCard> list;
    private Context context;
    private ViewHolder viewHolder;

    public MyMonthCardAdapter(Context context, List<MyMonthCard> list) {
        this.context = context;
        this.list = list;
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

        // A null convertView means a fresh row must be inflated; otherwise its cached holder is
        // reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.activity_my_month_card_item, null);
            viewHolder.tv_card_sn = convertView.findViewById(R.id.tv_card_sn);
            viewHolder.tv_parking_lot_name = convertView.findViewById(R.id.tv_parking_lot_name);
            viewHolder.tv_expiry = convertView.findViewById(R.id.tv_expiry);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Card number, lot name and expiry are shown exactly as stored, with no date formatting.
        viewHolder.tv_card_sn.setText(list.get(position).card_sn);
        viewHolder.tv_parking_lot_name.setText(list.get(position).parking_lot_name);
        viewHolder.tv_expiry.setText(list.get(position).expiry);

        return convertView;
    }

    /**
     * One holder per inflated row, kept in that row's tag.
     */
    public class ViewHolder {
        public TextView tv_card_sn;
        public TextView tv_parking_lot_name;
        public TextView tv_expiry;
    }
}
