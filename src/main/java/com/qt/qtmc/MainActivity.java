package com.qt.qtmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qt.qtmc.common.Constants;
import com.qt.qtmc.services.imApp;
import com.qt.qtmc.unreads.UnreadsList;

/**
 * 标签页“我”：标题显示当前用户；搜索框回车后按姓名或拼音搜索同事（SearchActivity）；
 * 下面是未读的邮件、任务、项目和聊天消息数（登录和消息服务记在 "user" 里的 UnRead*Count），
 * 点一项打开该类的未读列表。
 */
public class MainActivity extends MyTabActivity {
	private SharedPreferences sp;
	private BroadcastReceiver receiver;
	// 下标一一对应：计数的 key、该行、显示计数的 TextView、UnreadsList 的类型
	private final String[] keys = { "UnReadEmailCount", "UnReadTaskCount", "UnReadProjectCount", "UnReadMsgCount" };
	private final int[] rows = { R.id.unread_list_mail, R.id.unread_list_renwu, R.id.unread_list_xiangmu,
			R.id.unread_list_im };
	private final int[] nums = { R.id.unread_list_mail_num, R.id.unread_list_renwu_num,
			R.id.unread_list_xiangmu_num, R.id.unread_list_im_num };
	private final String[] types = { Constants.TYPE_EMAIL, Constants.TYPE_TASK, Constants.TYPE_PROJECT,
			Constants.TYPE_CHAT };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		sp = getSharedPreferences("user", MODE_PRIVATE);
		((TextView) findViewById(R.id.main_title_bar)).setText(((imApp) getApplication()).getName());

		EditText search = (EditText) findViewById(R.id.main_title_search);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				intent.putExtra("condition", v.getText().toString());
				startActivity(intent);
				return true;
			}
		});

		for (int i = 0; i < rows.length; i++) {
			final String type = types[i];
			findViewById(rows[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, UnreadsList.class);
					intent.putExtra("type", type);
					startActivity(intent);
				}
			});
		}
		// 消息服务每收到一条推送就发 com.qt.sysmessage，此时重读计数
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				showUnreads();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUnreads();
		registerReceiver(receiver, new IntentFilter(Constants.ACTION_SYSTEM));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	// 只显示有未读的行，一条未读都没有时显示 main_noitem
	private void showUnreads() {
		int all = 0;
		for (int i = 0; i < keys.length; i++) {
			int n = sp.getInt(keys[i], 0);
			((TextView) findViewById(nums[i])).setText(String.valueOf(n));
			findViewById(rows[i]).setVisibility(n > 0 ? View.VISIBLE : View.GONE);
			all += n;
		}
		((TextView) findViewById(R.id.main_num_all)).setText(String.valueOf(all));
		findViewById(R.id.main_noitem).setVisibility(all == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void handlerActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
