package com.qt.qtmc.unreads;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.qt.qtmc.R;
import com.qt.qtmc.chat.ChatActivity;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 未读聊天列表(type为"4")：unreads_msg中每位发来未读消息的同事一行(姓名、条数、时间)，点击打开与其的聊天。
 */
public class UnreadsList extends Activity {
	private imApp ia;
	private ListView listView;
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unreads_list);
		ia = (imApp) getApplication();
		listView = (ListView) findViewById(R.id.unreads_list_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(UnreadsList.this, ChatActivity.class);
				intent.putExtra("towho", data.get(position).get("code"));
				intent.putExtra("towhoname", data.get(position).get("name"));
				intent.putExtra("usercode", ia.getUserCode());
				intent.putExtra("name", ia.getName());
				startActivity(intent);
			}
		});
	}

	/** 每次回到本界面重新读取，已读的同事就不再列出 */
	@Override
	protected void onResume() {
		super.onResume();
		data.clear();
		SQLiteDatabase sd = new DBHelper(this).getReadableDatabase();
		Cursor cursor = sd.rawQuery("select code,name,count,time from unreads_msg order by time desc,id desc", null);
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("code", cursor.getString(0));
			map.put("name", cursor.getString(1));
			map.put("count", cursor.getString(2) + "条");
			map.put("time", cursor.getString(3));
			data.add(map);
		}
		cursor.close();
		sd.close();
		listView.setAdapter(new SimpleAdapter(this, data, R.layout.unreads_list_msg_item,
				new String[] { "name", "count", "time" },
				new int[] { R.id.unreads_list_msg_name, R.id.unreads_list_msg_count, R.id.unreads_list_msg_time }));
	}
}
