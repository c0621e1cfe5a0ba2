/*
 * Two-tab screen that switches between a month-card purchase fragment and a recharge-payment
 * fragment inside R.id.id_content. Each tab click first grays both tab labels and underlines
 * through resetImg. setSelect then hides every existing fragment, adds the chosen one on first use
 * or shows it on later visits, highlights its tab and commits. Fragments are created lazily and
 * kept, so switching back returns to the same instance.
 */
package com.talvavex.sypusers.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.fragment.BuyMonthCardFragment;
import com.talvavex.sypusers.fragment.RechargePaymentFragment;
import com.talvavex.sypusers.support.BaseActivity;

public class MonthCardActivity extends BaseActivity implements View.OnClickListener {
    private Typeface iconfont;
    private TextView tv_back, tv_buy_month_card, tv_recharge_payment;
    private LinearLayout layout_buy_month_card, layout_recharge_payment;
    private View view_buy_month_card, view_recharge_payment;
    /**
     * Each stays null until its tab is first selected. After that the same instance is shown and
     * hidden, never replaced.
     */
    private Fragment fg_buy_month_card, fg_recharge_payment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_card);
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        tv_back = (TextView) findViewById(R.id.tv_back);
        layout_buy_month_card = (LinearLayout) findViewById(R.id.layout_buy_month_card);
        tv_buy_month_card = (TextView) findViewById(R.id.tv_buy_month_card);
        view_buy_month_card = findViewById(R.id.view_buy_month_card);
        layout_recharge_payment = (LinearLayout) findViewById(R.id.layout_recharge_payment);
        tv_recharge_payment = (TextView) findViewById(R.id.tv_recharge_payment);
        view_recharge_payment = findViewById(R.id.view_recharge_payment);
        tv_back.setTypeface(iconfont);
        tv_back.setOnClickListener(this);
        layout_buy_month_card.setOnClickListener(this);
        layout_recharge_payment.setOnClickListener(this);
        // Opens on the purchase tab. Unlike a click, this call is not preceded by resetImg.
        setSelect(0);
    }

    @Override
    public void onClick(View v) {
        // The reset runs for every click, back included, so both tabs turn gray just before
        // finish().
        resetImg();
        switch (v.getId()) {
            case R.id.layout_buy_month_card:
                //购买月卡
                setSelect(0);
                break;
            case R.id.layout_recharge_payment:
                //充值缴费
                setSelect(1);
                break;
            case R.id.tv_back:
                //返回
                finish();
                break;
        }
    }
    /**
     * i is 0 for purchase and 1 for recharge. Any other value commits a transaction that only
     * hides fragments, leaving the content area empty and no tab highlighted.
     */
    private void setSelect(int i) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        //先隐藏所有的fragment,防止有多个fragment显示在界面上的情况
        hideFragment(fragmentTransaction);
        switch (i) {
            case 0:
                //购买月卡
                if (fg_buy_month_card == null) {
                    fg_buy_month_card = new BuyMonthCardFragment();
                    // The first selection adds the fragment to id_content. Later selections use
                    // show instead, so the fragment is never added twice.
                    fragmentTransaction.add(R.id.id_content, fg_buy_month_card);
                } else {
                    fragmentTransaction.show(fg_buy_month_card);
                }
                tv_buy_month_card.setTextColor(getResources().getColor(R.color.main_color));
                view_buy_month_card.setBackgroundColor(getResources().getColor(R.color.main_color));
                break;
            case 1:
                //充值缴费
                if (fg_recharge_payment == null) {
                    fg_recharge_payment = new RechargePaymentFragment();
                    fragmentTransaction.add(R.id.id_content, fg_recharge_payment);
                } else {
                    fragmentTransaction.show(fg_recharge_payment);
                }
                tv_recharge_payment.setTextColor(getResources().getColor(R.color.main_color));
                view_recharge_payment.setBackgroundColor(getResources().getColor(R.color.main_color));
                break;
        }
        // One commit applies the hides and the add or show together, so no frame shows both
        // fragments.
        fragmentTransaction.commit();
    }

    private void hideFragment(FragmentTransaction fragmentTransaction) {
        //购买月卡
        if (fg_buy_month_card != null) {
            fragmentTransaction.hide(fg_buy_month_card);
        }
        //充值缴费
        if (fg_recharge_payment != null) {
            fragmentTransaction.hide(fg_recharge_payment);
        }
    }

    private void resetImg() {
        tv_buy_month_card.setTextColor(getResources().getColor(R.color.text_gray));
        view_buy_month_card.setBackgroundColor(getResources().getColor(R.color.view_bg));
        tv_recharge_payment.setTextColor(getResources().getColor(R.color.text_gray));
        view_recharge_payment.setBackgroundColor(getResources().getColor(R.color.view_bg));
    }

    /**
     * Without super, nothing is saved, so after recreation both fragment fields start null and
     * onCreate's setSelect(0) builds a fresh purchase fragment.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //不调用父类方法，不保存fragment状态
    }
}
