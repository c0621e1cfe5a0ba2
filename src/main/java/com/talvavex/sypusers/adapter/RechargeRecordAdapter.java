/*
 * Binds recharge record entries to list rows that show serial number, payment status, pay name,
 * amount with a yuan sign and time, and recycles rows through a ViewHolder kept in each view's
 * tag.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.RechargeRecord;

import java.util.List;

public class RechargeRecordAdapter extends BaseAdapter {

    private List<RechargeRecord> list;
    private Context context;
    private ViewHolder viewHolder;

    /**
     * The list is kept by reference, so the caller changes it in place and then notifies the
     * adapter.
     */
    public RechargeRecordAdapter(Context context, List<RechargeRecord> list) {
        this.list = list;
        this.context = context;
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
        // A row is inflated, and its views are looked up, only when no recycled view is passed in;
        // otherwise the holder cached in the tag is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.fragment_recharge_record_item, null);
            viewHolder.tv_serial_number = (TextView) convertView.findViewById(R.id.tv_serial_number);
            viewHolder.tv_payment_status = (TextView) convertView.findViewById(R.id.tv_payment_status);
            viewHolder.tv_pay_name = (TextView) convertView.findViewById(R.id.tv_pay_name);
            viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is shown exactly as stored in the record, with no mapping or formatting;
        // only the amount gets the yuan prefix.
        viewHolder.tv_serial_number.setText(list.get(position).pay_no);
        viewHolder.tv_payment_status.setText(list.get(position).pay_status);
        viewHolder.tv_pay_name.setText(list.get(position).pay_name);
        viewHolder.tv_amount.setText("¥" + list.get(position).amount);
        viewHolder.tv_time.setText(list.get(position).add_time);

        return convertView;
    }

    /**
     * Holds the five text views of one recharge row so that rebinding skips findViewById.
     */
    class ViewHolder {
        public TextView tv_serial_number, tv_payment_status, tv_pay_name, tv_amount, tv_time;
    }
}
