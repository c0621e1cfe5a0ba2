/*
 * Shows the page whose address arrives in the "url" intent extra inside an embedded WebView. A
 * back control drawn with the icon font finishes the activity.
 */
package com.talvavex.sypusers.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;

/**
 * 协议详情
 */
public class AgreementActivity extends BaseActivity implements View.OnClickListener{

    private TextView tv_back;
    private WebView wv_detail;

    private String url;

    private Typeface iconfont;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // The icon font makes the back control's text draw as a glyph.
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        tv_back = (TextView)findViewById(R.id.tv_back);
        wv_detail = (WebView)findViewById(R.id.wv_detail);

        tv_back.setTypeface(iconfont);

        tv_back.setOnClickListener(this);

        // AgreementPrivacyActivity sets this extra. The page is loaded once, in onCreate, and is
        // never reloaded by this class.
        url = getIntent().getStringExtra("url");

        //启用支持javascript
        WebSettings settings = wv_detail.getSettings();
        settings.setJavaScriptEnabled(true);
        //设置不调用手机浏览器
        wv_detail.setWebViewClient(new WebViewClient()); //加入这句不会调用手机WebBrowser
        //加载地址
        wv_detail.loadUrl(url);
    }

    @Override
    public void onClick(View v){

        switch(v.getId()){

            case R.id.tv_back:
                finish();
                break;
        }
    }
}
