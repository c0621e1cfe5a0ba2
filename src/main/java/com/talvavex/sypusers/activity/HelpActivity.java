/*
 * Shows a web page inside an in-app WebView, taking its address from the "url" intent extra, with
 * an icon-font back button that closes the screen.
 */
package com.talvavex.sypusers.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
	private Typeface iconfont;
	private String url;
	private TextView tv_back;
	private WebView wv_detail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// The back arrow is a glyph in this bundled icon font, so tv_back needs this typeface to
		// draw it.
		iconfont=Typeface.createFromAsset(getAssets(),"iconfont/iconfont.ttf");
		tv_back=(TextView)findViewById(R.id.tv_back);
		wv_detail=(WebView) findViewById(R.id.wv_detail);
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		url=getIntent().getStringExtra("url");
		wv_detail.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links tapped in the page load inside this WebView instead of
		// being handed to a browser app.
		wv_detail.setWebViewClient(new WebViewClient());
		wv_detail.loadUrl(url);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.tv_back:
				finish();
				break;
		}
	}
}
