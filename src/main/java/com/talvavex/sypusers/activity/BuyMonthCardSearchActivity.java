/*
 * Lets the user search places by keyword and returns the chosen location's coordinates to the
 * caller. Every text change starts a new asynchronous POI search. onPoiSearched turns a matching
 * reply into SearchResult rows for the list. Tapping a row writes lng and lat into the launching
 * intent and finishes with a result. The query field links the search and its reply, so only a
 * reply to the latest query is shown.
 */
package com.talvavex.sypusers.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.SearchResultsAdapter;
import com.talvavex.sypusers.model.SearchResult;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.util.ToastUtil;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * 购卡搜索
 */
public class BuyMonthCardSearchActivity extends BaseActivity implements View.OnClickListener, PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener {

    private TextView tv_back;
    private EditText ed_search;
    private ListView lv_show;
    private Typeface iconfont;

    /***************************************搜索框各控件***************************************/
    private List<SearchResult> list;
    private SearchResultsAdapter adapter;
    private PoiSearch poiSearch;
    /**
     * The most recent query; onPoiSearched compares each reply against it to drop stale ones.
     */
    private PoiSearch.Query query;
    private String keyWord = "";// 要输入的poi搜索关键字
    private int currentPage = 0;// 当前页面，从0开始计数
    private PoiResult poiResult; // poi返回的结果

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_month_card_search);

        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        tv_back = (TextView)findViewById(R.id.tv_back);
        ed_search = (EditText)findViewById(R.id.ed_search);
        lv_show = (ListView)findViewById(R.id.lv_show);

        tv_back.setTypeface(iconfont);

        tv_back.setOnClickListener(this);
        lv_show.setOnItemClickListener(this);

        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable text) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so each character typed fires its own search. Clearing
                // the box shows a prompt instead of searching.
                keyWord = String.valueOf(s);
                if ("".equals(keyWord)) {
                    ToastUtil.show(BuyMonthCardSearchActivity.this, "请输入搜索关键字");
                } else {
                    doSearchQuery();
                }
            }
        });
    }

    @Override
    public void onClick(View v){

        switch(v.getId()){

            case R.id.tv_back:

                finish();

                break;
        }
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        // Resets to the first page each time, so only page 0 is ever requested.
        currentPage = 0;
        // The search type is left empty and the region is fixed to one city name, so results are
        // limited to that area.
        query = new PoiSearch.Query(keyWord, "", "常州");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个
        // 参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(50);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rcode) { // 返回POI信息列表
        if (rcode == 1000) { // 1000 表示搜索成功
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Drops replies to superseded queries. Typing "ab" fires queries for "a" and then
                // "ab". If the "a" reply arrives last, query already holds the "ab" query, so the
                // stale list is ignored.
                if (result.getQuery().equals(query)) {  // 是否是同一条
                    poiResult = result;
                    list = new ArrayList<SearchResult>();
                    // 取得第一页的poiitem数据，页数从数字0开始
                    List<PoiItem> poiItems = poiResult.getPois();
                    poiResult.getSearchSuggestionCitys(); // 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
                    // Each POI becomes one row: coordinates are stored as decimal strings, the
                    // title as the address and the snippet as the text.
                    for(int i=0;i<poiItems.size();i++) {
                        PoiItem item = poiItems.get(i);
                        LatLonPoint latLonPoint = item.getLatLonPoint();
                        SearchResult searchResult = new SearchResult();
                        searchResult.longitude = String.valueOf(latLonPoint.getLongitude()); //经度
                        searchResult.latitude = String.valueOf(latLonPoint.getLatitude()); //纬度
                        searchResult.detailAddress = item.getTitle(); //名字
                        searchResult.text = item.getSnippet(); //内容
                        searchResult.province = item.getProvinceName(); //省
                        searchResult.city = item.getCityName(); //市
                        searchResult.district = item.getAdName(); //区

                        list.add(searchResult);
                    }
                    // A new adapter replaces the old one, so the list shows exactly the rows from
                    // this reply.
                    adapter = new SearchResultsAdapter(this,list);
                    lv_show.setAdapter(adapter);
                }
            } else {
                // Reached when the reply or its query is null. A reply to a different query shows
                // no message.
                ToastUtil.show(this, getString(R.string.no_result));
            }
        } else {
            // Any code other than 1000 is passed to ToastUtil.showerror to report the failure.
            ToastUtil.showerror(this, rcode);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rcode) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hides the keyboard before leaving so it does not stay over the calling screen.
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);

        // Reuses the launching intent and writes into its extras bundle directly, so the caller
        // must start this activity with extras.
        Intent t_result = getIntent();
        Bundle bundle = t_result.getExtras();
        bundle.putString("lng",list.get(position).longitude);
        bundle.putString("lat",list.get(position).latitude);
        t_result.putExtras(bundle);
        // -1 is Activity.RESULT_OK, so the caller can read lng and lat in its result callback.
        setResult(-1, t_result);
        finish();
    }
}
