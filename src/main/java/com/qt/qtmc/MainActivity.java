package com.qt.qtmc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.qt.qtmc.common.Constants;
import com.qt.qtmc.emails.EmailBoxsActivity;
import com.qt.qtmc.services.imApp;
import com.qt.qtmc.unreads.UnreadsList;

/**
 * 标签页“我”：标题显示当前用户；搜索框回车后按姓名或拼音搜索同事（SearchActivity）；
 * 下面是未读的邮件、任务、项目和聊天消息数（登录和消息服务记在 "user" 里的 UnRead*Count）。
 * 点邮件打开邮箱，点任务或项目切到“项目/任务”标签，点聊天打开未读聊天列表。
 */
public class MainActivity extends MyTabActivity {
	private SharedPreferences sp;
	// 下标一一对应：计数的 key、该行、显示计数的 TextView
	private final String[] keys = { "UnReadEmailCount", "UnReadTaskCount", "UnReadProjectCount", "UnReadMsgCount" };
	private final int[] rows = { R.id.unread_list_mail, R.id.unread_list_renwu, R.id.unread_list_xiangmu,
			R.id.unread_list_im };
	private final int[] nums = { R.id.unread_list_mail_num, R.id.unread_list_renwu_num,
			R.id.unread_list_xiangmu_num, R.id.unread_list_im_num };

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

		findViewById(R.id.unread_list_mail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, EmailBoxsActivity.class));
			}
		});
		View.OnClickListener projects = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 与点底部的“项目/任务”标签相同
				GridView tabs = (GridView) getParent().findViewById(R.id.main_tab_bottom);
				tabs.performItemClick(null, 2, 2);
			}
		};
		findViewById(R.id.unread_list_renwu).setOnClickListener(projects);
		findViewById(R.id.unread_list_xiangmu).setOnClickListener(projects);
		findViewById(R.id.unread_list_im).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, UnreadsList.class);
				intent.putExtra("type", Constants.TYPE_CHAT);
				startActivity(intent);
			}
		});
		// 每次切到本标签都会新建本页，计数随之重读
		showUnreads();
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
