/*
 * Shows the user's work targets in an expandable list grouped by year and then by month, and lets
 * each row be opened, edited, submitted for approval or deleted. Loading, submitting and deleting
 * each run on a worker thread (GetList, Submit, Delete) that calls Query and posts the raw JSON
 * reply to the handler under a message code. On the main thread the handler closes the wait dialog
 * and updates the UI. analyJson rebuilds the YearAdapter tree from a list reply, and the adapter
 * calls getMonthView back for every row, which fills the row and attaches one
 * VAdapterOnClickListener per action. State shared across these paths includes sign (the one open
 * group), isOnRefresh (which gates pull-to-refresh), delete_id (written when a delete starts, read
 * when its reply arrives), and the dialog and EditText fields, which are rebuilt on every row
 * click.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.NameTextView;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.mbo.XExpandableListView.MonthAdapter;
import com.qt.qtmc.mbo.XExpandableListView.XExpandableListView;
import com.qt.qtmc.mbo.XExpandableListView.YearAdapter;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.myattention.datetime.ChooseDate;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements YearAdapter.GetMonthChildView so the adapter can call getMonthView to draw each
 * record row, and IXExpandableListViewListener so a pull on the list calls onRefresh.
 */
@SuppressLint("HandlerLeak")
//主页 按年份月份分组的ExpandableListView展示
public class Vcause extends Activity implements  YearAdapter.GetMonthChildView, XExpandableListView.IXExpandableListViewListener {
	private XExpandableListView mbo_vcause_list;   //ExpandableListView
	private LinearLayout mbo_vcause_null;    //无数据为空时显示的图片
	private YearAdapter yearAdapter;         //自定义适配器
	private String usercode;                 //判断权限的值
	/**
	 * onGroupClick uses this to keep at most one group open, and analyJson sets it back to -1
	 * because a new adapter starts with every group collapsed.
	 */
	private int sign = -1;                   //默认是全部折叠收起的
	/**
	 * Starts true so pull-to-refresh is ignored until the first load returns. It goes back to
	 * false when a load returns or fails, so further refresh pulls start a new load.
	 */
	private boolean isOnRefresh = true;      //是否正在刷新
	/**
	 * Written by Delete's constructor and read both by Delete.run and by the DELETE branch of the
	 * handler to find the row to remove, so starting a second delete before the first reply
	 * arrives replaces the id that reply is matched against.
	 */
	private String delete_id;

	/**
	 * Used both by the back-press exit prompt and by the per-row delete confirmation, and each of
	 * them creates a new dialog, so the cancel listeners always act on the dialog created last.
	 */
	private Dialog checkDialog;
	/**
	 * This dialog and the three EditTexts below are replaced on every row click, so
	 * onActivityResult and the SUBMIT branch act on the dialog from the latest click.
	 */
	private Dialog approvedDialog;
	private EditText mbo_vcause_approve_name;
	private EditText mbo_vcause_approve_content;
	private EditText mbo_vcause_approve_date;

	/**
	 * LOADING is sent from onCreate and from the approve submit button; OK, SUBMIT and DELETE
	 * carry a reply string in obj; ERROR is sent by any of the three threads when they get no
	 * reply.
	 */
	private static final int LOADING = 0;        //信息加载
	private static final int OK = 1;             //信息加载成功 
	private static final int ERROR = 2;          //信息加载失败
	private static final int SUBMIT = 3;         //提交审批
	private static final int DELETE = 4;         //删除
	private WaitDialog waitDialog;


