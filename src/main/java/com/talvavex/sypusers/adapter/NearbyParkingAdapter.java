/*
 * Lists nearby parking lots from ParkingAddress entries. Each row shows an icon glyph, name,
 * distance, lot form, address and free and total space counts. Rows use the inflate-once,
 * holder-in-tag pattern. On every getView the icon font is loaded from the app's assets and
 * applied to the icon view, whose text comes from a string resource.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.ParkingAddress;

import java.util.List;

public class NearbyParkingAdapter extends BaseAdapter {

    private List<ParkingAddress> list;
    private Context context;
    private ViewHolder viewHolder;
    /**
     * Reassigned on every bind, so it holds the Typeface most recently created.
     */
    private Typeface iconfont;

    public NearbyParkingAdapter(Context context, List<ParkingAddress> list) {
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

        // Views are looked up only on first inflation; a recycled row brings its holder in its
        // tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.fragment_nearby_item, null);
            viewHolder.tv_icon = convertView.findViewById(R.id.tv_icon);
            viewHolder.tv_parking_name = convertView.findViewById(R.id.tv_parking_name);
            viewHolder.tv_distance = convertView.findViewById(R.id.tv_distance);
            viewHolder.tv_parking_form = convertView.findViewById(R.id.tv_parking_form);
            viewHolder.tv_address = convertView.findViewById(R.id.tv_address);
            viewHolder.tv_free_parking_space = convertView.findViewById(R.id.tv_free_parking_space);
            viewHolder.tv_total_parking_space = convertView.findViewById(R.id.tv_total_parking_space);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Typeface.createFromAsset throws if no font exists at this asset path.
        iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        // Text and typeface are set on every bind, so a recycled row always shows the icon in the
        // icon font.
        viewHolder.tv_icon.setText(R.string.parking);
        viewHolder.tv_icon.setTypeface(iconfont);
        viewHolder.tv_parking_name.setText(list.get(position).parking_name);
        // Distance and space counts are shown as stored in the record, with no unit added here.
        viewHolder.tv_distance.setText(list.get(position).distance);
        viewHolder.tv_parking_form.setText(list.get(position).parking_form);
        viewHolder.tv_address.setText(list.get(position).address);
        viewHolder.tv_free_parking_space.setText(list.get(position).free_parking_space);
        viewHolder.tv_total_parking_space.setText(list.get(position).total_parking_space);

        return convertView;
    }

    class ViewHolder {
        public TextView tv_icon;
        public TextView tv_parking_name;
        public TextView tv_distance;
        public TextView tv_parking_form;
        public TextView tv_address;
        public TextView tv_free_parking_space;
        public TextView tv_total_parking_space;

    }
}
