/*
 * Lists parking lots near the user. showNearby reads the last known position through lastLocation,
 * posts it as lng and lat through BaseActivity.request, and mHandler parses the reply's data into
 * list, which the adapter shows. showNearby runs when the view is created and again once the
 * location permission is granted, so a first call made without permission sends empty coordinates.
 * A tap opens the detail screen with the row's position, and the detail screen hands that position
 * back with is_collection, which is written into the same row. gaoDeToBaidu is a standalone
 * coordinate transform.
 */
package com.talvavex.sypusers.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.ParkingDetailActivity;
import com.talvavex.sypusers.adapter.NearbyParkingAdapter;
import com.talvavex.sypusers.model.ParkingAddress;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * 附近 tab: the parking lots near the user's last known position, nearest first. With no
 * position known the lots come without distance.
 */
public class NearbyFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Scale applied to longitude and latitude inside the sine and cosine terms of gaoDeToBaidu.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private ListView lv_show;
    private MyApplication myApplication;
    private List<ParkingAddress> list = new ArrayList<ParkingAddress>();
    private NearbyParkingAdapter adapter;
    /**
     * Empty until a position is found, and kept afterwards, so a later call with no position posts
     * the previous one; onItemClick tests for the empty value to fall back to the lot's
     * coordinates.
     */
    private String lng = "", lat = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);
        lv_show = (ListView) view.findViewById(R.id.lv_show);
        myApplication = (MyApplication) getActivity().getApplication();
        adapter = new NearbyParkingAdapter(getContext(), list);
        lv_show.setAdapter(adapter);
        lv_show.setOnItemClickListener(this);
        // Asks on each view creation; the answer arrives in onRequestPermissionsResult, and the
        // load below runs right away either way.
        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        showNearby();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is asked for, so grantResults[0] is its answer; a grant loads the
        // list again, now with a position when one is known.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showNearby();
        }
    }

    /** The last known position of any provider, or null. */
    public static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) gives only enabled providers; the first one with a cached fix
            // wins, which need not be the newest fix.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // Without the location permission getLastKnownLocation throws, and the method falls
            // through to null.
            e.printStackTrace();
        }
        return null;
    }

    private void showNearby() {
        Location location = lastLocation(getContext());
        if (location != null) {
            lng = String.valueOf(location.getLongitude());
            lat = String.valueOf(location.getLatitude());
        }
        // With no position the form still carries both keys, as empty strings.
        FormBody body = new FormBody.Builder()
                .add("lng", lng)
                .add("lat", lat)
                .build();
        // what 1 marks the success reply for mHandler; failures arrive as 2 or 3, as
        // BaseActivity.request sends them.
        BaseActivity.request(new Request.Builder().url("https://api.lotfinder.example/parking/nearby").post(body)
                .addHeader("cookie", myApplication.cookie).build(), 1, mHandler);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply comes from a worker thread and can arrive after the fragment has left its
            // activity; it is dropped then, since showFailure needs that activity.
            if (getActivity() == null) {
                return;
            }
            if (msg.what == 1) {
                list.clear();
                // The reply's data text is parsed as a JSON array of ParkingAddress and replaces
                // the whole list, so a reload never duplicates rows.
                list.addAll(new Gson().<List<ParkingAddress>>fromJson((String) msg.obj, new TypeToken<List<ParkingAddress>>() {}.getType()));
                adapter.notifyDataSetChanged();
            } else {
                BaseActivity.showFailure(getActivity(), msg);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes list directly, which holds because no header rows are added to the
        // ListView here.
        ParkingAddress address = list.get(position);
        Intent intent = new Intent(getActivity(), ParkingDetailActivity.class);
        intent.putExtra("collector_id", address.collector_id);
        intent.putExtra("parking_name", address.parking_name);
        // Without a position of the user's own, the lot's coordinates stand in.
        intent.putExtra("lng", "".equals(lng) ? address.lng : lng);
        intent.putExtra("lat", "".equals(lat) ? address.lat : lat);
        // Sent as text and read back in onActivityResult to find the row to update.
        intent.putExtra("position", String.valueOf(position));
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Writes the detail screen's is_collection back into the row it came from, keyed by
            // the position sent in onItemClick.
            list.get(Integer.valueOf(data.getStringExtra("position"))).is_collection = data.getStringExtra("is_collection");
        }
    }

    /** Converts a GCJ-02 (AMap) point to BD-09 (Baidu); returns {lng, lat}. */
    public static double[] gaoDeToBaidu(double lng, double lat) {
        // Treats the point as a vector: its length and angle each get a small periodic
        // perturbation, then it is turned back into x and y and shifted by fixed offsets.
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[]{z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
    }
}
