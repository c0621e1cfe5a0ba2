/*
 * Shows the user's ongoing parking sessions, each with an entrance photo, location, start time,
 * elapsed time, fees and day and night prices. The constructor builds a static URL array that runs
 * parallel to the list and registers the adapter as the ListView's scroll listener. getView sets a
 * placeholder image, tags the image view with its URL and asks ImageLoader to fetch it. Scroll
 * callbacks record the visible range in mStart and mEnd. Pending loads are cancelled while the
 * list moves, and the visible range loads once scrolling goes idle, with a single load on first
 * display.
 */
package com.talvavex.sypusers.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.CurrentParkingActivity;
import com.talvavex.sypusers.model.CurrentParking;
import com.talvavex.sypusers.support.ImageLoader;

import java.util.List;
import java.util.Locale;

public class CurrentParkingAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private List<CurrentParking> list;
    /**
     * Typed as the activity but used here only as the Context for inflation.
     */
    private CurrentParkingActivity context;
    private ViewHolder viewHolder;

    private ImageLoader mImageLoader;
    /**
     * Visible range from the last onScroll: the index of the first visible row and one past the
     * last. It is passed to loadImages.
     */
    private int mStart, mEnd;
    /**
     * Static and rebuilt by each constructor call, so it matches only the most recently created
     * adapter's list, index for index.
     */
    public static String[] URLS;
    /**
     * Stays true until the first onScroll that sees visible rows and starts the initial image
     * load.
     */
    private boolean mFirstIn;

    public CurrentParkingAdapter(CurrentParkingActivity context, List<CurrentParking> list, ListView listView) {
        this.list = list;
        this.context = context;
        mImageLoader = new ImageLoader(listView);
        // Sized from the list at construction, so items added later have no entry here.
        URLS = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            URLS[i] = "http://img.cdn.example/" + list.get(i).parking_img_url;
        }

        mFirstIn = true;
        // AbsListView keeps one scroll listener, so this replaces any listener set earlier.
        listView.setOnScrollListener(this);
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
            convertView = View.inflate(context, R.layout.activity_current_parking_item, null);
            viewHolder.iv_parking_entrance = convertView.findViewById(R.id.iv_parking_entrance);
            viewHolder.tv_address = convertView.findViewById(R.id.tv_address);
            viewHolder.tv_berth = convertView.findViewById(R.id.tv_berth);
            viewHolder.tv_berth_number = convertView.findViewById(R.id.tv_berth_number);
            viewHolder.tv_location = convertView.findViewById(R.id.tv_location);
            viewHolder.tv_start_time = convertView.findViewById(R.id.tv_start_time);
            viewHolder.tv_current_parking_length = convertView.findViewById(R.id.tv_current_parking_length);
            viewHolder.tv_incurred_expenses = convertView.findViewById(R.id.tv_incurred_expenses);
            viewHolder.tv_day_price = convertView.findViewById(R.id.tv_day_price);
            viewHolder.tv_night_price = convertView.findViewById(R.id.tv_night_price);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Type "1" hides the lot name and shows the berth number under a berth label. Type "2"
        // shows the lot name and the licence plate. Other types keep the recycled row's content.
        if ("1".equals(list.get(position).type)) {
            viewHolder.tv_address.setVisibility(View.GONE);
            viewHolder.tv_berth.setText("泊位:");
            viewHolder.tv_berth_number.setText(list.get(position).berth_sn);

        } else if ("2".equals(list.get(position).type)) {
            viewHolder.tv_address.setVisibility(View.VISIBLE);
            viewHolder.tv_address.setText(list.get(position).parking_lot_name);
            viewHolder.tv_berth.setText("车牌:");
            viewHolder.tv_berth_number.setText(list.get(position).licence_plate);
        }

        // The placeholder replaces the recycled row's previous photo at once. The tag records
        // which URL this row now wants.
        viewHolder.iv_parking_entrance.setImageResource(R.drawable.load_small);
        String url = "http://img.cdn.example/" + list.get(position).parking_img_url;
        viewHolder.iv_parking_entrance.setTag(url);
        mImageLoader.showImageByAsyncTask(viewHolder.iv_parking_entrance, url);
        // The post-increment shows the stored seconds and then adds one to the record, so each
        // bind advances the elapsed time by a second. For example, 3725 shows "01时02分05秒" and is
        // stored as 3726.
        viewHolder.tv_current_parking_length.setText(getStringTime(list.get(position).parkingtime++ ));
        viewHolder.tv_location.setText(list.get(position).parking_lot_address);
        viewHolder.tv_start_time.setText(list.get(position).begined);
        // A card_id of "0" shows the accrued price. Any other value shows text saying a monthly
        // card is in use.
        if ("0".equals(list.get(position).card_id)) {
            viewHolder.tv_incurred_expenses.setText("¥" + list.get(position).price);
        } else {
            viewHolder.tv_incurred_expenses.setText("当前使用月卡");
        }
        viewHolder.tv_day_price.setText("¥" + list.get(position).day_price);
        viewHolder.tv_night_price.setText("¥" + list.get(position).night_price);
        return convertView;
    }

    /**
     * Turns a count of seconds into two-digit days, hours, minutes and seconds, leaving out
     * leading units that are zero. For example, 90061 gives 25 hours, which is 1 day and 1 hour,
     * then 1 minute and 1 second: "01天01时01分01秒". 59 gives "00分59秒".
     */
    private String getStringTime(int cnt) {
        int hour = cnt / 3600;
        int day = hour / 24;
        hour %= 24;
        int min = cnt % 3600 / 60;
        int second = cnt % 60;
        String timeStamp;
        if (day > 0) {
            timeStamp = String.format(Locale.CHINA, "%02d天%02d时%02d分%02d秒", day, hour, min, second);
        } else if (hour > 0) {
            timeStamp = String.format(Locale.CHINA, "%02d时%02d分%02d秒", hour, min, second);
        } else {
            timeStamp = String.format(Locale.CHINA, "%02d分%02d秒", min, second);
        }
        return timeStamp;
    }

    /**
     * 方法说明: 滑动状态改变监听
     **/
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the rows recorded in mStart to mEnd are loaded, and only once the list is idle. The
        // empty check keeps the loader from being called with no URLs.
        if (scrollState == SCROLL_STATE_IDLE) {
            // 加载可见项
            if (URLS.length > 0)
                mImageLoader.loadImages(mStart, mEnd, URLS);
        } else {
            // 停止加载
            mImageLoader.cancelAllTasks();
        }
    }

    /**
     * 方法说明: 正在滑动监听
     **/
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        mStart = firstVisibleItem;//记录屏幕第一项
        mEnd = firstVisibleItem + visibleItemCount;//记录屏幕最后一项

        // onScrollStateChanged fires only when scrolling happens, so without this the first screen
        // would not start loading images until the user scrolled. Clearing mFirstIn stops it from
        // repeating.
        if (mFirstIn && visibleItemCount > 0 && URLS.length > 0) {
            // 首次加载-初始化
            mImageLoader.loadImages(mStart, mEnd, URLS);
            mFirstIn = false;
        }
    }

    /**
     * Cached row views, one holder per inflated row.
     */
    class ViewHolder {
        public ImageView iv_parking_entrance;
        public TextView tv_address;
        public TextView tv_berth;
        public TextView tv_berth_number;
        public TextView tv_location;
        public TextView tv_start_time;
        public TextView tv_current_parking_length;
        public TextView tv_incurred_expenses;
        public TextView tv_day_price;
        public TextView tv_night_price;
    }
}
