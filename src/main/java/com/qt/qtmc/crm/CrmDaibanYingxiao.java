/*
 * Shows a paged task list fetched from a server and lets the user act on single tasks. Background
 * threads do the network work: rw_GetJson appends the next page from rw_start, and rw_GetUpdate
 * re-fetches every loaded row from offset zero. Both post the raw response to handler, which runs
 * on the main thread, updates the dialog and the busy flags, and passes the JSON to analyJson_rw
 * to fill renwu and the adapter. Row buttons go through caozuo to an rw_caozuo thread, and a
 * successful action triggers a full refresh. rw_flag and rw_isRefresh block a second page load or
 * refresh until handler or analyJson_rw resets them.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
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

public class CrmDaibanYingxiao extends Activity {


	/**
	 * Message codes only need to be distinct from one another inside handler.
	 */
	private static final int RW_LOADING = 17;//任务加载
	private static final int RW_OK = 18;//任务加载成功
	private static final int RW_ERROR = 19;
	private static final int RW_UPDATEOK = 20;//任务刷新成功
	private static final int RW_CAOZUOOK = 21;//任务操作成功
	private static final int RW_CAOZUOERROR = 22;//任务操作失败

	/**
	 * True when no next-page load is running; cleared before rw_GetJson starts and set again by
	 * handler or by analyJson_rw on failure.
	 */
	private boolean rw_flag = true;
	/**
	 * Same guard for pull-to-refresh; reset on RW_UPDATEOK or on an RW_ERROR carrying "update".
	 */
	private boolean rw_isRefresh = true;
	/**
	 * Total row count from the server's "count" field; compared with renwu.size() to decide
	 * whether more pages exist.
	 */
	private int rw_MaxDateNum;
	/**
	 * Offset of the next page, reset to renwu.size() after every parse, so after two pages of 5 it
	 * is 10.
	 */
	private int rw_start = 0;

	private imApp app;
	private WaitDialog waitDialog;
	private Toast toast;
	private TextView empty_lianxiren;//	联系人列表空布局
	private TextView empty_kehu;//	客户列表空布局
	private TextView empty_renwu;//	任务列表空布局

	private List<Map<String,String>> contacts;//联系人列表
	private List<Map<String,String>> kehu;//客户列表
	private List<Map<String,String>> renwu;//任务列表
	private List<Map<String,String>> allkehu;//全部客户列表
	private Map<String,String> selType;

	private XListView lianxirenlist;//联系人列表
	private XListView kehulist;//客户列表
	private XListView renwulist;//任务列表

	private CrmKeHukhAdapter kehuAdapter;
	private CrmKeHurwAdapter renwudapter;

	private LinearLayout view1,view2,view3;

	private final int TASK_RECEIVE = 0; // 接受任务
	private final int TASK_END = 1; // 结束任务
	private final int TASK_COMPLETE = 2; // 完成任务
	private final int TASK_RESTART = 3; // 重启任务
	/**
	 * rw_caozuo uses its tag as the index here, so the order must match the TASK_ values 0 to 3.
	 */
	private String[] rw_urls = new String[] {
			"http://crm.example/waps/index/receivetask", // 接受任务
			"http://crm.example/waps/index/endtask", // 结束任务
			"http://crm.example/waps/index/completetask", // 完成任务
			"http://crm.example/waps/index/restarttask" }; // 重启任务



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_daiban_yingxiao);


		app=(imApp) getApplication();

		empty_renwu=(TextView) findViewById(R.id.empty_renwu);
		renwu=new ArrayList<Map<String,String>>();//任务列表
		renwulist=(XListView) findViewById(R.id.kehu_renwu);
		// Shown while renwu is empty; analyJson_rw replaces its text with an empty-list, server or
		// parse-error message.
		renwulist.setEmptyView(empty_renwu);
		renwulist.setPullLoadEnable(true);
		renwulist.goneFooterView();
		renwulist.removeFooterView();
		renwulist.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				if(rw_isRefresh){
					rw_isRefresh=false;
					Log.d("刷新", "shuaxin");
					new rw_GetUpdate().start();
				}


			}

			@Override
			public void onLoadMore() {
				// Fetches the next page only while fewer rows are held than the server total and
				// no load is running.
				if(renwu.size()<rw_MaxDateNum)if(rw_flag){rw_flag=false;new rw_GetJson().start();}

				// When everything is loaded, the toast shows once, because rw_flag stays false
				// afterwards. The >5 test skips it when the whole list fits in the first page of
				// 5.
				if(renwu.size()>=rw_MaxDateNum&&rw_MaxDateNum>5)if(rw_flag){
					rw_flag=false;
					if(toast!=null){
						toast.cancel();
					}
					toast=Toast.makeText(CrmDaibanYingxiao.this, "已经全部加载完毕!", Toast.LENGTH_SHORT);
					toast.show();
					renwulist.removeFooterView();
					renwudapter.notifyDataSetChanged();
				}
			}
		});
		renwudapter=new CrmKeHurwAdapter(this, renwu);
		renwulist.setAdapter(renwudapter);
		renwulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		// Sending RW_LOADING creates waitDialog; caozuo and the RW_CAOZUO cases use that instance
		// later.
		Message m1=new Message();
		m1.what=RW_LOADING;
		handler.sendMessage(m1);
		new rw_GetJson().start();
	}


	@Override
	public void onBackPressed() {
		// The caller always receives RESULT_OK when the user leaves with back.
		setResult(RESULT_OK);
		CrmDaibanYingxiao.this.finish();
		
	}



	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Threads can finish after the activity closes, so their late messages are dropped.
			if (!CrmDaibanYingxiao.this.isFinishing()) {
				switch (msg.what) {
				case RW_LOADING:// 执行加载操作
					waitDialog = new WaitDialog(CrmDaibanYingxiao.this,"正在加载，请稍后...");
					waitDialog.show();
					break;

				case RW_OK:
					if(waitDialog!=null&&waitDialog.isShowing())waitDialog.cancel();
					rw_onLoad();
					rw_flag=true;
					// The page is appended to the rows already held; rw_flag is reset before
					// parsing, so a parse failure leaves it true as well.
					analyJson_rw((String)msg.obj);
					break;
				case RW_UPDATEOK:
					if(waitDialog!=null&&waitDialog.isShowing())waitDialog.cancel();
					rw_onLoad();
					rw_isRefresh=true;
					rw_flag=true;
					// A refresh response starts at offset 0, so old rows are cleared before
					// parsing to avoid duplicates.
					renwu.clear();
					renwudapter.notifyDataSetChanged();
					analyJson_rw((String)msg.obj);
					if(toast!=null){
						toast.cancel();
					}
					break;
				case RW_ERROR://请求失败的处理

					if(waitDialog!=null&&waitDialog.isShowing())waitDialog.dismiss();
					// obj names the failed request, "more" from rw_GetJson or "update" from
					// rw_GetUpdate, so only that request's guard is reset.
					if(((String)msg.obj).equals("more")){
						rw_flag=true;
					}else{
						rw_isRefresh=true;
					}
					rw_onLoad();
					if(toast!=null){
						toast.cancel();
					}
					toast=Toast.makeText(CrmDaibanYingxiao.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT);
					toast.show();
					break;
				case RW_CAOZUOERROR:
					waitDialog.cancel();
					toast=Toast.makeText(CrmDaibanYingxiao.this, "操作失败!"+(String)msg.obj, Toast.LENGTH_SHORT);
					toast.show();
					break;
				case RW_CAOZUOOK://修改状态

					// On success the same dialog now shows a refreshing message while rw_GetUpdate
					// reloads the list with the new task state.
					waitDialog.cancel();
					waitDialog.show();
					waitDialog.SetWaitext("正在刷新数据");
					new rw_GetUpdate().start();
					break;
				}
			}
		}
	};


	/**
	 * Expects v to be a TextView whose tag is the row map holding QT_ID. Its label picks the
	 * request: 接受 also sends the row's starttime and endtime, and the other labels send only the
	 * id.
	 */
	public void caozuo(View v){
		TextView tv=(TextView) v;
		Map<String,String> map=(Map<String, String>) v.getTag();
		String id=map.get("QT_ID");
		waitDialog.SetWaitext("操作处理中。。。。");
		waitDialog.show();
		if(tv.getText().equals("接受")){
			//开启一个线程
			new rw_caozuo(id,map.get("starttime"),map.get("endtime")).start();
		}else if(tv.getText().equals("完成")){
			new rw_caozuo(TASK_COMPLETE,id).start();

		}else if(tv.getText().equals("结束")){
			new rw_caozuo(TASK_END,id).start();

		}else if(tv.getText().equals("重启")){
			new rw_caozuo(TASK_RESTART,id).start();
		}
	}



	/***
	 * 停止刷新
	 */
	private void rw_onLoad() {
		// Ends both the pull-down and load-more animations and stamps the refresh time.
		renwulist.stopRefresh();
		renwulist.stopLoadMore();
		renwulist.setRefreshTime(Util.getInstance().getDate());//刷新时间
	}
	//解析json数据
	private void analyJson_rw(String result) {
		try {
			// A response with qtRstBoot "1" gives count and list. Each list item becomes a map of
			// every key and its string value, appended to renwu. Example: count 12 after the first
			// page of 5 leaves the footer visible and rw_start at 5.
			JSONObject demoJson = new JSONObject(result);
			String boot=demoJson.getString("qtRstBoot");
			if(boot.equals("1")){
				rw_MaxDateNum=demoJson.getInt("count");//总条数
				if(rw_MaxDateNum!=0){
					JSONArray demojsonArray = demoJson.getJSONArray("list");
					for (int i = 0; i < demojsonArray.length(); i++) {
						try {
							JSONObject demoCollect = demojsonArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							// 开始解析
							Iterator<String> its=demoCollect.keys();
							while(its.hasNext()){
								String key=its.next();
								map.put(key, demoCollect.getString(key));
								Log.d(key, demoCollect.getString(key));
							}
							renwu.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if(rw_MaxDateNum>renwu.size()){
						renwulist.visibleFooterView();
					}else{
						renwulist.removeFooterView();
					}

					renwudapter.notifyDataSetChanged();
				}else{
					if(toast!=null){
						toast.cancel();
					}
					empty_renwu.setText("列表为空");
				}


			}else{

				rw_onLoad();
				rw_flag=true;
				if(toast!=null){
					toast.cancel();
				}
				empty_renwu.setText(demoJson.getString("qtRstMsg"));

			}

		} catch (JSONException e) {
			e.printStackTrace();
			rw_onLoad();
			rw_flag=true;
			if(toast!=null){
				toast.cancel();
			}
			empty_renwu.setText("加载出错，请重新加载!");

		}
		// Runs on every path, so the next-page offset always equals the rows actually held.
		rw_start=renwu.size();
	}

	/***
	 * 加载任务列表
	 *
	 */
	private class rw_GetJson extends Thread{
		Message message=new Message();
		String result;
		public void run() {
			Looper.prepare();
			try {
				Request r = Request.init(CrmDaibanYingxiao.this, "http://crm.example/waps/index/planlist");
				r.addParams("usercode", app.getUserCode());
				r.addParams("username", app.getUserName());
				r.addParams("password", app.getPassword());
				// Requests a page of 5 rows starting at the current offset.
				r.addParams("start", rw_start+"");
				r.addParams("page_size", "5");

				result=r.post();
				Log.d("任务列表", result);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// result stays null if post throws, and that is reported as a failed page load.
			if(result==null){// 失败
				message.what = RW_ERROR;
				message.obj="more";
			}else{
				message.obj=result;
				message.what=RW_OK;
			}
			handler.sendMessage(message);// 通知UI处理返回的结果
			Looper.myLooper().quit();
			Looper.loop();
		};
	}
	/***
	 * 加载任务列表  （刷新）
	 *
	 */
	private class rw_GetUpdate extends Thread{
		Message message=new Message();
		String result;
		public void run() {
			Looper.prepare();
			try {
				Request r = Request.init(CrmDaibanYingxiao.this, "http://crm.example/waps/index/planlist");
				r.addParams("usercode", app.getUserCode());
				r.addParams("username", app.getUserName());
				r.addParams("password", app.getPassword());
				r.addParams("start", "0");
				// Re-fetches from 0 with a page size covering every row already loaded, at least
				// 5. Example: rw_start 15 gives one request for 15 rows.
				r.addParams("page_size", Math.max(rw_start, 5)+"");

				result=r.post();
				Log.d("任务列表", result);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(result==null){// 失败
				message.what = RW_ERROR;
				message.obj="update";
			}else{
				message.obj=result;
				message.what=RW_UPDATEOK;
			}
			handler.sendMessage(message);// 通知UI处理返回的结果
			Looper.myLooper().quit();
			Looper.loop();
		};
	}

	class rw_caozuo extends Thread{
		int tag;
		String id;
		String starttime;
		String endtime;
		/**
		 * i is an index into rw_urls and is used for every action except receiving.
		 */
		public rw_caozuo(int i,String id) {
			tag=i;
			this.id=id;
		}
		public rw_caozuo(String id,String starttime,String endtime) {
			// Tag 0 is TASK_RECEIVE, the only action that also sends start and end times.
			tag=0;
			this.id=id;
			this.starttime=starttime;
			this.endtime=endtime;
		}
		public void run() {
			Message msg=new Message();
			Looper.prepare();
			try {
				Request k = Request.init(CrmDaibanYingxiao.this, rw_urls[tag]);
				k.addParams("usercode", app.getUserCode());
				k.addParams("username", app.getUserName());
				k.addParams("password", app.getPassword());
				k.addParams("taskid", id);
				if(tag==0){//接受任务时
					k.addParams("starttime", starttime);
					k.addParams("endtime", endtime);
				}
				String result=k.post();
				Log.d("操作返回值", result);
				JSONObject j=new JSONObject(result);
				// Success posts the task id. A server refusal posts qtRstMsg, and any exception,
				// including unparsable JSON, posts a fixed failure text.
				if(j.getString("qtRstBoot").equals("1")){
					msg.what=RW_CAOZUOOK;
					msg.obj=id;
				}else{
					msg.what=RW_CAOZUOERROR;
					msg.obj=j.getString("qtRstMsg");
				}

			} catch (Exception e) {
				msg.what=RW_CAOZUOERROR;
				msg.obj="数据请求失败";
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

}
