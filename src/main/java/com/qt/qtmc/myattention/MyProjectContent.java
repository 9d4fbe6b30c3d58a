/*
 * Shows one project, chosen by the "id" intent extra. It has a header (title, description, cycle,
 * initiator, counts, status labels and the action buttons the server allows) and three paged lists
 * (dynamic, progress and tasks) inside one scroll view. Every server call runs on its own
 * short-lived Thread, which builds a Query and posts the reply string to the shared handler; the
 * message's what code picks the UI update, and a null reply becomes ERROR, or ADD_FAIL when
 * publishing. The fields flag and page_loading, with the per-list offsets, decide which list the
 * scroll listener may extend, and they block a second page request while one is pending. Project
 * actions clear the state panel, call the server and, on success, reload the header through
 * GetHead.
 */
package com.qt.qtmc.myattention;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.myattention.datetime.ChooseDate;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的项目消息详情界面
 */
@SuppressLint("HandlerLeak")
public class MyProjectContent extends Activity{

	private TextView projectname;
	private TextView projectcontent;
	private TextView projectcycle;
	private TextView projectstate2;
	private TextView projectstate3;
	private TextView projectstate8;
	private TextView projectstate9;
	private TextView projectInitiator;
	private TextView myproject_dongtai;
	private Button myproject_content_more;
	private TextView myproject_usercount;
	private LinearLayout myproject_user;
	private Button myproject_dynamic_button;
	private Button myproject_evolve_button;
	private Button myproject_task_button;
	
	private LinearLayout myproject_dynamic;
	private LinearLayout myproject_evolve;
	private LinearLayout myproject_task;
	private LinearLayout myprojectcontent_layout;
	
	private View dynamic_footview;
	private View evolve_footview;
	private View task_footview;
	private Button myproject_task_add;
	
	private LinearLayout myproject_content_scroll_layout;
	
	private Button myproject_content_story;
	private PopupWindow myproject_content_more_pop = null;
	
	private MyListView myproject_dynamic_list;
	/**
	 * Offset sent as the start of the next dynamic page request. The handler adds 10 per page
	 * received, and a published progress entry adds 1 because that entry is inserted at the top of
	 * this list too.
	 */
	private int dynamic_page = 0;
	private ArrayList<HashMap<String, String>> dynamic_arraylist;
	/**
	 * Page and item totals from the last dynamic reply's "page_count" and "count". The item total
	 * is compared with dynamic_page to decide whether another page exists.
	 */
	private int dynamic_page_count;
	private int dynamic_max_count;
	private SimpleAdapter dynamic_adapter;
	
	private MyListView myproject_evolve_list;
	private int evolve_page = 0;
	private ArrayList<HashMap<String, String>> evolve_arraylist;
	private SimpleAdapter evolve_adapter;
	private int evolve_page_count;
	private int evolve_max_count;
	
	private MyListView myproject_task_list;
	private int task_page = 0;
	private ArrayList<HashMap<String, String>> task_arraylist;
	private SimpleAdapter task_adapter;
	private int task_page_count;
	private int task_max_count;
	
	private MyScrollView myproject_content_scroll;
	
	/**
	 * Counts from the header reply; dongtaicount is raised by one in the view each time a progress
	 * entry is published, without refetching the header.
	 */
	private int usercount;
	private int dongtaicount;
	
	private TextView myproject_evolve_loading;
	private TextView myproject_task_loading;
	private ProgressBar myproject_evolve_bar;
	private ProgressBar myproject_task_bar;
	private ProgressBar myproject_progressbar;
	private EditText edit_project_evolve_content;
	private Button submit_project_evolve_content;
	private WaitDialog waitDialog;
	
	// 当前可分页加载的列表：1 动态，2 进展，3 任务，0 暂停加载
	private int flag = 1;
	private boolean page_loading = false;// 是否有滚动触发的分页请求未返回
	private ColorStateList evolve_text_color;// 发布前输入框的文字颜色
	
	private Button myproject_content_return;
	
	private LinearLayout project_state_jindu;
	private LinearLayout project_state_jindu_loading;
	private TextView projectstate_null;
	private TextView projectstate_accept;
	private TextView projectstate_referred;
	private TextView projectstate_delaytime;
	private TextView projectstate_end;
	private TextView projectstate_complete;
	private TextView projectstate_reset;
	/**
	 * Set on the first tap of the progress or task tab so that tab's first page is fetched only
	 * once; later pages come from scrolling.
	 */
	private boolean evolve_first = false;
	private boolean task_first = false;
	/**
	 * User id picked in PersonSelActivity, read by the Referred thread when it transfers the
	 * project.
	 */
	private String zjrid;
	/**
	 * Date string from the date picker, read by the DelayTime thread.
	 */
	private String endtime;
	/**
	 * Project id from the launching intent; every Query call in this class sends it.
	 */
	private String id;
	
	/**
	 * Untyped copy of the progress text taken at submit time. AddSchedule sends it, and failure
	 * paths put it back into the input box.
	 */
	private String schedule_content;
	
