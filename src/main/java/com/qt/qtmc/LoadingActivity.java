/*
 * Rebuilds the organisation data from scratch. The user's sync markers cellStart and employeeStart
 * are cleared, then LoginActivity.getUnit runs on a worker thread. Afterwards, on the main thread,
 * the handler checks whether DBHelper now holds a root unit. If it does, Constants.ACTION_LOADED
 * is broadcast; if not, a toast asks the user to check the network and log in again.
 */
package com.qt.qtmc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qt.qtmc.common.Constants;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.services.imApp;

/**
 * 本地还没有组织架构时 MainTabActivity 显示的加载页：从头下载整个组织架构（清掉上次同步的 cellStart、employeeStart，
 * 再调用与登录时同一个 LoginActivity.getUnit），
 * 有了根单位就发广播 Constants.ACTION_LOADED，MainTabActivity 收到后打开各标签页。
 */
public class LoadingActivity extends MyTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		final String userCode = ((imApp) getApplication()).getUserCode();
		// commit writes synchronously, so the markers are gone before the worker thread starts
		// reading preferences.
		getSharedPreferences("user", MODE_PRIVATE).edit().remove("cellStart").remove("employeeStart").commit();
		new Thread() {
			public void run() {
				LoginActivity.getUnit(LoadingActivity.this, userCode);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * The handler is created on the main thread, so the toast can be shown here. Success is judged
	 * by reading the database, not by a value returned from getUnit.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (new DBHelper(LoadingActivity.this).getRoot() != null) {
				sendBroadcast(new Intent(Constants.ACTION_LOADED));
			} else {
				Toast.makeText(LoadingActivity.this, "组织信息加载失败，请检查网络后重新登录", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void handlerActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