	/**
	 * Created in a field initializer on the main thread, so it is bound to the main looper, and
	 * the worker threads can safely hand their replies to it for UI changes.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOADING:       //信息加载
				// A new WaitDialog is made on every LOADING, and only the latest one is kept in
				// waitDialog for the later branches to dismiss.
				waitDialog = new WaitDialog(Vcause.this,"正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:     
				if (waitDialog!= null) {
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}				
				}	
				isOnRefresh = false;
				mbo_vcause_list.stopRefresh();
				try {
					// A missing qtRstBoot or qtRstMsg key makes getString throw a JSONException,
					// which ends in the server-error toast rather than in the list or the empty
					// view.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("qtRstBoot").equals("1")) {
						isOnRefresh = false;
						analyJson(msg.obj.toString());
					}else {
						// Only this exact server message switches to the empty placeholder; any
						// other failure message is just shown as a toast and the list stays as it
						// was.
						if (jsonObject.getString("qtRstMsg").equals("没有数据")) {
							mbo_vcause_list.setVisibility(View.GONE);
							mbo_vcause_null.setVisibility(View.VISIBLE);
						}else {
							Toast.makeText(Vcause.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					Toast.makeText(Vcause.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:
				if (waitDialog!= null) {
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}	              
				}	
				isOnRefresh = false;
				mbo_vcause_list.stopRefresh();
				// ERROR is shared by all three worker threads, so a failed submit or delete also
				// stops the list refresh and shows this network toast.
				Toast.makeText(Vcause.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
			case SUBMIT:
				if(waitDialog!= null) {
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				}
				// Only a reply with qtRstBoot "1" counts as success. This cancels
				// the dialog from the most recent item click.
				try {
					JSONObject submitJson = new JSONObject(msg.obj.toString());
					if (!"1".equals(submitJson.optString("qtRstBoot"))) {
						Toast.makeText(Vcause.this, submitJson.optString("qtRstMsg"), Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					Toast.makeText(Vcause.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					break;
				}
				approvedDialog.cancel();
				Toast.makeText(Vcause.this, "提交成功!", Toast.LENGTH_SHORT).show();
				break;
			case DELETE:
				if(waitDialog!= null) {
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				}
				try {
					JSONObject deleteJson = new JSONObject(msg.obj.toString());
					if (!"1".equals(deleteJson.optString("qtRstBoot"))) {
						Toast.makeText(Vcause.this, deleteJson.optString("qtRstMsg"), Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					Toast.makeText(Vcause.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					break;
				}
				// Walks year → month → record and removes every record whose QT_ID equals
				// delete_id; for example, with delete_id "7" a record in 2024 → March with QT_ID
				// "7" is taken out of that month's list. Month and year nodes left with no records
				// stay in the tree.
				for (int i = 0; i < yearAdapter.GetTreeNode().size(); i++) {
					for (int j = 0; j < yearAdapter.GetTreeNode().get(i).childs.size(); j++) {
						for (int j2 = 0; j2 < yearAdapter.GetTreeNode().get(i).childs.get(j).childs.size(); j2++) {
							if (yearAdapter.GetTreeNode().get(i).childs.get(j).childs.get(j2).get("QT_ID").equals(delete_id)) {
								yearAdapter.GetTreeNode().get(i).childs.get(j).childs.remove(j2);
							}
						}
					}				
				}			
				yearAdapter.notifyDataSetChanged();
				Toast.makeText(Vcause.this, "删除成功!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}		
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_vcause);
		mbo_vcause_null = (LinearLayout) findViewById(R.id.mbo_vcause_null);
		usercode = ((imApp)Vcause.this.getApplication()).getUserCode();
		// ChildView is a static field of MonthAdapter, so this row layout applies to every
		// MonthAdapter that reads it, and it must be set before analyJson builds the adapter.
		MonthAdapter.ChildView = R.layout.mbo_vcause_item;
		mbo_vcause_list = (XExpandableListView) findViewById(R.id.mbo_vcause_list);//XExpandableListView
		mbo_vcause_list.setXExpandableListViewListener(this);    
		// With sign -1, tapping group 2 expands it and sets sign to 2; tapping 2 again collapses
		// it back to -1; tapping 0 while 2 is open collapses 2 and expands 0. Returning true
		// consumes the click, so the list's default toggle does not also run.
		mbo_vcause_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (sign == -1) {
					mbo_vcause_list.expandGroup(groupPosition);
					mbo_vcause_list.setSelectedGroup(groupPosition);
					sign=groupPosition;
				}else if (sign == groupPosition) {
					mbo_vcause_list.collapseGroup(sign);
					sign=-1;
				}else {
					mbo_vcause_list.collapseGroup(sign);
					mbo_vcause_list.expandGroup(groupPosition);
					mbo_vcause_list.setSelectedGroup(groupPosition);
					sign=groupPosition;	
				}
				return true;
			}
		});	
		// The LOADING message only shows the wait dialog; the first fetch then runs with
		// isOnRefresh still true, so pulls are ignored until it returns.
		Message message = new Message();
		message.what = LOADING;
		handler.sendMessage(message);		
		new GetList("100", "", "1").start();	

	}

	private void analyJson(String string){
		mbo_vcause_list.stopRefresh();       //下拉(也就是刷新停止)
		mbo_vcause_list.setRefreshTime(Util.getInstance().getDate());     //时间格式
		// A new adapter is built for every reply, so the old tree and the expanded state are
		// dropped, which is why sign is reset at the end.
		yearAdapter  = new YearAdapter(this); 
		yearAdapter.setMonthChildView(Vcause.this);//子项
		List<YearAdapter.YearNode> superNodeTree = yearAdapter.GetTreeNode();
		// Only the current year and the three before it are grouped, newest first, with months 12
		// down to 1. Records with any other QT_YEAR never appear. Years and months with no records
		// are left out.
		for (int i = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), last = i - 4; i > last; i--) {         
			YearAdapter.YearNode yearNode = new YearAdapter.YearNode();
			yearNode.year = i+"年度工作目标";           //按年份分组显示	
			for (int j = 12; j >= 1 ; j--) {
				MonthAdapter.MonthNode monthNode = new MonthAdapter.MonthNode();
				monthNode.month = j + "月份工作目标";     //按月份排序
				try {
					// The reply is parsed again for each year–month pair, 4 × 12 = 48 times. A
					// JSONException in one pass drops only that month, because the early return
					// skips the add to yearNode.
					JSONObject jsonObject = new JSONObject(string);
					JSONArray jsonArray = jsonObject.getJSONArray("result");		
					for (int k = 0; k < jsonArray.length(); k++) {
						JSONObject jsonObject2 = jsonArray.optJSONObject(k);
						// QT_YEAR and QT_MONTH must be numeric strings; a NumberFormatException is
						// not a JSONException, so it passes both this catch and the one in the
						// handler.
						if (Integer.parseInt(jsonObject2.getString("QT_YEAR"))== i && (Integer.parseInt(jsonObject2.getString("QT_MONTH")) == j)) {
							// The map keys set here are the ones getMonthView reads back, so
							// renaming one means changing both places.
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("QT_ID", jsonObject2.getString("QT_ID"));
							map.put("QT_CORE", jsonObject2.getString("QT_CORE"));
							map.put("QT_USER_CODE", jsonObject2.getString("QT_USER_CODE"));
							map.put("task_name", jsonObject2.getString("QT_TITLE"));
							map.put("check", jsonObject2.getString("QT_STATE"));                 //审批状况
							map.put("weight", jsonObject2.getString("QT_WEIGHT"));               //权重
							map.put("isfinish", jsonObject2.getString("QT_STATUS"));             //任务完成状况
							map.put("create_time", jsonObject2.getString("QT_PUSHTIME"));       //创建时间
							map.put("update_time", jsonObject2.getString("QT_UPDATETIME"));     //修改时间
							map.put("name", jsonObject2.getString("QT_USER_NAME"));             //考核人员
							map.put("initiator", jsonObject2.getString("QT_USERNAME"));          //上传人
							map.put("modifier", jsonObject2.getString("QT_UPDATE_PEO"));        //修改人
							monthNode.childs.add(map);                             //子节点下一级的内容
						}
					}
					if(!monthNode.childs.isEmpty()){
						yearNode.childs.add(monthNode);    //月份下子项
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			if(!yearNode.childs.isEmpty()){
				superNodeTree.add(yearNode);    //子项
			}
		}
		// The records were already added to the list returned by GetTreeNode, and this passes that
		// same list back before the adapter is bound to the view.
		yearAdapter.UpdateTreeNode(superNodeTree);
		mbo_vcause_list.setAdapter(yearAdapter);       //绑定数据
		sign = -1;
	}
	//通过返回数值回去用户名字

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on the result code 1001, not on the request code, and writes the chosen person's
		// name into the approver field of the most recently built approve dialog; the returned id
		// is only logged.
		if (resultCode == 1001) {
			Bundle bundle = data.getExtras();
			Log.d("id:"+bundle.getString("id"), bundle.getString("name"));
			mbo_vcause_approve_name.setText(bundle.getString("name"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// For any drawer state other than 0 or 1, a confirm dialog is shown before finishing; in
		// states 0 and 1 the back key only toggles the drawer menu.
		int menu_sign = MboMain.mDrawer.getDrawerState();
		if (menu_sign!=0 && menu_sign!=1) {
			//增强返回键的操作功能
			View checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);			
			TextView content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
			Button yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);//确定
			Button noB = (Button) checkView.findViewById(R.id.project_task_exit_no);//取消
			noB.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});
			content.setText("确定要退出月度考核吗?");
			yesB.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View arg0) {
					checkDialog.cancel();
					Vcause.this.finish();
				}
			});
			checkDialog = new CustomDialog(Vcause.this, checkView);
			checkDialog.show();
		}else {
			MboMain.mDrawer.toggleMenu();
		}
	}


	//下拉
	@Override
	public void onRefresh() {
		// A pull while a load is still running is ignored; otherwise it starts the same fetch as
		// onCreate but without the wait dialog.
		if (!isOnRefresh) {
			isOnRefresh = true;
			new GetList("100", "", "1").start();
		}
	}
	//显示布局内容
	@Override
	public void getMonthView(View monthChildView, Map<String, String> map) {
		TextView mbo_vcause_item_task_name = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_task_name);//查看任务名
		TextView mbo_vcause_item_check = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_check);//审批
		TextView mbo_vcause_item_weight = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_weight);//权重
		TextView mbo_vcause_item_isfinish = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_isfinish);//任务完成情况
		TextView mbo_vcause_item_create_time = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_create_time);//创建时间
		TextView mbo_vcause_item_update_time = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_update_time);//修改时间
		TextView mbo_vcause_item_edit = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_edit);//编辑
		TextView mbo_vcause_item_submit = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_submit);//提交审批
		TextView mbo_vcause_item_delete = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_delete);//删除
		TextView mbo_vcause_item_details = (TextView) monthChildView.findViewById(R.id.mbo_vcause_item_details);//详情

		NameTextView mbo_vcause_item_name = (NameTextView) monthChildView.findViewById(R.id.mbo_vcause_item_name);//考核人员
		NameTextView mbo_vcause_item_initiator = (NameTextView) monthChildView.findViewById(R.id.mbo_vcause_item_initiator);//上传人
		NameTextView mbo_vcause_item_modifier = (NameTextView) monthChildView.findViewById(R.id.mbo_vcause_item_modifier);//修改人

		//设置监听
		mbo_vcause_item_task_name.setOnClickListener(new VAdapterOnClickListener(map.get("QT_ID")));
		mbo_vcause_item_edit.setOnClickListener(new VAdapterOnClickListener(map.get("QT_ID")));
		mbo_vcause_item_submit.setOnClickListener(new VAdapterOnClickListener(map.get("QT_ID")));
		mbo_vcause_item_delete.setOnClickListener(new VAdapterOnClickListener(map.get("QT_ID")));
		mbo_vcause_item_details.setOnClickListener(new VAdapterOnClickListener(map.get("QT_ID")));

		mbo_vcause_item_task_name.setText(map.get("task_name"));
		mbo_vcause_item_weight.setText(map.get("weight"));
		mbo_vcause_item_create_time.setText(map.get("create_time"));
		mbo_vcause_item_update_time.setText(map.get("update_time"));
		mbo_vcause_item_name.setText(map.get("name"));
		mbo_vcause_item_initiator.setText(map.get("initiator"));
		mbo_vcause_item_modifier.setText(map.get("modifier"));
		// Only state "0" shows the submit button; any value other than "0" to "3" leaves the
		// status text and submit visibility as they were on this view.
		if (map.get("check").equals("0")) {
			mbo_vcause_item_submit.setVisibility(View.VISIBLE);
			mbo_vcause_item_check.setText("未审批");
		}else if (map.get("check").equals("1")) {
			mbo_vcause_item_submit.setVisibility(View.GONE);
			mbo_vcause_item_check.setText("已提交");
		}else if (map.get("check").equals("2")) {
			mbo_vcause_item_submit.setVisibility(View.GONE);
			mbo_vcause_item_check.setText("已通过");
		}else if (map.get("check").equals("3")) {
			mbo_vcause_item_submit.setVisibility(View.GONE);
			mbo_vcause_item_check.setText("被退回");
		}

		if (map.get("isfinish").equals("0")) {
			mbo_vcause_item_isfinish.setText("未完成");
		}else if (map.get("isfinish").equals("1")) {
			mbo_vcause_item_isfinish.setText("已完成");
		}
		// Delete shows only when QT_CORE is "0" and the record's user code matches the logged-in
		// usercode read in onCreate.
		if (map.get("QT_CORE").equals("0") && map.get("QT_USER_CODE").equals(usercode)) {
			mbo_vcause_item_delete.setVisibility(View.VISIBLE);
		}else{
			mbo_vcause_item_delete.setVisibility(View.GONE);
		}
		// Edit shows for the user's own records unless the state is "2", so both submitted and
		// returned targets can still be edited.
		if (!map.get("check").equals("2") && map.get("QT_USER_CODE").equals(usercode)) {
			mbo_vcause_item_edit.setVisibility(View.VISIBLE);
		}else {
			mbo_vcause_item_edit.setVisibility(View.GONE);
		}
	}

	//设置监听
	private class VAdapterOnClickListener implements View.OnClickListener{
		private String id;
		private Intent intent;

		public VAdapterOnClickListener(String id) {
			super();
			this.id = id;
		}     

		@Override
		public void onClick(View v) {
			//提交审批页面
			View approvevView = getLayoutInflater().inflate(R.layout.mbo_vcause_approve, null);
			approvedDialog = new CustomDialog(Vcause.this,approvevView);
			mbo_vcause_approve_name = (EditText) approvevView.findViewById(R.id.mbo_vcause_approve_name);
			mbo_vcause_approve_content = (EditText) approvevView.findViewById(R.id.mbo_vcause_approve_content);
			mbo_vcause_approve_date = (EditText) approvevView.findViewById(R.id.mbo_vcause_approve_date);
			Button submit = (Button) approvevView.findViewById(R.id.mbo_vcause_approve_submit);
			Button returnd = (Button) approvevView.findViewById(R.id.mbo_vcause_approve_return);
			mbo_vcause_approve_name.setOnClickListener(new ApprovevViewClick());
			mbo_vcause_approve_content.setOnClickListener(new ApprovevViewClick());
			mbo_vcause_approve_date.setOnClickListener(new ApprovevViewClick());
			submit.setOnClickListener(new ApprovevViewClick(id));
			returnd.setOnClickListener(new ApprovevViewClick());

			//删除选择的对话框
			View checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
			checkDialog = new CustomDialog(Vcause.this, checkView);
			TextView content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
			Button yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);//确定
			Button noB = (Button) checkView.findViewById(R.id.project_task_exit_no);//取消
			noB.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});

			switch (v.getId()) {
			// The task name and the details link both open MboDetails with the same id extra.
			case R.id.mbo_vcause_item_task_name:              //查看单个任务
				intent = new Intent(Vcause.this, MboDetails.class);
				intent.putExtra("id", id);
				startActivity(intent);
				break;
			case R.id.mbo_vcause_item_submit:                //提交审批
				approvedDialog.show();
				break;
			case R.id.mbo_vcause_item_edit:                 //编辑
				intent = new Intent(Vcause.this, MboEdit.class);
				intent.putExtra("id", id);
				startActivity(intent);
				break;
			case R.id.mbo_vcause_item_delete:               //删除
				content.setText("是否将此目标任务删除?");
				yesB.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View arg0) {
						checkDialog.cancel();
						// The wait dialog is shown directly here rather than through a LOADING
						// message, and the DELETE or ERROR branch dismisses it.
						waitDialog = new WaitDialog(Vcause.this,"正在删除，请稍后...");
						waitDialog.show();
						new Delete(id).start();
					}
				});
				checkDialog.show();
				break;
			case R.id.mbo_vcause_item_details:             //查看详情
				intent = new Intent(Vcause.this, MboDetails.class);
				intent.putExtra("id", id);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
		/**
		 * The no-argument constructor is used for the fields and the return button, which do not
		 * need the id; only the submit button is given the row's QT_ID.
		 */
		private class ApprovevViewClick implements View.OnClickListener{
			private String id;

