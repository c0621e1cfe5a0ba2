/*
 * Displays the month-card usage rules as a scrolling list. addList fills a fixed list of twelve
 * numbered rule strings, which CardExplainAdapter renders in lv_show; the back icon closes the
 * screen.
 */
package com.talvavex.sypusers.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.CardExplainAdapter;
import com.talvavex.sypusers.support.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MonthCardRulesActivity extends BaseActivity implements View.OnClickListener {
    private Typeface iconfont;
    private ListView lv_show;
    private TextView tv_back;
    /**
     * Filled once in onCreate and handed to the adapter; entries are not changed afterwards.
     */
    private List<String> list = new ArrayList<String>();
    private CardExplainAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_card_rules);
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        tv_back = (TextView) findViewById(R.id.tv_back);
        lv_show = (ListView) findViewById(R.id.lv_show);
        tv_back.setTypeface(iconfont);
        tv_back.setOnClickListener(this);
        // The list is filled before the adapter is built, so the first layout pass already has all
        // twelve rows.
        addList();
        adapter = new CardExplainAdapter(this, list);
        lv_show.setAdapter(adapter);
    }

    /**
     * Each rule's number is part of its string, so inserting or reordering entries means
     * renumbering the text by hand.
     */
    private void addList() {
        list.add("1、本月卡仅适用于易泊车公司管理的公共停车泊位。");
        list.add("2、用户根据自身需求选择购买对应的停车场或路段的月卡，购买月卡即视同遵守并同意接受本规则，购买前必务阅读该规则。");
        list.add("3、月卡购买后，可在有效期内，在对应的路段或停车场能够不限次数的停放车辆。");
        list.add("4、月卡与停车场或路段一一对应，月卡不得跨停车场或路段使用。");
        list.add("5、停车完成后，必须在15分钟内绑定泊位号，勾选使用月卡支付，否则视同普通停车，按规定收费。");
        list.add("6、月卡的有效期为用户购买当天起的31天之内，请在月卡结束前及时续费，有效期会顺延。");
        list.add("7、停车场或路段临时停车，可能在某一时间段停车负荷较大，出现无车位的情况，因此不能确保每次都有停车空位，介意的用户请谨慎购买。");
        list.add("8、每个停车场或路段根据实际情况限制发行月卡数量，数量有限，抢完为止。");
        list.add("9、一卡一车，不限车牌，一张月卡在同一时段的同一停车场或路段只能停一辆车。");
        list.add("10、一个账户可以购买不同停车场或路段的月卡，同一账户在一个停车场或路段的有效期内只能购买一张月卡。");
        list.add("11、月卡一旦售出，无论使用与否，概不退款和更换停车场。");
        list.add("12、月卡最终解释权归易泊车所有。");

    }

    /**
     * Only the back icon is registered with this listener; any other id falls through and nothing
     * happens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                //返回
                finish();
                break;
        }
    }
}
