/*
 * Shows a remote page in a WebView, taking the address from the web_url extra and an optional
 * title from web_name. When self_id is supplied, the id and token are appended to the address as
 * query parameters before loading. A WebChromeClient subclass passes load progress to setValue,
 * which moves the progress bar and hides it at 100. The refresh button shows the bar again and
 * reloads the same address.
 */
package com.norlavex.android.system.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.library.interfaces.WebAppInterface;

/**
 * 
 * Activity for display remote URLs
 * 
 */
public class WebURLActivity extends Activity {
	//	Tag
	private String TAG = "TT_WebActivity";
	
	//	Potential Params
	private String url;

	//	Views
	private ImageButton btnReturn;
	private TextView tvTitle;
	private ImageButton btnRefresh;
	private ProgressBar pgWeb;
	private WebView web;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_system_web);
		
		if (!getIntent().hasExtra("web_url")) {
			finish();
		} 

		inititateViewComponents();
	}

	private void inititateViewComponents() {
		/** Initiate Views */
		btnReturn = (ImageButton) findViewById(R.id.system_web_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnRefresh = (ImageButton) findViewById(R.id.system_web_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar is reset and shown first because setValue hid it at 100 on the last
				// load. The reload uses the address with any appended parameters.
				pgWeb.setProgress(0);
				pgWeb.setVisibility(View.VISIBLE);
				web.loadUrl(url);
			}
		});

		tvTitle = (TextView) findViewById(R.id.system_web_title);
		if (getIntent().hasExtra("web_name")) {
			tvTitle.setText(getIntent().getStringExtra("web_name"));
		}

		/** Setup Web Param */
		url = getIntent().getStringExtra("web_url");
		//	Append self id and token when supplied
		if (getIntent().hasExtra("self_id")) {
			// self_id is read with get(), so a value of any type becomes text, and both values are
			// percent-encoded. For example, page?a=1 with id 12 and token ab becomes
			// page?a=1&userid=12&token=ab, while a bare page gets "?" instead of "&". If token is
			// absent, Uri.encode(null) returns null and the text "null" is appended.
			String id = Uri.encode(String.valueOf(getIntent().getExtras().get("self_id")));
			String token = Uri.encode(getIntent().getStringExtra("token"));
			url = url + (url.contains("?") ? "&" : "?") + "userid=" + id + "&token=" + token;
		}

		// Logs the address as passed in, without the appended id and token.
		Log.i(TAG, "LOAD URL -> " + getIntent().getStringExtra("web_url"));
		
		/** Setup WebView Param */
		pgWeb = (ProgressBar) findViewById(R.id.system_web_progress);
		web = (WebView) findViewById(R.id.system_web);
		web.setWebChromeClient(new ProgressChromeClient());
		// Scripts are enabled so the page can run and reach the WebAppInterface object registered
		// next under the given name.
		web.getSettings().setJavaScriptEnabled(true);
		//  Expose JS interface to the loaded page
		web.addJavascriptInterface(new WebAppInterface(this), "NorlaVex");
		web.loadUrl(url);
		// The bar is reset after loadUrl returns. Progress callbacks run later on this same UI
		// thread, so they are not overwritten by this reset.
		pgWeb.setProgress(0);
	}

	public void setValue(int newValue) {
		pgWeb.setProgress(newValue);
		// Values of 100 or more mark a finished load and hide the bar; lower values only move it.
		if (newValue >= 100) {
			pgWeb.setVisibility(View.GONE);
		}
	}
	
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Updates the bar, then lets the base class run its own handling.
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}
}
