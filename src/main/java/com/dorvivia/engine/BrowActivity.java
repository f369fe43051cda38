package com.dorvivia.engine;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "PARAMS" URL in its own web view and keeps the page's links inside it.
 */
public class BrowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_dorvivia_engine_brow);
		WebView wv = (WebView) findViewById(R.id.com_dorvivia_engine_browWebView);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(getIntent().getStringExtra("PARAMS"));
	}
}
