/*
 * Builds the rows of a list of license plate entries. Each row shows an icon glyph drawn with a
 * bundled asset font, the plate number and a review status, plus edit and delete buttons inside an
 * item layout that has a closable menu. The host registers edit and delete callbacks through the
 * two setters. getView wires each row's buttons so that a tap first closes that row's menu and
 * then passes the row's position to the matching callback.
 */
package com.talvavex.sypusers.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.model.LicensePlateInfo;
import com.talvavex.sypusers.support.MyItemLayout;

import java.util.List;

/**
 * 免密停车的适配器
 */
public class NoSenseParkingAdapter extends BaseAdapter {

    /**
     * Scratch reference to the holder of whichever row getView is binding at the moment; it
     * carries no state from one call to the next.
     */
    private ViewHolder viewHolder;
    private List<LicensePlateInfo> list;
    private Context mContext;
    private editListener editListener;
    private deleteListener deleteListener;
    private Typeface iconfont;

    /**
     * The list is kept by reference, so changes the caller makes to it appear once the adapter is
     * notified.
     */
    public NoSenseParkingAdapter(List<LicensePlateInfo> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are looked up once and cached in the tag; recycled rows reuse that cached
        // holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.activity_no_sense_parking_item, null);
            viewHolder.tv_image = (TextView) convertView.findViewById(R.id.tv_image);
            viewHolder.tv_license_plate = (TextView) convertView.findViewById(R.id.tv_license_plate);
            viewHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            viewHolder.tv_edit = (TextView) convertView.findViewById(R.id.tv_edit);
            viewHolder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The icon field is text that renders as a glyph of the icon font, which is why the
        // typeface is applied to the same view that receives the text.
        iconfont = Typeface.createFromAsset(mContext.getAssets(), "iconfont/iconfont.ttf");
        viewHolder.tv_image.setText(list.get(position).icon);
        viewHolder.tv_image.setTypeface(iconfont);

        viewHolder.tv_license_plate.setText(list.get(position).license_plate_no);

        // Status codes map to a label and a color: 1 is under review in gray, 2 is approved in the
        // main color, and 0 is failed in the accent color.
        if ("1".equals(list.get(position).status)) {
            viewHolder.tv_status.setText("身份审核中");
            viewHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.text_gray));
        } else if ("2".equals(list.get(position).status)) {
            viewHolder.tv_status.setText("已审核");
            viewHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.main_color));
        } else if ("0".equals(list.get(position).status)) {
            viewHolder.tv_status.setText("审核失败");
            viewHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        }

        // Only approved entries (status 2) hide the edit button; INVISIBLE rather than GONE keeps
        // the space it takes in the row.
        if ("2".equals(list.get(position).status)) {
            viewHolder.tv_edit.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.tv_edit.setVisibility(View.VISIBLE);
        }

        // The cast requires the root of the item layout to be a MyItemLayout; the final copy lets
        // the click handlers close this row's menu.
        final MyItemLayout finalContentView = (MyItemLayout) convertView;
        viewHolder.tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalContentView.smoothCloseMenu();
                // The position is captured when the row is bound, and the edit listener must have
                // been set before the first tap.
                editListener.edit(position);
            }
        });

        viewHolder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalContentView.smoothCloseMenu();
                // The delete listener must likewise be set before any tap, and it receives the
                // bound position.
                deleteListener.delete(position);
            }
        });

        return convertView;
    }

    public void setEditListener(NoSenseParkingAdapter.editListener editListener) {
        this.editListener = editListener;
    }

    public void setDeleteListener(NoSenseParkingAdapter.deleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public interface editListener {
        void edit(int position);
    }

    public interface deleteListener {
        void delete(int position);
    }


    /**
     * Caches the five child views of one row so that rebinding a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        private TextView tv_image;
        private TextView tv_license_plate;
        private TextView tv_status;
        private TextView tv_edit;
        private TextView tv_delete;
    }


}
