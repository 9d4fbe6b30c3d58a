/*
 * Shows a welcome page from a bundled HTML asset on a transparent WebView, then after three
 * seconds opens LoginActivity and closes itself. The delay is a message posted to myHandler.
 * onStop removes that message and finishes, so a splash that leaves the screen early never opens
 * the login screen later.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.qt.qtmc.services.getMessageServices;
import com.qt.qtmc.services.imApp;

public class SplashActivity extends Activity {
	
	imApp ia;
	private WebView webView;
	private final String IS_SAVE = "issave";;
	private final String USERNAME = "username";
	private final String PASSWORD = "password";
	getMessageServices localService = null;
	/**
	 * Handles every message it receives the same way, whatever its what value.
	 */
	Handler myHandler = new Handler() {  
		public void dispatchMessage(android.os.Message msg) {  
			getSharedPreferences("user", MODE_PRIVATE);  
			Intent intent = new Intent(SplashActivity.this,  
					LoginActivity.class);  
			startActivity(intent);
			finish();
		} 
	}; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		webView = (WebView)findViewById(R.id.wv_welcome);
		webView.loadUrl("file:///android_asset/index.html");
		webView.setBackgroundColor(0);
		myHandler.sendEmptyMessageDelayed(0, 3000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		myHandler.removeMessages(0);
		finish();
	}
	
}
