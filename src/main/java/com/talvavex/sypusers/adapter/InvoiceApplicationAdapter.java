/*
 * Lists invoice applications, showing serial number, status, amount and application time. It uses
 * the same inflate-once, holder-in-tag recycling as the other list adapters.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.InvoiceApplication;

import java.util.List;

public class InvoiceApplicationAdapter extends BaseAdapter {

    private List<InvoiceApplication> list;
    private Context context;
    private ViewHolder viewHolder;

    public InvoiceApplicationAdapter(Context context, List<InvoiceApplication> list) {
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

        // Views are looked up only when a row is first inflated; recycled rows reuse the holder
        // from their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.activity_invoice_application_item, null);
            viewHolder.tv_serial_number = convertView.findViewById(R.id.tv_serial_number);
            viewHolder.tv_status = convertView.findViewById(R.id.tv_status);
            viewHolder.tv_money = convertView.findViewById(R.id.tv_money);
            viewHolder.tv_apply_time = convertView.findViewById(R.id.tv_apply_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // An empty serial number is replaced by a placeholder saying no information is available
        // yet.
        if ("".equals(list.get(position).serial_number)) {
            viewHolder.tv_serial_number.setText("暂无信息");
        } else {
            viewHolder.tv_serial_number.setText(list.get(position).serial_number);
        }
        // Status "0" shows as an application in progress. Every other value, including null, shows
        // as completed, because "0".equals never throws.
        if ("0".equals(list.get(position).status)) {
            viewHolder.tv_status.setText("申请中");
        } else {
            viewHolder.tv_status.setText("已完成");
        }
        // The amount gets a yuan sign and is concatenated unchanged.
        viewHolder.tv_money.setText("¥" + list.get(position).amount);
        viewHolder.tv_apply_time.setText(list.get(position).add_time);

        return convertView;
    }

    /**
     * Cached row views, one holder per inflated row.
     */
    class ViewHolder {
        public TextView tv_serial_number;
        public TextView tv_status;
        public TextView tv_money;
        public TextView tv_apply_time;
    }
}
