/*
 * Shows an account history screen with two tabs that swap fragments inside one container. Each tab
 * click first greys both tab labels and indicators through resetImg. setSelect then hides whatever
 * fragments exist, adds the chosen fragment the first time it is picked and only shows it
 * afterwards, and finally colours the chosen tab. The two fragment fields live as long as the
 * activity, so each fragment is created at most once per instance.
 */
package com.talvavex.sypusers.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.fragment.ContributionRecordFragment;
import com.talvavex.sypusers.fragment.RechargeRecordFragment;
import com.talvavex.sypusers.support.BaseActivity;

/**
 * 账户明细
 */
public class AccountDetailsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_back;
    private Typeface iconfont;

    private TextView tv_recharge;
    private LinearLayout layout_recharge;
    private LinearLayout layout_recharge_color;
    /**
     * Holds the recharge-record fragment for tab 0; it stays null until that tab is first
     * selected.
     */
    private Fragment    fg_recharge;

    private TextView tv_parking;
    private LinearLayout layout_parking;
    private LinearLayout layout_parking_color;
    /**
     * Holds the contribution-record fragment for tab 1; it stays null until that tab is first
     * selected.
     */
    private Fragment    fg_parked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);

        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        tv_back         = (TextView)findViewById(R.id.tv_back);
        layout_recharge = (LinearLayout)findViewById(R.id.layout_recharge);
        layout_parking = (LinearLayout)findViewById(R.id.layout_parking);
        tv_recharge = (TextView)findViewById(R.id.tv_recharge);
        tv_parking = (TextView)findViewById(R.id.tv_parking);
        layout_recharge_color = (LinearLayout)findViewById(R.id.layout_recharge_color);
        layout_parking_color = (LinearLayout)findViewById(R.id.layout_parking_color);

        tv_back.setTypeface(iconfont);


        tv_back.setOnClickListener(this);
        layout_parking.setOnClickListener(this);
        layout_recharge.setOnClickListener(this);

        //设置首次显示
        setSelect(0);
    }

    /**
     * Does not call the superclass, so nothing is written to outState and no fragment state is
     * saved. A recreated activity starts with null fragment fields, and onCreate's setSelect(0)
     * adds a fresh recharge fragment.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
    @Override
    public void onClick(View v){

        // The reset runs before the switch on every click, including back, so only the tab that
        // setSelect colours ends up highlighted.
        resetImg();

        switch(v.getId()){

            case R.id.layout_recharge:

                setSelect(0);

                break;

            case R.id.layout_parking:

                setSelect(1);

                break;

            case R.id.tv_back:

                finish();

                break;
        }
    }

    /**
     * Index 0 selects recharge records and 1 selects contribution records. Any other value only
     * hides both fragments and commits.
     */
    private void setSelect(int i) {

        FragmentManager fm  = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Hiding every existing fragment first leaves only the selected one visible after commit.
        // For example, switching from 0 to 1 hides the recharge fragment, then adds or shows the
        // other.
        hideFragment(transaction);

        switch (i) {

            case 0:

                if (fg_recharge == null) {

                    fg_recharge = new RechargeRecordFragment();

                    transaction.add(R.id.id_content, fg_recharge);
                }else{

                    transaction.show(fg_recharge);
                }

                tv_recharge.setTextColor(getResources().getColor(R.color.main_color));
                layout_recharge_color.setBackgroundColor(getResources().getColor(R.color.main_color));

                break;

            case 1:

                if(fg_parked == null){

                    fg_parked = new ContributionRecordFragment();

                    transaction.add(R.id.id_content, fg_parked);
                }else{

                    transaction.show(fg_parked);
                }

                tv_parking.setTextColor(getResources().getColor(R.color.main_color));

                layout_parking_color.setBackgroundColor(getResources().getColor(R.color.main_color));

                break;
        }

        // All the hide, add and show steps above take effect together in this single commit.
        transaction.commit();
    }

    @SuppressWarnings("deprecation")
    private void hideFragment(FragmentTransaction transaction) {

        if (fg_recharge != null) {
            transaction.hide(fg_recharge);
        }

        if (fg_parked != null) {
            transaction.hide(fg_parked);
        }
    }

    /**
     * 更换颜色
     */
    private void resetImg(){

        // Gives both tabs grey text and a white indicator, the unselected look that setSelect then
        // overrides for one tab.
        tv_recharge.setTextColor(getResources().getColor(R.color.text_gray));
        layout_recharge_color.setBackgroundColor(Color.WHITE);

        tv_parking.setTextColor(getResources().getColor(R.color.text_gray));
        layout_parking_color.setBackgroundColor(Color.WHITE);
    }
}
