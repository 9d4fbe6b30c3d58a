/*
 * Acts only as a launcher for the download. On every resume it posts a message, and the handler
 * starts DownloadService with the app name as "titleId" and then finishes this activity.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SecondActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}

	@Override
	protected void onResume() {
		// The start is posted through the handler rather than done inline, so it runs after
		// onResume returns.
		my.sendEmptyMessage(0);

		super.onResume();
	}

	Handler my = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {

			Intent updateIntent = new Intent(SecondActivity.this,
					DownloadService.class);
			// 通知的名字
			updateIntent.putExtra("titleId", R.string.app_name);
			// 开始下载服务
			startService(updateIntent);

			SecondActivity.this.finish();
		}
	};
}
