/*
 * Binds parking record entries to list rows that show the lot name and address, start and end
 * times, a fee breakdown, optional coupon and discount rows, and an entrance photo loaded
 * asynchronously through ImageLoader. The adapter also registers itself as the ListView's scroll
 * listener. onScroll records the visible position range, and onScrollStateChanged loads images for
 * that range once scrolling stops and cancels pending loads while the list moves. The static URLS
 * array mirrors list positions and is rebuilt in the constructor and in notifyDataSetChanged, so
 * that method must be used whenever the list changes.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.ParkingRecord;
import com.talvavex.sypusers.support.ImageLoader;

import java.util.List;

public class ParkingRecordAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private List<ParkingRecord> list;
    private Context context;
    private ViewHolder viewHolder;

    private ImageLoader mImageLoader;
    /**
     * First visible position and one past the last visible position, updated on every onScroll and
     * used as the range for batch image loading.
     */
    private int mStart, mEnd;
    /**
     * Image URL for each list position, built with the same prefix getView uses; because it is
     * static, every instance shares it, and it holds the list of whichever adapter built it last.
     */
    public static String[] URLS;
    /**
     * Stays true until the first onScroll that reports visible rows, which triggers the first
     * image batch before any scroll state change.
     */
    private boolean mFirstIn;

    public ParkingRecordAdapter(Context context, List<ParkingRecord> list, ListView listView) {
        this.list = list;
        this.context = context;
        // The loader is given the ListView itself rather than this adapter.
        mImageLoader = new ImageLoader(listView);

        URLS = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            URLS[i] = "http://img.carpark.example/" + list.get(i).parking_img_url;
        }

        mFirstIn = true;
        // Registering here replaces any scroll listener the ListView already had.
        listView.setOnScrollListener(this);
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
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.activity_parking_record_item, null);
            viewHolder.iv_parking_entrance = (ImageView) convertView.findViewById(R.id.iv_parking_entrance);
            viewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            viewHolder.tv_berth = (TextView) convertView.findViewById(R.id.tv_berth);
            viewHolder.tv_berth_number = (TextView) convertView.findViewById(R.id.tv_berth_number);
            viewHolder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
            viewHolder.tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
            viewHolder.tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
            viewHolder.tv_payable_amount = (TextView) convertView.findViewById(R.id.tv_payable_amount);
            viewHolder.tv_coupon_amount = (TextView) convertView.findViewById(R.id.tv_coupon_amount);
            viewHolder.tv_paid_amount = (TextView) convertView.findViewById(R.id.tv_paid_amount);
            viewHolder.tv_orig_amount = (TextView) convertView.findViewById(R.id.tv_orig_amount);
            viewHolder.tv_orig_amount_day = (TextView) convertView.findViewById(R.id.tv_orig_amount_day);
            viewHolder.tv_orig_amount_night = (TextView) convertView.findViewById(R.id.tv_orig_amount_night);
            viewHolder.layout_coupon_amount = (LinearLayout) convertView.findViewById(R.id.layout_coupon_amount);
            viewHolder.tv_discount = (TextView) convertView.findViewById(R.id.tv_discount);
            viewHolder.layout_discount = (LinearLayout) convertView.findViewById(R.id.layout_discount);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Type 1 records show the berth serial under a berth label, and type 2 records show the
        // license plate under a plate label.
        if ("1".equals(list.get(position).type)) {
            viewHolder.tv_berth.setText("泊位:");
            viewHolder.tv_berth_number.setText(list.get(position).berth_sn);
        } else if ("2".equals(list.get(position).type)) {
            viewHolder.tv_berth.setText("车牌:");
            viewHolder.tv_berth_number.setText(list.get(position).licence_plate);
        }

        // The placeholder is set before the async load starts, so a recycled view does not keep
        // the previous row's photo while the new one loads.
        viewHolder.iv_parking_entrance.setImageResource(R.drawable.load_small);
        String url = "http://img.carpark.example/" + list.get(position).parking_img_url;
        // Tagging the view with this URL ties it to the load started on the next line.
        viewHolder.iv_parking_entrance.setTag(url);
        mImageLoader.showImageByAsyncTask(viewHolder.iv_parking_entrance, url);
        viewHolder.tv_address.setText(list.get(position).parking_lot_name);
        viewHolder.tv_location.setText(list.get(position).parking_lot_address);
        viewHolder.tv_start_time.setText(list.get(position).begined);
        viewHolder.tv_end_time.setText(list.get(position).ended);

        // Amounts are shown as the raw strings from the record with a yuan sign in front; nothing
        // is parsed or rounded.
        viewHolder.tv_orig_amount.setText("¥" + list.get(position).orig_amount);
        viewHolder.tv_orig_amount_day.setText("¥" + list.get(position).day_amount);
        viewHolder.tv_orig_amount_night.setText("¥" + list.get(position).night_amount);
        viewHolder.tv_payable_amount.setText("¥" + list.get(position).payable_amount);

        // Only a coupon amount of exactly the string "0" hides the coupon row; any other value,
        // for example "5", shows as "-¥5".
        if ("0".equals(list.get(position).coupon_amount)) {
            viewHolder.layout_coupon_amount.setVisibility(View.GONE);
        } else {
            viewHolder.layout_coupon_amount.setVisibility(View.VISIBLE);
            viewHolder.tv_coupon_amount.setText("-¥" + list.get(position).coupon_amount);
        }

        // Discount is a fraction string, and 0.00 and 1.00 hide the row. Otherwise "0.85", for
        // example, becomes 0.85 × 100 = 85.0, which is formatted with no decimals as "85%".
        if ("0.00".equals(list.get(position).discount) || "1.00".equals(list.get(position).discount)) {
            viewHolder.layout_discount.setVisibility(View.GONE);
        } else {
            viewHolder.layout_discount.setVisibility(View.VISIBLE);
            float paid = Float.valueOf(list.get(position).discount);
            String discount = String.format("%.0f", paid * 100);
            viewHolder.tv_discount.setText(discount + "%");
        }


        // A card_id of "0" shows the paid amount; any other card id replaces the amount with a
        // fixed label for monthly-card payment.
        if ("0".equals(list.get(position).card_id)) {
            viewHolder.tv_paid_amount.setText("¥" + list.get(position).paid_amount);
        } else {
            viewHolder.tv_paid_amount.setText("月卡支付");
        }

        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Batch loading runs only when the list is idle, so images for rows that are merely flung
        // past are never requested.
        if (scrollState == SCROLL_STATE_IDLE) {
            // 加载可见项
            mImageLoader.loadImages(mStart, mEnd, URLS);
        } else {
            // 停止任务
            mImageLoader.cancelAllTasks();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        mStart = firstVisibleItem;
        // For example, a first visible position of 3 with 5 visible rows gives mStart 3 and mEnd
        // 8.
        mEnd = firstVisibleItem + visibleItemCount;
        // 第一次显示
        if (mFirstIn && visibleItemCount > 0) {
            // No idle state change has happened yet on first display, so the first onScroll with
            // visible rows loads the first screenful, and the flag keeps this from running again.
            mImageLoader.loadImages(mStart, mEnd, URLS);
            mFirstIn = false;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The URL array is rebuilt before super notifies observers, so rows redrawn by the
        // notification and later batch loads index the current list.
        URLS = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            URLS[i] = "http://img.carpark.example/" + list.get(i).parking_img_url;
        }

        super.notifyDataSetChanged();
    }

    /**
     * Caches the child views of one row, including the two optional layouts whose visibility
     * getView toggles for each record.
     */
    class ViewHolder {
        public ImageView iv_parking_entrance;
        public TextView tv_address;
        public TextView tv_berth;
        public TextView tv_berth_number;
        public TextView tv_location;
        public TextView tv_start_time;
        public TextView tv_end_time;
        public TextView tv_payable_amount;
        public TextView tv_coupon_amount;
        public TextView tv_paid_amount;
        public TextView tv_orig_amount;
        public TextView tv_orig_amount_day;
        public TextView tv_orig_amount_night;
        public LinearLayout layout_coupon_amount;
        public TextView tv_discount;
        public LinearLayout layout_discount;
    }
}
