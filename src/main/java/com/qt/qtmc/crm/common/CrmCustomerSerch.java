/*
 * Shows a searchable, paged list of customer records that the user can open in a detail screen,
 * using a local SQLite table as a cache of a server list. On start it filters the cached kehu
 * table by the search text and only calls the server when nothing matches and no total has ever
 * been stored. Worker threads post the server reply to a handler on the UI thread. analyJson then
 * writes the rows to SQLite and reloads the filtered list from the table. kh_start, kh_MaxDateNum
 * and the two busy flags are shared between the list listener, the threads and the handler to page
 * requests and keep them from overlapping.
 */
package com.qt.qtmc.crm.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.detail.DetailCrmCustomer;
import com.qt.qtmc.db.DBHelper;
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

/**
 * Dialog-sized activity: the window is resized in onCreate, and picking a row opens the detail
 * screen and closes this one.
 */
public class CrmCustomerSerch extends Activity{

	private TextView empty_kehu;
	private XListView list;
	private imApp app;
	/**
	 * Number of customer rows held locally, also sent as the start offset of the next page
	 * request.
	 */
	private int kh_start = 0;
	/**
	 * Total row count reported by the server, stored in the total table under type kehu.
	 */
	private int kh_MaxDateNum = 0;
	/**
	 * False while a load-more request is in flight; the handler sets it back to true on success
	 * and on error.
	 */
	private boolean kh_flag = true;
	/**
	 * False while a refresh request is in flight, so a second pull cannot start another thread.
	 */
	private boolean kh_isRefresh = true;
	/**
	 * Backing list for the adapter; every change must be followed by notifyDataSetChanged on the
	 * UI thread.
	 */
	private List<Map<String, String>> kehu;
	private SimpleAdapter adapter;
	private EditText searchEdit;
	private Toast toast;
	private WaitDialog waitdialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_customer_sel);
		// Width factor: 90% of the display on phones, 70% when isPad reports a screen over seven
		// inches; height always uses the full display.
		float xs=0.9f;
		if (isPad()) {
			xs=0.7f;
		}
		WindowManager windowManager = this.getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = (int) (display.getWidth() * xs); // 设置宽度
		lp.height = (int) (display.getHeight() * 1.0); // 设置高度
		this.getWindow().setAttributes(lp);
		
		waitdialog = new WaitDialog(CrmCustomerSerch.this, "正在加载数据，请稍后。。。");
		searchEdit = (EditText)findViewById(R.id.contect_sel_search);
		// The caller's search text is placed here before the first local query, so it filters the
		// list on open.
		searchEdit.setText(getIntent().getStringExtra("tiaojian"));
		app = (imApp) getApplication();
		empty_kehu = (TextView) findViewById(R.id.empty_kehu);
		
		list = (XListView) findViewById(R.id.customer_sel_list);
		list.setEmptyView(empty_kehu);
		list.setPullLoadEnable(true);
		list.goneFooterView();
		
		kehu = new ArrayList<Map<String, String>>();
		list.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Clearing the search box before the request means the later reload in analyJson
				// matches every row ("%%"), not just the previous filter.
				if (kh_isRefresh) {
					kh_isRefresh = false;
					searchEdit.setText("");
					new kh_GetUpdate().start();
				}
			}

			@Override
			public void onLoadMore() {
				// Fetches the next page only if the server total shows more rows and no load-more
				// is pending. Example: kh_start 10, kh_MaxDateNum 23 requests rows from offset 10.
				if (kh_start < kh_MaxDateNum && kh_flag) {
					kh_flag = false;
					searchEdit.setText("");
					new kh_GetJson().start();
				}
				// Once everything is loaded, it shows a one-time notice and drops the footer. The
				// check kh_MaxDateNum > 5 skips the notice when everything fits in a single page
				// of five.
				if (kh_start >= kh_MaxDateNum && kh_MaxDateNum > 5 && kh_flag) {
					kh_flag = false;
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(CrmCustomerSerch.this, "已经全部加载完毕!",Toast.LENGTH_SHORT);
					toast.show();
					list.removeFooterView();
				}
			}
		});
		
		// Each row map's keys are bound to item views in order, so the two arrays must stay the
		// same length and aligned.
		adapter = new SimpleAdapter(this, kehu, R.layout.crm_kehu_kehu_item,
				new String[] { "QT_CUSTOM", "QT_OF", "QT_TEL", "QT_SOURCE", "QT_GRADE",
						"OT_COMPAY_TRADE", "QT_DATA", "QT_USER" },
				new int[] { R.id.kehu_item_mingcheng, R.id.kehu_item_zhuangtai,
						R.id.kehu_item_tel, R.id.kehu_item_laiyuan,
						R.id.kehu_item_jibie, R.id.kehu_item_hangye,
						R.id.kehu_item_time, R.id.kehu_item_fuzeren });
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The code treats click position 1 as the first entry of kehu, so positions are
				// shifted down by one.
				Map<String, String> map = kehu.get(position-1);
				Intent intent=new Intent(CrmCustomerSerch.this,DetailCrmCustomer.class);
				intent.putExtra("customerid", map.get("QT_ID"));
				intent.putExtra("customername", map.get("QT_CUSTOM"));
				startActivity(intent);
				finish();
			}
		});
		
		//加载本地客户
		DBHelper dbHelper = new DBHelper(CrmCustomerSerch.this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		// Substring match on customer name with the trimmed search text; an empty box matches
		// every row.
		Cursor cursor = sd.rawQuery(
				"select * from kehu where QT_CUSTOM like ?",
				new String[] {"%"+searchEdit.getText().toString().trim()+"%"});
		// 获取最大记录数
		Cursor cursortotal = sd.rawQuery("select * from total where type=?",
				new String[] { "kehu" });
		if (cursortotal.moveToFirst()) {
			// Column index 2 of the total row holds the count written by analyJson.
			kh_MaxDateNum = cursortotal.getInt(2);
		}
		cursortotal.close();
		if (cursor.getCount() != 0) {
			Log.d("本地客户", "bendi");
			// Here kh_start is the number of filtered matches, not the full table size that
			// analyJson stores.
			kh_start = cursor.getCount();
			while (cursor.moveToNext()) {
				HashMap<String, String> item = new HashMap<String, String>();
				// Cursor columns 1 to 9 map to the row keys; column 0 is not read.
				item.put("QT_ID", cursor.getString(1));
				item.put("QT_CUSTOM", cursor.getString(2));
				item.put("QT_TEL", cursor.getString(3));
				item.put("QT_SOURCE", cursor.getString(4));
				item.put("QT_GRADE", cursor.getString(5));
				item.put("QT_OF", cursor.getString(6));
				item.put("OT_COMPAY_TRADE", cursor.getString(7));
				item.put("QT_DATA", cursor.getString(8));
				item.put("QT_USER", cursor.getString(9));
				kehu.add(item);
			}
			if (kh_start < kh_MaxDateNum) {
				kh_flag = true;
				list.visibleFooterView();
			} else {
				list.removeFooterView();
			}
			adapter.notifyDataSetChanged();
			cursor.close();
			sd.close();
			dbHelper.close();
		} else {
			cursor.close();
			sd.close();
			dbHelper.close();
			// A zero total means the server has never filled the cache, so the first page is
			// fetched automatically. Otherwise, an empty result just means the search found
			// nothing.
			if (kh_MaxDateNum == 0) {
				waitdialog.show();
				// 第一次自动加载，本地数据库无数据。
				new kh_GetJson().start();
			}else {
				empty_kehu.setText("没有搜索到相关客户");
			}
		}
	}
	
	/**
	 * Refilters only the local table by the current search text. It does not touch the network,
	 * kh_start or the footer.
	 */
	public void search(View v){
		kehu.clear();
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery(
				"select * from kehu where QT_CUSTOM like ?",
				new String[] {"%"+searchEdit.getText().toString().trim()+"%"});
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("QT_ID", cursor.getString(1));
				item.put("QT_CUSTOM", cursor.getString(2));
				item.put("QT_TEL", cursor.getString(3));
				item.put("QT_SOURCE", cursor.getString(4));
				item.put("QT_GRADE", cursor.getString(5));
				item.put("QT_OF", cursor.getString(6));
				item.put("OT_COMPAY_TRADE", cursor.getString(7));
				item.put("QT_DATA", cursor.getString(8));
				item.put("QT_USER", cursor.getString(9));
				kehu.add(item);
			}
			
		}
		cursor.close();
		sd.close();
		dbHelper.close();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Downloads one page of five rows starting at kh_start, then posts KH_OK with the reply or
	 * KH_ERROR tagged "more".
	 */
	private class kh_GetJson extends Thread {
		Message message = new Message();
		String string;

		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmCustomerSerch.this,
						"http://crm.example/waps/index/Cause");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				// The offset is read when the thread runs, so it follows whatever kh_start was set
				// to by the latest load.
				request.addParams("start",kh_start+"");
    			request.addParams("page_size","5");
				string = request.post();
				Log.d("客户返回值", string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.obj = "more";
				message.what = KH_ERROR;
			} else {
				message.obj = string;
				message.what = KH_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Re-downloads from offset zero and posts KH_UPDATEOK, or KH_ERROR tagged "update" so the
	 * handler resets the refresh flag.
	 */
	private class kh_GetUpdate extends Thread {
		Message message = new Message();
		String string;

		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmCustomerSerch.this,
						"http://crm.example/waps/index/Cause");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start","0");
				// Reloads as many rows as are already held, or 5 when none are. Example: kh_start
				// 15 gives page_size 15.
				request.addParams("page_size",(kh_start > 0 ? kh_start : 5)+"");
				string = request.post();
				Log.d("客户刷新", string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = KH_ERROR;
				message.obj = "update";
			} else {
				message.obj = string;
				message.what = KH_UPDATEOK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	private final int KH_ERROR = 0;
	private final int KH_UPDATEOK = 1;
	private final int KH_OK = 2;
	/**
	 * Created on the UI thread, so the message cases can update the list, dialogs and toasts
	 * directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KH_ERROR:
				if (waitdialog != null && waitdialog.isShowing()) {
					waitdialog.dismiss();
				}
				// The tag set by the thread decides which busy flag to release, so only the failed
				// kind of request can run again.
				if (((String) msg.obj).equals("more")) {
					kh_flag = true;
				} else {
					kh_isRefresh = true;
				}
				kh_onLoad();
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(CrmCustomerSerch.this, "网络异常，请检查网络!",Toast.LENGTH_SHORT);
				toast.show();
				break;
			case KH_UPDATEOK:
				waitdialog.cancel();
				kh_onLoad();
				kh_isRefresh = true;
				kh_flag = true;
				// A refresh replaces everything: the in-memory list is emptied and both the cached
				// rows and the stored total are deleted before the new reply is inserted.
				kehu.clear();
				adapter.notifyDataSetChanged();

				// 删除本地表，重新插入
				DBHelper dbHelper = new DBHelper(CrmCustomerSerch.this);
				SQLiteDatabase sd = dbHelper.getWritableDatabase();
				String kh_sql = "delete from kehu";
				String kh_sql2 = "delete from total where type=?";
				sd.execSQL(kh_sql);
				sd.execSQL(kh_sql2, new String[] { "kehu" });
				sd.close();
				dbHelper.close();

				// Reinserts the downloaded rows, rebuilds kehu from the table and rewrites the
				// total row.
				analyJson((String) msg.obj);

				if (toast != null) {
					toast.cancel();
				}

				break;
			case KH_OK:
				if (waitdialog != null && waitdialog.isShowing()) {
					waitdialog.dismiss();
				}
				kh_onLoad();
				kh_flag = true;
				// kehu is cleared but the table is kept, so the new page is added to the cached
				// rows and the whole filtered table is shown again.
				kehu.clear();
				analyJson((String) msg.obj);
				break;
			}
		}
	};

	/**
	 * 客户停止加载
	 */
	private void kh_onLoad() {
		// Ends both the pull-to-refresh and load-more indicators, whichever one started the
		// request, and stamps the refresh time.
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime(Util.getInstance().getDate());
	}

	/**
	 * 客户解析json
	 * 
	 * @param string
	 */
	private void analyJson(String string) {
		try {
			JSONObject jsonObject = new JSONObject(string);
			// A qtRstBoot value of "1" marks success; any other value shows qtRstMsg in the empty
			// view and resets kh_start.
			if (jsonObject.getString("qtRstBoot").equals("1")) {
				kh_MaxDateNum = Integer.parseInt(jsonObject.getString("count").toString());
				if (kh_MaxDateNum != 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					// 将json数据保存到本地数据库
					DBHelper dbHelper = new DBHelper(CrmCustomerSerch.this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();
					try {
					// Every key of each result object is copied as a string, and the nine listed
					// fields are inserted; keys missing from an object become null parameters.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, String> holer = new HashMap<String, String>();
						Iterator<String> its = json.keys();
						while (its.hasNext()) {
							String key = its.next();
							holer.put(key, json.get(key).toString());
						}
						holer.put("ischecked", "0");
						sd.execSQL(
								"insert into kehu(QT_ID,QT_CUSTOM,QT_TEL,QT_SOURCE,QT_GRADE,QT_OF,OT_COMPAY_TRADE,QT_DATA,QT_USER) values(?,?,?,?,?,?,?,?,?)",
								new String[] { (String) holer.get("QT_ID"),
										(String) holer.get("QT_CUSTOM"),
										(String) holer.get("QT_TEL"),
										(String) holer.get("QT_SOURCE"),
										(String) holer.get("QT_GRADE"),
										(String) holer.get("QT_OF"),
										(String) holer.get("OT_COMPAY_TRADE"),
										(String) holer.get("QT_DATA"),
										(String) holer.get("QT_USER") });
					}
					} catch (JSONException e) {
						sd.close();
						dbHelper.close();
						// The database is closed before the exception is rethrown, so the outer
						// catch can report the failure and reset the state.
						throw e;
					}
					
					// The list is rebuilt from the table, not from the reply, so it shows all
					// cached pages that match the current search text.
					Cursor cursorkehu = sd.rawQuery(
							"select * from kehu where QT_CUSTOM like ?",
							new String[] { "%"+searchEdit.getText().toString().trim()+"%" });
					if (cursorkehu.getCount()!= 0) {
						while (cursorkehu.moveToNext()) {
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("QT_ID", cursorkehu.getString(1));
							item.put("QT_CUSTOM", cursorkehu.getString(2));
							item.put("QT_TEL", cursorkehu.getString(3));
							item.put("QT_SOURCE", cursorkehu.getString(4));
							item.put("QT_GRADE", cursorkehu.getString(5));
							item.put("QT_OF", cursorkehu.getString(6));
							item.put("OT_COMPAY_TRADE", cursorkehu.getString(7));
							item.put("QT_DATA", cursorkehu.getString(8));
							item.put("QT_USER", cursorkehu.getString(9));
							kehu.add(item);
						}
						
					}else {
						empty_kehu.setText("没有搜索到该客户");
					}
					cursorkehu.close();
					
					// 查询数据库，获取总条数
					Cursor cursor = sd.rawQuery(
							"select count(*) as mycount from kehu", null);
					int nameIndex = cursor.getColumnIndex("mycount");
					// kh_start becomes the full table size, with no filter applied, and that value
					// is the next server offset.
					kh_start = cursor.moveToFirst() ? cursor.getInt(nameIndex) : 0;
					cursor.close();

					// The footer stays visible only while the server total exceeds the rows held.
					// Example: 23 and 20 shows it, 20 and 20 removes it.
					if (kh_MaxDateNum > kh_start) {
						list.visibleFooterView();
					} else {
						list.removeFooterView();
					}
					adapter.notifyDataSetChanged();
					// 插入该类型最大记录数
					String sql = "select * from total where type=?";
					Cursor crs5 = sd.rawQuery(sql, new String[] { "kehu" });
					// Keeps exactly one total row for kehu, inserting it the first time and
					// updating it afterwards.
					if (crs5.getCount() == 0) {
						sd.execSQL("insert into total(type,count) values(?,?)",
								new Object[] { "kehu", kh_MaxDateNum });
					} else {
						sd.execSQL("update total set count=? where type=?",
								new Object[] { kh_MaxDateNum, "kehu" });
					}
					crs5.close();
					sd.close();
					dbHelper.close();
				} else {
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(CrmCustomerSerch.this, "暂时没有关注!",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				// Failure from the server still ends the loading indicators and releases the
				// load-more flag.
				kh_onLoad();
				kh_flag = true;
				if (toast != null) {
					toast.cancel();
				}
				empty_kehu.setText(jsonObject.getString("qtRstMsg"));
				kh_start = 0;
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			kh_onLoad();
			kh_flag = true;
			if (toast != null) {
				toast.cancel();
			}
			empty_kehu.setText("加载出错，请重新加载!");
			kh_start = 0;
		}
	}
	
	/**
	 * 判断是否为pad
	 * 
	 * @return
	 */
	public boolean isPad() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  
		int height = metric.heightPixels;  
		float density = metric.density;  
		int densityDpi = metric.densityDpi;  
		  
		int screenWidth = width * width;  
		int screenHeight = height * height;  
		// Diagonal in inches is the pixel diagonal divided by dots per inch. Example: 1200x1920 at
		// 240 dpi gives about 2264 / 240, which is about 9.4, so this counts as a pad.
		double inch = Math.sqrt(screenWidth + screenHeight)  
		        / densityDpi;  
		return inch > 7.0;
	}
	
}
