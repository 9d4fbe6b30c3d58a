/*
 * Shows a paged list of customer tasks for one of two weekly queries, chosen by the "renwu" intent
 * extra, and fetches rows from a CRM endpoint on background threads. Each worker thread posts its
 * result as a Message to the activity's handler, which runs on the main thread and updates the
 * shared renwu list, the flags that block overlapping loads, and the footer and empty-view state.
 * Load-more appends a page from offset rw_start, while pull-to-refresh refetches everything loaded
 * so far from offset zero. Tapping an action button sends a task operation and, if it succeeds,
 * triggers a full refresh; tapping a row opens the customer's details.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.detail.DetailCrmCustomer;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.myattention.xlistview.XListView;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrmShouYeRenwu extends Activity {

	/**
	 * Index into rw_types, taken from the intent extra: 0 or 1 select both the endpoint and the
	 * title; any other value leaves the title unset.
	 */
	private int type;
	private TextView titleText;

	private WaitDialog waitDialog;
	private Toast toast;
	private imApp app;
	// 任务列表
	private CrmKeHukhAdapter renwudapter;
	private List<Map<String, String>> renwu;
	/**
	 * Cleared while a load-more request is pending so that onLoadMore starts at most one
	 * rw_GetJson; the handler sets it back.
	 */
	private boolean rw_flag = true;
	/**
	 * Same guard as rw_flag, but for pull-to-refresh and rw_GetUpdate.
	 */
	private boolean rw_isRefresh = true;
	/**
	 * Total row count reported by the server; compared with renwu.size() to decide whether more
	 * pages exist.
	 */
	private int rw_MaxDateNum;
	private XListView renwulist;
	/**
	 * Offset of the next page; analyJson_rw resets it to renwu.size() after every parse.
	 */
	private int rw_start = 0;
	private TextView empty_renwu;
	// 任务相关常量
	private static final int RW_LOADING = 17;
	private static final int RW_OK = 18;
	private static final int RW_ERROR = 19;
	private static final int RW_UPDATEOK = 20;
	private static final int RW_CAOZUOOK = 21;
	private static final int RW_CAOZUOERROR = 22;
	private final int TASK_RECEIVE = 0;
	private final int TASK_END = 1;
	private final int TASK_COMPLETE = 2;
	private final int TASK_RESTART = 3;

	/**
	 * Indexed by rw_caozuo.tag, matching the button texts in caozuo: 0 accept, 1 end, 2 complete,
	 * 3 restart.
	 */
	private String[] rw_urls = new String[] {
			"http://crm.example/waps/index/receivetask",
			"http://crm.example/waps/index/endtask",
			"http://crm.example/waps/index/completetask",
			"http://crm.example/waps/index/restarttask" };

	private String[] rw_type = new String[] {
			"http://crm.example/waps/index/weekvisit",
			"http://crm.example/waps/index/customyixiang" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_daiban);
		app = (imApp) getApplication();

		titleText = (TextView) findViewById(R.id.crm_daiban_title);
		type = getIntent().getIntExtra("renwu", 0);
		if (type == 0) {
			titleText.setText("本周拜访客户");
		} else if (type == 1) {
			titleText.setText("本周有意向客户");
		}

		// 任务
		empty_renwu = (TextView) findViewById(R.id.empty_renwu);
		renwu = new ArrayList<Map<String, String>>();
		renwulist = (XListView) findViewById(R.id.kehu_renwu);
		renwulist.setEmptyView(empty_renwu);
		renwulist.setPullLoadEnable(true);
		// The footer stays hidden until analyJson_rw finds that the server holds more rows than
		// are loaded.
		renwulist.goneFooterView();
		renwulist.removeFooterView();

		renwulist.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if (rw_isRefresh) {
					rw_isRefresh = false;
					Log.d("刷新", "shuaxin");
					new rw_GetUpdate().start();
				}

			}

			@Override
			public void onLoadMore() {
				// Example: with count 12 and 10 rows loaded, the next page is fetched from offset
				// 10.
				if (renwu.size() < rw_MaxDateNum && rw_flag) {
					rw_flag = false;
					new rw_GetJson().start();
				}
				// The rw_MaxDateNum > 5 check limits the "all loaded" toast to lists longer than a
				// single page.
				if (renwu.size() >= rw_MaxDateNum && rw_MaxDateNum > 5
						&& rw_flag) {
					rw_flag = false;
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(CrmShouYeRenwu.this,
							"已经全部加载完毕!", Toast.LENGTH_SHORT);
					toast.show();
					renwulist.removeFooterView();
					renwudapter.notifyDataSetChanged();
				}

			}
		});
		renwudapter = new CrmKeHukhAdapter(this, renwu);
		renwulist.setAdapter(renwudapter);

		renwulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// 跳转到客户详情
				Intent intent = new Intent(CrmShouYeRenwu.this,
						DetailCrmCustomer.class);
				// Click positions are shifted by one relative to renwu, so data row 0 arrives as
				// position 1.
				intent.putExtra("customerid", renwu.get(arg2-1).get("QT_ID"));// 客户ID
				intent.putExtra("customername", renwu.get(arg2-1).get("QT_CUSTOM"));// 客户名
				startActivity(intent);

			}
		});

		// RW_LOADING makes the handler create waitDialog; caozuo and the operation results later
		// rely on that instance existing.
		Message message = new Message();
		message.what = RW_LOADING;
		handler.sendMessage(message);
		new rw_GetJson().start();
	}

	/**
	 * Click handler for a row's action button: the view's tag holds the row map, and the button
	 * text selects the operation and its rw_urls index.
	 */
	public void caozuo(View view) {
		TextView tv = (TextView) view;
		Map<String, String> map = (Map<String, String>) view.getTag();
		String id = map.get("QT_ID");

		waitDialog.SetWaitext("操作处理中。。。。");
		waitDialog.show();
		if (tv.getText().equals("接受"))
			new rw_caozuo(id, map.get("starttime"), map.get("endtime"))
					.start();
		else if (tv.getText().equals("完成"))
			new rw_caozuo(2, id).start();
		else if (tv.getText().equals("结束"))
			new rw_caozuo(1, id).start();
		else if(tv.getText().equals("重启"))
			new rw_caozuo(3, id).start();
	}

	class rw_caozuo extends Thread {
		String id;
		int tag;
		String starttime;
		String endtime;

		public rw_caozuo(int tag, String id) {
			this.tag = tag;
			this.id = id;
		}

		// 接受
		public rw_caozuo(String id, String starttime, String endtime) {
			this.tag = 0;
			this.id = id;
			this.starttime = starttime;
			this.endtime = endtime;
		}

		public void run() {

			Message msg = new Message();
			// A looper is prepared for code that may need one on this thread; calling quit before
			// loop lets loop return at once, so the thread ends.
			Looper.prepare();
			try {
				Request request = Request.init(CrmShouYeRenwu.this,
						rw_urls[tag]);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("taskid", id);
				// Only the accept operation sends the task's time window.
				if (tag == 0) {
					request.addParams("starttime", starttime);
					request.addParams("endtime", endtime);
				}

				String res = request.post();
				Log.d("操作返回值", res);
				JSONObject json = new JSONObject(res);
				// "1" in qtRstBoot signals success; on any other value the server's qtRstMsg is
				// shown in the failure toast.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = RW_CAOZUOOK;
					msg.obj = id;
				} else {
					msg.what = RW_CAOZUOERROR;
					msg.obj = json.getString("qtRstMsg");
				}

			} catch (Exception e) {
				msg.what = RW_CAOZUOERROR;
				msg.obj = "数据请求失败";
			}

			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * 解析任务列表
	 */
	private void analyJson_rw(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);

			if (jsonObject.getString("qtRstBoot").equals("1")) {
				rw_MaxDateNum = jsonObject.getInt("count");
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				if (jsonArray.length() != 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject json = jsonArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							Iterator<String> its = json.keys();
							while (its.hasNext()) {
								String key = its.next();
								map.put(key, json.getString(key));
								Log.d(key, json.getString(key));
							}
							renwu.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Example: count 12 after 10 rows are parsed keeps the footer visible for
					// another page.
					if (rw_MaxDateNum > renwu.size()) {
						renwulist.visibleFooterView();
					} else
						renwulist.removeFooterView();
					renwudapter.notifyDataSetChanged();
				} else {
					if (toast != null)
						toast.cancel();
					empty_renwu.setText("列表为空");
				}
			} else {
				rw_onLoad();
				rw_flag = true;
				if (toast != null)
					toast.cancel();
				empty_renwu.setText(jsonObject.getString("qtRstMsg"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			rw_onLoad();
			rw_flag = true;
			if (toast != null)
				toast.cancel();
			empty_renwu.setText("加载出错，请重新加载!");
		}
		// Runs on every path, so the next page starts right after the rows now held, including
		// after a refresh.
		rw_start = renwu.size();
	}

	/**
	 * Fetches one page of 5 rows from offset rw_start for load-more.
	 */
	private class rw_GetJson extends Thread {
		String result;
		Message message = new Message();

		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmShouYeRenwu.this,
						rw_type[type]);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", rw_start + "");
				request.addParams("page_size", "5");
				result = request.post();
				Log.d("任务列表", result);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null result means the request threw; the "more" tag tells the handler to reset
			// rw_flag instead of rw_isRefresh.
			if (result == null) {
				message.what = RW_ERROR;
				message.obj = "more";
			} else {
				message.obj = result;
				message.what = RW_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Refetches from offset 0 with a page size equal to the rows already loaded, or 5 when none
	 * are loaded. For example, 15 loaded rows give start 0 and page_size 15, so a refresh keeps
	 * the same depth.
	 */
	private class rw_GetUpdate extends Thread {
		String result;
		Message message = new Message();

		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmShouYeRenwu.this,
						rw_type[type]);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", "0");
				request.addParams("page_size", (rw_start > 0 ? rw_start : 5) + "");
				result = request.post();
				Log.d("任务列表", result);

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result == null) {
				message.what = RW_ERROR;
				message.obj = "update";
			} else {
				message.obj = result;
				message.what = RW_UPDATEOK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Ends both the refresh and load-more animations and stamps the refresh time.
	 */
	private void rw_onLoad() {
		renwulist.stopRefresh();
		renwulist.stopLoadMore();
		renwulist.setRefreshTime(Util.getInstance().getDate());
	}

	/**
	 * Created during field initialisation on the main thread, so each worker's message is handled
	 * on the UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity starts finishing are dropped.
			if (!isFinishing())
				switch (msg.what) {
				case RW_LOADING:
					waitDialog = new WaitDialog(CrmShouYeRenwu.this, "正在加载，请稍后...");
					waitDialog.show();
					break;

				case RW_ERROR:
					if (waitDialog != null && waitDialog.isShowing())
						waitDialog.dismiss();

					// The tag set by the worker decides which in-flight guard to release.
					if (((String) msg.obj).equals("more"))
						rw_flag = true;
					else
						rw_isRefresh = true;
					rw_onLoad();
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(CrmShouYeRenwu.this, "网络异常，请检查网络!",
							Toast.LENGTH_SHORT);
					toast.show();
					break;

				case RW_OK:
					if (waitDialog != null && waitDialog.isShowing())
						waitDialog.cancel();
					rw_onLoad();
					rw_flag = true;

					analyJson_rw((String) msg.obj);
					break;

				case RW_UPDATEOK:
					if (waitDialog != null && waitDialog.isShowing())
						waitDialog.cancel();
					rw_onLoad();
					rw_isRefresh = true;
					// The list is cleared before parsing so the refreshed rows replace the old
					// ones rather than following them.
					renwu.clear();
					renwudapter.notifyDataSetChanged();
					analyJson_rw((String) msg.obj);

					if (toast != null)
						toast.cancel();
					break;

				// The dialog stays up with new text while rw_GetUpdate reloads the list to show
				// the changed task state; RW_UPDATEOK then closes it.
				case RW_CAOZUOOK:
					waitDialog.cancel();
					waitDialog.show();
					waitDialog.SetWaitext("正在刷新数据");
					new rw_GetUpdate().start();
					break;

				case RW_CAOZUOERROR:
					waitDialog.cancel();
					toast = Toast.makeText(CrmShouYeRenwu.this,
							"操作失败!" + (String) msg.obj, Toast.LENGTH_SHORT);
					toast.show();
					break;
				}
		}
	};
}
