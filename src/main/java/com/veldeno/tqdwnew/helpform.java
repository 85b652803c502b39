/*
 * Web page screen: loads the url extra under the title extra with JavaScript enabled, and exposes
 * the JSInvokeClass object to the page under the name tqdw.
 */
package com.veldeno.tqdwnew;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class helpform extends Activity {
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpform);
		Bundle extras = getIntent().getExtras();
		setTitle(extras.getString("title"));
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		// 注册页面调用 window.tqdw.closeform(zh, mm) 交回新账号
		webview.addJavascriptInterface(new JSInvokeClass(), "tqdw");
		// The interface is added before loading, so the page can reach tqdw from its first script.
		webview.loadUrl(extras.getString("url"));
	}

	/**
	 * Stores both strings on the application object so they outlive this activity, then closes it.
	 */
	class JSInvokeClass {
		@JavascriptInterface
		public void closeform(String zh, String mm) {
			((LocationApplication) getApplication()).tempyg =zh;
			((LocationApplication) getApplication()).tempmm = mm;
			finish();
		}
	}
}
