/*
 * Shows one task's detail page and lets the user act on it. The task id from the launching intent
 * is sent with every request; each request runs on a worker thread built around a Query call and
 * posts its raw JSON reply, or ERROR on null, to the handler on the main thread, which parses it
 * and updates views. On start, the header (title, members, states and action buttons) and the
 * first page of dynamics are loaded together; the progress list loads on its first tab open. More
 * pages load as the outer scroll view reaches bottom, gated by the shared flag and page_loading
 * fields. State actions hide the state area, call the server, then reload the header on success.
 */
package com.qt.qtmc.myattention;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 我的任务详情页面
 */
@SuppressLint("HandlerLeak")
public class MyTaskContent extends Activity {

	/**
	 * Task id from the intent extra "id"; every Query call below sends it, so it must be set
	 * before any thread starts.
	 */
	private String id;
	private Button mytask_return;
	private TextView taskname;
	private TextView taskcontent;
	private TextView taskinitiator;
	private TextView taskcycle;
	private TextView mytask_dongtai;
	private TextView mytask_usercount;
	private LinearLayout mytask_user;
	private ImageView task_yuyin;
	private AnimationDrawable draw;
	private LinearLayout mytask_content_scroll_layout;
	private MyScrollView mytask_content_scroll;

	private LinearLayout task_state_jindu;
	private LinearLayout task_state_jindu_loading;
	private TextView taskstate_null;
	private TextView taskstate_referred;
	private TextView taskstate_accept;
	private TextView taskstate_delaytime;
	private TextView taskstate_end;
	private TextView taskstate_complete;
	private TextView taskstate_reset;
	private TextView taskstate0;
	private TextView taskstate1;
	private TextView taskstate2;
	private TextView taskstate3;
	private TextView taskstate4;
	private TextView taskstate5;
	private TextView taskstate6;
	private TextView taskstate7;
	private TextView taskstate8;
	private TextView taskstate9;

	// 系统消息
	SharedPreferences sp;
	/**
	 * Both editor fields come from the same "user" preferences file; onCreate writes the unread
	 * count through its own local editor.
	 */
	SharedPreferences.Editor editor;

	private String schedule_content;// 工作进展内容
	private int dynamic_max_count;// 当前任务下动态总条数
	private int evolve_max_count;// 当前任务下工作进展总条数
	private int dynamic_page_count;// 当前任务下动态总页数
	private int evolve_page_count;// 当前任务下工作进展总页数
	/**
	 * Both page fields hold a row offset, not a page number: each loaded page adds 10, and each
	 * published progress adds 1, and the value is sent as-is to sdttask.
	 */
	private int dynamic_page = 0;// 当前动态页码
	private int evolve_page = 0;// 当前工作进展页码
	/**
	 * A value of 0 stops the scroll listener from starting any request; it is set while a page or
	 * a publish is in flight and once a list has fully loaded.
	 */
	private int flag = 1;// 状态标志，1为动态，2为工作进展
	private boolean page_loading = false;// 是否有滚动触发的分页请求未返回
	private ColorStateList evolve_text_color;// 发布前输入框的文字颜色
	private MediaPlayer mediaPlayer;
	/**
	 * Voice file path from the first entry of QT_UPFILE in the header reply; the voice button only
	 * becomes visible once it is set.
	 */
	private String amr_url;
	// 动态
	private int dongtaicount;
	private ArrayList<HashMap<String, String>> dynamic_arraylist;
	private SimpleAdapter dynamic_adapter;
	private MyListView mytask_dynamic_list;
	// 添加工作进展
	private Button submit_task_evolve_content;
	private EditText edit_task_evolve_content;
	private LinearLayout mytaskcontent_layout;
	private LinearLayout mytask_dynamic;
	private LinearLayout mytask_evolve;
	private ProgressBar mytask_progressbar;
	private Button mytask_dynamic_button;
	private Button mytask_evolve_button;
	private View dynamic_footview;
	/**
	 * Set before the request starts, so later taps never reload the list, even if that first load
	 * failed.
	 */
	private boolean evolve_first = false;// 是否第一次点击工作进展
	private ProgressBar mytask_evolve_bar;
	private TextView mytask_evolve_loading;
	// 工作进展
	private SimpleAdapter evolve_adapter;
	private ArrayList<HashMap<String, String>> evolve_arraylist;
	private MyListView mytask_evolve_list;
	private View evolve_footview;

	/**
	 * Message codes the worker threads send to the handler; each *_SUCCESS code only means the
	 * server answered, and the JSON decides the outcome.
	 */
	private static final int LOADING_HEAD = 0;
	private static final int DYNAMIC = 3;
	private static final int EVOLVE = 4;
	private static final int TASK_CONTENT = 5;
	private static final int ADD_SUCCESS = 6;
	private static final int ADD_FAIL = 7;
	private static final int ACCEPT_SUCCESS = 8;
	private static final int REFERERD_SUCCESS = 9;
	private static final int DELAYTIME_SUCCESS = 10;
	private static final int COMPLETE_SUCCESS = 11;
	private static final int END_SUCCESS = 12;
	private static final int RESET_SUCCESS = 13;
	
