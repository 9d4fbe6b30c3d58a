/*
 * Shows a paged, pull-to-refresh list of followed projects and tasks, backed by a local SQLite
 * cache. On create it fills the list from the myattention table if that table has rows; otherwise
 * it starts a background fetch. Worker threads call Query.myattention and post the result to
 * handler, which runs on the main thread, updates paging state and passes the JSON to analyJson.
 * analyJson turns each record into a row map, stores it in the myattention table, appends it to
 * the adapter's list and records the server total once in the total table. The shared fields
 * start, MaxDateNum, flag and isRefresh stop a second load-more or a second refresh from starting
 * while one is pending.
 */
package com.qt.qtmc.myattention;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.qt.qtmc.MyTabActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.xlistview.XListView;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的关注
 */
@SuppressLint("HandlerLeak")
public class MyAttention extends MyTabActivity implements XListView.IXListViewListener {
	/**
	 * Message codes for handler: LOADING shows the wait dialog, OK and UPDATEOK carry the JSON
	 * text in obj, and ERROR means no result came back.
	 */
	private static final int LOADING=0x00;
	private static final int OK=0x01;
	private static final int ERROR=0x02;
	private static final int UPDATEOK=0x04;
	private XListView myattention_list;
	private Toast toast;
	private ArrayList<HashMap<String, String>> arrayList;
	/**
	 * Number of rows loaded so far; sent with each load-more request and raised by 5 after each
	 * OK, so paging assumes pages of 5.
	 */
	private int start=0;//请求数据的起始点
	private SimpleAdapter simpleAdapter;
	/**
	 * Cleared when a refresh thread starts and set again by ERROR or UPDATEOK, so pulls made while
	 * a refresh is pending are ignored.
	 */
	private boolean isRefresh=true;//是否允许刷新,因为刷新数据为网络操作所以用异步
	
	private WaitDialog waitDialog;
	/**
	 * Gate for onLoadMore: false while a page request is pending and after the all-loaded notice;
	 * ERROR, OK and the JSON error path set it back to true.
	 */
	private boolean flag;//判断数据是否返回
	