			public ApprovevViewClick() {
				super();
			}

			public ApprovevViewClick(String id) {
				super();
				this.id = id;
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.mbo_vcause_approve_name:    //人员名字
					Intent intent = new Intent(Vcause.this, PersonSelActivity.class);
					// The result comes back through onActivityResult, which checks for result code
					// 1001.
					startActivityForResult(intent, 1001); // Activity一定要在AndroidManifest.xml注册
					//调用并返回数据
					break;
				case R.id.mbo_vcause_approve_date:   //时间控件
					ChooseDate choose_time = new ChooseDate();
					choose_time.showDateTimePicker(Vcause.this,new DateInterface() {
						public void getDate(String string) {
							mbo_vcause_approve_date.setText(string);
						}
					});
					break;
				case R.id.mbo_vcause_approve_submit:                    //提交审批
					Message message = new Message();
					message.what = LOADING;
					handler.sendMessage(message);
					// The fields are read when the button is tapped, so empty fields are sent as
					// empty strings; on success the SUBMIT branch closes approvedDialog.
					new Submit(id,mbo_vcause_approve_name.getText().toString(), mbo_vcause_approve_content.getText().toString(), mbo_vcause_approve_date.getText().toString()).start();
					break;
				case R.id.mbo_vcause_approve_return:                     //返回界面
					approvedDialog.cancel();
					break;
				default:
					break;
				}			
			}
		}
	}

	//返回主页信息
	private class GetList extends Thread{
		/**
		 * Each thread instance owns a single Message, since a Message must not be sent twice.
		 */
		Message message = new Message();
		private String pagesize,id,after;
		String result;

		public GetList(String pagesize, String id, String after){
			super();
			this.pagesize = pagesize;
			this.id = id;
			this.after = after;
		}

		public void run() {
			Looper.prepare();	
			try {
				// Any exception here leaves result null, so the thread reports it as ERROR in the
				// same way as a failed connection.
				result = new Query((imApp)Vcause.this.getApplication()).listobj(Vcause.this, pagesize, id, after);
			}catch(Exception e){
				e.printStackTrace();
			}

			if (result == null) {      //连不上服务器
				message.what = ERROR;
			}else {
				message.obj = result;
				message.what = OK;
			}
			handler.sendMessage(message);
			// The looper is quit first, so Looper.loop() returns and the thread ends after it
			// posts its message.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	//提交审批
	private class Submit extends Thread{
		Message message = new Message();
		private String id,spusername,content,endtime,result;

		public Submit(String id, String spusername, String content, String endtime) {
			super();
			this.id = id;
			this.spusername = spusername;
			this.content = content;
			this.endtime = endtime;
		}

		public void run() {
			Looper.prepare();	
			try {
				result = new Query((imApp)Vcause.this.getApplication()).approve(Vcause.this, id, spusername, content, endtime);
			}catch(Exception e){
				e.printStackTrace();
			}
			if (result == null) {      //连不上服务器
				message.what = ERROR;
			}else {
				message.obj = result;
				message.what = SUBMIT;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();

		}

	}
	//删除
	private class Delete extends Thread{
		Message message = new Message();
		String result;
		public Delete(String delete_id) {
			super();
			// The id is stored in the activity's field, not in the thread, so run and the DELETE
			// branch both read whatever value it holds when they run.
			Vcause.this.delete_id = delete_id;
		}

		public void run() {
			Looper.prepare();	
			try {
				result = new Query((imApp)Vcause.this.getApplication()).delobj(Vcause.this, delete_id);
			}catch(Exception e){
				e.printStackTrace();
			}

			if (result == null) {      //连不上服务器
				message.what = ERROR;
			}else {
				message.obj = result;
				message.what = DELETE;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
