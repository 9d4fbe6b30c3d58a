/*
 * Shows two server-paged share lists, all shares (type "0") and the user's own (type "1"), and the
 * two buttons show one list while hiding the other. Each Feed loads a page on a background thread
 * and posts the reply through the Handler back to the UI thread. There it parses the reply into
 * its rows, replacing them on a refresh and appending to them on load-more. Returning from
 * ShareSend refreshes both lists, and tapping a row opens SayContent or ShareContent with its
 * fields.
 */
package com.qt.qtmc.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Constants;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.myattention.xlistview.XListView;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享列表：全部分享和我的分享，下拉刷新、上拉加载更多；点击打开分享或日志，发布按钮打开ShareSend
 */
public class ShareList extends Activity {
	private static final int SEND = 1;
	private imApp app;
	//每页个数
	private int pagesize = 10;
	private Feed all, my;
	/**
	 * Created with the activity on the UI thread, so runnables posted from load threads run there.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharelist);
		// The application must be set before the Feeds are built, since each one starts a request
		// with its user fields at once.
		app = (imApp) getApplication();
		all = new Feed("0", (XListView) findViewById(R.id.sharelist_all_list));
		my = new Feed("1", (XListView) findViewById(R.id.sharelist_my_list));
		findViewById(R.id.sharelist_all_rb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				all.list.setVisibility(View.VISIBLE);
				my.list.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.sharelist_my_rb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				my.list.setVisibility(View.VISIBLE);
				all.list.setVisibility(View.GONE);
			}
		});
		// 发布分享，返回后刷新
		findViewById(R.id.sharelist_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ShareList.this, ShareSend.class), SEND);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both lists reload whatever the result code is, even when the send was cancelled.
		if (requestCode == SEND) {
			all.onRefresh();
			my.onRefresh();
		}
	}

	/**
	 * 一页列表：type 0 全部分享，1 我的分享
	 */
	class Feed implements XListView.IXListViewListener, OnItemClickListener {
		String type;
		XListView list;
		/**
		 * Filled in place from server pages; the adapter is told of the change after each
		 * successful parse.
		 */
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ShareListAdapter adapter;

		Feed(String type, XListView list) {
			this.type = type;
			this.list = list;
			adapter = new ShareListAdapter(ShareList.this, rows, list);
			list.setAdapter(adapter);
			list.setPullLoadEnable(true);
			list.setXListViewListener(this);
			list.setOnItemClickListener(this);
			load(0);
		}

		@Override
		public void onRefresh() {
			load(0);
		}

		@Override
		public void onLoadMore() {
			// The next page starts at the number of rows already held: with 20 rows loaded it
			// sends start 20 and end 10, the page size.
			load(rows.size());
		}

		void load(final int start) {
			new Thread() {
				@Override
				public void run() {
					// Any failure while building or posting the request leaves the result null,
					// which show reports as a network error.
					String strResult = null;
					try {
						Request request = Request.init(ShareList.this, Constants.LISTSHARE);
						request.addParams("usercode", app.getUserCode());
						request.addParams("username", app.getUserName());
						request.addParams("password", app.getPassword());
						request.addParams("type", type);
						request.addParams("start", start + "");
						request.addParams("end", pagesize + "");
						strResult = request.post();
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String res = strResult;
					handler.post(new Runnable() {
						@Override
						public void run() {
							show(start, res);
						}
					});
				}
			}.start();
		}

		void show(int start, String res) {
			// Both indicators stop first, so they reset on every outcome, including errors and a
			// closing screen.
			list.stopRefresh();
			list.stopLoadMore();
			if (isFinishing()) {
				return;
			}
			if (res == null) {
				Toast.makeText(ShareList.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject resjsonObject = new JSONObject(res);
				// A reqResult of "0" means failure; errorReason is shown and the rows are left
				// untouched.
				if (resjsonObject.getString("reqResult").equals("0")) {
					Toast.makeText(ShareList.this, "查询失败,原因是" + resjsonObject.getString("errorReason"), 1000).show();
					return;
				}
				// A refresh clears the old rows only once a good reply arrives, so a failed
				// refresh keeps the previous list.
				if (start == 0) {
					rows.clear();
				}
				JSONArray jsonArray = resjsonObject.getJSONArray("messageData");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					Iterator<String> iter = jsonObject.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						map.put(key, jsonObject.getString(key));
					}
					rows.add(map);
				}
				adapter.notifyDataSetChanged();
				// Compares against the server's total: with count 23 and pages of 10, the third
				// page brings 23 rows and hides the footer; otherwise the footer is shown again.
				if (rows.size() >= resjsonObject.getInt("count")) {
					list.removeFooterView();
				} else {
					list.visibleFooterView();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ShareList.this, "数据格式错误", 1000).show();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The header and footer were added without data, so they yield no Map and a tap on
			// them is ignored.
			Object item = parent.getItemAtPosition(position);
			if (!(item instanceof Map)) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) item;
			Intent intent;
			if (map.get("QT_TYPE").equals("say")) {
				intent = new Intent(ShareList.this, SayContent.class);
				intent.putExtra("title", (String) map.get("title"));
			} else {
				intent = new Intent(ShareList.this, ShareContent.class);
				// hasimage gives the image count; "2" copies QT_PATH20, QT_PATH21,
				// QT_FILE_LOCATION0 and QT_FILE_LOCATION1.
				for (int i = 0; i < Integer.parseInt((String) map.get("hasimage")); i++) {
					intent.putExtra("QT_PATH2" + i, (String) map.get("QT_PATH2" + i));
					intent.putExtra("QT_FILE_LOCATION" + i, (String) map.get("QT_FILE_LOCATION" + i));
				}
			}
			intent.putExtra("name", (String) map.get("QT_NAME"));
			intent.putExtra("text", (String) map.get("QT_ARTI_CONTENT"));
			intent.putExtra("msgid", (String) map.get("QT_ARTI_ID"));
			intent.putExtra("time", (String) map.get("QT_ARTI_PUSHTIME"));
			intent.putExtra("hasimage", (String) map.get("hasimage"));
			startActivity(intent);
		}
	}
}
