/*
 * Lists unpaid parking records in a ListView. Each row shows the paid amount, the computed
 * arrears, location, serial number and time span of one ArrearsRecord. A row's views are looked up
 * once when it is inflated and kept in a ViewHolder on its tag, so a recycled row only gets new
 * text. A tap on a row's recharge view is passed by position to the listener set through
 * setRechargePaymentListener.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.ArrearsRecord;

import java.math.BigDecimal;
import java.util.List;

public class ArrearsRecordAdapter extends BaseAdapter {

    private List<ArrearsRecord> list;
    private Context context;
    private ViewHolder viewHolder;
    /**
     * Receives recharge taps. It must be set before any recharge view is clicked, because the
     * click handler calls it directly.
     */
    private rechargePaymentListener rechargePaymentListener;

    public ArrearsRecordAdapter(Context context, List<ArrearsRecord> list) {
        this.list = list;
        this.context = context;
    }

    public void setRechargePaymentListener(rechargePaymentListener rechargePaymentListener) {
        this.rechargePaymentListener = rechargePaymentListener;
    }

    /**
     * The position passed is the row's index in the list, so the host can read the matching record
     * with getItem.
     */
    public interface rechargePaymentListener {
        void rechargePayment(int position);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // views are looked up once. Otherwise the cached holder is read back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.activity_arrears_record_item, null);
            viewHolder.tv_arrears = convertView.findViewById(R.id.tv_arrears);
            viewHolder.tv_paid_amount = convertView.findViewById(R.id.tv_paid_amount);
            viewHolder.tv_address = convertView.findViewById(R.id.tv_address);
            viewHolder.tv_serial_number = convertView.findViewById(R.id.tv_serial_number);
            viewHolder.tv_berth = convertView.findViewById(R.id.tv_berth);
            viewHolder.tv_berth_number = convertView.findViewById(R.id.tv_berth_number);
            viewHolder.tv_location = convertView.findViewById(R.id.tv_location);
            viewHolder.tv_time = convertView.findViewById(R.id.tv_time);
            viewHolder.tv_recharge = convertView.findViewById(R.id.tv_recharge);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Going through Double makes the amount print with a decimal part, so 3 shows as "¥3.0".
        viewHolder.tv_paid_amount.setText("¥" + Double.valueOf(list.get(position).paid_amount));
        // Arrears are payable minus paid minus coupon, subtracted as exact decimals. For example,
        // payable 10, paid 3 and coupon 2 show "¥5.0", because a Double is concatenated.
        viewHolder.tv_arrears.setText("¥" + new BigDecimal(list.get(position).payable_amount).subtract(new BigDecimal(list.get(position).paid_amount)).subtract(new BigDecimal(list.get(position).coupon_amount)).doubleValue());
        // Type "1" labels the value as a berth and shows the berth number. Type "2" labels it as a
        // licence plate and shows the plate. For any other type, both views keep what the recycled
        // row last showed.
        if ("1".equals(list.get(position).type)) {
            viewHolder.tv_berth.setText("泊位:");
            viewHolder.tv_berth_number.setText(list.get(position).berth_number);

        } else if ("2".equals(list.get(position).type)) {
            viewHolder.tv_berth.setText("车牌:");
            viewHolder.tv_berth_number.setText(list.get(position).license_plate_number);
        }
        viewHolder.tv_address.setText(list.get(position).address);
        viewHolder.tv_serial_number.setText(list.get(position).serial_number);
        viewHolder.tv_location.setText(list.get(position).location);
        // Begin and end are joined with a hyphen exactly as stored.
        viewHolder.tv_time.setText(list.get(position).begined + "-" + list.get(position).ended);

        // A new listener is attached on every bind, so the position it captures always belongs to
        // the record now in the row, even after the row is recycled.
        viewHolder.tv_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rechargePaymentListener.rechargePayment(position);
            }
        });
        return convertView;
    }

    /**
     * Cached views of one row. One instance lives in each inflated row's tag.
     */
    class ViewHolder {
        public TextView tv_arrears;
        public TextView tv_paid_amount;
        public TextView tv_address;
        public TextView tv_serial_number;
        public TextView tv_berth;
        public TextView tv_berth_number;
        public TextView tv_location;
        public TextView tv_time;
        public TextView tv_recharge;
    }
}
