/*
 * Binds ContributionRecord entries to list rows. Each row shows the payment serial, payment
 * status, berth, amount, parking time span and the time the record was added. Views are looked up
 * once at inflation and stored in a ViewHolder on the row's tag, so getView on a recycled row only
 * rewrites texts.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.ContributionRecord;

import java.util.List;

public class ContributionRecordAdapter extends BaseAdapter {

    private List<ContributionRecord> list;
    private Context context;
    private ViewHolder viewHolder;

    public ContributionRecordAdapter(Context context, List<ContributionRecord> list) {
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

        // Inflating with a null parent means the item layout's root layout parameters are not
        // applied, and the ListView supplies its own.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.fragment_contribution_record_item, null);
            viewHolder.tv_serial_number = convertView.findViewById(R.id.tv_serial_number);
            viewHolder.tv_pay_status = convertView.findViewById(R.id.tv_pay_status);
            viewHolder.tv_berth_number = convertView.findViewById(R.id.tv_berth_number);
            viewHolder.tv_amount = convertView.findViewById(R.id.tv_amount);
            viewHolder.tv_time = convertView.findViewById(R.id.tv_time);
            viewHolder.tv_add_time = convertView.findViewById(R.id.tv_add_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tv_serial_number.setText(list.get(position).rec_pay_sn);
        // The status is shown as received; no code is mapped to a label here.
        viewHolder.tv_pay_status.setText(list.get(position).pay_status);
        viewHolder.tv_berth_number.setText(list.get(position).berth_sn);
        // The amount gets a yuan sign and is concatenated unchanged, so its number format comes
        // from the record.
        viewHolder.tv_amount.setText("¥" + list.get(position).amount);
        // Begin and end times are joined with a hyphen.
        viewHolder.tv_time.setText(list.get(position).begined + "-" + list.get(position).ended);
        viewHolder.tv_add_time.setText(list.get(position).add_time);

        return convertView;
    }

    /**
     * Cached row views, one holder per inflated row.
     */
    class ViewHolder {
        public TextView tv_serial_number;
        public TextView tv_pay_status;
        public TextView tv_berth_number;
        public TextView tv_amount;
        public TextView tv_time;
        public TextView tv_add_time;
    }
}
