/*
 * Shows a web page whose address arrives in the "url" intent extra, in a WebView with JavaScript
 * enabled; the back icon closes the screen.
 */
package com.talvavex.sypusers.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;

public class MessageDetailActivity extends BaseActivity implements View.OnClickListener {
    private Typeface iconfont;
    private TextView tv_back;
    private String url;
    private WebView wv_detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        tv_back = (TextView) findViewById(R.id.tv_back);
        wv_detail = (WebView) findViewById(R.id.wv_detail);
        // The icon font draws the back symbol from the TextView's text.
        tv_back.setTypeface(iconfont);
        tv_back.setOnClickListener(this);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");

        WebSettings webSettings = wv_detail.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to an external browser app.
        wv_detail.setWebViewClient(new WebViewClient());
        wv_detail.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }
}
