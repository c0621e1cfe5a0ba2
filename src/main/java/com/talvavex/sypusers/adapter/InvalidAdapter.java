/*
 * Lists ParkingCoupon entries, showing each coupon's value and expiry text. Each recycled row
 * keeps its two TextViews in a ViewHolder on the tag.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.ParkingCoupon;

import java.util.List;

public class InvalidAdapter extends BaseAdapter {

    private List<ParkingCoupon> list;
    private Context context;
    private ViewHolder viewHolder;

    public InvalidAdapter(Context context, List<ParkingCoupon> list) {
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

        // A row is inflated only when the ListView has none to recycle; a reused row gets its
        // holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.fragment_invalid_item, null);
            viewHolder.tv_amount = convertView.findViewById(R.id.tv_amount);
            viewHolder.tv_valid_time = convertView.findViewById(R.id.tv_valid_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The value is shown as stored, with no currency sign added, unlike the amount fields in
        // the other adapters here.
        viewHolder.tv_amount.setText(list.get(position).value);
        viewHolder.tv_valid_time.setText(list.get(position).expired);

        return convertView;
    }

    /**
     * One holder per inflated row, kept in that row's tag.
     */
    class ViewHolder {
        public TextView tv_amount;
        public TextView tv_valid_time;
    }
}
