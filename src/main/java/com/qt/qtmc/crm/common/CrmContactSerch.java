/*
 * Shows a narrowed popup window for searching contacts by name, backed by a local SQLite table
 * named contect that is filled from the server on first use. On creation, if that table has no
 * rows, a background thread posts the user's credentials and hands the JSON reply to a main-thread
 * handler; otherwise the table is filtered at once. The handler clears the contect table and its
 * row in total, then analyLXRJson stores every returned contact, fills the list and records the
 * count. The contacts list is shared by every path and backs the adapter, so each path calls
 * notifyDataSetChanged after changing it. Tapping a row opens the contact detail screen and closes
 * this one.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.detail.DetailCrmContact;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrmContactSerch extends Activity{
	
	private EditText searchEdit;
	private ListView list;
	private SimpleAdapter adapter;
	/**
	 * Rows shown by the adapter; each map holds the contact's columns under their QT_ keys, and
	 * the same list object must be kept so the adapter sees changes.
	 */
	private List<Map<String, String>> contacts;
	private TextView empty_lxr;//空
	private TextView title;
	/**
	 * Held so a previous toast can be cancelled before a new one is shown.
	 */
	private Toast toast;
	private imApp app;
	private WaitDialog waitdialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_contect_sel);
		
		// The window is sized to a share of the display width, 0.9 on phones and 0.7 on tablets,
		// at full height; a 1080 pixel wide phone gets a 972 pixel window.
		float width = 0.9f;
		if (isPad()) {
			width = 0.7f;
		}
		WindowManager wm = this.getWindow().getWindowManager();
		Display disp = wm.getDefaultDisplay(); 
		WindowManager.LayoutParams params = getWindow().getAttributes(); 
		params.width = (int)(disp.getWidth()*width);
		params.height = (int)(disp.getHeight()*1);
		getWindow().setAttributes(params);
		
		
		app = ((imApp)getApplication());
		
		waitdialog=new WaitDialog(this, "正在加载数据，请稍后。。。");
		
		
		searchEdit = (EditText) findViewById(R.id.contect_sel_search);
		// The search text arrives in the tiaojian extra; with no extra the field is empty and the
		// LIKE pattern becomes "%%", which matches every row.
		searchEdit.setText(getIntent().getStringExtra("tiaojian"));
		list = (ListView) findViewById(R.id.contect_sel_list);
		contacts = new ArrayList<Map<String, String>>();
		empty_lxr = (TextView) findViewById(R.id.empty_contect);
		list.setEmptyView(empty_lxr);
		title = (TextView) findViewById(R.id.contect_title);
		title.setText("联系人查询");
		adapter = new SimpleAdapter(this, contacts, R.layout.crm_contect_sel_item, 
				new String[]{"QT_CUSTOM","QT_TEL","QT_CUSTOM_NAME"}, 
				new int[]{R.id.contect_sel_item_name,R.id.contect_sel_item_tel,R.id.contect_sel_item_kehu});
		list.setAdapter(adapter);
		// The tapped position indexes straight into contacts, which stays valid because the
		// adapter is built on that same list.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Map<String, String> map = (Map<String, String>) contacts.get(arg2);
				Intent intent = new Intent(CrmContactSerch.this,DetailCrmContact.class);
				intent.putExtra("name", map.get("QT_CUSTOM"));
				intent.putExtra("id", map.get("QT_ID"));
				intent.putExtra("kehu", map.get("QT_CUSTOM_NAME"));
				intent.putExtra("kehuid", map.get("QT_CUSTOM_ID"));
				startActivity(intent);
				// Closing here means the user returns past this search screen when leaving the
				// detail screen.
				finish();
			}
		});
		
		
		 //查询数据库是否有这个数据
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase  sd = dbHelper.getWritableDatabase();
		// cursor1 only tells whether the table has any rows at all, deciding between download and
		// local search.
		Cursor cursor1 = sd.rawQuery("select * from contect", null);
		// The trimmed text is wrapped for a substring match, so typing li gives "%li%" and matches
		// any QT_CUSTOM containing li.
		Cursor cursor = sd.rawQuery("select * from contect where QT_CUSTOM like ?", new String[]{"%" + searchEdit.getText().toString().trim() + "%"});
		if (cursor1.getCount() == 0) {
			waitdialog.show();
			// The download runs off the main thread; results come back through handler, which also
			// dismisses the wait dialog.
			new lxr_GetUpdate().start();
		}else{
			if (cursor.getCount() != 0) {
				while(cursor.moveToNext()){
					HashMap<String, String> hashMap = new HashMap<String, String>();
					// Columns are read by position 1 to 10, so this relies on the contect table's
					// column order matching the keys; column 0 is not read.
					hashMap.put("QT_ID", cursor.getString(1));
					hashMap.put("QT_CUSTOM",cursor.getString(2));
					hashMap.put("QT_JOB",cursor.getString(3));
					hashMap.put("QT_SOURCE",cursor.getString(4));
					hashMap.put("QT_CUSTOM_NAME",cursor.getString(5));
					hashMap.put("QT_USER_ID",cursor.getString(6));
					hashMap.put("QT_TEL",cursor.getString(7));
					hashMap.put("QT_CUSTOM_ID",cursor.getString(8));
					hashMap.put("QT_STP",cursor.getString(9));
					hashMap.put("QT_TEL_Q",cursor.getString(10));
					contacts.add(hashMap);
				}
			}else{
				empty_lxr.setText("没有搜索到该联系人");
			}
			adapter.notifyDataSetChanged();
		}
		cursor1.close();
		cursor.close();
		sd.close();
		dbHelper.close();
	}
	
	
	//查询
	public void search(View view){
		contacts.clear();//先清除所有信息
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase  sd = dbHelper.getWritableDatabase();
		
		Cursor cursor = sd.rawQuery("select * from contect where QT_CUSTOM like ?", new String[]{"%" + searchEdit.getText().toString().trim() + "%"});
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("QT_ID", cursor.getString(1));
				hashMap.put("QT_CUSTOM",cursor.getString(2));
				hashMap.put("QT_JOB",cursor.getString(3));
				hashMap.put("QT_SOURCE",cursor.getString(4));
				hashMap.put("QT_CUSTOM_NAME",cursor.getString(5));
				hashMap.put("QT_USER_ID",cursor.getString(6));
				hashMap.put("QT_TEL",cursor.getString(7));
				hashMap.put("QT_CUSTOM_ID",cursor.getString(8));
				hashMap.put("QT_STP",cursor.getString(9));
				hashMap.put("QT_TEL_Q",cursor.getString(10));
				contacts.add(hashMap);
			}
		}
		cursor.close();
		sd.close();
		dbHelper.close();
		adapter.notifyDataSetChanged();
	}
	
	
	private class lxr_GetUpdate extends Thread{
		@Override
		public void run() {
			// what starts as 1 (failure) and is changed to 0 only when the reply's qtRstBoot is
			// "1", so any other value or any thrown exception reaches the handler as failure.
			Message msg = new Message();
			msg.what = 1;
			Looper.prepare();
			try {
				Request req = Request.init(CrmContactSerch.this, "http://crm.example/waps/index/contactall");
				req.addParams("usercode",app.getUserCode());
				req.addParams("username", app.getUserName());
				req.addParams("password", app.getPassword());
				String res = req.post();
				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 0;
					msg.obj = res;
				}else{
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "数据请求失败";
			}
			// The handler was created on the main thread, so the message is processed there, where
			// views and dialogs may be touched.
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success: the existing contact rows and their count row in total are deleted before
			// the fresh data is stored, so the table is replaced rather than merged.
			case 0:// 传递过来客户信息
				if (waitdialog!=null&&waitdialog.isShowing()) {
					waitdialog.cancel();
				}
				Toast.makeText(CrmContactSerch.this, "联系人数据下载成功", 2000).show();  
				DBHelper dbHelperlxr = new DBHelper(CrmContactSerch.this);
				SQLiteDatabase sdlxr = dbHelperlxr.getWritableDatabase();
				String lxr_sql1="delete from contect";
				String lxr_sql2="delete from total where type=?";
				sdlxr.execSQL(lxr_sql1);
				sdlxr.execSQL(lxr_sql2,new String[]{"contect"});
				sdlxr.close();
				dbHelperlxr.close();
				analyLXRJson((String) msg.obj);
				break;
			case 1:
				Toast.makeText(CrmContactSerch.this, "下载失败", 2000).show();
				// On failure the screen closes, since without a download there is nothing to
				// search.
				finish();
			}
		};
	};
	
	
	
	/**
	 * Runs on the main thread from the handler; parses the reply, inserts each element of list
	 * into contect, reruns the current search to fill contacts and stores count in total under
	 * type contect.
	 */
	private void analyLXRJson(String lxr_load){
		try {
			JSONObject lxr_json = new JSONObject(lxr_load);
			Log.d("返回的客户信息",lxr_load);
			int lxr_MaxDateNum= lxr_json.getInt("count");//联系人的个数
			// A count of zero skips the list entirely, shows a notice and leaves the table empty,
			// so the next opening downloads again.
			if (lxr_MaxDateNum!=0) {
				JSONArray lxr_JsonAry = lxr_json.getJSONArray("list");
				DBHelper dbHelper = new DBHelper(CrmContactSerch.this);
				SQLiteDatabase sd = dbHelper.getWritableDatabase();
				for (int i = 0; i < lxr_JsonAry.length(); i++) {
					JSONObject json = lxr_JsonAry.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					Iterator<String> its  = json.keys();
					while (its.hasNext()) {
						 String key = (String) its.next();
						 // QT_KDATE and QT_EDATE are reformatted to minute precision; parse reads
						 // from the start and ignores trailing text, so a value with seconds loses
						 // them, and an unparsable value is kept as sent.
						 if (!key.equals("QT_KDATE")&&!key.equals("QT_EDATE")) {
							 map.put(key, json.getString(key));
							 Log.d(key,json.getString(key));
						 }else{
							 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
								try {
									Date data=sdf.parse(json.getString(key).toString());
									map.put(key,sdf.format(data));
								} catch (ParseException e) {
									e.printStackTrace();
									Log.d("出错了","1111");
									map.put(key, json.getString(key));
								}
						 }
					}
					// Keys the server omits give null from the map and are inserted as null; extra
					// keys are ignored.
					sd.execSQL("insert into contect(QT_ID,QT_CUSTOM,QT_JOB,QT_SOURCE,QT_CUSTOM_NAME,QT_USER_ID,QT_TEL,QT_CUSTOM_ID,QT_STP,QT_TEL_Q) values(?,?,?,?,?,?,?,?,?,?)", new String[]{
							map.get("QT_ID"),
							map.get("QT_CUSTOM"),
							map.get("QT_JOB"),
							map.get("QT_SOURCE"),
							map.get("QT_CUSTOM_NAME"),
							map.get("QT_USER_ID"),
							map.get("QT_TEL"),
							map.get("QT_CUSTOM_ID"),
							map.get("QT_STP"),
							map.get("QT_TEL_Q")
					});
				}
				
				
				//查询数据库是否有这个数据
				Cursor cursor1 = sd.rawQuery("select * from contect where QT_CUSTOM like ?", new String[]{"%" + searchEdit.getText().toString().trim() + "%"});
				if (cursor1.getCount() != 0) {
					while(cursor1.moveToNext()){
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("QT_ID", cursor1.getString(1));
						hashMap.put("QT_CUSTOM",cursor1.getString(2));
						hashMap.put("QT_JOB",cursor1.getString(3));
						hashMap.put("QT_SOURCE",cursor1.getString(4));
						hashMap.put("QT_CUSTOM_NAME",cursor1.getString(5));
						hashMap.put("QT_USER_ID",cursor1.getString(6));
						hashMap.put("QT_TEL",cursor1.getString(7));
						hashMap.put("QT_CUSTOM_ID",cursor1.getString(8));
						hashMap.put("QT_STP",cursor1.getString(9));
						hashMap.put("QT_TEL_Q",cursor1.getString(10));
						contacts.add(hashMap);
					}
				}else{
					empty_lxr.setText("没有搜索到该联系人");
				}
				cursor1.close();
				adapter.notifyDataSetChanged();
				
				String sql="select * from total where type=?";
				
				Cursor cursor = sd.rawQuery(sql, new String[]{"contect"});
				// 没有记录则插入，否则更新联系人总数
				if (cursor.getCount() == 0) {
					sd.execSQL("insert into total(type,count) values(?,?)", new Object[] { "contect",lxr_MaxDateNum});
				
				} else {
					sd.execSQL("update total set count=? where type=?", new Object[] {lxr_MaxDateNum, "contect"});
				}
				cursor.close();
				sd.close();
				dbHelper.close();
				
			} else {
				if (toast != null) {
					toast.cancel();
				}
					toast = Toast.makeText(this, "暂时没有关注!",
							Toast.LENGTH_SHORT);
					toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			toast = Toast.makeText(CrmContactSerch.this, "加载出错", 2000);
			toast.show();
		}

	}
	
	
	/**
	 * Estimates the diagonal in inches as pixel diagonal divided by densityDpi; 1080x1920 at 480
	 * dpi gives about 4.6 (phone), while 1600x2560 at 320 dpi gives about 9.4, above the 7 inch
	 * threshold.
	 */
	public boolean isPad() {
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int screenWidth = dm.widthPixels;
	    int screenHeight = dm.heightPixels;
	    // 屏幕对角线尺寸（英寸）
	    double diagonalInches = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight) / dm.densityDpi;
	    if (diagonalInches > 7.0) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	
	
	
}
