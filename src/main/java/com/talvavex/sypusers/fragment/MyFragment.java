/*
 * Shows the signed-in user's phone and balance and sends taps on the listed entries to their
 * screens. onCreateView binds one click listener to every id in ENTRIES. onResume fetches the user
 * info each time the tab resumes. mHandler writes mobile into MyApplication and keeps balance for
 * the security entry. onClick builds one Intent per entry and starts it. The collection entry
 * needs a last known location and the security entry needs the balance; each returns early without
 * one.
 */
package com.talvavex.sypusers.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.AboutUsActivity;
import com.talvavex.sypusers.activity.AccountDetailsActivity;
import com.talvavex.sypusers.activity.AccountSecurityActivity;
import com.talvavex.sypusers.activity.AgreementPrivacyActivity;
import com.talvavex.sypusers.activity.HelpActivity;
import com.talvavex.sypusers.activity.InviteFriendsActivity;
import com.talvavex.sypusers.activity.InvoiceApplicationActivity;
import com.talvavex.sypusers.activity.ParkingCouponActivity;
import com.talvavex.sypusers.activity.PersonalCollectionActivity;
import com.talvavex.sypusers.activity.QuickRechargeActivity;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;

/**
 * 我的 tab: the user's phone and balance, and the entries to the account screens.
 */
public class MyFragment extends Fragment implements View.OnClickListener {

    /**
     * Each id added here also needs a matching case in onClick. The switch has no default, so an
     * unmatched id would start an Intent with no class set.
     */
    private static final int[] ENTRIES = {R.id.tv_quick_recharge, R.id.tv_account_details, R.id.tv_coupon,
            R.id.tv_invoice, R.id.tv_collection, R.id.tv_invite, R.id.tv_security, R.id.tv_help,
            R.id.tv_agreement, R.id.tv_about};
    private TextView tv_mobile, tv_balance;
    private MyApplication myApplication;
    /**
     * Used to gate the security entry.
     */
    private String balance;//余额, null until the user info has come

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        tv_mobile = (TextView) view.findViewById(R.id.tv_mobile);
        tv_balance = (TextView) view.findViewById(R.id.tv_balance);
        myApplication = (MyApplication) getActivity().getApplication();
        for (int id : ENTRIES) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the fetch in onResume rather than in onCreateView refreshes the phone and
        // balance each time the user comes back to this tab.
        showUserInfo();
    }

    private void showUserInfo() {
        BaseActivity.request(new Request.Builder().url("https://api.backend.example/i/userinfo")
                .addHeader("cookie", myApplication.cookie).build(), 1, mHandler);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The same detach guard as in the message tab: replies that arrive after the fragment
            // has left its activity are dropped.
            if (getActivity() == null) {
                return;
            }
            if (msg.what != 1) {
                BaseActivity.showFailure(getActivity(), msg);
                return;
            }
            try {
                JSONObject data = new JSONObject((String) msg.obj);
                // The server's mobile replaces the one in MyApplication, so any screen that reads
                // it later sees this value.
                myApplication.mobile = data.getString("mobile");
                // balance is set only after a successful read. Until then it stays null and the
                // security entry does nothing.
                balance = data.getString("balance");
                tv_mobile.setText(myApplication.mobile);
                tv_balance.setText("¥" + balance);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_quick_recharge:
                intent.setClass(getActivity(), QuickRechargeActivity.class);
                break;
            case R.id.tv_account_details:
                intent.setClass(getActivity(), AccountDetailsActivity.class);
                break;
            case R.id.tv_coupon:
                intent.setClass(getActivity(), ParkingCouponActivity.class);
                break;
            case R.id.tv_invoice:
                intent.setClass(getActivity(), InvoiceApplicationActivity.class);
                break;
            case R.id.tv_collection:
                // NearbyFragment.lastLocation supplies the position. A null result shows a toast
                // asking the user to enable location, and nothing opens.
                Location location = NearbyFragment.lastLocation(getContext());
                if (location == null) {
                    Toast.makeText(getActivity(), "无法获取当前位置,请开启定位", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(getActivity(), PersonalCollectionActivity.class);
                // String.valueOf turns the double coordinates into strings, so a longitude of
                // 121.47 is sent as "121.47".
                intent.putExtra("lng", String.valueOf(location.getLongitude()));
                intent.putExtra("lat", String.valueOf(location.getLatitude()));
                break;
            case R.id.tv_invite:
                intent.setClass(getActivity(), InviteFriendsActivity.class);
                break;
            case R.id.tv_security:
                // Taps made before the first user-info reply are ignored silently.
                if (balance == null) {
                    return;
                }
                intent.setClass(getActivity(), AccountSecurityActivity.class);
                intent.putExtra("balance", balance);
                break;
            case R.id.tv_help:
                intent.setClass(getActivity(), HelpActivity.class);
                // The help entry passes a fixed page address as the "url" extra.
                intent.putExtra("url", "http://m.service.example/help");
                break;
            case R.id.tv_agreement:
                intent.setClass(getActivity(), AgreementPrivacyActivity.class);
                break;
            case R.id.tv_about:
                intent.setClass(getActivity(), AboutUsActivity.class);
                break;
        }
        // Reached by every case that did not return early, with the class and extras set above.
        startActivity(intent);
    }
}
