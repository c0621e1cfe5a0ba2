/*
 * Shows the web page whose address arrives in the "url" extra, with JavaScript enabled, behind an
 * icon-font back button that closes the screen.
 */
package com.talvavex.sypusers.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

	private Typeface iconfont;
	private TextView tv_back;
	private WebView wv_detail;
	private String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_protocol);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		tv_back = (TextView) findViewById(R.id.tv_back);
		wv_detail = (WebView) findViewById(R.id.wv_detail);
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		// JavaScript is enabled so that scripted content on the loaded page can run.
		wv_detail.getSettings().setJavaScriptEnabled(true);
		// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
		// passing it to an external browser.
		wv_detail.setWebViewClient(new WebViewClient());
		wv_detail.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			finish();
		}
	}
}
