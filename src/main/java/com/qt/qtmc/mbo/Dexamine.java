/*
 * Shows the monthly assessment targets waiting for approval and lets the user pass, return or open
 * each one. GetList and Submit run Query calls on background threads and post the raw response,
 * tagged OK, ERROR, PASS or RETREAT, to handler on the main thread. For a list reply, handler
 * rebuilds arrayList through analyJson. For a successful pass or return, it removes the row at
 * retreat_position. The adapter reads the same list, so every change to it is followed by
 * notifyDataSetChanged. All row prompts share one checkDialog, and each prompt replaces the
 * listener on its yes button before showing it.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.NameTextView;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.myattention.xlistview.XListView;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 月度考核列表
 * @class Dexamine
 */
@SuppressLint("HandlerLeak")
public class Dexamine extends Activity implements XListView.IXListViewListener{
	/**
	 * Codes read by handler: LOADING is posted from onCreate, OK and ERROR come from GetList, and
	 * Submit picks PASS for state "2" or RETREAT for state "3".
	 */
	private static final int LOADING = 0;
	private static final int OK = 1;	//返回正常
	private static final int ERROR = 2;	//未连接到服务器
	private static final int PASS = 3;	//审批通过
	private static final int RETREAT = 4;	//审批未通过
	private XListView mbo_dexamine_xlist;
	/**
	 * Each row maps QT_ID, QT_STATUS, task_name, name, start_time, end_time and content to
	 * strings; the adapter holds this same instance, so clearing or removing here changes what the
	 * list shows.
	 */
	private ArrayList<HashMap<String, String>> arrayList;
	private DexamineAdapter adapter;
	private Handler mHandler;
	/**
	 * Single dialog shared by every row; the prompt opened last sets yesB's listener, so it
	 * decides which item and which action the yes button submits.
	 */
	private Dialog checkDialog;
	private View checkView;
	private TextView item_content;
	private Button yesB;
	private Button noB;
	private WaitDialog waitDialog;
	/**
	 * Row index captured in the yes click and read by handler to drop that row once the server
	 * accepts a pass or return.
	 */
	private int retreat_position;	//退回的位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_dexamine);
		// Used only for the delayed stop in onLoadMore; server replies go through handler instead.
		mHandler = new Handler();
		mbo_dexamine_xlist = (XListView) findViewById(R.id.mbo_dexamine_xlist);
		arrayList = new ArrayList<HashMap<String, String>>();
		mbo_dexamine_xlist.setPullLoadEnable(true);
		adapter = new DexamineAdapter(arrayList);
		mbo_dexamine_xlist.setAdapter(adapter);
		mbo_dexamine_xlist.goneFooterView();
		mbo_dexamine_xlist.setXListViewListener(this);
		//初始化数据,初始化弹出框
		checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
		checkDialog = new CustomDialog(Dexamine.this, checkView);
		item_content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
		yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);
		noB = (Button) checkView.findViewById(R.id.project_task_exit_no);
		// The no button only closes the prompt; yesB gets its listener later, from whichever row
		// opens the dialog.
		noB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkDialog.cancel();
			}
		});
		//初始化数据,初始化加载动画
		Message message = new Message();
		message.what = LOADING;
		// LOADING is queued before GetList starts, so the wait dialog already exists when the OK
		// or ERROR message dismisses it.
		handler.sendMessage(message);
		//执行获取待审批考核的线程
		new GetList().start();
	}
	
	/**
	 * 获取到的服务器返回信息处理类
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOADING:
				waitDialog = new WaitDialog(Dexamine.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				try {
					// msg.obj holds the raw response text; qtRstBoot equal to "1" means success,
					// otherwise qtRstMsg is shown, and a missing key or bad JSON falls into the
					// generic toast.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("qtRstBoot").equals("1")) {
						// Cleared first so a pull-to-refresh replaces the rows instead of
						// appending a second copy of them.
						arrayList.clear();
						analyJson(msg.obj.toString());
					} else {
						Toast.makeText(Dexamine.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Dexamine.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(Dexamine.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
			case PASS:
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("qtRstBoot").equals("1")) {
						// Broadcast action "sp" with no extras, sent only after the server
						// confirms the approval.
						Intent intent = new Intent("sp");
						sendBroadcast(intent);
						// Removes by the index captured at click time; passing row 2 of 5 leaves 4
						// rows, and the rows after it move up one place.
						arrayList.remove(retreat_position);
						adapter.notifyDataSetChanged();
						Toast.makeText(Dexamine.this, "该目标已通过审批!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Dexamine.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Dexamine.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case RETREAT:
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("qtRstBoot").equals("1")) {
						Toast.makeText(Dexamine.this, "成功退回该目标!", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent("sp");
						sendBroadcast(intent);
						arrayList.remove(retreat_position);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Dexamine.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Dexamine.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			}
		};
	};
	
	/**
	 * 解析数据
	 * @param str
	 */
	private void analyJson(String  str) {
		// Copies each element of "result" into a row map, renaming QT_MID to QT_ID, QT_TITLE to
		// task_name, QT_UNAME to name, QT_PDATE to start_time, QT_EDATE to end_time and QT_BW to
		// content; if a field is missing, rows added before it stay in the list and
		// notifyDataSetChanged is skipped.
		JSONObject json;
		try {
			json = new JSONObject(str);
			JSONArray jsonArray = json.getJSONArray("result");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonItem = jsonArray.optJSONObject(i);
				HashMap<String, String> itemMap = new HashMap<String, String>();
				itemMap.put("QT_ID", jsonItem.getString("QT_MID"));
				itemMap.put("QT_STATUS", jsonItem.getString("QT_STATUS"));
				itemMap.put("task_name", jsonItem.getString("QT_TITLE"));
				itemMap.put("name", jsonItem.getString("QT_UNAME"));
				itemMap.put("start_time", jsonItem.getString("QT_PDATE"));
				itemMap.put("end_time", jsonItem.getString("QT_EDATE"));
				itemMap.put("content", jsonItem.getString("QT_BW"));
				arrayList.add(itemMap);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};
	
	@Override
	public void onBackPressed() {
		// Drawer state comes from MboMain's static drawer; states 0 and 1 toggle the menu instead
		// of asking to leave.
		int state = MboMain.mDrawer.getDrawerState() ;
		//抽屉状态为0或1时切换菜单,否则弹出退出提示
		if(state == 0 || state == 1){
			MboMain.mDrawer.toggleMenu();
		}else{
			
			//初始化退出弹出框
			final View checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
			final Dialog exitDialog = new CustomDialog(Dexamine.this, checkView);
			TextView content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
			Button yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);
			Button noB = (Button) checkView.findViewById(R.id.project_task_exit_no);
			noB.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					exitDialog.cancel();
				}
			});
			//关闭提示，点击确定后关掉activity
			content.setText("确定要退出月度考核吗?");
			yesB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					exitDialog.cancel();
					finish();
				}
			});
			// The exit dialog is kept apart from the shared checkDialog, so the row prompts
			// keep using their own dialog.
			exitDialog.show();
		}
	}
	
	/**
	 * 停止刷新动画
	 */
	private void onLoad() {
		// Stops both the header and footer animations and stamps the current time as the refresh
		// time.
		mbo_dexamine_xlist.stopRefresh();
		mbo_dexamine_xlist.stopLoadMore();
		mbo_dexamine_xlist.setRefreshTime(Util.getInstance().getDate());
	}

	/**
	 * 刷新事件
	 */
	@Override
	public void onRefresh() {
		// The pull animation stops right away, before the reload finishes, so only the wait-free
		// list update signals completion.
		onLoad();
		//从头刷新
		new GetList().start();
	}

	/**
	 * 加载更多事件
	 */
	@Override
	public void onLoadMore() {
		// Loading more fetches nothing; it only closes the footer animation after 2000 ms.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
			}
		}, 2000);
	}
	
	/**
	 * 获取待审批列表
	 * @class GetList
	 *
	 */
	private class GetList extends Thread{
		/**
		 * Stays null if Query throws or returns null, and either case is reported as ERROR.
		 */
		String result;
		Message message = new Message();
		@Override
		public void run() {
			Looper.prepare();
			try {
				// The application is cast to imApp to build the Query.
				Query query = new Query(((imApp)Dexamine.this.getApplication()));
				result = query.listdexamine(Dexamine.this);
			} catch (Exception e) {
				e.printStackTrace();
			}	
			//返回正常或者异常
			if(result == null){
				message.what = ERROR;
			}else{
				message.obj = result;
				message.what = OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * 审批提交
	 * @class Submit
	 *
	 */
	private class Submit extends Thread{
		String result;
		String id;
		String state;
		Message message = new Message();
		/**
		 * The adapter passes state "2" to pass a target and "3" to return it.
		 */
		public Submit(String id, String state){
			this.id = id;
			this.state = state;
		}
		@Override
		public void run() {
			Looper.prepare();
			try {
				Query query = new Query(((imApp)Dexamine.this.getApplication()));
				result = query.Qapprove(Dexamine.this, id, state);
			} catch (Exception e) {
				e.printStackTrace();
			}	
			//返回正常或者异常
			if(result == null){
				message.what = ERROR;
			}else{
				message.obj = result;
				if (state.equals("2")) {
					message.what = PASS;
				}else if (state.equals("3")) {
					message.what = RETREAT;
				}
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * 审核列表适配器
	 */
	private class DexamineAdapter extends BaseAdapter{
		
		/**
		 * Same list object the activity fills, so getCount reflects changes once
		 * notifyDataSetChanged runs.
		 */
		private ArrayList<HashMap<String, String>> arrayList;
		
		public DexamineAdapter(ArrayList<HashMap<String, String>> arrayList){
			this.arrayList = arrayList;
		}
		
		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Views are recycled, so every binding below re-sets text and listeners for the
			// current row's map.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.mbo_dexamine_item, null);
			}
			final HashMap<String, String> map = arrayList.get(position);
			//加载控件
			TextView mbo_dexamine_item_title = (TextView) convertView.findViewById(R.id.mbo_dexamine_item_title);
			TextView mbo_dexamine_item_content = (TextView) convertView.findViewById(R.id.mbo_dexamine_item_content);
			TextView mbo_dexamine_item_start_time = (TextView) convertView.findViewById(R.id.mbo_dexamine_item_start_time);
			TextView mbo_dexamine_item_end_time = (TextView) convertView.findViewById(R.id.mbo_dexamine_item_end_time);
			TextView mbo_dexamine_item_wait_pass = (TextView) convertView.findViewById(R.id.mbo_dexamine_item_wait_pass);
			TextView mbo_dexamine_item_retreat = (TextView) convertView.findViewById(R.id.mbo_dexamine_item_retreat);
			TextView mbo_dexamine_item_details = (TextView) convertView.findViewById(R.id.mbo_dexamine_item_details);
			NameTextView mbo_dexamine_item_name = (NameTextView) convertView.findViewById(R.id.mbo_dexamine_item_name);
			//初始化数据
			mbo_dexamine_item_title.setText(map.get("task_name"));
			mbo_dexamine_item_content.setText(map.get("content"));
			mbo_dexamine_item_start_time.setText(map.get("start_time"));
			mbo_dexamine_item_end_time.setText(map.get("end_time"));
			mbo_dexamine_item_name.setText(map.get("name"));
			//目标是否已审核
			mbo_dexamine_item_wait_pass.setOnClickListener(null);
			// Status "2" is shown as passed; only status "0" shows as waiting and gets the approve
			// prompt.
			if (map.get("QT_STATUS").equals("2")) {
				mbo_dexamine_item_wait_pass.setText("审批通过");
			}else if (map.get("QT_STATUS").equals("0")) {
				mbo_dexamine_item_wait_pass.setText("等待审批");
				mbo_dexamine_item_wait_pass.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						item_content.setText("是否通过审批?");
						yesB.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								// The Submit reply is handled on the main thread only after this
								// click returns, so retreat_position is already set by the time
								// handler reads it.
								new Submit(map.get("QT_ID"), "2").start();
								checkDialog.dismiss();
								retreat_position = position;
								waitDialog = new WaitDialog(Dexamine.this, "正在提交，请稍后...");
								waitDialog.show();
							}
						});
						checkDialog.show();
					}
				});
			}
			//目标退回
			mbo_dexamine_item_retreat.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					item_content.setText("是否将此目标任务退回?");
					yesB.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							new Submit(map.get("QT_ID"), "3").start();
							// Records which row to remove when the RETREAT reply reports success.
							retreat_position = position; 
							checkDialog.dismiss();
							waitDialog = new WaitDialog(Dexamine.this, "正在退回，请稍后...");
							waitDialog.show();
						}
					});
					checkDialog.show();
				}
			});
			//查看详情
			mbo_dexamine_item_details.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens MboDetails with the row's QT_ID under the extra "id".
					Intent intent = new Intent(Dexamine.this,MboDetails.class);
					intent.putExtra("id", map.get("QT_ID"));
					startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
}
