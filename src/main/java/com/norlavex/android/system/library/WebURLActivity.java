/*
 * Opens the "web_url" extra in an embedded WebView, with an optional title from "web_name" and
 * buttons to go back or reload the page.
 */
package com.norlavex.android.system.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlavex.android.R;

public class WebURLActivity extends Activity {
	private ImageButton btnReturn, btnRefresh;
	private TextView tvTitle;
	private String url;
	private WebView web;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_web);
		
		if (!getIntent().hasExtra("web_url")) {
			finish();
		}
		
		inititateViewComponents();
	}
	
	private void inititateViewComponents() {
		btnReturn = (ImageButton) findViewById(R.id.system_web_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnRefresh = (ImageButton) findViewById(R.id.system_web_refresh);
		// Reloads the URL built below, including any userid and token, not whatever page is shown
		// at that moment.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				web.loadUrl(url);
			}
		});

		tvTitle = (TextView) findViewById(R.id.system_web_title);
		if (getIntent().hasExtra("web_name")) {
			tvTitle.setText(getIntent().getStringExtra("web_name"));			
		}
		
		url = getIntent().getStringExtra("web_url");
		
		// When "self_id" is present, the user id and token are added as a query string; a
		// "web_url" ending in "/page" with self_id "7" and token "abc" becomes
		// "/page?userid=7&token=abc".
		if (getIntent().hasExtra("self_id")) {
			url += "?userid=" + getIntent().getStringExtra("self_id") + "&token=" + getIntent().getStringExtra("token"); 
		}

		this.web = (WebView) findViewById(R.id.system_web);
		// Returning true after loadUrl keeps followed links inside this WebView instead of passing
		// them to another app.
		this.web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		web.loadUrl(url);
	}
}