	/**
	 * Preferences file "user"; only its UnReadProjectCount entry is touched here.
	 */
	SharedPreferences sp;
	Editor editor;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myproject_content);
		// The intent must carry "id"; a missing extra leaves it null and every request is sent
		// with it.
		id = getIntent().getStringExtra("id");
		init();
		
		// The body stays hidden until head() makes it visible after a reply with reqResult 1.
		myprojectcontent_layout.setVisibility(View.GONE);
		// The wait dialog is created in the handler's LOADING_HEAD case; the PROJECT_CONTENT and
		// ERROR cases dismiss it.
		Message message = new Message();
		message.what = LOADING_HEAD;
		handler.sendMessage(message);
		
		//更新状态栏信息
		sp = MyProjectContent.this.getSharedPreferences("user", MODE_PRIVATE);
		editor = sp.edit();
		SharedPreferences.Editor state = sp.edit();
		// Opening this screen counts as reading one project message, so the stored unread count
		// drops by one. The branch below keeps it from going below 0: a stored 0 gives -1, which
		// is saved as 0.
		int unReadProjectCount = sp.getInt("UnReadProjectCount", 0)-1;
		
		
		if(unReadProjectCount > -1){
			
			state.putInt("UnReadProjectCount", unReadProjectCount);
			
		}else{
			
			state.putInt("UnReadProjectCount", 0);
			
		}
		
		// Only the `state` editor is committed; the `editor` field is not used for this write.
		state.commit();
		
		//发送广播
		Intent msg = new Intent("com.qt.sysmessage");  
	    // A broadcast with msg "1" on action "com.qt.sysmessage" lets receivers refresh the status
	    // bar count that was just changed.
	    msg.putExtra("msg", "1");  
	    sendBroadcast(msg);
	    
		
	    // The header and the first dynamic page load at once on separate threads. The dynamic tab
	    // is the one visible at start, matching flag's initial value of 1.
	    new GetHead().start();
	    new GetDynamic().start();
	    
		myproject_dynamic_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myproject_dynamic.setVisibility(View.VISIBLE);
				myproject_evolve.setVisibility(View.GONE);
				myproject_task.setVisibility(View.GONE);
				// Paging stays paused while a scroll-triggered request is pending. The handler
				// sets flag itself when that reply or an ERROR arrives, so switching tabs cannot
				// start a second request meanwhile.
				if(!page_loading){
					flag = 1;
				}
			}
		});
		
		myproject_evolve_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myproject_dynamic.setVisibility(View.GONE);
				myproject_evolve.setVisibility(View.VISIBLE);
				myproject_task.setVisibility(View.GONE);
				if(!page_loading){
					flag = 2;
				}
				
				// The first visit shows the progress loading text and bar. The EVOLVE or ERROR
				// case hides them again.
				if(evolve_first == false){
					evolve_first = true;
					myproject_evolve_loading.setVisibility(View.VISIBLE);
					myproject_evolve_bar.setVisibility(View.VISIBLE);
					new GetEvolve().start();
				}
			}
		});
		
		myproject_task_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myproject_dynamic.setVisibility(View.GONE);
				myproject_evolve.setVisibility(View.GONE);
				myproject_task.setVisibility(View.VISIBLE);
				if(!page_loading){
					flag = 3;
				}
				
				if(task_first == false){
					task_first = true;
					myproject_task_loading.setVisibility(View.VISIBLE);
					myproject_task_bar.setVisibility(View.VISIBLE);
					new GetTask().start();
				}
			}
		});
		
		

	}

	/**
	 * Message codes for the handler; each worker thread sends exactly one of them.
	 */
	private static final int ERROR = -1;
	private static final int LOADING_HEAD = 0;
	
	private static final int PROJECT_CONTENT = 5;
	private static final int DYNAMIC = 3;
	private static final int EVOLVE = 4;
	private static final int TASK = 6;
	
	private static final int ADD_SUCCESS = 7;
	private static final int ADD_FAIL = 8;
	
	private static final int ACCEPT_SUCCESS = 9;
	private static final int REFERERD_SUCCESS = 10;
	private static final int DELAYTIME_SUCCESS = 11;
	private static final int COMPLETE_SUCCESS = 12;
	private static final int END_SUCCESS = 13;
	private static final int RESET_SUCCESS = 14;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ERROR:
				// Any failed request lands here, so every loading indicator that any request may
				// have shown is reset, not just the one for the failed call.
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				project_state_jindu_loading.setVisibility(View.GONE);
				project_state_jindu.setVisibility(View.VISIBLE);
				myproject_evolve_loading.setVisibility(View.GONE);
				myproject_evolve_bar.setVisibility(View.GONE);
				myproject_task_loading.setVisibility(View.GONE);
				myproject_task_bar.setVisibility(View.GONE);
				// A failed scroll page would leave flag at 0 and stop paging for good. This
				// re-enables paging for whichever list is visible: dynamic gives 1, progress gives
				// 2, anything else 3.
				if(page_loading){
					page_loading = false;
					flag = myproject_dynamic.getVisibility() == View.VISIBLE ? 1 : (myproject_evolve.getVisibility() == View.VISIBLE ? 2 : 3);
				}
				Toast.makeText(MyProjectContent.this,"网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
				
			case LOADING_HEAD:
				waitDialog = new WaitDialog(MyProjectContent.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
				
			case PROJECT_CONTENT:
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				// A reply that is not JSON, or has no reqResult, reaches the catch block and only
				// shows a toast; the body then stays hidden.
				try {
					String string = (String) msg.obj;
					JSONObject obj = new JSONObject(string);
					int reqResult = obj.getInt("reqResult");
					if(reqResult == 1){
						head((String) msg.obj);
						project_state_jindu.setVisibility(View.VISIBLE);
						project_state_jindu_loading.setVisibility(View.GONE);
					}else{
						String errorReason = obj.getString("errorReason");
						Toast.makeText(MyProjectContent.this, errorReason, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MyProjectContent.this, "服务器返回错误!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
				break;
				
			// The offset moves forward by the page size of 10 before parsing. This lets dongtai()
			// test dynamic_page >= count: with 23 items the offset goes 10, 20, 30, and paging
			// stops after the third page.
			case DYNAMIC:
				flag = 1;
				page_loading = false;
				dynamic_page = dynamic_page + 10;
				dongtai((String) msg.obj);
				break;
				
			case EVOLVE:
				flag = 2;
				page_loading = false;
				evolve_page = evolve_page + 10;
				
				myproject_evolve_loading.setVisibility(View.GONE);
				myproject_evolve_bar.setVisibility(View.GONE);
				evolve((String) msg.obj);
				break;
				
			case TASK:
				flag = 3;
				page_loading = false;
				task_page = task_page + 10;
				
				myproject_task_loading.setVisibility(View.GONE);
				myproject_task_bar.setVisibility(View.GONE);
				task((String) msg.obj);
				break;
				
			// Publishing set flag to 0, so it is set back to 2 here: only the progress list may
			// page after a publish.
			case ADD_SUCCESS:
				flag = 2;
				myproject_progressbar.setVisibility(View.GONE);
				
				try {
					String string = (String) msg.obj;
					JSONObject obj = new JSONObject(string);
					int reqResult = obj.getInt("reqResult");
					if(reqResult == 1){
						JSONObject resultinfo = obj.optJSONObject("result");
						Toast.makeText(MyProjectContent.this, "发布进展成功!", Toast.LENGTH_SHORT).show();
						
						// One row was inserted at the top of both lists, so the paging offsets
						// move on by one to stay in step with the server's list.
						evolve_page = evolve_page + 1;
						dynamic_page = dynamic_page + 1;
						dongtaicount = dongtaicount + 1;
						myproject_dongtai.setText(dongtaicount + "");
						
						// The server's result object supplies the same three keys the two list
						// adapters read, so one map is shared by both lists.
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("QT_NAME", resultinfo.getString("QT_NAME"));
						hashMap.put("QT_CONTENT", resultinfo.getString("QT_CONTENT"));
						hashMap.put("QT_PUBLISH_TIME", resultinfo.getString("QT_PUBLISH_TIME"));
						evolve_arraylist.add(0, hashMap);
						dynamic_arraylist.add(0, hashMap);
						
						// The input box gets back the colour saved at submit time. A single space
						// replaces the "publishing" placeholder, so the submitted text is not
						// shown again.
						edit_project_evolve_content.setTextColor(evolve_text_color);
						edit_project_evolve_content.setEnabled(true);
						submit_project_evolve_content.setEnabled(true);
						edit_project_evolve_content.setText(" ");
						submit_project_evolve_content.setBackgroundResource(R.drawable.login_bg);
						
						evolve_adapter.notifyDataSetChanged();
						dynamic_adapter.notifyDataSetChanged();
						
					}else{
						// reqResult 0 with result "nouser" means the user is not a project member;
						// the text is cleared rather than restored.
						if(reqResult == 0 && "nouser".equals(obj.getString("result"))){
							Toast.makeText(MyProjectContent.this, "对不起，只有项目成员才能发布进展!", Toast.LENGTH_SHORT).show();
							edit_project_evolve_content.setTextColor(evolve_text_color);
							edit_project_evolve_content.setEnabled(true);
							submit_project_evolve_content.setEnabled(true);
							edit_project_evolve_content.setText(" ");
							submit_project_evolve_content.setBackgroundResource(R.drawable.login_bg);
						}else{
							// Any other refusal puts the user's text back from schedule_content so
							// it can be sent again, and shows the server's errorReason.
							edit_project_evolve_content.setTextColor(evolve_text_color);
							edit_project_evolve_content.setEnabled(true);
							submit_project_evolve_content.setEnabled(true);
							edit_project_evolve_content.setText(schedule_content);
							submit_project_evolve_content.setBackgroundResource(R.drawable.login_bg);
							String errorReason = obj.getString("errorReason");
							Toast.makeText(MyProjectContent.this, errorReason, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					Toast.makeText(MyProjectContent.this, "服务器返回错误!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
				
			// Sent when AddSchedule gets a null reply or throws. The input is restored in the same
			// way as for a server refusal.
			case ADD_FAIL:
				flag = 2;
				myproject_progressbar.setVisibility(View.GONE);
				Toast.makeText(MyProjectContent.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				edit_project_evolve_content.setTextColor(evolve_text_color);
				edit_project_evolve_content.setEnabled(true);
				submit_project_evolve_content.setEnabled(true);
				edit_project_evolve_content.setText(schedule_content);
				submit_project_evolve_content.setBackgroundResource(R.drawable.login_bg);
				break;	
				
			// All six action replies share returnstate(); only the success toast differs.
			case ACCEPT_SUCCESS:
				returnstate((String)msg.obj, "成功接受该任务");
				break;
				
			case REFERERD_SUCCESS:
				returnstate((String)msg.obj, "成功转交该任务");
				break;
				
			case DELAYTIME_SUCCESS:
				returnstate((String)msg.obj, "成功延时该任务");
				break;
				
			case COMPLETE_SUCCESS:
				returnstate((String)msg.obj, "成功完成该任务");
				break;
				
			case END_SUCCESS:
				returnstate((String)msg.obj, "成功结束该任务");
				break;
				
			case RESET_SUCCESS:
				returnstate((String)msg.obj, "成功重启该任务");
				break;	
			}
		};
	};
	
	/**
	 * Handles the reply to a project action. Success refetches the header, whose PROJECT_CONTENT
	 * case shows the state panel again with the new buttons. Failure shows the old, now empty,
	 * panel at once, because getstatejindu() hid its contents before the request.
	 */
	private void returnstate(String string, String string2){
		try {
			JSONObject obj = new JSONObject(string);
			int reqResult = obj.getInt("reqResult");
			if(reqResult == 1){
				// The loading panel stays up until the new header arrives.
				new GetHead().start();
				Toast.makeText(MyProjectContent.this, string2, Toast.LENGTH_SHORT).show();
				
			}else{
				project_state_jindu_loading.setVisibility(View.GONE);
				project_state_jindu.setVisibility(View.VISIBLE);
				Toast.makeText(MyProjectContent.this, "服务器返回错误!", Toast.LENGTH_SHORT).show();
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(MyProjectContent.this, "解析错误!", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void init() {
		//返回按钮和更多按钮
		myproject_content_return = (Button) findViewById(R.id.myproject_content_return);
		myproject_content_more = (Button) findViewById(R.id.myproject_content_more);
		
		//下拉详细信息
		View myproject_content_more_pop_view = getLayoutInflater().inflate(R.layout.myproject_content_more_pop, null);
		// The pop-up menu is focusable, so it takes touches while open. Its view is inflated here
		// once, and the story button inside it is found on that view, not the activity layout.
		myproject_content_more_pop = new PopupWindow(myproject_content_more_pop_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		myproject_content_more_pop.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		myproject_content_story = (Button) myproject_content_more_pop_view.findViewById(R.id.myproject_content_story);
		
		projectname = (TextView) findViewById(R.id.projectname2);
		projectcontent = (TextView) findViewById(R.id.projectcontent2);
		projectcycle = (TextView) findViewById(R.id.projectcycle2);
		projectstate2 = (TextView) findViewById(R.id.projectstate2);
		projectstate3 = (TextView) findViewById(R.id.projectstate3);
		projectstate8 = (TextView) findViewById(R.id.projectstate8);
		projectstate9 = (TextView) findViewById(R.id.projectstate9);
		projectInitiator = (TextView) findViewById(R.id.projectInitiator2);
		myproject_dongtai = (TextView) findViewById(R.id.myproject_dongtai2);
		myproject_usercount = (TextView) findViewById(R.id.myproject_usercount2);
		myproject_user = (LinearLayout) findViewById(R.id.myproject_user);
		myproject_content_scroll_layout = (LinearLayout) findViewById(R.id.myproject_content_scroll_layout);
		myproject_content_scroll = (MyScrollView) findViewById(R.id.myproject_content_scroll);
		myproject_content_scroll.setScrollListener(new scrollviewlistener());
		
		project_state_jindu = (LinearLayout) findViewById(R.id.project_state_jindu);
		project_state_jindu_loading = (LinearLayout) findViewById(R.id.project_state_jindu_loading);
		projectstate_null = (TextView) findViewById(R.id.projectstate_null);
		projectstate_accept = (TextView) findViewById(R.id.projectstate_accept);
		projectstate_referred = (TextView) findViewById(R.id.projectstate_referred);
		projectstate_delaytime = (TextView) findViewById(R.id.projectstate_delaytime);
		projectstate_end = (TextView) findViewById(R.id.projectstate_end);
		projectstate_complete = (TextView) findViewById(R.id.projectstate_complete);
		projectstate_reset = (TextView) findViewById(R.id.projectstate_reset);
		
		// The dynamic and task lists reuse the same footer layout; progress has its own. Each list
		// gets its own inflated instance, because one view cannot be a footer of two lists.
		dynamic_footview = getLayoutInflater().inflate(R.layout.myattention_more_date, null);
		evolve_footview = getLayoutInflater().inflate(R.layout.mytask_more_date, null);
		task_footview = getLayoutInflater().inflate(R.layout.myattention_more_date, null);
		myproject_task_add = (Button) findViewById(R.id.myproject_task_add);
		
		//返回
		myproject_content_return.setOnClickListener(new StateOnClick(0));
		
		//接受
		projectstate_accept.setOnClickListener(new StateOnClick(1));

		//转交
		projectstate_referred.setOnClickListener(new StateOnClick(2));
		
		//延时
		projectstate_delaytime.setOnClickListener(new StateOnClick(3));
		
		//完成
		projectstate_complete.setOnClickListener(new StateOnClick(4));
		
		//结束
		projectstate_end.setOnClickListener(new StateOnClick(5));
		
		//重启
		projectstate_reset.setOnClickListener(new StateOnClick(6));
		
		//成员
		myproject_user.setOnClickListener(new StateOnClick(7));
		
		//更多
		myproject_content_more.setOnClickListener(new StateOnClick(8));
		
		//故事墙
		myproject_content_story.setOnClickListener(new StateOnClick(9));
		
		//添加任务
		myproject_task_add.setOnClickListener(new StateOnClick(10));
		
		//动态、进展、任务按钮
		myproject_dynamic_button = (Button) findViewById(R.id.myproject_dynamic_button);
		myproject_evolve_button = (Button) findViewById(R.id.myproject_evolve_button);
		myproject_task_button = (Button) findViewById(R.id.myproject_task_button);
		myproject_evolve_bar = (ProgressBar) findViewById(R.id.myproject_evolve_bar);
		myproject_task_bar = (ProgressBar) findViewById(R.id.myproject_task_bar);
		myproject_evolve_loading = (TextView) findViewById(R.id.myproject_evolve_loading);
		myproject_task_loading = (TextView) findViewById(R.id.myproject_task_loading);
		
		
		myproject_progressbar = (ProgressBar) findViewById(R.id.myproject_progressbar);
		edit_project_evolve_content = (EditText) findViewById(R.id.edit_project_evolve_content);
		submit_project_evolve_content = (Button) findViewById(R.id.submit_project_evolve_content);
		
		myprojectcontent_layout = (LinearLayout) findViewById(R.id.myprojectcontent_layout);
		
		myproject_dynamic = (LinearLayout) findViewById(R.id.myproject_dynamic);
		myproject_evolve = (LinearLayout) findViewById(R.id.myproject_evolve);
		myproject_task = (LinearLayout) findViewById(R.id.myproject_task);
		
		//项目动态消息
		myproject_dynamic_list = (MyListView) findViewById(R.id.myproject_dynamic_list);
		dynamic_arraylist = new ArrayList<HashMap<String,String>>();
		dynamic_adapter = new SimpleAdapter(MyProjectContent.this, dynamic_arraylist, R.layout.dynamic_list_item,
		new String[] {"QT_NAME","QT_CONTENT","QT_PUBLISH_TIME" },
		new int[] { R.id.dynamic_name,R.id.dynamic_content,R.id.dynamic_time });
		// Footers are added before setAdapter, which older ListView versions require.
		myproject_dynamic_list.addFooterView(dynamic_footview);
		myproject_dynamic_list.setAdapter(dynamic_adapter);
		
		//项目进展信息
		myproject_evolve_list = (MyListView) findViewById(R.id.myproject_evolve_list);
		evolve_arraylist = new ArrayList<HashMap<String,String>>();
		evolve_adapter = new SimpleAdapter(MyProjectContent.this, evolve_arraylist, R.layout.evolve_list_item,
		new String[] {"QT_NAME","QT_CONTENT","QT_PUBLISH_TIME" },
		new int[] { R.id.evolve_name,R.id.evolve_content,R.id.evolve_time });
		myproject_evolve_list.addFooterView(evolve_footview);
		myproject_evolve_list.setAdapter(evolve_adapter);
		
		//项目任务信息
		myproject_task_list = (MyListView) findViewById(R.id.myproject_task_list);
		task_arraylist = new ArrayList<HashMap<String,String>>();
		// Keys and view ids are matched by position. QT_TIME is built by task() from start and end
		// times, not read directly from the reply.
		task_adapter = new SimpleAdapter(MyProjectContent.this, task_arraylist, R.layout.myproject_content_task_list_item,
		new String[] {"QT_TITLE","QT_STATUS_STR","QT_NAME1","QT_TIME","QT_DESCRIPTION","QT_SCHEDULE_COUNT","QT_USER_COUNT" },
		new int[] { R.id.myproject_content_tasktitle,R.id.myproject_content_taskstate,R.id.myproject_content_taskname,R.id.myproject_content__taskcycle,R.id.myproject_content_taskcontent,R.id.myproject_content_taskdongtai,R.id.myproject_content_task_usercount });
		myproject_task_list.addFooterView(task_footview);
		myproject_task_list.setAdapter(task_adapter);
		
	}
	
	//设置进度
	private void setjindu(int j){
		// Maps each code in the header's "jindu" array to the action the user may take: 1 accept,
		// 2 transfer, 3 delay, 4 complete, 5 end, 6 restart. Other codes show nothing.
		switch (j) {
		case 1:
			projectstate_accept.setVisibility(View.VISIBLE);
			break;

		case 2:
			projectstate_referred.setVisibility(View.VISIBLE);
			break;
		case 3:
			projectstate_delaytime.setVisibility(View.VISIBLE);
			break;
		case 4:
			projectstate_complete.setVisibility(View.VISIBLE);
			break;
		case 5:
			projectstate_end.setVisibility(View.VISIBLE);
			break;
		case 6:
			projectstate_reset.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	//设置状态
	private void setstate(int i){
		// Shows the status label for status codes 2, 3, 8 and 9; any other code is ignored.
		switch (i) {
		case 2:
			projectstate2.setVisibility(View.VISIBLE);
			break;
		case 3:
			projectstate3.setVisibility(View.VISIBLE);
			break;
		case 8:
			projectstate8.setVisibility(View.VISIBLE);
			break;
		case 9:
			projectstate9.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	//清除显示的进度
	private void getstatejindu(){
		// Every action button and status label is hidden here because head() only turns views on.
		// Without this reset, buttons from the previous state would stay visible after an action.
		projectstate_accept.setVisibility(View.GONE);
		projectstate_referred.setVisibility(View.GONE);
		projectstate_delaytime.setVisibility(View.GONE);
		projectstate_complete.setVisibility(View.GONE);
		projectstate_end.setVisibility(View.GONE);
		projectstate_reset.setVisibility(View.GONE);
		projectstate_null.setVisibility(View.GONE);
		
		projectstate2.setVisibility(View.GONE);
		projectstate3.setVisibility(View.GONE);
		projectstate8.setVisibility(View.GONE);
		projectstate9.setVisibility(View.GONE);
		
		// The state panel is swapped for its loading view until a header reply or an error brings
		// it back.
		project_state_jindu.setVisibility(View.GONE);
		project_state_jindu_loading.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * 项目头部信息
	 * @param string
	 */
	private void head(String string) {
		// The body is shown before parsing, so a malformed reply still reveals it with whatever
		// fields were set before the exception.
		myprojectcontent_layout.setVisibility(View.VISIBLE);
		try {
			JSONObject content = new JSONObject(string);
			// The counts are kept as ints so publishing progress can add to dongtaicount later.
			dongtaicount = content.getInt("dongtaiCount");
			usercount = content.getInt("userCount");
			Log.v("动态数+人员数", dongtaicount + "+" + usercount);
			
				// optJSONObject returns null when "proarr" is missing. The next call then throws
				// NullPointerException, which this catch block does not handle.
				JSONObject proarr = content.optJSONObject("proarr");
				JSONArray status = proarr.getJSONArray("status");
				
				projectname.setText(proarr.getString("QT_TITLE"));
				projectcontent.setText(proarr.getString("QT_DESCRIPTION"));
				projectcycle.setText(proarr.getString("zhouqi"));
				projectInitiator.setText(proarr.getString("QT_NAME"));

				myproject_dongtai.setText(content.getString("dongtaiCount"));
				myproject_usercount.setText(content.getString("userCount"));
				
				// getString gives "null" when the field is JSON null, so this separates "no
				// actions allowed", which shows projectstate_null, from an array of action codes.
				if(!"null".equals(proarr.getString("jindu"))){

					JSONArray jindu = proarr.getJSONArray("jindu");
					for (int i = 0; i < jindu.length(); i++) {
						JSONObject j = jindu.optJSONObject(i);
						int jj = j.getInt("jindu");
						setjindu(jj);
					};
					
				}else{
					projectstate_null.setVisibility(View.VISIBLE);
				}
				// Each status entry's "statuss" value goes to setstate(). Labels are only shown,
				// never hidden, so several can be visible at once.
				for (int i = 0; i < status.length(); i++) {
					JSONObject s = status.optJSONObject(i);
					int ss = s.getInt("statuss");
					setstate(ss);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 项目动态消息
	 * @param string
	 */
	private void dongtai(String string) {
		try {
			JSONObject dongtai = new JSONObject(string);
			// "page_count" and "count" are read before the list, and a missing key aborts the
			// whole parse. The "list" array is only read when count is not 0.
			dynamic_page_count = dongtai.getInt("page_count");
			dynamic_max_count = dongtai.getInt("count");
			
			if(dynamic_max_count != 0){
				JSONArray dongtaiarr = dongtai.getJSONArray("list");
				for (int i = 0; i < dongtaiarr.length(); i++) {
					JSONObject dongtai_content = dongtaiarr.optJSONObject(i);
					
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("QT_NAME", dongtai_content.getString("QT_NAME"));
					hashMap.put("QT_PUBLISH_TIME", dongtai_content.getString("QT_PUBLISH_TIME"));
					hashMap.put("QT_CONTENT", dongtai_content.getString("QT_CONTENT"));
					dynamic_arraylist.add(hashMap);
				}
			}else{
				Toast.makeText(MyProjectContent.this, "此项目没有动态!", Toast.LENGTH_SHORT).show();
			}
			
			// Only multi-page lists touch the footer. A single page leaves it as it is, and the
			// scroll listener still will not load because the offset of 10 is already at least the
			// count.
			if(dynamic_page_count > 1){
				
				dynamic_footview.setVisibility(View.VISIBLE);
				
				// The handler has already advanced the offset past this page, so reaching count
				// means nothing is left. flag 0 stops scroll loading and the footer is removed for
				// good.
				if(dynamic_page >= dynamic_max_count){
					flag = 0;
					myproject_dynamic_list.removeFooterView(dynamic_footview);
					dynamic_adapter.notifyDataSetChanged();
					Toast.makeText(MyProjectContent.this, "已经全部加载完毕!", Toast.LENGTH_SHORT).show();
				}
				
			}

			dynamic_adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 项目任务消息
	 * @param string
	 */
	private void task(String string) {
		try {
			JSONObject task = new JSONObject(string);
			task_page_count = task.getInt("page_count");
			task_max_count = task.getInt("count");
			// Unlike the other parsers, the "list" array is read even when count is 0, so a reply
			// without it goes to the catch block and shows a network toast.
			JSONArray taskarr = task.getJSONArray("list");
			
			if(task_max_count != 0){
				for (int i = 0; i < taskarr.length(); i++) {
					JSONObject task_content = taskarr.optJSONObject(i);
					HashMap<String, String> hashMap = new HashMap<String, String>();
					
					hashMap.put("QT_TITLE", task_content.getString("QT_TITLE"));
					hashMap.put("QT_STATUS_STR", task_content.getString("QT_STATUS_STR"));
					hashMap.put("QT_NAME1", task_content.getString("QT_NAME1"));
					// Start and end times are joined with "--" into the single QT_TIME cell.
					hashMap.put("QT_TIME", task_content.getString("QT_START_TIME") + "--" + task_content.getString("QT_END_TIME"));
					hashMap.put("QT_DESCRIPTION", task_content.getString("QT_DESCRIPTION"));
					hashMap.put("QT_SCHEDULE_COUNT", task_content.getString("QT_SCHEDULE_COUNT"));
					hashMap.put("QT_USER_COUNT", task_content.getString("QT_USER_COUNT"));
		
					task_arraylist.add(hashMap);
				}
				// The footer and end-of-list checks only run when the project has tasks; with
				// count 0 only the "no tasks" toast is shown.
				if(task_page_count > 1){
					task_footview.setVisibility(View.VISIBLE);
					
					if(task_page >= task_max_count){
						flag = 0;
						myproject_task_list.removeFooterView(task_footview);
						task_adapter.notifyDataSetChanged(); 
						Toast.makeText(MyProjectContent.this, "已经全部加载完毕!", Toast.LENGTH_SHORT).show();
					}
					
				}
				task_adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(MyProjectContent.this, "此项目没有任务!", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(MyProjectContent.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 项目进展消息
	 * @param string
	 */
	private void evolve(String string) {
		try {
			JSONObject evolve = new JSONObject(string); 
			// Same paging rule as dongtai(): the handler has already moved evolve_page on by 10,
			// so evolve_page >= count ends paging.
			evolve_page_count = evolve.getInt("page_count");
			evolve_max_count = evolve.getInt("count");
			
			// An empty progress list shows no toast, unlike the dynamic and task lists.
			if(evolve_max_count != 0){
				JSONArray evolvearr = evolve.getJSONArray("list");
				
				for (int i = 0; i < evolvearr.length(); i++) {
					JSONObject evolve_content = evolvearr.optJSONObject(i);
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("QT_NAME", evolve_content.getString("QT_NAME"));
					hashMap.put("QT_PUBLISH_TIME", evolve_content.getString("QT_PUBLISH_TIME"));
					hashMap.put("QT_CONTENT", evolve_content.getString("QT_CONTENT"));
					evolve_arraylist.add(hashMap);
				}
			}

			if(evolve_page_count > 1){
				evolve_footview.setVisibility(View.VISIBLE);
				
				if(evolve_page >= evolve_max_count){
					flag = 0;
					myproject_evolve_list.removeFooterView(evolve_footview);
					evolve_adapter.notifyDataSetChanged();
					Toast.makeText(MyProjectContent.this, "已经全部加载完毕!", Toast.LENGTH_SHORT).show();
				}
				
			}

			evolve_adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The submit button gets its listener only here, so publishing progress works only after
		// the progress tab's first page has arrived. Each later page sets the listener again,
		// replacing the previous one.
		submit_project_evolve_content.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The raw text is saved before trimming. The whitespace check below only decides
				// whether to send, so leading and trailing spaces are sent as typed.
				schedule_content = edit_project_evolve_content.getText().toString();
				if("".equals(edit_project_evolve_content.getText().toString().trim())){
					Toast.makeText(MyProjectContent.this, "请填写进展内容!", Toast.LENGTH_SHORT).show();
				}else{
					myproject_progressbar.setVisibility(View.VISIBLE);
					// The current colours are saved so every result case can restore them after
					// the grey "publishing" look.
					evolve_text_color = edit_project_evolve_content.getTextColors();
					edit_project_evolve_content.setTextColor(Color.GRAY);
					edit_project_evolve_content.setText("正在发布中...");
					edit_project_evolve_content.setEnabled(false);
					submit_project_evolve_content.setEnabled(false);
					submit_project_evolve_content.setBackgroundColor(Color.GRAY);
					// Paging pauses while publishing so no page reply can change the offsets that
					// ADD_SUCCESS adjusts.
					flag = 0;
					new AddSchedule().start();
				}

			}
		});
	}
	
	//连接服务器获得头部信息
	private class GetHead extends Thread{
		/**
		 * The Message is built when the thread object is created and is sent once. A Thread can
		 * only be started once, so each header load uses a new GetHead.
		 */
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			try {
				// An exception leaves string null, which the check below reports as ERROR, the
				// same as an empty reply.
				string = new Query((imApp)getApplication()).myprojectcontent(MyProjectContent.this, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = PROJECT_CONTENT;
			}
			message.obj = string;
			handler.sendMessage(message);
		}
	}
	
	//连接服务器获得动态消息
	private class GetDynamic extends Thread{
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			try {
				// The page size is fixed at "10", matching the step the handler adds to the
				// offset. dynamic_page is read when the thread runs, not when it was created.
				string = new Query((imApp)getApplication()).sdtpro(MyProjectContent.this, id, "10", "" + dynamic_page, "dongtai");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = DYNAMIC;
			}
			message.obj = string;
			handler.sendMessage(message);
		}
	}
	
	//连接服务器获得进展消息
	private class GetEvolve extends Thread{
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			try {
				// Same request as GetDynamic with type "schedule", using the progress offset.
				string = new Query((imApp)getApplication()).sdtpro(MyProjectContent.this, id, "10", "" + evolve_page, "schedule");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = EVOLVE;
			}
			message.obj = string;
			handler.sendMessage(message);
		}
	}
	
	//连接服务器获得任务消息
	private class GetTask extends Thread{
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			try {
				// Same request with type "task", using the task offset.
				string = new Query((imApp)getApplication()).sdtpro(MyProjectContent.this, id, "10", "" + task_page, "task");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = TASK;
			}
			message.obj = string;
			handler.sendMessage(message);
		}
	}
	
	//详细信息按钮点击事件监听
	private class StateOnClick implements OnClickListener{
		/**
		 * Action code given at construction: 0 back, 1 accept, 2 transfer, 3 delay, 4 complete, 5
		 * end, 6 restart, 7 members, 8 toggle menu, 9 story wall, 10 add task.
		 */
		int i;
		/**
		 * Set just before show(), so the yes and no listeners created earlier in the same case
		 * find it filled in by the time a button can be pressed.
		 */
		Dialog checkDialog;
		
		public StateOnClick(int i){
			this.i = i;
		}
		@Override
		public void onClick(View v) {
			View checkView;
			TextView contentText;
			Button yesButton,noButton;
			
			switch(i){
			case 0:
				finish();
				break;
				
			case 1:
				//接受
				checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
				
				contentText = (TextView) checkView.findViewById(R.id.project_task_exit_content);
				contentText.setText("确定要接受该项目吗?");
				
				yesButton = (Button) checkView.findViewById(R.id.project_task_exit_yes);
				yesButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The panel is cleared first so the refetched header redraws the action
						// buttons from nothing.
						getstatejindu();
						new Accept().start();
						checkDialog.cancel();
					}
				});
				
				noButton = (Button) checkView.findViewById(R.id.project_task_exit_no);
				noButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checkDialog.cancel();
					}
				});

				checkDialog = new CustomDialog(MyProjectContent.this,checkView);
				checkDialog.show();
				break;
				
			case 2:
				//转交
				Intent intent = new Intent(MyProjectContent.this, PersonSelActivity.class);
				// The picked person comes back through onActivityResult, which starts the
				// transfer.
				startActivityForResult(intent, 1001);
				
				break;
				
			case 3:
				//延时
				new ChooseDate().showDateTimePicker(MyProjectContent.this, new DateInterface() {
					
					@Override
					public void getDate(String input) {
						// The picker result is stored before the thread starts because DelayTime
						// reads the field rather than taking a parameter.
						endtime = input;
						getstatejindu();
						new DelayTime().start();
					}
				});
				break;
				
			case 4:
				//完成
				checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
				
				contentText = (TextView) checkView.findViewById(R.id.project_task_exit_content);
				contentText.setText("确定要完成该项目吗?");
				
				yesButton = (Button) checkView.findViewById(R.id.project_task_exit_yes);
				yesButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						getstatejindu();
						new Complete().start();
						checkDialog.cancel();
					}
				});
				
				noButton = (Button) checkView.findViewById(R.id.project_task_exit_no);
				noButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checkDialog.cancel();
					}
				});

				checkDialog = new CustomDialog(MyProjectContent.this,checkView);
				checkDialog.show();
				break;
				
			case 5:
				//结束
				checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
				
				contentText = (TextView) checkView.findViewById(R.id.project_task_exit_content);
				contentText.setText("确定要结束该项目吗?");
				
				yesButton = (Button) checkView.findViewById(R.id.project_task_exit_yes);
				yesButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						getstatejindu();
						new End().start();
						checkDialog.cancel();
					}
				});
				
				noButton = (Button) checkView.findViewById(R.id.project_task_exit_no);
				noButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checkDialog.cancel();
					}
				});

				checkDialog = new CustomDialog(MyProjectContent.this,checkView);
				checkDialog.show();
				break;
				
			case 6:
				//重启
				checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
				
				contentText = (TextView) checkView.findViewById(R.id.project_task_exit_content);
				contentText.setText("确定要重启该项目吗?");
				
				yesButton = (Button) checkView.findViewById(R.id.project_task_exit_yes);
				yesButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						getstatejindu();
						new Reset().start();
						checkDialog.cancel();
					}
				});
				
				noButton = (Button) checkView.findViewById(R.id.project_task_exit_no);
				noButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checkDialog.cancel();
					}
				});

				checkDialog = new CustomDialog(MyProjectContent.this,checkView);
				checkDialog.show();
				break;
				
			case 7:
				//项目成员
				Intent user = new Intent(MyProjectContent.this, MyProjectUser.class);
				user.putExtra("pid", id);
				startActivity(user);
				break;
				
			case 8:
				//更多
				if(myproject_content_more_pop.isShowing()){
					myproject_content_more_pop.dismiss();
				}else{
					myproject_content_more_pop.showAsDropDown(myproject_content_more);
				}
				break;
			
			case 9:
				//故事墙
				if(myproject_content_more_pop.isShowing()){
					myproject_content_more_pop.dismiss();
				}
				
				Intent story = new Intent(MyProjectContent.this, StoryWall.class);
				story.putExtra("id", id);
				startActivity(story);
				break;
				
			case 10:
				//添加任务
				if(myproject_content_more_pop.isShowing()){
					myproject_content_more_pop.dismiss();
				}
				
				Intent task = new Intent(MyProjectContent.this, SubmitTask.class);
				task.putExtra("id", id);
				startActivity(task);
				break;
			}
			
		}
		
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	
		// This runs when the person picker returns result code 1001, whatever the request code.
		// data must carry "userid" and "name" extras; the name is only logged.
		if(resultCode == 1001) {
			Bundle bunde = data.getExtras();
			Log.d("id:" + bunde.getString("userid"), bunde.getString("name"));
			zjrid = bunde.getString("userid");
			// As with the other actions, the panel is cleared before the transfer request and
			// redrawn from the refetched header.
			getstatejindu();
			new Referred().start();
		}
	}
	
	/**
	 * Loads the next page of the list chosen by flag when the scroll view reaches its bottom.
	 * After starting a request it sets flag to 0 and page_loading to true, so further scroll
	 * events do nothing until the handler answers.
	 */
	private class scrollviewlistener implements ScrollViewListener{

		@Override
		public void onScrollChanged(MyScrollView scrollView, int l, int t, int oldl,
				int oldt) {
			//滑到底部时加载当前列表的下一页
			if(flag == 1){
				// Bottom is reached when content height equals the scroll offset plus viewport
				// height. For example, 2000 = 1400 + 600. This list needs the exact bottom, while
				// the other two also accept going past it.
				if(myproject_content_scroll_layout.getMeasuredHeight() == myproject_content_scroll.getScrollY() + myproject_content_scroll.getHeight()){
					// More items exist while the next offset is below the server's count. With
					// count 23 and offset 20 one more page is fetched; at 30 none is.
					if(dynamic_page < dynamic_max_count){
						dynamic_footview.setVisibility(View.VISIBLE);
						new GetDynamic().start();
						// The request must not run twice, so paging is paused here until the
						// DYNAMIC or ERROR case resumes it.
						flag = 0;
						page_loading = true;
					}
				}
			}else if(flag == 2){
				if(myproject_content_scroll_layout.getMeasuredHeight() <= myproject_content_scroll.getScrollY() + myproject_content_scroll.getHeight()){
					if(evolve_page < evolve_max_count){
						evolve_footview.setVisibility(View.VISIBLE);
						new GetEvolve().start();
						flag = 0;
						page_loading = true;
					}
				}
			}else if(flag == 3){
				if(myproject_content_scroll_layout.getMeasuredHeight() <= myproject_content_scroll.getScrollY() + myproject_content_scroll.getHeight()){
					if(task_page < task_max_count){
						task_footview.setVisibility(View.VISIBLE);
						new GetTask().start();
						flag = 0;
						page_loading = true;
					}
				}
			}
		}
	}
	
	/**
	 * Sends the accept request. Unlike the list loaders, the Query call is not wrapped in try, and
	 * message.obj is set only on a non-null reply.
	 */
	private class Accept extends Thread{
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			// The reply goes to returnstate() through ACCEPT_SUCCESS, which checks reqResult; a
			// null reply shows the network error instead.
			string = new Query((imApp)getApplication()).proaccept(MyProjectContent.this, id);
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = ACCEPT_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}
	
	private class Complete extends Thread{
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			string = new Query((imApp)getApplication()).procomplete(MyProjectContent.this, id);
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = COMPLETE_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}
	
	private class DelayTime extends Thread{
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			string = new Query((imApp)getApplication()).prodelayTime(MyProjectContent.this, id, endtime);
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = DELAYTIME_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}
	
	private class End extends Thread{
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			string = new Query((imApp)getApplication()).proend(MyProjectContent.this, id);
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = END_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}
	
	private class Reset extends Thread{
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			string = new Query((imApp)getApplication()).proreset(MyProjectContent.this, id);
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = RESET_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}
	
	//转交
	private class Referred extends Thread{
		/**
		 * Transfers the project to zjrid, the user picked in onActivityResult.
		 */
		Message message = new Message();
		String string;
		
		@Override
		public void run() {
			string = new Query((imApp)getApplication()).proreferred(MyProjectContent.this, id, zjrid);
			if(string == null){
				message.what = ERROR;
			}else{
				message.what = REFERERD_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Publishes the progress text in schedule_content. A null reply and a thrown exception both
	 * end as ADD_FAIL, so the input box is always re-enabled.
	 */
	private class AddSchedule extends Thread {
		private String string;
		Message message = new Message();
		
		@Override
		public void run() {
			
			// The request body has two keys: the saved text and the project id.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("scheduleContent", schedule_content);
			map.put("projectId", id);
			
			try {
				string = new Query((imApp)getApplication()).addprojectschedule(MyProjectContent.this, map);
				if (string == null) {
					message.what = ADD_FAIL;
				} else {
					message.obj = string;
					message.what = ADD_SUCCESS;
				}
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				message.what = ADD_FAIL;
				handler.sendMessage(message);
			}
			
		}
	}
	
}
