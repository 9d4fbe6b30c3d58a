/*
 * Shows a pageable, checkable list of records, taken first from the local SQLite tables clur and
 * total and, when that cache is empty, from the server five rows at a time. Worker threads post
 * their outcome to the handler: GetJson fetches the next page, GetUpdate reloads everything,
 * DelThread deletes the checked rows and SelectThread fetches option lists. The handler manages
 * the wait dialog and passes server responses to analyJson. analyJson appends rows to the shared
 * xiansuo list, mirrors them into the cache and stores the server total in MaxDateNum. The fields
 * start, flag and isRefresh track the paging offset and keep loads and refreshes from overlapping.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.add.AddCrmXianSuo;
import com.qt.qtmc.crm.detail.DetailCrmXianSuo;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.myattention.xlistview.XListView;
import com.qt.qtmc.mydialog.CustomDialog;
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

public class CrmXianSuo extends Activity implements XListView.IXListViewListener{

	/**
	 * Values of Message.what that the worker threads send and the handler switches on; 3 is not
	 * used.
	 */
	private static final int LOADING = 0;
	private static final int OK = 1;
	private static final int ERROR = 2;
	private static final int UPDATEOK = 4;
	private static final int DELOK = 5;
	private static final int DELERROR = 6;
	private static final int SELECTOK = 7;
	private static final int SELECTERROR = 8;
	


	/**
	 * Rows backing the adapter; each map holds the server columns plus "ischecked", which is "1"
	 * when the row is checked and "0" otherwise.
	 */
	private  List<Map<String, String>> xiansuo;
	/**
	 * Paging offset sent to the server; after each parse, analyJson resets it to the number of
	 * rows loaded.
	 */
	private int start = 0;
	/**
	 * Stays false while a GetUpdate refresh is running, so onRefresh starts only one at a time;
	 * UPDATEOK and ERROR set it back to true.
	 */
	private boolean isRefresh = true;
	/**
	 * Total row count reported by the server, or read back from the total table on a cached start.
	 */
	private int MaxDateNum;
	private CustomDialog checkDialog;
	private WaitDialog waitDialog;
	private XListView list;
	/**
	 * Load-more gate: onLoadMore clears it before starting GetJson, and OK, ERROR or a failed
	 * parse set it again.
	 */
	private boolean flag;
	private MyAdapter simpleAdapter;
	private Toast toast;
	private TextView empty;
	private Button all;
	private imApp app;
	private final int RES_XS_NEW = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_xiansuo);

		app = (imApp)getApplication();

		list = (XListView)findViewById(R.id.xiansuo_list);
		list.setPullLoadEnable(true);
		list.setEmptyView(findViewById(R.id.empty));

		xiansuo = new ArrayList<Map<String,String>>();
		list.goneFooterView();
		list.setXListViewListener(this);

		empty = (TextView)this.findViewById(R.id.empty);
		list.setEmptyView(empty);
		simpleAdapter = new MyAdapter(CrmXianSuo.this, xiansuo);
		list.setAdapter(simpleAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The checkbox in the clicked row and its map entry are updated together, so the
				// row keeps its state when getView rebinds it.
				CheckBox ck = (CheckBox)arg1.findViewById(R.id.crm_ck);
				// position 0 is the list header
				if(ck.isChecked()){
					xiansuo.get(arg2-1).put("ischecked", "0");
					ck.setChecked(false);
				}else {
					xiansuo.get(arg2-1).put("ischecked", "1");
					ck.setChecked(true);
				}
			}
		});

		// Showing and cancelling at once leaves waitDialog non-null, because newxiansuo, del,
		// DELOK and onActivityResult call SetWaitext and show on it without checking for null.
		waitDialog = new WaitDialog(CrmXianSuo.this, "正在加载，请稍后...");
		waitDialog.show();
		waitDialog.cancel();
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		// Columns are read by index, so the order of columns in the clur table must match QT_ID
		// through QT_DATE as inserted in analyJson.
		Cursor cursor = sd.rawQuery("select * from clur", null);
		if(cursor.getCount() != 0 ){
			// The cached row count becomes the next paging offset, so load-more continues after
			// the rows already stored.
			start = cursor.getCount(); 
			while (cursor.moveToNext()) {
				Map<String, String> map=new HashMap<String,String>();
				map.put("QT_ID", cursor.getString(0));
				map.put("QT_COMPANY", cursor.getString(1));
				map.put("QT_RATING", cursor.getString(2));
				map.put("QT_NAME", cursor.getString(3));
				map.put("QT_USER", cursor.getString(4));
				map.put("QT_TEL", cursor.getString(5));
				map.put("QT_EMAIL", cursor.getString(6));
				map.put("QT_STATUS", cursor.getString(7));
				map.put("QT_DATE", cursor.getString(8));
				map.put("ischecked","0");
				xiansuo.add(map);
			}
			Cursor cursor2 = sd.rawQuery("select * from total where type=?", new String[]{"clur"});
			if (cursor2.moveToFirst()) {
				// Column 2 of the total row for clur holds the server total saved by analyJson.
				MaxDateNum = cursor2.getInt(2);
			}
			cursor2.close();
			// The footer is shown and loading more is allowed only while fewer rows are cached
			// than the server total.
			if(start<MaxDateNum){
				flag = true;
				list.visibleFooterView();
				list.setXListViewListener(this);
			}else {
				list.removeFooterView();
			}
			simpleAdapter.notifyDataSetChanged();
		}else {
			// With no cache, the LOADING message shows the wait dialog on the main thread, and
			// GetJson then fetches the first page from offset 0.
			Message message = new Message();
			message.what = LOADING;
			handler.sendMessage(message);
			new GetJson().start();
		}
		cursor.close();
		sd.close();
		
		all = (Button)findViewById(R.id.crm_all);
		all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(xiansuo.size()>0){
					// The button label is the toggle state: "全选" checks every row and "全不选"
					// unchecks every row, and the label switches after each press.
					if(all.getText().equals("全选")){
						for(int i=0;i<xiansuo.size();i++){
							xiansuo.get(i).put("ischecked", "1");
						}
						simpleAdapter.notifyDataSetChanged();
						all.setText("全不选");
					}else{
						for(int i=0;i<xiansuo.size();i++){
							xiansuo.get(i).put("ischecked", "0");
						}
						simpleAdapter.notifyDataSetChanged();
						all.setText("全选");
					}
				}
			}
		});
		
	}


	@Override
	public void onBackPressed(){
		// Hands the back press to the hosting activity; this assumes the activity runs embedded,
		// because getParent() returns null otherwise.
		getParent().onBackPressed();
	}	
	
	/**
	 * The add screen needs all five option arrays cached in app. If any is missing, SelectThread
	 * fetches them, and its SELECTOK message opens the same screen with request code 0, which
	 * onActivityResult handles.
	 */
	public void newxiansuo(View view){
		if(app.getClur_Industry() != null && app.getClur_Num()!= null && app.getClur_Rating() != null &&
				app.getClur_Sources() != null && app.getClur_Status() != null ){
			Intent newxs = new Intent(this,AddCrmXianSuo.class);
			startActivityForResult(newxs, 0);
		}else{
			waitDialog.SetWaitext("正在请求数据。。。");
			waitDialog.show();
			new SelectThread().start();
		}
	}


	/**
	 * Comma-joined ids of the checked rows; it is a field so the confirm button's listener can
	 * read it.
	 */
	String id = "";
	public void del(View view){
		id = "";
		String name = "";
		for (int i = 0; i < xiansuo.size(); i++) {
			Map<String, String> map = xiansuo.get(i);
			if(map.get("ischecked").equals("1")){
				// Each id is put in front with a trailing comma, and each name is added with a
				// leading comma. For checked ids 3 and then 7, id grows "3," then "7,3," and is
				// trimmed to "7,3"; names A and B give ",A,B", which becomes "A,B".
				id = map.get("QT_ID") + "," + id;
				name = name + "," + map.get("QT_COMPANY");
			}
		}

		// An empty id means no row is checked, so no dialog is shown.
		if(!id.equals("")){

			id = id.substring(0, id.length()-1);
			name = name.substring(1);
			final View checkView = getLayoutInflater().inflate(R.layout.sys_exit,
					null);
			TextView text = (TextView) checkView.findViewById(R.id.no_network_msg);
			Button yesB = (Button) checkView.findViewById(R.id.sys_exit_exit);
			text.setText("确定删除"+name+"吗？");
			yesB.setText("确定");
			yesB.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					waitDialog.SetWaitext("正在删除...");
					waitDialog.show();
					checkDialog.cancel();
					new DelThread(id).start();
				}
			});
			Button noB = (Button) checkView.findViewById(R.id.sys_exit_cancel);
			noB.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					checkDialog.cancel();
				}

			});
			checkDialog = new CustomDialog(CrmXianSuo.this, checkView);
			checkDialog.show();
		}
	}



	/**
	 * Posts the joined ids to the delete endpoint and reports DELOK only when the response parses
	 * and its qtRstBoot is "1". A null response, a failed request or bad JSON all report DELERROR.
	 */
	private class DelThread extends Thread{
		String id ;
		String response; 
		Message message = new Message();
		public DelThread(String id){
			this.id = id;
			Log.d("删除的id", id);
		}
		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmXianSuo.this, "http://crm.example/waps/index/delclur");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				response = request.post();
				Log.d("删除线索返回值", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(response == null){
				message.what = DELERROR;
			}else {
				message.obj = response;
				// DELERROR is the default here, so a response that is not JSON, or has no
				// qtRstBoot, still counts as a failure.
				message.what = DELERROR;
				try {
					if (new JSONObject(response).getString("qtRstBoot").equals("1"))
						message.what = DELOK;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Looper.myLooper().quit();
			handler.sendMessage(message);
			Looper.loop();
		}

	}

	



	/**
	 * Parses a list response on the main thread. On qtRstBoot "1" with a nonzero count, it appends
	 * each object's fields as strings, inserts them into the clur cache, and shows or removes the
	 * footer depending on whether the server total exceeds the rows held. It then writes the total
	 * into the total table, inserting the row if absent and updating it otherwise. A count of 0
	 * only shows a toast, and any other qtRstBoot puts qtRstMsg in the empty view.
	 */
	private void analyJson(String response){
		try {
			JSONObject jsonObject = new JSONObject(response);
			if(jsonObject.getString("qtRstBoot").equals("1")){
				MaxDateNum = jsonObject.getInt("count");

				if(MaxDateNum!=0){
					JSONArray jsonArray = jsonObject.getJSONArray("list");	
					DBHelper dbHelper = new DBHelper(CrmXianSuo.this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, String> map=new HashMap<String,String>();
						Iterator<String> its = json.keys();
						while (its.hasNext()) {
							String key = (String) its.next();
							// Each value is stored as a string (json nulls become "null"), and
							// every key is kept, so the adapter's eight QT_ fields must be
							// present.
							map.put(key, json.get(key)+"");
							Log.d(key, json.getString(key));
						}
						map.put("ischecked","0");
						xiansuo.add(map);
						sd.execSQL("insert into clur(QT_ID,QT_COMPANY,QT_RATING,QT_NAME,QT_USER,QT_TEL,"
								+ "QT_EMAIL,QT_STATUS,QT_DATE) values(?,?,?,?,?,?,?,?,?)", 
								new String[]{map.get("QT_ID"),
								map.get("QT_COMPANY"),map.get("QT_RATING"),map.get("QT_NAME"),map.get("QT_USER"),map.get("QT_TEL"),
								map.get("QT_EMAIL"),map.get("QT_STATUS"),map.get("QT_DATE")});
					}
					if(MaxDateNum>xiansuo.size()){
						list.visibleFooterView();
					}else {
						list.removeFooterView();
					}
					simpleAdapter.notifyDataSetChanged();
					String sql = "select * from total where type=?";
					Cursor cursor = sd.rawQuery(sql, new String[]{"clur"});
					if(cursor.getCount()==0){
						sd.execSQL("insert into total(type,count) values(?,?)", new Object[]{"clur",MaxDateNum});
					}else {
						sd.execSQL("update total set count=? where type=?", new Object[]{MaxDateNum,"clur"});
					}
					cursor.close();
					sd.close();
					dbHelper.close();
				}else {
					if(toast!=null){
						toast.cancel();
					}
					toast = Toast.makeText(CrmXianSuo.this, "暂时没有关注!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			else {		
				onLoad();
				flag = true;
				if(toast!=null){
					toast.cancel();
				}
				empty.setText(jsonObject.getString("qtRstMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onLoad();
			flag = true;
			// This undoes the +5 the OK case added, but the assignment after the catch replaces it
			// either way. For example, 5 rows loaded, OK sets start to 10, the parse fails, start
			// drops to 5, and then it becomes xiansuo.size(), which is 5.
			start = start-5;
			if(toast!=null){
				toast.cancel();
			}
			toast = Toast.makeText(CrmXianSuo.this, "加载出错，请重新加载!", Toast.LENGTH_SHORT);
			toast.show();	
		}
		// Every path ends with start equal to the rows actually held, so the next GetJson asks for
		// the page right after them.
		start = xiansuo.size();
	}

	/**
	 * Fetches the five option lists the add screen needs (status, sources, industry, num and
	 * rating) and stores each as a String array on app. SELECTOK is sent only after all five are
	 * stored.
	 */
	private class SelectThread extends Thread{
		String response;  
		Message message = new Message();
		public SelectThread(){

		}
		@Override
		public void run() {
			Looper.prepare();
			// Set first so that any exception, including a null response or a missing array,
			// reports SELECTERROR.
			message.what = SELECTERROR;
			try {
				Request request = Request.init(CrmXianSuo.this, "http://crm.example/waps/index/clurselect");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				response = request.post();
				Log.d("新建线索基础数据", response);

				JSONObject json = new JSONObject(response);
				if(json.getString("qtRstBoot").equals("1")){
					JSONObject jsonlist = json.getJSONObject("list");

					JSONArray jsonarray = jsonlist.getJSONArray("status");
					Log.d("test", jsonarray.toString());
					String[] data2 = new String[jsonarray.length()];
					for(int i=0;i<data2.length;i++){
						data2[i] = jsonarray.getString(i);
						Log.d(i+"", jsonarray.getString(i));
					}
					app.setClur_Status(data2);
					Log.d("获取值", app.getClur_Status()[0]);

					JSONArray jsonarray2 = jsonlist.getJSONArray("sources");
					String[] data3 = new String[jsonarray2.length()];
					for(int i=0;i<data3.length;i++){
						data3[i] = jsonarray2.getString(i);
					}
					app.setClur_Sources(data3);

					JSONArray jsonarray3 = jsonlist.getJSONArray("industry");
					String[] data4 = new String[jsonarray3.length()];
					for(int i=0;i<data4.length;i++){
						data4[i] = jsonarray3.getString(i);
					}
					app.setClur_Industry(data4);

					JSONArray jsonarray4 = jsonlist.getJSONArray("num");
					String[] data5 = new String[jsonarray4.length()];
					for(int i=0;i<data5.length;i++){
						data5[i] = jsonarray4.getString(i);
					}
					app.setClur_Num(data5);

					JSONArray jsonarray5 = jsonlist.getJSONArray("rating");
					String[] data6 = new String[jsonarray5.length()];
					for(int i=0;i<data6.length;i++){
						data6[i] = jsonarray5.getString(i);
					}
					app.setClur_Rating(data6);					

					message.what = SELECTOK;
				}else {				
					message.what = SELECTERROR;
					message.obj = json.getString("qtRstMsg");
					Log.d("失败原因", json.getString("qtRstMsg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();

		}

	}


	/**
	 * Runs on the main thread and is the only place the worker threads' results reach the views,
	 * the adapter and the paging fields.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:
				waitDialog = new WaitDialog(CrmXianSuo.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:
				if(waitDialog != null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				onLoad();
				flag = true;

				// The offset is moved ahead before parsing, but analyJson ends by setting start to
				// the real row count.
				start = start+5;
				analyJson((String)msg.obj);
				break;
			case UPDATEOK:
				if(waitDialog != null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				onLoad();
				isRefresh = true;
				// A refresh replaces everything: the list, the clur rows and the clur total are
				// cleared before analyJson repopulates them from the fresh response.
				xiansuo.clear();
				simpleAdapter.notifyDataSetChanged();
				DBHelper dbHelper = new DBHelper(CrmXianSuo.this);
				SQLiteDatabase sd = dbHelper.getWritableDatabase();
				String sql = "delete from clur";
				String sql2 = "delete from total where type=?";
				sd.execSQL(sql);
				sd.execSQL(sql2,new String[]{"clur"});
				sd.close();
				analyJson((String)msg.obj);
				break;
			case ERROR:
				if(waitDialog != null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				isRefresh = true;
				flag = true;
				onLoad();
				if(toast!=null){
					toast.cancel();
				}
				toast = Toast.makeText(CrmXianSuo.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT);
				toast.show();
				break;

			case DELOK:
				// The dialog stays up with new text while onRefresh reloads, and UPDATEOK or ERROR
				// dismisses it. If a refresh is already running, onRefresh does nothing.
				waitDialog.SetWaitext("正在请求数据，请稍后。。。");
				Toast.makeText(CrmXianSuo.this, "删除完毕", 2000).show();
				onRefresh();
				break;			
			case DELERROR:
				if(waitDialog != null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				// The list is refreshed after a failed delete too, so what is shown matches the
				// server.
				Toast.makeText(CrmXianSuo.this, "删除失败", 2000).show();
				onRefresh();
				break;	
				
			case SELECTOK:
				if(waitDialog != null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Intent newxs = new Intent(CrmXianSuo.this,AddCrmXianSuo.class);
				startActivityForResult(newxs, 0);
				break;
			case SELECTERROR:
				if(waitDialog != null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(CrmXianSuo.this, "数据请求失败，请重试", 2000).show();
				break;
			default:
				
				break;
			}
		}
	};
	


	/**
	 * Requests one page of five rows starting at the current value of start; a null response
	 * becomes ERROR, otherwise OK carries the raw text.
	 */
	private class GetJson extends Thread{

		String response; 
		Message message = new Message();

		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmXianSuo.this, "http://crm.example/waps/index/listclur");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", start+"");
				request.addParams("page_size", "5");
				
				response = request.post();
				Log.d("线索返回值", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(response == null){
				message.what = ERROR;
			}else {
				message.obj = response;
				message.what = OK;
			}
			Looper.myLooper().quit();

			handler.sendMessage(message);
			Looper.loop();
		}
	}

	/**
	 * Reloads from offset 0 as many rows as are currently loaded (at least 5), so a refresh keeps
	 * the depth the user had scrolled to. For example, 15 loaded rows give page_size 15, and an
	 * empty list gives 5.
	 */
	private class GetUpdate extends Thread{

		String response; 
		Message message = new Message();

		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmXianSuo.this, "http://crm.example/waps/index/listclur");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", "0");
				request.addParams("page_size", (start > 0 ? start : 5)+"");
				response = request.post();
				Log.d("线索返回值", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(response == null){
				message.what = ERROR;
			}else {
				message.obj = response;
				message.what = UPDATEOK;
			}
			Looper.myLooper().quit();

			handler.sendMessage(message);
			Looper.loop();
		}
	}

	/**
	 * Ends both the pull-to-refresh and load-more animations and stamps the refresh time; it is
	 * called on every finished load, whether it succeeded or failed.
	 */
	private void onLoad() {
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime(Util.getInstance().getDate());
	}


	/**
	 * Binds each map in the shared list to a row view, showing eight QT_ fields, the checkbox
	 * state and a click target that opens the detail screen for that row's QT_ID.
	 */
	public class MyAdapter extends BaseAdapter{

		private Context context;
		List<Map<String, String>> lists ;
		LinearLayout ly;
		CheckBox ck;
		TextView tv01,tv02,tv03,tv04,tv05,tv06,tv07,tv08;
		public MyAdapter(Context context,List<Map<String, String>> lists){
			this.context = context;
			this.lists = lists;
		}
		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Recycled views are rebound fully, including the checkbox, so a reused row never
			// shows another row's checked state.
			if(convertView == null)
			{
				convertView=LayoutInflater.from(context).inflate(R.layout.crm_xiansuo_item,null);
			}

			Map<String, String> map = lists.get(position);
			tv01=(TextView)convertView.findViewById(R.id.xiansuo_item_mingcheng);
			tv02=(TextView)convertView.findViewById(R.id.xiansuo_item_dengji);
			tv03=(TextView)convertView.findViewById(R.id.xiansuo_item_lianxiren);
			tv04=(TextView)convertView.findViewById(R.id.xiansuo_item_fuzeren);
			tv05=(TextView)convertView.findViewById(R.id.xiansuo_item_dianhua);
			tv06=(TextView)convertView.findViewById(R.id.xiansuo_item_youxiang);
			tv07=(TextView)convertView.findViewById(R.id.xiansuo_item_zhuangtai);
			tv08=(TextView)convertView.findViewById(R.id.xiansuo_item_time);
			ck = (CheckBox)convertView.findViewById(R.id.crm_ck);

			// Every map needs all eight keys, since toString() is called on each value.
			tv01.setText(map.get("QT_COMPANY").toString());
			tv02.setText(map.get("QT_RATING").toString());
			tv03.setText(map.get("QT_NAME").toString());
			tv04.setText(map.get("QT_USER").toString());
			tv05.setText(map.get("QT_TEL").toString());
			tv06.setText(map.get("QT_EMAIL").toString());
			tv07.setText(map.get("QT_STATUS").toString());
			tv08.setText(map.get("QT_DATE").toString());

			if(map.get("ischecked").toString().equals("0")){
				ck.setChecked(false);
			}else {
				ck.setChecked(true);
			}
			ck.setTag(position);

			ly = (LinearLayout)convertView.findViewById(R.id.crm_ly);
			// The row's map is stored as the tag, so the shared listener reads the map of the row
			// that was tapped, not the last one bound.
			ly.setTag(map);
			ly.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					
					Map<String, String> map = (HashMap<String, String>)v.getTag();
					Intent detail = new Intent(context,DetailCrmXianSuo.class);
					detail.putExtra("id", map.get("QT_ID"));
					startActivity(detail);

				}
			});			
			return convertView;
		}

	}

	@Override
	public void onRefresh() {
		// Ignored while a refresh is already running; isRefresh is set again when UPDATEOK or
		// ERROR arrives.
		if(isRefresh){
			isRefresh = false;
			new GetUpdate().start();
		}
	}

	@Override
	public void onLoadMore() {
		// A page is fetched only if rows remain and no load is in flight; flag is set back to true
		// once the handler gets the result.
		if(xiansuo.size()<MaxDateNum && flag){
			flag = false;
			new GetJson().start();
		}
		// When everything is loaded and the total exceeds one page, a "all loaded" toast is shown
		// once and the footer is removed; clearing flag stops the toast from repeating.
		if(xiansuo.size()>= MaxDateNum && MaxDateNum>5  && flag){
			flag = false;
			if(toast!=null){
				toast.cancel();
			}
			toast = Toast.makeText(CrmXianSuo.this, "已经全部加载完毕!", Toast.LENGTH_SHORT);
			toast.show();
			list.removeFooterView();
			simpleAdapter.notifyDataSetChanged();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if(resultCode == RESULT_OK){
				waitDialog.SetWaitext("正在刷新，请稍后。。。");
				waitDialog.show();
				isRefresh = false;
				// Adding one to the row count makes GetUpdate ask for one more row, so the newly
				// added record fits. For example, 10 loaded rows give page_size 11.
				start++;
				new GetUpdate().start();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
