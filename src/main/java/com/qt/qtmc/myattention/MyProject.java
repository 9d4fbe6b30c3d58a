/*
 * Shows two list pages, projects and tasks, each a Page that binds an XListView to a SimpleAdapter
 * over its own rows. The first show of a page reads its local table, or asks the server for five
 * rows when the table is empty. Refresh and load-more start GetJson threads, whose replies reach
 * the page's handler and then analyJson. analyJson updates the rows, the table and the count in
 * total. current and the cursor animation are shared between the pages.
 */
package com.qt.qtmc.myattention;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
 * 我的项目/任务：两页列表（我的项目、我的任务），各自缓存在本地表 myproject、mytask 中，总数存于 total
 */
@SuppressLint("HandlerLeak")
public class MyProject extends MyTabActivity implements View.OnClickListener {
	/**
	 * Handler codes. LOADING opens the dialog, OK appends a reply, UPDATEOK replaces the rows with
	 * one, and ERROR reopens the paging gates.
	 */
	private static final int LOADING=0x00;
	private static final int OK=0x01;
	private static final int ERROR=0x02;
	private static final int UPDATEOK=0x04;
	/**
	 * Columns of the myproject and mytask tables after id, in insert order; the list rows bind all
	 * but QT_ID.
	 */
	private static final String[] COLUMNS={"QT_ID","QT_TITLE","QT_NAME2","zhouqi","QT_USER_COUNT",
			"QT_STATUS_STR","QT_NAME","QT_CONTENT","QT_PUBLISH_TIME"};
	private Button myproject_button;
	private Button mytask_button;
	private Button submit_task;
	private ImageView cursor;
	private Page project;
	private Page task;
	/**
	 * Also the animation's starting slot, so it must be updated after each cursor move.
	 */
	private int current=0;//当前页，0为项目，1为任务
	private WaitDialog waitDialog;
	/**
	 * Kept so each new toast cancels the one still showing.
	 */
	private Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myproject);
		myproject_button=(Button) findViewById(R.id.myproject_button);
		mytask_button=(Button) findViewById(R.id.mytask_button);
		submit_task=(Button) findViewById(R.id.submit_task);
		cursor=(ImageView) findViewById(R.id.cursor);
		myproject_button.setOnClickListener(this);
		mytask_button.setOnClickListener(this);
		submit_task.setOnClickListener(this);
		// The eight ids pair, in order, with COLUMNS after QT_ID: title, initiator, cycle, user
		// count, status, then latest dynamic name, content and time.
		project=new Page("myproject", (XListView) findViewById(R.id.myproject_list), R.layout.myproject_project_item,
				new int[]{R.id.projectname,R.id.projectInitiator,R.id.projectcycle,R.id.myproject_usercount,
				R.id.projectstate,R.id.project_dynamic_name,R.id.project_dynamic_content,R.id.project_dynamic_time});
		task=new Page("mytask", (XListView) findViewById(R.id.mytask_list), R.layout.myproject_task_item,
				new int[]{R.id.taskname,R.id.taskInitiator,R.id.taskcycle,R.id.mytask_usercount,
				R.id.taskstate,R.id.task_dynamic_name,R.id.task_dynamic_content,R.id.task_dynamic_time});
		// Only the project page loads now; the task page loads on its first tap.
		project.show();
	}

	/**
	 * Required by MyTabActivity; nothing here uses a result.
	 */
	@Override
	public void handlerActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myproject_button:
			project.show();
			break;
		case R.id.mytask_button:
			task.show();
			break;
		case R.id.submit_task://发布任务
			startActivity(new Intent(MyProject.this, SubmitTask.class));
			break;
		}
	}

	private void toast(String text){
		if(toast!=null) toast.cancel();
		toast=Toast.makeText(MyProject.this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * One page: its list, the rows shown, and the paging state, as in MyAttention. start is the
	 * number of rows loaded, and a refresh asks for that many again from row 0.
	 */
	private class Page implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
		/**
		 * The name of the local table, also the type key in total. It chooses between the
		 * myproject and mytask queries.
		 */
		private String table;
		private XListView list;
		private ArrayList<HashMap<String, String>> arrayList=new ArrayList<HashMap<String,String>>();
		private SimpleAdapter simpleAdapter;
		private int start=0;//请求数据的起始点
		/**
		 * The server total, from the last reply or the cached total row; footer and onLoadMore
		 * compare start with it.
		 */
		private int MaxDateNum;//从服务器最大获取数据的条数
		/**
		 * True when no load-more request is running; onLoadMore starts one only while it is set.
		 */
		private boolean flag;//判断数据是否返回
		/**
		 * Lets only one refresh run at a time; UPDATEOK or ERROR sets it back.
		 */
		private boolean isRefresh=true;//是否允许刷新
		private boolean loaded=false;//是否已读取过缓存或服务器

		Page(String table, XListView list, int layout, int[] to) {
			this.table=table;
			this.list=list;
			// Drops QT_ID, so the eight remaining keys match the eight view ids.
			String[] from=new String[COLUMNS.length-1];
			System.arraycopy(COLUMNS, 1, from, 0, from.length);
			simpleAdapter=new SimpleAdapter(MyProject.this, arrayList, layout, from, to);
			list.setPullLoadEnable(true);
			list.setAdapter(simpleAdapter);
			// The footer stays hidden until load or analyJson calls footer with a known total.
			list.goneFooterView();
			list.setXListViewListener(this);
			list.setOnItemClickListener(this);
		}

		/** Shows this page, moves the cursor under its button, and loads it the first time. */
		void show() {
			// Both lists are toggled, so the page not shown is always hidden.
			int index=this==project?0:1;
			project.list.setVisibility(index==0?View.VISIBLE:View.GONE);
			task.list.setVisibility(index==1?View.VISIBLE:View.GONE);
			// Each button owns half the screen width. With a 720-pixel display, switching from
			// projects to tasks slides the cursor from 0 to 360; tapping the current button
			// animates from 360 to 360.
			int half=getWindowManager().getDefaultDisplay().getWidth()/2;
			Animation animation=new TranslateAnimation(current*half, index*half, 0, 0);
			// fillAfter keeps the cursor at its end position after the 300 ms slide.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
			current=index;
			// Set before loading, so later shows never reload. An empty first load can be filled
			// by a pull to refresh.
			if(!loaded){
				loaded=true;
				load();
			}
		}

		/** Rows from the local table if any, else the first page from the server. */
		private void load() {
			DBHelper dbHelper=new DBHelper(MyProject.this);
			SQLiteDatabase sd=dbHelper.getWritableDatabase();
			Cursor cursor=sd.rawQuery("select * from "+table, null);
			if(cursor.getCount()!=0){//查询本地数据库
				// Cached rows count as loaded, so the next load-more continues after them.
				start=cursor.getCount();
				while(cursor.moveToNext()){
					HashMap<String, String> map=new HashMap<String, String>();
					for(String column:COLUMNS)
						map.put(column, cursor.getString(cursor.getColumnIndex(column)));
					arrayList.add(map);
				}
				// Without a total row for this table, MaxDateNum stays 0 and footer removes the
				// load-more footer.
				Cursor cursor1=sd.rawQuery("select count from total where type=?", new String[]{table});
				if(cursor1.moveToFirst()){
					MaxDateNum=cursor1.getInt(0);
				}
				cursor1.close();
				// Cached rows need no request, so load-more is allowed at once.
				flag=true;
				footer();
				simpleAdapter.notifyDataSetChanged();
			}
			else{
				// Empty table: show the wait dialog and fetch five rows from start, which is 0
				// here.
				handler.sendEmptyMessage(LOADING);
				new GetJson(5+"", start+"", OK).start();
			}
			cursor.close();
			sd.close();
		}

		/** Load more shows while rows remain on the server. */
		private void footer() {
			// For example, start 5 and MaxDateNum 12 show the footer; when start reaches 12 it is
			// removed.
			if(start<MaxDateNum)
				list.visibleFooterView();
			else
				list.removeFooterView();
		}

		/**
		 * Closes both the pull header and the load-more footer, then stamps the refresh time.
		 */
		private void onLoad(){
			list.stopRefresh();
			list.stopLoadMore();
			list.setRefreshTime(Util.getInstance().getDate());
		}

		@Override
		public void onRefresh() {
			if(isRefresh){
				isRefresh=false;
				// Asks again for as many rows as are loaded, from row 0, at least five. With 12
				// loaded it requests 12; with none it requests 5.
				new GetJson(Math.max(start, 5)+"", 0+"", UPDATEOK).start();
			}
		}

		@Override
		public void onLoadMore() {
			// When a request is already running (flag false), neither branch runs. Once everything
			// is loaded, it only toasts and drops the footer.
			if(start<MaxDateNum&&flag){
				flag=false;
				new GetJson(5+"", start+"", OK).start();
			}
			else if(start>=MaxDateNum&&flag){
				toast("已经全部加载完毕!");
				list.removeFooterView();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row map comes from the adapter and carries QT_ID even though the row does not
			// display it.
			Map<String, String> map=(Map<String, String>) parent.getItemAtPosition(position);
			// The detail screen depends on the page: project detail for projects, task detail for
			// tasks.
			Intent intent=new Intent(MyProject.this, this==project?MyProjectContent.class:MyTaskContent.class);
			intent.putExtra("id", map.get("QT_ID"));
			startActivity(intent);
		}

		/*******************************获取服务器中json数据使用异步*********************************************/
		private class GetJson extends Thread{
			private String pagesize;
			private String from;
			private int what;

			GetJson(String pagesize, String from, int what) {
				this.pagesize=pagesize;
				this.from=from;
				this.what=what;
			}

			@Override
			public void run() {
				String result=null;
				try{
					// table picks the query, so one thread class serves both pages.
					Query q=new Query((imApp) getApplication());
					if(table.equals("myproject"))
						result=q.myproject(MyProject.this, pagesize, from);
					else
						result=q.mytask(MyProject.this, pagesize, from);
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Only an exception leaves result null and yields ERROR. A reply that is not the
				// expected JSON still goes under the caller's code, and analyJson reports it.
				Message message=handler.obtainMessage(result==null?ERROR:what, result);
				handler.sendMessage(message);
			}
		}

		/**
		 * One handler per page, so the flags it resets belong to this page. It is created in
		 * onCreate on the UI thread.
		 */
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOADING:
					// A new dialog is made for each LOADING and stored in the activity's shared
					// field, which the other cases dismiss.
					waitDialog=new WaitDialog(MyProject.this, "正在加载，请稍后...");
					waitDialog.show();
					break;
				case ERROR:
					if (waitDialog != null && waitDialog.isShowing())
						waitDialog.dismiss();
					// Reopens both gates so that a refresh or load-more can retry after a failure.
					isRefresh=true;
					flag=true;
					onLoad();
					toast("网络异常，请检查网络!");
					break;
				case OK:
					if (waitDialog != null && waitDialog.isShowing())
						waitDialog.dismiss();
					onLoad();
					// Load-more may run again only after this reply arrives.
					flag=true;
					analyJson((String)msg.obj, false);
					break;
				case UPDATEOK:
					// A refresh never shows the wait dialog, so only the list header and footer
					// are reset.
					onLoad();
					isRefresh=true;
					analyJson((String)msg.obj, true);
					toast("更新完毕!");
					break;
				}
			}
		};

		/**
		 * Adds the rows of a reply to the list and the table; a refresh replaces both, and the count
		 * in total, first.
		 */
		private void analyJson(String result, boolean replace){
			DBHelper dbHelper=new DBHelper(MyProject.this);
			SQLiteDatabase sd=dbHelper.getWritableDatabase();
			try {
				JSONObject jsonObject=new JSONObject(result);
				// Each reply updates the total used by footer and onLoadMore.
				MaxDateNum=jsonObject.getInt("total");
				JSONArray jsonArray=jsonObject.getJSONArray("data");
				// A refresh empties the list, the counter, this table's rows and its total row, so
				// the new count is written below.
				if(replace){
					arrayList.clear();
					start=0;
					sd.execSQL("delete from "+table);
					sd.execSQL("delete from total where type=?", new String[]{table});
				}
				for(int i=0;i<jsonArray.length();i++){
					JSONObject item=jsonArray.getJSONObject(i);
					HashMap<String, String> map=new HashMap<String, String>();
					// The first six columns come from the item itself. A missing key throws, and
					// rows added before it stay in the list and the table.
					for(int j=0;j<6;j++)
						map.put(COLUMNS[j], item.getString(COLUMNS[j]));
					JSONArray schedule=item.getJSONArray("schedule");//最新动态
					// The latest dynamic is the first schedule entry; without one, the row shows
					// placeholder text.
					if(schedule.length()==0){
						map.put("QT_NAME", "");
						map.put("QT_CONTENT", "暂无新动态");
						map.put("QT_PUBLISH_TIME", "");
					}
					else{
						for(int j=6;j<COLUMNS.length;j++)
							map.put(COLUMNS[j], schedule.getJSONObject(0).getString(COLUMNS[j]));
					}
					// Values follow COLUMNS order, which matches the insert's column list.
					String[] values=new String[COLUMNS.length];
					for(int j=0;j<COLUMNS.length;j++)
						values[j]=map.get(COLUMNS[j]);
					sd.execSQL("insert into "+table+"(QT_ID,QT_TITLE,QT_NAME2,zhouqi,QT_USER_COUNT,QT_STATUS_STR,"+
							"QT_NAME,QT_CONTENT,QT_PUBLISH_TIME) values(?,?,?,?,?,?,?,?,?)", values);
					arrayList.add(map);
					// Counts the rows appended. Five cached plus five loaded leaves start at 10.
					start++;
				}
				Cursor cursor=sd.rawQuery("select * from total where type=?", new String[]{table});
				// The count is written only when no total row exists: always after a refresh, and
				// on the first load from the server.
				if(cursor.getCount()==0){
					sd.execSQL("insert into total(type,count) values(?,?)", new Object[]{table,MaxDateNum});
				}
				cursor.close();
				if(MaxDateNum==0)
					toast(table.equals("myproject")?"暂时没有项目!":"暂时没有任务!");
			}
			catch (JSONException e) {
				e.printStackTrace();
				toast("加载出错，请重新加载!");
			}
			sd.close();
			// Runs after errors too, so the footer and the list always match the current rows.
			footer();
			simpleAdapter.notifyDataSetChanged();
		}
	}
}
