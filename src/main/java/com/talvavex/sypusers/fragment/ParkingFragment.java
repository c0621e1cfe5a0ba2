/*
 * Shows the parking tab's five entries and opens the matching screen on a tap: onCreateView
 * registers the fragment as click listener on each entry view, and onClick maps the tapped view's
 * id to an activity.
 */
package com.talvavex.sypusers.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.CurrentParkingActivity;
import com.talvavex.sypusers.activity.ExplainActivity;
import com.talvavex.sypusers.activity.MonthCardActivity;
import com.talvavex.sypusers.activity.ParkingRecordActivity;
import com.talvavex.sypusers.activity.WantStopActivity;

/**
 * 停车 tab: the entries to the parking screens.
 */
public class ParkingFragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parking, container, false);
        // Each id registered here needs a case in onClick below; a registered id without one does
        // nothing when tapped.
        view.findViewById(R.id.tv_want_stop).setOnClickListener(this);
        view.findViewById(R.id.tv_current_parking).setOnClickListener(this);
        view.findViewById(R.id.tv_parking_record).setOnClickListener(this);
        view.findViewById(R.id.tv_month_card).setOnClickListener(this);
        view.findViewById(R.id.tv_no_sense_parking).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each case starts a new activity from the hosting activity with no extras; no result is
        // expected back.
        switch (v.getId()) {
            case R.id.tv_want_stop:
                startActivity(new Intent(getActivity(), WantStopActivity.class));
                break;
            case R.id.tv_current_parking:
                startActivity(new Intent(getActivity(), CurrentParkingActivity.class));
                break;
            case R.id.tv_parking_record:
                startActivity(new Intent(getActivity(), ParkingRecordActivity.class));
                break;
            case R.id.tv_month_card:
                startActivity(new Intent(getActivity(), MonthCardActivity.class));
                break;
            case R.id.tv_no_sense_parking:
                startActivity(new Intent(getActivity(), ExplainActivity.class));
                break;
        }
    }
}
