/*
 * Shows a full-screen WebView opened at the address passed in the launching intent's
 * "line_pay_url" extra. The live activity is published through a static field so other code can
 * reach it while it exists.
 */
package com.lanrevan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.lanrevan.data.Billing;
import com.lanrevan.data.PayRequest;

public class BlueADPayActivity extends Activity {
	private static final String logTag = "LanreVan";

	public WebView mWebView;

	PayRequest billing = new Billing(this, "", 0, "");
	public static BlueADPayActivity instance = null;
	public String mLinePayUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		loadLinePayUrl();
		initView();
		// Published only after the load has started, so during the earlier steps of onCreate the
		// field is still null or points to an older activity.
		instance = this;
		Log.i(logTag, "webview");
	}
	
	@Override
	protected void onDestroy() {
		// Clears only when this object is still the published one, so a newer activity that has
		// already replaced it is not erased.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	private void loadLinePayUrl(){
		// Needs an intent that carries extras; when the value is missing or empty, nothing is
		// loaded and the WebView stays blank.
		mLinePayUrl = this.getIntent().getExtras().getString("line_pay_url");
		if(!TextUtils.isEmpty(mLinePayUrl)) mWebView.loadUrl(mLinePayUrl);
	}

	public void initView() {
		new Thread(new Runnable() {

			@Override
			public void run() {

			}
		}).start();
	}

}
