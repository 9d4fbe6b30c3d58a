/*
 * Lets the user pick a customer from a searchable list and hands its id and name back to the
 * calling activity through setResult. Rows come from the local SQLite kehu table, filtered by the
 * search text with LIKE. When nothing matches and no stored total exists, a page of five is
 * fetched from the server. Pull-to-refresh and load-more run network requests on background
 * threads that post results to a Handler, where analyJson stores the rows locally, rebuilds the
 * list from the table and saves the server's total. kh_start and kh_MaxDateNum track loaded versus
 * total rows, while kh_flag and kh_isRefresh block overlapping requests until the Handler resets
 * them.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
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

public class CrmCustomerSel extends Activity{
	private XListView list;
	private EditText searchEdit;
	private imApp app;
	private TextView empty_kehu;
	/**
	 * Backs the SimpleAdapter directly, so every change must be followed by
	 * adapter.notifyDataSetChanged on the main thread.
	 */
	private List<Map<String, String>> kehu;//加载的本地数据集合
	private SimpleAdapter adapter;
	
	/**
	 * Number of customer rows held locally; used as the offset of the next server page and as the
	 * page size of a refresh.
	 */
	private int kh_start=0;
	/**
	 * Total customer count reported by the server, cached in the total table under type "kehu";
	 * loading more is offered only while kh_start is below it.
	 */
	private int kh_MaxDateNum=0;//数据最大数
	/**
	 * True when a load-more request may start; cleared while one is running and set again by the
	 * Handler or analyJson.
	 */
	private boolean kh_flag=true;
	/**
	 * True when a refresh may start; cleared while one is running and set again by the Handler on
	 * success or error.
	 */
	private boolean kh_isRefresh=true;
	private final int KH_ERROR=0,KH_UPDATEOK=1,KH_OK=2;//客户请求错误，客户刷新，客户加载更多
	/**
	 * Kept so a new message can cancel the previous toast instead of queueing behind it.
	 */
	private Toast toast;
	private WaitDialog waitdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_customer_sel);
		// Dialog width is 90% of the screen on phones and 70% on screens isPad judges larger than
		// 7 inches, e.g. 1080 px wide gives 972 px.
		float f=0.9f;
		if(isPad()){
			f=0.7f;
		}

		WindowManager m = this.getWindow().getWindowManager(); 
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (d.getWidth()*f);  //宽度按比例f设置
        params.height = (int) (d.getHeight()*1); //高度与屏幕相同
        window.setAttributes(params);

		waitdialog=new WaitDialog(CrmCustomerSel.this,"正在加载数据，请稍后。。。");
		searchEdit=(EditText)findViewById(R.id.contect_sel_search);
		// The caller can preset the search text through the "tiaojian" extra; the first local
		// query below uses it.
		searchEdit.setText(getIntent().getStringExtra("tiaojian"));
		app=(imApp) getApplication();
		empty_kehu=(TextView) findViewById(R.id.empty_kehu);
		list=(XListView) findViewById(R.id.customer_sel_list);
		list.setEmptyView(empty_kehu);
		list.setPullLoadEnable(true);
		list.goneFooterView();
		kehu=new ArrayList<Map<String,String>>();
		list.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				if(kh_isRefresh){
					kh_isRefresh=false;
					// Clearing the search makes the later rebuild in analyJson match every local
					// row, since the pattern becomes "%%".
					searchEdit.setText("");
					new kh_GetUpdate().start();
				}
			}
			
			@Override
			public void onLoadMore() {
				// Fetches the next page only while rows remain on the server and no load-more is
				// in flight.
				if(kh_start<kh_MaxDateNum&&kh_flag){
					kh_flag=false;
					searchEdit.setText("");
					new kh_GetJson().start();
				}
				// When everything is loaded and the total exceeds one page, tells the user once
				// and removes the footer; kh_flag stays false until a Handler message sets it
				// again.
				if(kh_start>=kh_MaxDateNum&&kh_MaxDateNum>5&&kh_flag){
					kh_flag=false;
					if(toast!=null){
						toast.cancel();
					}
					toast=Toast.makeText(CrmCustomerSel.this, "已经全部加载完毕!", Toast.LENGTH_SHORT);
					toast.show();
					list.removeFooterView();
				}
			}
		});
		adapter=new SimpleAdapter(this, kehu, R.layout.crm_kehu_kehu_item,
				new String[]{
						"QT_CUSTOM","QT_OF","QT_TEL","QT_SOURCE","QT_GRADE",
						"OT_COMPAY_TRADE","QT_DATA","QT_USER"},
				new int[]{
						R.id.kehu_item_mingcheng,R.id.kehu_item_zhuangtai,R.id.kehu_item_tel,
						R.id.kehu_item_laiyuan,R.id.kehu_item_jibie,R.id.kehu_item_hangye,
						R.id.kehu_item_time,R.id.kehu_item_fuzeren});
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Subtracts one so that list position 1 maps to kehu index 0.
				Map<String, String> map=kehu.get(arg2-1);
				Intent intent=getIntent();
				intent.putExtra("kehuid", map.get("QT_ID"));
				intent.putExtra("kehu", map.get("QT_CUSTOM"));
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		DBHelper dbHelper=new DBHelper(this);
		SQLiteDatabase sd=dbHelper.getWritableDatabase();
		// Searches the local cache first; the server is contacted only if this finds nothing and
		// no total has been stored yet.
		Cursor cursor=sd.rawQuery("select * from kehu where QT_CUSTOM like ?", 
				new String[]{"%"+searchEdit.getText().toString().trim()+"%"});
		String kh_sql="select * from total where type=?";
		Cursor cursor_kh=sd.rawQuery(kh_sql, new String[]{"kehu"});
		if(cursor_kh.moveToFirst()){
			// Reads the cached total by column position 2 of the total row.
			kh_MaxDateNum=cursor_kh.getInt(2);
		}
		cursor_kh.close();
		if(cursor.getCount()==0){//本地客户没有搜索到
			cursor.close();
			sd.close();
			dbHelper.close();
			// A stored total of zero means the cache was never filled, so the first page is
			// downloaded; otherwise the cache is filled but the search text simply matched
			// nothing.
			if(kh_MaxDateNum==0){//本地数据没有
				waitdialog.show();
				new kh_GetJson().start();//从服务器加载
			}else{
				empty_kehu.setText("没有搜索到相关客户");
			}
		}else{
			Log.d("本地客户","bendi");
			// The cursor starts before the first row, so the loop below visits every match.
			kh_start=cursor.getCount();
			while (cursor.moveToNext()) {
				HashMap<String, String> map=new HashMap<String, String>();
				// Columns are read by position from 1 to 9, which must follow the order of the
				// column list used by the insert in analyJson.
				map.put("QT_ID", cursor.getString(1));
				map.put("QT_CUSTOM", cursor.getString(2));
				map.put("QT_TEL", cursor.getString(3));
				map.put("QT_SOURCE", cursor.getString(4));
				map.put("QT_GRADE", cursor.getString(5));
				map.put("QT_OF", cursor.getString(6));
				map.put("OT_COMPAY_TRADE", cursor.getString(7));
				map.put("QT_DATA", cursor.getString(8));
				map.put("QT_USER", cursor.getString(9));
				kehu.add(map);
			}
			// Shows the load-more footer only when the server holds more rows than the cache.
			if(kh_start<kh_MaxDateNum){
				kh_flag=true;
				list.visibleFooterView();
			}else{//数据加载完毕
				list.removeFooterView();
			}
			adapter.notifyDataSetChanged();
			cursor.close();
			sd.close();
			dbHelper.close();
		}
	}
	/**
	 * Rebuilds the list from the local cache only, without a network call; kh_start and the footer
	 * are left unchanged.
	 */
	public void search(View v){
		kehu.clear();
		DBHelper dbHelper=new DBHelper(this);
		SQLiteDatabase sd=dbHelper.getWritableDatabase();
		Cursor cursor=sd.rawQuery("select * from kehu where QT_CUSTOM like ?", 
				new String[]{"%"+searchEdit.getText().toString().trim()+"%"});
		if(cursor.getCount()!=0){
			while (cursor.moveToNext()) {
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("QT_ID", cursor.getString(1));
				map.put("QT_CUSTOM", cursor.getString(2));
				map.put("QT_TEL", cursor.getString(3));
				map.put("QT_SOURCE", cursor.getString(4));
				map.put("QT_GRADE", cursor.getString(5));
				map.put("QT_OF", cursor.getString(6));
				map.put("OT_COMPAY_TRADE", cursor.getString(7));
				map.put("QT_DATA", cursor.getString(8));
				map.put("QT_USER", cursor.getString(9));
				kehu.add(map);
			}
		}
		cursor.close();
		sd.close();
		dbHelper.close();
		adapter.notifyDataSetChanged();
	}
	/**
	 * 停止刷新和加载更多
	 * */
	private void kh_onLoad() {
		// Ends both the refresh and the load-more indicator, whichever one is active.
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime(Util.getInstance().getDate());
	}
	private class kh_GetJson extends Thread{
		String string;
		/**
		 * Created with the thread, so each request posts exactly one message.
		 */
		Message message=new Message();
		@Override
		public void run() {
			Looper.prepare();
			try {  
				Request request = Request.init(CrmCustomerSel.this, "http://crm.example/waps/index/Cause");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				// Requests the page that follows the rows already cached, five rows at a time.
				request.addParams("start", kh_start+"");
				request.addParams("page_size", "5");
				string = request.post();
				Log.d("客户返回值", string);
			} catch (Exception e) {
				e.printStackTrace();
			}//自定义网络请求方法
			if(string==null){//请求返回值出错
				// "more" tells the Handler's error branch to re-enable load-more rather than
				// refresh.
				message.obj="more";
				message.what=KH_ERROR;
			}else{
				message.obj=string;
				message.what=KH_OK;
			}
			// handleMessage runs on the main thread, which created the Handler, so the list and
			// database are updated there.
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	private class kh_GetUpdate extends Thread{
		String string;
		Message message=new Message();
		@Override
		public void run() {
			Looper.prepare();
			try {  
				Request request = Request.init(CrmCustomerSel.this, "http://crm.example/waps/index/Cause");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", "0");
				// Refresh re-downloads as many rows as are cached, from offset 0; with 15 cached
				// the page size is 15, with none it is 5.
				request.addParams("page_size", (kh_start > 0 ? kh_start : 5)+"");
				string = request.post();
				Log.d("客户刷新", string);
			} catch (Exception e) {
				e.printStackTrace();
			}//自定义网络请求方法
			if(string==null){//请求返回值出错
				// "update" tells the Handler's error branch to re-enable refresh.
				message.what=KH_ERROR;message.obj="update";
			}else{
				message.obj=string;
				message.what=KH_UPDATEOK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KH_ERROR://错误信息
				if(waitdialog!=null&&waitdialog.isShowing()){
					waitdialog.dismiss();
				}
				// Re-enables only the action that failed, so the other may still be in progress.
				if(((String)msg.obj).equals("more")){
					kh_flag=true;
				}else{
					kh_isRefresh=true;
				}
				kh_onLoad();
				if(toast!=null){
					toast.cancel();
				}
				toast=Toast.makeText(CrmCustomerSel.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case KH_UPDATEOK://刷新成功
				waitdialog.cancel();
				kh_onLoad();
				kh_isRefresh=true;
				kh_flag=true;
				// On refresh success the list, the kehu table and the cached total are wiped
				// before analyJson refills them, so the fetched rows replace the old cache.
				kehu.clear();//数据集合清空
				adapter.notifyDataSetChanged();
				DBHelper dbHelper=new DBHelper(CrmCustomerSel.this);
				SQLiteDatabase sd=dbHelper.getWritableDatabase();
				String kh_sql="delete from kehu";
				String kh_sql2="delete from total where type=?";
				sd.execSQL(kh_sql);
				sd.execSQL(kh_sql2,new String[]{"kehu"});
				sd.close();
				dbHelper.close();
				analyJson((String)msg.obj);
				if(toast!=null){
					toast.cancel();
				}
				break;
			case KH_OK:
				if(waitdialog!=null&&waitdialog.isShowing()){
					waitdialog.dismiss();
				}
				kh_onLoad();
				kh_flag=true;
				// The list is cleared because analyJson rebuilds it from the whole local table,
				// not just the new page.
				kehu.clear();//数据集合清空
				analyJson((String)msg.obj);
				break;
			}
		}
	};
	/**
	 * Parses a server reply, appends its rows to the kehu table, then rebuilds the list from the
	 * table filtered by the search text and updates kh_start and the cached total.
	 */
	private void analyJson(String string) {
		try {
			JSONObject object=new JSONObject(string);
			// Only a qtRstBoot of "1" counts as success; any other value shows qtRstMsg in the
			// empty view.
			if(object.getString("qtRstBoot").equals("1")){
				// count is the server's total, not the size of this page.
				kh_MaxDateNum=Integer.parseInt(object.getString("count").toString());
				if(kh_MaxDateNum!=0){
					JSONArray data=object.getJSONArray("result");
					DBHelper dbHelper=new DBHelper(CrmCustomerSel.this);
					SQLiteDatabase sd=dbHelper.getWritableDatabase();
					try {
					for (int i = 0; i < data.length(); i++) {
						JSONObject json=data.getJSONObject(i);
						Map<String, String> mapKH = new HashMap<String, String>();
						Iterator<String> its = json.keys();
						while ( its.hasNext()) {
							String key = (String) its.next();
							// Every value is stored as its string form, so numbers and nulls from
							// the JSON become text.
							String value=json.get(key).toString();
							mapKH.put(key , value);
						}
						mapKH.put("ischecked", "0");
						//存入本地数据库
						String kh_kh_sql="insert into kehu(QT_ID,QT_CUSTOM,QT_TEL,QT_SOURCE,QT_GRADE,QT_OF,OT_COMPAY_TRADE,QT_DATA,QT_USER) values(?,?,?,?,?,?,?,?,?)";
						sd.execSQL(kh_kh_sql,new String[]{mapKH.get("QT_ID"),mapKH.get("QT_CUSTOM"),mapKH.get("QT_TEL"),mapKH.get("QT_SOURCE"),mapKH.get("QT_GRADE"),
								mapKH.get("QT_OF"),mapKH.get("OT_COMPAY_TRADE"),mapKH.get("QT_DATA"),mapKH.get("QT_USER")});
					}
					} catch (JSONException e) {
						sd.close();
						dbHelper.close();
						throw e;
					}
					Cursor cursorkehu=sd.rawQuery("select * from kehu where QT_CUSTOM like ?", 
							new String[]{"%"+searchEdit.getText().toString().trim()+"%"});
					if(cursorkehu.getCount()!=0){
						while (cursorkehu.moveToNext()) {
							HashMap<String, String> map=new HashMap<String, String>();
							map.put("QT_ID", cursorkehu.getString(1));
							map.put("QT_CUSTOM", cursorkehu.getString(2));
							map.put("QT_TEL", cursorkehu.getString(3));
							map.put("QT_SOURCE", cursorkehu.getString(4));
							map.put("QT_GRADE", cursorkehu.getString(5));
							map.put("QT_OF", cursorkehu.getString(6));
							map.put("OT_COMPAY_TRADE", cursorkehu.getString(7));
							map.put("QT_DATA", cursorkehu.getString(8));
							map.put("QT_USER", cursorkehu.getString(9));
							kehu.add(map);
						}
					}else{
						empty_kehu.setText("没有搜索到该客户");
					}
					cursorkehu.close();
					Cursor countcursor=sd.rawQuery("select count(*) as mycount from kehu",null);
					if(countcursor.moveToFirst()){
						// kh_start becomes the row count of the whole table, e.g. 5 cached plus 5
						// fetched gives 10, which is the offset of the next page.
						kh_start=countcursor.getInt(0);
					}
					countcursor.close();
					if(kh_MaxDateNum>kh_start){//数据未刷新完
						list.visibleFooterView();
					}else{//数据加载完毕
						list.removeFooterView();
					}
					adapter.notifyDataSetChanged();
					String sql="select * from total where type=?";
					Cursor cursor=sd.rawQuery(sql,new String[]{"kehu"});
					// Inserts the total row the first time and updates it afterwards, so one row
					// per type is kept.
					if(cursor.getCount()==0){
						String total_sql="insert into total(type,count) values(?,?)";
						sd.execSQL(total_sql, new Object[]{"kehu",kh_MaxDateNum});
					}else{
						String total_sql="update total set count=? where type=?";
						sd.execSQL(total_sql, new Object[]{kh_MaxDateNum,"kehu"});
					}
					cursor.close();
					sd.close();
					dbHelper.close();
				}else{
					if(toast!=null){
						toast.cancel();
					}
					toast=Toast.makeText(CrmCustomerSel.this, "暂时没有关注!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}else{//服务器返回异常
				kh_onLoad();
				kh_flag=true;
				if(toast!=null){
					toast.cancel();
				}
				empty_kehu.setText(object.getString("qtRstMsg"));
				// Resetting kh_start makes the next load-more or refresh start from the first
				// page.
				kh_start=0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			kh_onLoad();
			kh_flag=true;
			if(toast!=null){
				toast.cancel();
			}
			kh_start=0;
			empty_kehu.setText("加载出错，请重新加载!");
		}
	}
	public boolean isPad() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindow()
			.getWindowManager()
			.getDefaultDisplay()
			.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float density = metrics.density;
		int densityDpi =metrics.densityDpi;

		double diagonalPixels = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
		//屏幕尺寸 
		double screenSize = diagonalPixels / densityDpi;
		return screenSize > 7.0 ? true : false;
	}
}