	/**
	 * Every worker thread sends ERROR when its Query call returns null, so the handler cannot tell
	 * which request failed and resets all loading views.
	 */
	private static final int ERROR = -1;
	private WaitDialog waitDialog;
	/**
	 * Chosen delay time, written by the date picker callback just before DelayTime starts and
	 * reads it.
	 */
	private String endtime;
	/**
	 * User id of the person to hand the task to, written in onActivityResult before Referred
	 * starts and reads it.
	 */
	private String zjrid;

	/**
	 * Created on the main thread when the activity is built, so every message from the worker
	 * threads is handled on the UI thread where views may be touched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted from onCreate and dismissed by TASK_CONTENT or ERROR, so the wait dialog
			// spans only the first header load.
			case LOADING_HEAD:
				waitDialog = new WaitDialog(MyTaskContent.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case TASK_CONTENT:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject json = null;
					String jsonpath = (String) msg.obj;
					json = new JSONObject(jsonpath);
					int errCode = json.getInt("reqResult");
					// A reqResult of 1 means success; any other value shows the server's
					// errorReason text instead.
					if (errCode == 1) {
						head((String) msg.obj);
						task_state_jindu_loading.setVisibility(View.GONE);
						task_state_jindu.setVisibility(View.VISIBLE);
					} else {
						String result = json.getString("errorReason");
						Toast.makeText(MyTaskContent.this, result,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MyTaskContent.this, "服务器返回错误!",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:
				task_state_jindu_loading.setVisibility(View.GONE);
				task_state_jindu.setVisibility(View.VISIBLE);
				mytask_evolve_loading.setVisibility(View.GONE);
				mytask_evolve_bar.setVisibility(View.GONE);
				// A failed scroll page put flag at 0; it is restored from the visible tab so
				// scrolling can retry, e.g. a visible progress tab gives 2.
				if (page_loading) {
					page_loading = false;
					flag = mytask_evolve.getVisibility() == View.VISIBLE ? 2 : 1;
				}
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(MyTaskContent.this, "网络异常，请检查网络!",
						Toast.LENGTH_SHORT).show();
				break;
			case DYNAMIC:
				flag = 1;
				page_loading = false;
				// The offset is raised before dongtai parses the reply, so its "all loaded" test
				// compares against the offset after this page.
				dynamic_page = dynamic_page + 10;
				dongtai((String) msg.obj);// 解析json
				break;
			case EVOLVE:
				flag = 2;
				page_loading = false;
				evolve_page = evolve_page + 10;
				mytask_evolve_loading.setVisibility(View.GONE);
				mytask_evolve_bar.setVisibility(View.GONE);
				evolve((String) msg.obj);
				break;
			case ADD_SUCCESS:
				flag = 2;
				mytask_progressbar.setVisibility(View.GONE);
				try {
					JSONObject json = null;
					String jsonpath = (String) msg.obj;
					json = new JSONObject(jsonpath);
					int errCode = json.getInt("reqResult");
					if (errCode == 1) {
						JSONObject jsonobject = json.optJSONObject("result");
						Toast.makeText(MyTaskContent.this, "发布进展成功!",
								Toast.LENGTH_SHORT).show();
						// The new row is inserted at the top of both lists locally, so both
						// offsets move by one to keep the next page request in step with the rows
						// already shown.
						evolve_page = evolve_page + 1;
						dynamic_page = dynamic_page + 1;
						dongtaicount = dongtaicount + 1;
						mytask_dongtai.setText("" + dongtaicount);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("QT_NAME", jsonobject.getString("QT_NAME"));
						map.put("QT_CONTENT",
								jsonobject.getString("QT_CONTENT"));
						map.put("QT_PUBLISH_TIME",
								jsonobject.getString("QT_PUBLISH_TIME"));
						evolve_arraylist.add(0, map);
						dynamic_arraylist.add(0, map);
						// The input was grey and disabled while publishing; its saved colour and
						// enabled state are restored and the text cleared.
						edit_task_evolve_content.setTextColor(evolve_text_color);
						edit_task_evolve_content.setEnabled(true);
						submit_task_evolve_content.setEnabled(true);
						submit_task_evolve_content
								.setBackgroundResource(R.drawable.login_bg);
						edit_task_evolve_content.setText("");
						evolve_adapter.notifyDataSetChanged();
						dynamic_adapter.notifyDataSetChanged();
					} else if (errCode == 0 && "nouser".equals(json
							.getString("result"))) {
						Toast.makeText(MyTaskContent.this,
								"对不起，只有任务成员才能发布进展!", Toast.LENGTH_SHORT)
								.show();
						edit_task_evolve_content.setTextColor(evolve_text_color);
						edit_task_evolve_content.setEnabled(true);
						submit_task_evolve_content.setEnabled(true);
						submit_task_evolve_content
								.setBackgroundResource(R.drawable.login_bg);
						edit_task_evolve_content.setText("");
						evolve_adapter.notifyDataSetChanged();
					} else {
						edit_task_evolve_content.setTextColor(evolve_text_color);
						edit_task_evolve_content.setText(schedule_content);
						edit_task_evolve_content.setEnabled(true);
						submit_task_evolve_content.setEnabled(true);
						submit_task_evolve_content
								.setBackgroundResource(R.drawable.login_bg);
						String result = json.getString("errorReason");
						Toast.makeText(MyTaskContent.this, result,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MyTaskContent.this, "服务器返回错误!",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			// Sent when addtaskschedule returns null or throws; the input is restored with the
			// typed text as in the failure branch above.
			case ADD_FAIL:
				flag = 2;
				mytask_progressbar.setVisibility(View.GONE);
				Toast.makeText(MyTaskContent.this, "网络异常，请检查网络!",
						Toast.LENGTH_SHORT).show();
				edit_task_evolve_content.setTextColor(evolve_text_color);
				edit_task_evolve_content.setText(schedule_content);
				edit_task_evolve_content.setEnabled(true);
				submit_task_evolve_content.setEnabled(true);
				submit_task_evolve_content
						.setBackgroundResource(R.drawable.login_bg);
				break;
			// All six task actions share returnstate, differing only in the success toast.
			case ACCEPT_SUCCESS:
				returnstate((String) msg.obj, "成功接受该任务");
				break;
			case REFERERD_SUCCESS:
				returnstate((String) msg.obj, "成功转交该任务");
				break;
			case DELAYTIME_SUCCESS:
				returnstate((String) msg.obj, "成功延时该任务");
				break;
			case COMPLETE_SUCCESS:
				returnstate((String) msg.obj, "成功完成该任务");
				break;
			case END_SUCCESS:
				returnstate((String) msg.obj, "成功结束该任务");
				break;
			case RESET_SUCCESS:
				returnstate((String) msg.obj, "成功重启该任务");
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytask_content);
		id = getIntent().getStringExtra("id");
		init();
		mytaskcontent_layout.setVisibility(View.GONE);
		// Sent through the handler like the other codes, so the wait dialog opens from the message
		// queue after onCreate returns.
		Message message = new Message();// 显示加载对话框
		message.what = LOADING_HEAD;
		handler.sendMessage(message);
		// 删除系统通知中导航栏上关于任务消息的个数
		sp = getSharedPreferences("user", MODE_PRIVATE);
		editor = sp.edit();
		SharedPreferences.Editor editor = sp.edit();
		System.out.println(sp.getInt("UnReadTaskCount", 0));
		// The stored unread task count drops by one for this opened task but never below 0, e.g. 3
		// becomes 2 and 0 stays 0.
		int count = sp.getInt("UnReadTaskCount", 0) - 1;
		if (count > -1) {
			editor.putInt("UnReadTaskCount", count);
		} else {
			editor.putInt("UnReadTaskCount", 0);
		}
		editor.commit();
		// Tells other parts of the app listening for "com.qt.sysmessage" that the unread counts
		// changed.
		Intent intent = new Intent("com.qt.sysmessage");
		intent.putExtra("msg", "1");
		sendBroadcast(intent);
		// Both threads run at once with no fixed order, so the header and the first dynamics page
		// can arrive in either order.
		new GetHead().start();// 请求头部信息，获取到的信息分别为动态、成员、状态、进度信息
		new GetDynamic().start();// 请求动态信息，默认第一页
		mytask_dynamic_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mytask_evolve.setVisibility(View.GONE);
				mytask_dynamic.setVisibility(View.VISIBLE);
				// While a scroll page is loading, flag stays 0 so a tab switch cannot start a
				// second request; the reply handler sets flag afterwards.
				if (!page_loading) {
					flag = 1;
				}
			}
		});
		mytask_evolve_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mytask_dynamic.setVisibility(View.GONE);
				mytask_evolve.setVisibility(View.VISIBLE);
				if (!page_loading) {
					flag = 2;
				}
				// The progress list is fetched only on the first tab open; later pages come from
				// scrolling.
				if (evolve_first == false) {
					evolve_first = true;
					mytask_evolve_loading.setVisibility(View.VISIBLE);
					mytask_evolve_bar.setVisibility(View.VISIBLE);
					new GetEvolve().start();
				}
			}
		});
	}

	/*
	 * 显示修改任务状态或是结束任务、重启任务
	 */
	private void returnstate(String msg, String sure) {
		// Parses the reply to a task action; the caller has already hidden the state area with
		// getstatejindu.
		JSONObject json = null;
		String jsonpath = (String) msg;
		try {
			json = new JSONObject(jsonpath);
			int errCode = json.getInt("reqResult");
			// Success needs reqResult 1 and a true "result"; a missing "result" key throws and
			// lands in the catch.
			if (errCode == 1
					&& json.getBoolean("result")) {
				// A fresh header reply redraws the states and action buttons, and its handler
				// shows the state area again.
				new GetHead().start();
				Toast.makeText(MyTaskContent.this, sure, Toast.LENGTH_SHORT)
						.show();
			} else {
				// On failure the state area is shown again without a reload, so the views hidden
				// by getstatejindu stay hidden.
				task_state_jindu_loading.setVisibility(View.GONE);
				task_state_jindu.setVisibility(View.VISIBLE);
				Toast.makeText(MyTaskContent.this, "操作失败!",
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(MyTaskContent.this, "服务器返回错误!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Binds all views, attaches the click and scroll listeners, and wires both lists to their
	 * adapters over empty row lists that the parsers later fill; onCreate calls it before any
	 * request starts.
	 */
	private void init() {
		mytask_return = (Button) findViewById(R.id.mytask_return);// 返回
		taskname = (TextView) findViewById(R.id.taskname2);// 名称
		taskcontent = (TextView) findViewById(R.id.taskcontent2);// 内容
		taskinitiator = (TextView) findViewById(R.id.taskinitiator2);// 发起人
		taskcycle = (TextView) findViewById(R.id.taskcycle2);// 期限
		taskstate0 = (TextView) findViewById(R.id.taskstate0);// 未接受
		taskstate1 = (TextView) findViewById(R.id.taskstate1);// 已接受
		taskstate2 = (TextView) findViewById(R.id.taskstate2);// 已转交
		taskstate3 = (TextView) findViewById(R.id.taskstate3);// 已延时
		taskstate4 = (TextView) findViewById(R.id.taskstate4);// 已完成
		taskstate5 = (TextView) findViewById(R.id.taskstate5);// 已结束
		taskstate6 = (TextView) findViewById(R.id.taskstate6);// 已重启
		taskstate7 = (TextView) findViewById(R.id.taskstate7);
		taskstate8 = (TextView) findViewById(R.id.taskstate8);
		taskstate9 = (TextView) findViewById(R.id.taskstate9);
		mytask_dongtai = (TextView) findViewById(R.id.mytask_dongtai2);// 动态数量
		mytask_usercount = (TextView) findViewById(R.id.mytask_usercount2);// 成员
		mytask_user = (LinearLayout) findViewById(R.id.mytask_user);// 成员布局
		task_yuyin = (ImageView) findViewById(R.id.task_yuyin);// 语音
		mytask_content_scroll_layout = (LinearLayout) findViewById(R.id.mytask_content_scroll_layout);// 任务详情页总布局
		mytask_content_scroll = (MyScrollView) findViewById(R.id.mytask_content_scroll);// 任务详情页scrollview总控件
		// Both lists sit inside this one scroll view, so paging for either list is driven by its
		// scroll position.
		mytask_content_scroll
				.setScrollListener(new MyTaskContent.scrollviewlistener());// 添加监听

		task_state_jindu = (LinearLayout) findViewById(R.id.task_state_jindu);// 任务进展
		task_state_jindu_loading = (LinearLayout) findViewById(R.id.task_state_jindu_loading);// 任务进展加载条
		taskstate_null = (TextView) findViewById(R.id.taskstate_null);
		taskstate_referred = (TextView) findViewById(R.id.taskstate_referred);// 转交
		taskstate_accept = (TextView) findViewById(R.id.taskstate_accept);// 接受
		taskstate_delaytime = (TextView) findViewById(R.id.taskstate_delaytime);// 延时
		taskstate_end = (TextView) findViewById(R.id.taskstate_end);// 结束
		taskstate_complete = (TextView) findViewById(R.id.taskstate_complete);// 完成
		taskstate_reset = (TextView) findViewById(R.id.taskstate_reset);// 重启
		mytask_evolve_bar = (ProgressBar) findViewById(R.id.mytask_evolve_bar);
		mytask_evolve_loading = (TextView) findViewById(R.id.mytask_evolve_loading);
		// 添加加载更多提示布局
		dynamic_footview = getLayoutInflater().inflate(
				R.layout.myattention_more_date, null);
		// Each list gets a "load more" footer, removed once the offset reaches the total row
		// count.
		evolve_footview = getLayoutInflater().inflate(
				R.layout.mytask_more_date, null);

		/*
		 * 控件的点击监听事件
		 */
		mytask_return.setOnClickListener(new StateOnClick(0));
		// Each number picks a branch in StateOnClick, e.g. 1 asks to accept the task.
		taskstate_accept.setOnClickListener(new StateOnClick(1));
		taskstate_referred.setOnClickListener(new StateOnClick(2));
		taskstate_delaytime.setOnClickListener(new StateOnClick(3));
		taskstate_complete.setOnClickListener(new StateOnClick(4));
		taskstate_end.setOnClickListener(new StateOnClick(5));
		taskstate_reset.setOnClickListener(new StateOnClick(6));
		mytask_user.setOnClickListener(new StateOnClick(7));
		task_yuyin.setOnClickListener(new StateOnClick(8));

		mytaskcontent_layout = (LinearLayout) findViewById(R.id.mytaskcontent_layout);// 后三部分切换总布局
		mytask_dynamic = (LinearLayout) findViewById(R.id.mytask_dynamic);// 动态
		mytask_evolve = (LinearLayout) findViewById(R.id.mytask_evolve);// 工作进展
		mytask_progressbar = (ProgressBar) findViewById(R.id.mytask_progressbar);
		mytask_dynamic_button = (Button) findViewById(R.id.mytask_dynamic_button);
		mytask_evolve_button = (Button) findViewById(R.id.mytask_evolve_button);
		// 动态
		edit_task_evolve_content = (EditText) findViewById(R.id.edit_task_evolve_content);// 添加工作进展内容
		submit_task_evolve_content = (Button) findViewById(R.id.submit_task_evolve_content);// 发布按钮
		mytask_dynamic_list = (MyListView) findViewById(R.id.mytask_dynamic_list);// 动态列表
		dynamic_arraylist = new ArrayList<HashMap<String, String>>();
		dynamic_adapter = new SimpleAdapter(this, dynamic_arraylist,
				R.layout.dynamic_list_item, new String[] { "QT_NAME",
						"QT_CONTENT", "QT_PUBLISH_TIME" }, new int[] {
						R.id.dynamic_name, R.id.dynamic_content,
						R.id.dynamic_time });
		// The footer is attached before the adapter so it sits below the rows.
		mytask_dynamic_list.addFooterView(dynamic_footview);
		mytask_dynamic_list.setAdapter(dynamic_adapter);
		// 工作进展
		mytask_evolve_list = (MyListView) findViewById(R.id.mytask_evolve_list);// 工作进展列表
		evolve_arraylist = new ArrayList<HashMap<String, String>>();
		evolve_adapter = new SimpleAdapter(this, evolve_arraylist,
				R.layout.evolve_list_item, new String[] { "QT_NAME",
						"QT_CONTENT", "QT_PUBLISH_TIME" }, new int[] {
						R.id.evolve_name, R.id.evolve_content, R.id.evolve_time });
		mytask_evolve_list.addFooterView(evolve_footview);
		mytask_evolve_list.setAdapter(evolve_adapter);
	}

	/*
	 * 设置进度
	 */
	private void setjindu(int id) {
		// Shows the action button for one allowed action code from the header's "jindu" array;
		// codes other than 1 to 6 show nothing.
		switch (id) {
		case 1:
			taskstate_accept.setVisibility(View.VISIBLE);// 接受
			break;
		case 2:
			taskstate_referred.setVisibility(View.VISIBLE);// 转交
			break;
		case 3:
			taskstate_delaytime.setVisibility(View.VISIBLE);// 延时
			break;
		case 4:
			taskstate_complete.setVisibility(View.VISIBLE);// 完成
			break;
		case 5:
			taskstate_end.setVisibility(View.VISIBLE);// 结束
			break;
		case 6:
			taskstate_reset.setVisibility(View.VISIBLE);// 重启
			break;
		}
	}

	/*
	 * 设置状态
	 */
	private void setstate(int id) {
		// Shows the label for one state code from the header's "status" array; codes outside 0 to
		// 9 show nothing.
		switch (id) {
		case 0:// 未接受
			taskstate0.setVisibility(View.VISIBLE);
			break;
		case 1:
			taskstate1.setVisibility(View.VISIBLE);
			break;
		case 2:
			taskstate2.setVisibility(View.VISIBLE);
			break;
		case 3:
			taskstate3.setVisibility(View.VISIBLE);
			break;
		case 4:
			taskstate4.setVisibility(View.VISIBLE);
			break;
		case 5:
			taskstate5.setVisibility(View.VISIBLE);
			break;
		case 6:
			taskstate6.setVisibility(View.VISIBLE);
			break;
		case 7:
			taskstate7.setVisibility(View.VISIBLE);
			break;
		case 8:
			taskstate8.setVisibility(View.VISIBLE);
			break;
		case 9:
			taskstate9.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Hides every state label and action button and shows the loading bar; called before each task
	 * action so head can show only what the new reply lists.
	 */
	private void getstatejindu() {
		taskstate_null.setVisibility(View.GONE);
		taskstate_accept.setVisibility(View.GONE);
		taskstate_referred.setVisibility(View.GONE);
		taskstate_delaytime.setVisibility(View.GONE);
		taskstate_complete.setVisibility(View.GONE);
		taskstate_end.setVisibility(View.GONE);
		taskstate_reset.setVisibility(View.GONE);
		taskstate0.setVisibility(View.GONE);
		taskstate1.setVisibility(View.GONE);
		taskstate2.setVisibility(View.GONE);
		taskstate3.setVisibility(View.GONE);
		taskstate4.setVisibility(View.GONE);
		taskstate5.setVisibility(View.GONE);
		taskstate6.setVisibility(View.GONE);
		taskstate7.setVisibility(View.GONE);
		taskstate8.setVisibility(View.GONE);
		taskstate9.setVisibility(View.GONE);
		task_state_jindu.setVisibility(View.GONE);
		task_state_jindu_loading.setVisibility(View.VISIBLE);
	}

	/*
	 * 解析head为动态、成员、进度、状态信息
	 */
	private void head(String string) {
		// The tab area was hidden in onCreate and appears here once a header reply has succeeded.
		mytaskcontent_layout.setVisibility(View.VISIBLE);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(string);
			JSONObject json = jsonObject.optJSONObject("managerArr");
			JSONArray json_status = json.getJSONArray("status");// 状态数组
			// A JSON null reads back as the text "null" through getString, so a task with no
			// allowed actions shows the empty label instead.
			if (!"null".equals(json.getString("jindu"))) {
				JSONArray json_jindu = json.getJSONArray("jindu");
				for (int i = 0; i < json_jindu.length(); i++) {
					int id = json_jindu.optJSONObject(i).getInt("jindu");// 进度数组
					setjindu(id);
				}
			} else {
				taskstate_null.setVisibility(View.VISIBLE);
			}
			taskname.setText(json.getString("QT_TITLE"));// 名称
			taskcontent.setText(json.getString("QT_DESCRIPTION"));// 内容
			taskinitiator.setText(json.getString("QT_NAME"));// 发起人
			taskcycle.setText(json.getString("zhouqi"));// 期限

			// The dynamic and member counts come from the top-level object, while the task fields
			// come from managerArr.
			mytask_dongtai.setText(jsonObject.getString("dongtaiCount"));// 动态总数
			// 成员总数
			mytask_usercount.setText(jsonObject.getString("userCount"));
			// Only the first attachment's QT_PATH1 is used as the voice source.
			JSONArray jsonArray = json.optJSONArray("QT_UPFILE");
			if (jsonArray != null) {
				amr_url = jsonArray.optJSONObject(0).getString("QT_PATH1");// 语音
				Log.v("amr链接:", amr_url);
				task_yuyin.setVisibility(View.VISIBLE);
			}
			// Every listed state code is shown, so a task can show several state labels at once.
			for (int i = 0; i < json_status.length(); i++) {
				int id = json_status.optJSONObject(i).getInt("statuss");// 状态数组
				setstate(id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 解析动态列表
	 */
	private void dongtai(String string) {
		// Appends one page of dynamics and decides whether more pages remain, using the offset the
		// handler has already raised.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(string);
			dynamic_page_count = jsonObject.getInt("page_count");// 动态列表总页数
			dynamic_max_count = jsonObject.getInt("count");// 动态列表总条数
			dongtaicount = jsonObject.getInt("count");
			// With a count of 0 the list is not read and a toast says the task has no dynamics.
			if(dynamic_max_count != 0){
				JSONArray jsonArray = jsonObject.getJSONArray("list");// 动态列表数组
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject1 = jsonArray.optJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("QT_NAME", jsonObject1.getString("QT_NAME"));
					map.put("QT_PUBLISH_TIME",
							jsonObject1.getString("QT_PUBLISH_TIME"));
					map.put("QT_CONTENT", jsonObject1.getString("QT_CONTENT"));
					dynamic_arraylist.add(map);
				}
			}else{
				Toast.makeText(MyTaskContent.this, "此任务没有动态!", Toast.LENGTH_SHORT).show();
			}
			// A single page never shows the footer; with more pages, e.g. count 25, offsets 10 and
			// 20 keep loading and offset 30 reaches 25, so flag drops to 0 and the footer is
			// removed.
			if (dynamic_page_count > 1) {
				dynamic_footview.setVisibility(View.VISIBLE);
				if (dynamic_page >= dynamic_max_count) {// 已全部加载
					flag = 0;
					mytask_dynamic_list.removeFooterView(dynamic_footview);
					Toast.makeText(MyTaskContent.this, "已经全部加载完毕!",
							Toast.LENGTH_SHORT).show();
				}
			}
			// JSON errors fall into the empty catch and skip this refresh, leaving the list as it
			// was.
			dynamic_adapter.notifyDataSetChanged();
		} catch (JSONException e) {
		}
	}

	/*
	 * 解析工作进展列表
	 */
	private void evolve(String string) {
		// Appends one page of progress rows with the same end-of-list rule as dongtai, then
		// attaches the publish button's listener.
		JSONObject json = null;
		try {
			json = new JSONObject(string);
			evolve_page_count = json.getInt("page_count");// 工作进展列表总页数
			evolve_max_count = json.getInt("count");// 工作进展列表总条数
			JSONArray jsonArray = json.getJSONArray("list");// 工作进展列表数组
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject1 = jsonArray.optJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("QT_NAME", jsonObject1.getString("QT_NAME"));
				map.put("QT_PUBLISH_TIME",
						jsonObject1.getString("QT_PUBLISH_TIME"));
				map.put("QT_CONTENT", jsonObject1.getString("QT_CONTENT"));
				evolve_arraylist.add(map);
			}

			// For example count 12 with two pages: offset 10 keeps paging, offset 20 reaches 12
			// and ends it.
			if (evolve_page_count > 1) {
				evolve_footview.setVisibility(View.VISIBLE);
				if (evolve_page >= evolve_max_count) {// 已全部加载
					flag = 0;
					mytask_evolve_list.removeFooterView(evolve_footview);
					Toast.makeText(MyTaskContent.this, "已经全部加载完毕!",
							Toast.LENGTH_SHORT).show();
				}
			}
			evolve_adapter.notifyDataSetChanged();
		} catch (JSONException e1) {
		}
		// 点击提交按钮
		submit_task_evolve_content.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				schedule_content = edit_task_evolve_content.getText()
						.toString();
				// Text made only of spaces counts as empty; the untrimmed text is what gets sent.
				if ("".equals(edit_task_evolve_content.getText().toString()
						.trim())) {
					Toast.makeText(MyTaskContent.this, "请填写进展内容!",
							Toast.LENGTH_SHORT).show();
				} else {
					mytask_progressbar.setVisibility(View.VISIBLE);
					// The current colours are saved before the grey "sending" look so the handler
					// can restore them.
					evolve_text_color = edit_task_evolve_content.getTextColors();
					edit_task_evolve_content.setTextColor(Color.GRAY);
					edit_task_evolve_content.setText("正在发布中...");
					edit_task_evolve_content.setEnabled(false);
					submit_task_evolve_content.setBackgroundColor(Color.GRAY);
					submit_task_evolve_content.setEnabled(false);
					// Scrolling cannot start a page load during the publish; ADD_SUCCESS or
					// ADD_FAIL sets flag back to 2.
					flag = 0;// 发布时控制正在发布新内容的标志
					new AddSchedule().start();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Frees the voice player if one was built, so playback does not outlive the page.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/* 获取联系人页面传回的参数 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* 处理结果 */
		if (resultCode == 1001) {
			// The person picker returns result code 1001 with the chosen "userid"; other results
			// are ignored.
			Bundle extras = data.getExtras();
			String name = extras.getString("name");
			String id = extras.getString("userid");
			Log.d("id:" + (String) id, name);
			// zjrid must be set before Referred starts, since that thread reads the field when it
			// runs.
			zjrid = id;
			new Referred().start();
			// The state area is hidden while the hand-over request runs; returnstate or ERROR
			// shows it again.
			getstatejindu();
		}
	}

	/*
	 * 线程获取任务头部信息
	 */
	private class GetHead extends Thread {
		/**
		 * Fetches the header and posts it as TASK_CONTENT; an exception leaves string null, which
		 * is reported as ERROR.
		 */
		Message message = new Message();
		String string;

		public void run() {
			try {
				string = new Query((imApp) getApplication()).mytaskcontent(
						MyTaskContent.this, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = TASK_CONTENT;
			}
			message.obj = string;
			handler.sendMessage(message);
		}
	}

	/*
	 * 获取动态列表
	 */
	private class GetDynamic extends Thread {
		Message message = new Message();
		String string;

		public void run() {
			try {
				// The offset is read when the thread runs, so it reflects every page already
				// handled.
				string = new Query((imApp) getApplication()).sdttask(
						MyTaskContent.this, id, "10", "" + dynamic_page, "dongtai");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = DYNAMIC;
			}
			message.obj = string;
			handler.sendMessage(message);
		}
	}

	/*
	 * 获取工作进展列表
	 */
	private class GetEvolve extends Thread {
		Message message = new Message();
		String string;

		public void run() {
			try {
				// Same request as GetDynamic with type "schedule", using the progress offset.
				string = new Query((imApp) getApplication()).sdttask(
						MyTaskContent.this, id, "10", "" + evolve_page,
						"schedule");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = EVOLVE;
			}
			message.obj = string;
			handler.sendMessage(message);
		}
	}

	/*
	 * 线程添加工作进展
	 */
	private class AddSchedule extends Thread {
		Message message = new Message();
		private String string;

		public void run() {
			// Sends the text saved by the publish listener with the task id; a null reply or any
			// exception becomes ADD_FAIL.
			HashMap<String, String> parmar = new HashMap<String, String>();
			parmar.put("Task_content", schedule_content);
			parmar.put("Task_id", id);
			try {
				string = new Query((imApp) getApplication())
						.addtaskschedule(MyTaskContent.this, parmar);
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

	/*
	 * 监听滚动状态
	 */
	private class scrollviewlistener implements ScrollViewListener {
		@Override
		public void onScrollChanged(MyScrollView scrollView, int x, int y,
				int oldx, int oldy) {
			// Only the list whose flag is set can page, and flag 0 blocks both.
			if (flag == 1) {
				// Bottom is reached when content height is at most scroll offset plus view height,
				// e.g. content 2000, scrollY 1200, height 800.
				if (mytask_content_scroll_layout.getMeasuredHeight() <= mytask_content_scroll
						.getScrollY() + mytask_content_scroll.getHeight()) {
					if (dynamic_page < dynamic_max_count) {
						dynamic_footview.setVisibility(View.VISIBLE);
						new GetDynamic().start();
						// flag 0 and page_loading block further scroll events until the reply or
						// ERROR clears them.
						flag = 0;
						page_loading = true;
					}
				}
			} else if (flag == 2) {
				if (mytask_content_scroll_layout.getMeasuredHeight() <= mytask_content_scroll
						.getScrollY() + mytask_content_scroll.getHeight()) {
					if (evolve_page < evolve_max_count) {
						evolve_footview.setVisibility(View.VISIBLE);
						new GetEvolve().start();
						flag = 0;
						page_loading = true;
					}
				}
			}
		}
	}

	/*
	 * 点击事件判断 0：返回 1：接受 2：转交 3：延时 4：完成 5：结束 6：重启 7：成员 8：语音
	 */
	private class StateOnClick implements View.OnClickListener {
		/**
		 * Action code from init, e.g. 5 ends the task.
		 */
		int i;
		/**
		 * Set only by the branches that build a confirm dialog; the no button cancels this field.
		 */
		Dialog checkDialog;

		public StateOnClick(int i) {
			this.i = i;
		}

		/**
		 * Every tap inflates a fresh confirm layout, even for branches that never show it.
		 */
		public void onClick(View v) {
			final View checkView = getLayoutInflater().inflate(
					R.layout.project_task_exit, null);
			TextView content = (TextView) checkView
					.findViewById(R.id.project_task_exit_content);
			Button yesb = (Button) checkView
					.findViewById(R.id.project_task_exit_yes);
			Button nob = (Button) checkView
					.findViewById(R.id.project_task_exit_no);
			nob.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});
			switch (i) {
			// Back closes the page at once, with no dialog.
			case 0:// 返回
				finish();
				break;
			case 1:// 接受
				content.setText("确定要接受该任务吗?");
				yesb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						getstatejindu();// 改变图标状态
						new Accept().start();
						checkDialog.cancel();
					}
				});
				checkDialog = new CustomDialog(MyTaskContent.this, checkView);
				checkDialog.show();
				break;
			case 2:// 转交
				// Hand-over has no confirm dialog; the chosen person returns through
				// onActivityResult.
				Intent intent = new Intent(MyTaskContent.this,
						PersonSelActivity.class);
				startActivityForResult(intent, 1001);
				break;
			case 3:// 延时
				// The delay also skips the confirm dialog; the picker's chosen date starts the
				// request.
				new ChooseDate().showDateTimePicker(MyTaskContent.this,
						new DateInterface() {

							@Override
							public void getDate(String date) {
								endtime = date;
								getstatejindu();
								new DelayTime().start();
							}
						});
				break;
			case 4:// 完成
				content.setText("确定要完成该任务吗?");
				yesb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						getstatejindu();
						new Complete().start();
						checkDialog.cancel();
					}
				});
				checkDialog = new CustomDialog(MyTaskContent.this, checkView);
				checkDialog.show();
				break;
			case 5:// 结束
				content.setText("确定要结束该任务吗?");
				yesb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						getstatejindu();
						new End().start();
						checkDialog.cancel();
					}
				});
				checkDialog = new CustomDialog(MyTaskContent.this, checkView);
				checkDialog.show();
				break;
			case 6:// 重启
				content.setText("确定要重启该任务吗?");
				yesb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						getstatejindu();
						new Reset().start();
						checkDialog.cancel();
					}
				});
				checkDialog = new CustomDialog(MyTaskContent.this, checkView);
				checkDialog.show();
				break;
			case 7:// 项目中的成员
				// Opens the member list for this task by passing the task id as "tid".
				Intent intent2 = new Intent(MyTaskContent.this,MyProjectUser.class);
				intent2.putExtra("tid", id);
				startActivity(intent2);
				break;
			case 8:// 播放声音
				/* 如果存在正在播放的，就停止 */
				if (mediaPlayer != null) {
					// Any earlier player is released, and stopped first if still playing, before a
					// new one is built for the voice URL.
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				// Each tap builds a fresh player for amr_url, so repeated taps restart playback.
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				// The speaker icon is replaced by a looping animation that runs while the voice
				// plays.
				draw = (AnimationDrawable) getResources().getDrawable(R.anim.chatleft_voice);
				draw.setOneShot(false);
				task_yuyin.setBackgroundDrawable(draw);
				try {
					mediaPlayer.setDataSource(amr_url);
				} catch (IllegalArgumentException e) {
					Log.v("错误", "1");
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.v("错误", "2");
					e.printStackTrace();
				} catch (IOException e) {
					Log.v("错误", "3");
					e.printStackTrace();
				}
				try {
					// prepare blocks until the source is ready; errors are only logged and
					// playback is skipped.
					mediaPlayer.prepare();
				} catch (IllegalStateException e) {
					Log.v("错误", "4");
					e.printStackTrace();
				} catch (IOException e) {
					Log.v("错误", "5");
					e.printStackTrace();
				}
				// Starting playback also starts the speaker animation.
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								draw.start();
								mp.seekTo(0);
							}
						});
				// When playback ends the animation stops and the still speaker icon returns.
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								draw.stop();
								task_yuyin
										.setBackgroundResource(R.drawable.sound_b);
							}
						});
				break;
			}
		}
	}

	/**
	 * Sends the accept request and posts the reply as ACCEPT_SUCCESS, or ERROR on null.
	 */
	private class Accept extends Thread {
		Message message = new Message();

		public void run() {
			// No try here, so an exception thrown by this call ends the thread without any
			// message.
			String string = new Query((imApp) getApplication()).accept(
					MyTaskContent.this, id);
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = ACCEPT_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Hands the task to zjrid and posts REFERERD_SUCCESS, or ERROR on null.
	 */
	private class Referred extends Thread {
		Message message = new Message();

		public void run() {
			String string = new Query((imApp) getApplication()).referred(
					MyTaskContent.this, id, zjrid);
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = REFERERD_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Sends endtime as the new deadline and posts DELAYTIME_SUCCESS, or ERROR on null.
	 */
	private class DelayTime extends Thread {
		Message message = new Message();

		public void run() {
			String string = new Query((imApp) getApplication()).delayTime(
					MyTaskContent.this, id, endtime);
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = DELAYTIME_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Marks the task complete and posts COMPLETE_SUCCESS, or ERROR on null.
	 */
	private class Complete extends Thread {
		Message message = new Message();

		public void run() {
			String string = new Query((imApp) getApplication()).complete(
					MyTaskContent.this, id);
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = COMPLETE_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Ends the task and posts END_SUCCESS, or ERROR on null.
	 */
	private class End extends Thread {
		Message message = new Message();

		public void run() {
			String string = new Query((imApp) getApplication()).end(
					MyTaskContent.this, id);
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = END_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Restarts the task and posts RESET_SUCCESS, or ERROR on null.
	 */
	private class Reset extends Thread {
		Message message = new Message();

		public void run() {
			String string = new Query((imApp) getApplication()).reset(
					MyTaskContent.this, id);
			if (string == null) {
				message.what = ERROR;
			} else {
				message.what = RESET_SUCCESS;
				message.obj = string;
			}
			handler.sendMessage(message);
		}
	}
}