	/**
	 * Server total taken from the response's total field or from the cached total row; compared
	 * with start to decide whether more pages remain.
	 */
	private int MaxDateNum;//从服务器最大获取数据的条数
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.myattention);
        
        myattention_list=(XListView) findViewById(R.id.myattention_list);
        myattention_list.setPullLoadEnable(true);
        /*************设置适配器**************/
        arrayList=new ArrayList<HashMap<String,String>>();
        
		 // from and to pair up by index, so each key's value is shown in the view at the same
		 // position; QT_ID stays in the row map but is only used on click.
		 String[] from={"QT_TYPE","QT_TITLE","QT_NAME2","zhouqi","userCount",
				 "QT_STATUS_STR","TITLE","QT_PUBLISH_TIME","QT_NAME","QT_CONTENT"};
		 int[] to={R.id.myattention_type,R.id.myattention_name,R.id.myattention_initiator,
				 R.id.myattention_cycle,R.id.myattention_usercount,R.id.myattention_status,R.id.myattention_title,
				 R.id.myattention_dynamic_time,R.id.myattention_dynamic_name,R.id.myattention_dynamic_content};
		 simpleAdapter=new SimpleAdapter(this, arrayList, R.layout.myattention_item, from, to);
		 myattention_list.setAdapter(simpleAdapter);
		 // The footer stays hidden until cached data or a parsed page shows whether more rows
		 // remain.
		 myattention_list.goneFooterView();
		 
		 myattention_list.setXListViewListener(this);
		 myattention_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, 
					int arg2, long arg3) {
				// The TITLE value set in analyJson (任务 for task records) picks the detail screen,
				// and the row's QT_ID is passed under the extra id.
				Map<String, String> map=(Map<String, String>) arg0.getItemAtPosition(arg2);
				Intent intent=new Intent();
				intent.putExtra("id", map.get("QT_ID"));
				if(map.get("TITLE").equals("任务"))
					intent.setClass(MyAttention.this, MyTaskContent.class);
				else
					intent.setClass(MyAttention.this, MyProjectContent.class);
				startActivity(intent);
			}
		});
        //数据库的操作
        DBHelper dbHelper=new DBHelper(MyAttention.this);
		 SQLiteDatabase sd=dbHelper.getWritableDatabase();
		 Cursor cursor=sd.rawQuery("select * from myattention", null);
		 // A non-empty cache is shown without a network call; start becomes the cached row count
		 // so the next load-more continues after those rows.
		 if(cursor.getCount()!=0){//查询本地数据库
			 start=cursor.getCount();
			 while(cursor.moveToNext()){
				 HashMap<String, String> leveHashMap=new HashMap<String, String>();
				 			// Columns are read by position, so they rely on the table's column
				 			// order matching the insert in analyJson, with column 0 not used here.
				 			leveHashMap.put("QT_ID", cursor.getString(1));
				            leveHashMap.put("QT_TYPE", cursor.getString(2));
				            leveHashMap.put("QT_TITLE", cursor.getString(3));
				            leveHashMap.put("QT_NAME2", cursor.getString(4));
				            leveHashMap.put("zhouqi", cursor.getString(5));
				            leveHashMap.put("userCount", cursor.getString(6));
				            leveHashMap.put("QT_STATUS_STR", cursor.getString(7));
				            leveHashMap.put("TITLE", cursor.getString(8));
				            leveHashMap.put("QT_PUBLISH_TIME", cursor.getString(9));
				            leveHashMap.put("QT_NAME", cursor.getString(10));
				            leveHashMap.put("QT_CONTENT", cursor.getString(11));
				            arrayList.add(leveHashMap);
			 }
			 // Column 2 of the total row is taken as the stored server total; without that row
			 // MaxDateNum stays 0 and the footer is removed.
			 Cursor cursor1=sd.rawQuery("select * from total where type=?", new String[]{"myattention"});
        	 if(cursor1.moveToFirst()){
        		 MaxDateNum=cursor1.getInt(2);
        	 }
        	 cursor1.close();
        	 // Example: 10 cached rows and a stored total of 23 keep the footer and set flag, so
        	 // load-more can fetch more with start at 10.
        	 if(start<MaxDateNum){//本地数据库中的数据小于从服务器中获取数据总数时，可以继续上拉加载更多
        		 flag=true;
        		 myattention_list.visibleFooterView();
        		 myattention_list.setXListViewListener(this);
        	 }
        	 else{
        		 myattention_list.removeFooterView();
        	 }
        	 simpleAdapter.notifyDataSetChanged();
		 }
        else{
        	// With an empty cache the wait dialog is queued first, then the first page is fetched
        	// with start at 0.
        	Message message=new Message();
        	message.what=LOADING;
			handler.sendMessage(message);
			 new GetJson().start();
        }
        cursor.close();
		 sd.close();
	}
	@Override
	public void handlerActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	/*******************************获取服务器中json数据使用异步*********************************************/
	private class GetJson extends Thread{
		String result;
		Message message=new Message();
		@Override
		public void run() {
			 Looper.prepare(); 
			try{
				Query q=new Query((imApp) getApplication()) ;
				// Sends 5 and the current start as strings; start is advanced only when the
				// handler receives OK.
				result=q.myattention(MyAttention.this, 5+"", start+"");
			}catch (Exception e) {
				e.printStackTrace();
			}
			if(result==null){//服务器不响应
				message.what=ERROR;
			}
			else{
				message.obj=result;
				message.what=OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
		
	}
	/**
	 * Refresh worker: unlike GetJson it passes start and 0, answers with UPDATEOK, and does not
	 * prepare a looper.
	 */
	private class GetUpdate extends Thread{
		String result;
		Message message=new Message();
		@Override
		public void run() {
			try{
				Query q=new Query((imApp) getApplication()) ;
				result=q.myattention(MyAttention.this, start+"", 0+"");
			}catch (Exception e) {
				e.printStackTrace();
			}
			if(result==null){//服务器不响应
				message.what=ERROR;
			}
			else{
				message.obj=result;
				message.what=UPDATEOK;
			}
			handler.sendMessage(message);
		}
		
	}
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views, the adapter and the shared fields.
	 */
	Handler handler=new Handler(){

		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:
				waitDialog =new WaitDialog(MyAttention.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case ERROR:
				if (waitDialog != null && waitDialog.isShowing())
	                waitDialog.dismiss();
				// Resets both gates so either pull-refresh or load-more can be retried; start is
				// unchanged because only OK advances it.
				isRefresh=true;
				flag=true;
				onLoad();
				if(toast!=null) toast.cancel();
				toast=Toast.makeText(MyAttention.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case OK:
				if (waitDialog != null && waitDialog.isShowing())
	                waitDialog.dismiss();
				onLoad();
				flag=true;
				// start is advanced before parsing, and analyJson subtracts the 5 again if the
				// JSON fails to parse, e.g. 10 becomes 15 and then back to 10.
				start=start+5;
				analyJson((String)msg.obj);
				break;
			case UPDATEOK:
				onLoad();
				isRefresh=true;
				// A refresh replaces everything: the shown list, the cached rows and the stored
				// total are cleared before the new JSON is parsed and stored.
				arrayList.clear();
				simpleAdapter.notifyDataSetChanged();//清除页面显示的list
				DBHelper dbHelper=new DBHelper(MyAttention.this);
				SQLiteDatabase sd=dbHelper.getWritableDatabase();
				String sql="delete from myattention";
				String sql2="delete from total where type=?";
				sd.execSQL(sql);
				sd.execSQL(sql2, new String[]{"myattention"});
				sd.close();
				// analyJson may lower start by 5 on a parse error; restoring oldStart keeps the
				// count as it was before the refresh.
				int oldStart=start;
				analyJson((String)msg.obj);
				start=oldStart;
				if(toast!=null) toast.cancel();
				 toast=Toast.makeText(MyAttention.this, "更新完毕!", Toast.LENGTH_SHORT);
				toast.show();
				break;
			default:
				break;
			}
		}
	};
	/*******************************json数据的解析*********************************************/
	private void analyJson(String result){
		DBHelper dbHelper=null;
		SQLiteDatabase sd=null;
		try {
			JSONObject jsonObject=new JSONObject(result);
			MaxDateNum=jsonObject.getInt("total");
			if(MaxDateNum!=0){//判断所返回数据是否为空
				JSONArray jsonArray=jsonObject.getJSONArray("data");
				dbHelper=new DBHelper(MyAttention.this);
				sd=dbHelper.getWritableDatabase();
				for(int i=0;i<jsonArray.length();i++){
					 HashMap<String, String> leveHashMap=new HashMap<String, String>();
					 JSONObject jsonObject2=jsonArray.optJSONObject(i);
					 // Only the value task counts as a task, and any other QT_TYPE is shown as a
					 // project; the row's QT_TYPE is replaced by a label rather than the server
					 // type.
					 if(jsonObject2.getString("QT_TYPE").equals("task")){
						 leveHashMap.put("TITLE", "任务");
						 leveHashMap.put("QT_TYPE", "名称: ");
					 }
					 else{
						 leveHashMap.put("TITLE", "项目");
						 leveHashMap.put("QT_TYPE", "名称: ");
					 }
					 leveHashMap.put("QT_ID", jsonObject2.getString("QT_ID"));
		             leveHashMap.put("QT_TITLE", jsonObject2.getString("QT_TITLE"));
		             leveHashMap.put("QT_NAME2", jsonObject2.getString("QT_NAME2"));
		             leveHashMap.put("zhouqi", jsonObject2.getString("zhouqi"));
		             leveHashMap.put("userCount", jsonObject2.getString("userCount"));
		             // The status is stored with two leading spaces, so cached rows show the same
		             // padding.
		             leveHashMap.put("QT_STATUS_STR", "  "+jsonObject2.getString("QT_STATUS_STR"));
		             // Only the first schedule entry is used; an empty array gives a blank time
		             // and name and the text 暂无新动态.
		             JSONArray jsonArray2=jsonObject2.getJSONArray("schedule");//在动态信息的数组中取数据
		             if(jsonArray2.length()==0){//没有动态信息
		            	 leveHashMap.put("QT_PUBLISH_TIME", "");
			             leveHashMap.put("QT_NAME", "");
			             leveHashMap.put("QT_CONTENT", "暂无新动态");
		             }
		             else{
		            	 JSONObject jObject=jsonArray2.optJSONObject(0);
		            	 leveHashMap.put("QT_PUBLISH_TIME", jObject.getString("QT_PUBLISH_TIME"));
		            	 leveHashMap.put("QT_NAME", jObject.getString("QT_NAME"));
		            	 leveHashMap.put("QT_CONTENT", jObject.getString("QT_CONTENT"));
		             }
		            //存入数据库
		            sd.execSQL("insert into myattention(QT_ID,QT_TYPE,QT_TITLE,QT_NAME2,zhouqi,userCount,QT_STATUS_STR,"+
							    "TITLE,QT_PUBLISH_TIME,QT_NAME,QT_CONTENT) values(?,?,?,?,?,?,?,?,?,?,?)", 
		            							new String[]{leveHashMap.get("QT_ID"),leveHashMap.get("QT_TYPE"),
							                                  leveHashMap.get("QT_TITLE"),leveHashMap.get("QT_NAME2"),
							                                  leveHashMap.get("zhouqi"),leveHashMap.get("userCount"),
							                                  leveHashMap.get("QT_STATUS_STR"),leveHashMap.get("TITLE"),
							                                  leveHashMap.get("QT_PUBLISH_TIME"),leveHashMap.get("QT_NAME"),
							                                  leveHashMap.get("QT_CONTENT")});
		            arrayList.add(leveHashMap);
		            /******************判断是否需要上拉加载更多*************************/
		            	if(MaxDateNum>5)
							myattention_list.visibleFooterView();
						else
							myattention_list.removeFooterView();//否上加载
		            	simpleAdapter.notifyDataSetChanged();
				}
				/************* 只让一次《最大文件数<---->显示文件数》*******************/
				String sql="select * from total where type=?";
				Cursor cursor=sd.rawQuery(sql, new String[]{"myattention"});
				
				if(cursor.getCount()==0){//存入数据库
					sd.execSQL("insert into total(type,count) values(?,?)", new Object[]{"myattention",MaxDateNum});
				}
				cursor.close();
		      sd.close();
		      dbHelper.close();
			}
			else{
				if(toast!=null) toast.cancel();
				 toast=Toast.makeText(MyAttention.this, "暂时没有关注!", Toast.LENGTH_SHORT);
				toast.show();
			}
		} 
		catch (JSONException e1) {
			e1.printStackTrace();
			if(sd!=null) sd.close();
			if(dbHelper!=null) dbHelper.close();
			onLoad();
			flag=true;
			start=start-5;
			if(toast!=null) toast.cancel();
			 toast=Toast.makeText(MyAttention.this, "加载出错，请重新加载!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	/**
	 * Ends both the refresh and the load-more indicators and stamps the refresh time from Util.
	 */
	private void onLoad(){
		myattention_list.stopRefresh();
		myattention_list.stopLoadMore();
		myattention_list.setRefreshTime(Util.getInstance().getDate());
	}
	@Override
	public void onRefresh() {
		if(isRefresh){
			isRefresh=false;
			 new GetUpdate().start();
		}
	}
	@SuppressLint("ShowToast")
	@Override
	public void onLoadMore() {
		// Fetches the next page only while fewer rows are loaded than the server total and no page
		// request is pending.
		if(start<MaxDateNum&&flag){
			flag=false;
			 new GetJson().start();
		}
		// Once all rows are loaded and there was more than one page, shows the done notice and
		// removes the footer; flag is left false, so the notice repeats only if a later ERROR
		// resets it.
		if(start>=MaxDateNum&&MaxDateNum>5&&flag){
			flag=false;
			if(toast!=null) toast.cancel();
			 toast=Toast.makeText(MyAttention.this, "已经全部加载完毕!", Toast.LENGTH_SHORT);
			toast.show();
			myattention_list.removeFooterView();
			simpleAdapter.notifyDataSetChanged();
		}
	}

}
