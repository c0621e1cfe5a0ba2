/*
 * Shows a coupon screen with two tabs, usable coupons and invalid ones, that swap fragments in one
 * container, plus a back button that closes the screen. onClick greys both tab labels and whitens
 * their indicator bars with resetImg. setSelect then hides every fragment already added and adds
 * or shows the chosen one, colouring its label and bar.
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
import com.talvavex.sypusers.fragment.InvalidFragment;
import com.talvavex.sypusers.fragment.ParkingCouponFragment;
import com.talvavex.sypusers.support.BaseActivity;

public class ParkingCouponActivity extends BaseActivity implements View.OnClickListener {

    private Typeface iconfont;
    private TextView tv_coupon, tv_invalid,tv_back;
    private LinearLayout layout_coupon, layout_invalid, layout_coupon_color, layout_invalid_color;
    private Fragment fg_coupon, fg_invalid;

    /**
     * Nothing is saved, so a recreated screen has no restored fragments sitting beside the fg_
     * fields, which start null again.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {//不保存状态，故意不调用super
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_coupon);

        // Only tv_back uses the icon font, so its text is drawn as an icon glyph.
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        tv_back = (TextView) findViewById(R.id.tv_back);
        layout_coupon = (LinearLayout) findViewById(R.id.layout_coupon);
        layout_invalid = (LinearLayout) findViewById(R.id.layout_invalid);
        tv_coupon = (TextView) findViewById(R.id.tv_coupon);
        tv_invalid = (TextView) findViewById(R.id.tv_invalid);

        layout_coupon_color = (LinearLayout) findViewById(R.id.layout_coupon_color);
        layout_invalid_color = (LinearLayout) findViewById(R.id.layout_invalid_color);

        tv_back.setTypeface(iconfont);
        tv_back.setOnClickListener(this);
        layout_coupon.setOnClickListener(this);
        layout_invalid.setOnClickListener(this);

        // Starts on the coupon tab, which adds ParkingCouponFragment.
        setSelect(0);


    }


    @Override
    public void onClick(View v) {
        // Runs for the back button too, which does no harm because finish follows.
        resetImg();
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.layout_coupon:
                setSelect(0);
                break;
            case R.id.layout_invalid:
                setSelect(1);
                break;
            default:
                break;
        }
    }

    /**
     * i is 0 for coupons and 1 for invalid ones; each fragment is created once and later only
     * shown, so a hidden tab keeps its state. The chosen tab's label and indicator bar turn
     * main_color.
     */
    private void setSelect(int i) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragment(transaction);
        switch (i) {
            case 0:
                if (fg_coupon == null) {
                    fg_coupon = new ParkingCouponFragment();
                    transaction.add(R.id.id_content, fg_coupon);
                } else {
                    transaction.show(fg_coupon);
                }
                tv_coupon.setTextColor(getResources().getColor(R.color.main_color));
                layout_coupon_color.setBackgroundColor(getResources().getColor(R.color.main_color));
                break;
            case 1:
                if (fg_invalid == null) {
                    fg_invalid = new InvalidFragment();
                    transaction.add(R.id.id_content, fg_invalid);
                } else {
                    transaction.show(fg_invalid);
                }
                tv_invalid.setTextColor(getResources().getColor(R.color.main_color));
                layout_invalid_color.setBackgroundColor(getResources().getColor(R.color.main_color));
                break;
            default:
                break;
        }
        transaction.commit();
    }

    private void hideFragment(FragmentTransaction transaction) {
        if (fg_coupon != null) {
            transaction.hide(fg_coupon);
        }
        if (fg_invalid != null) {
            transaction.hide(fg_invalid);
        }
    }

    /**
     * Undoes setSelect's colouring on both tabs, giving grey labels and white bars.
     */
    private void resetImg() {
        tv_coupon.setTextColor(getResources().getColor(R.color.text_gray));
        layout_coupon_color.setBackgroundColor(Color.WHITE);

        tv_invalid.setTextColor(getResources().getColor(R.color.text_gray));
        layout_invalid_color.setBackgroundColor(Color.WHITE);
    }

}
