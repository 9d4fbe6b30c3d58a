/*
 * Loads one MBO record by its id on a background thread, fills the edit form with it, checks the
 * user's changes and sends them back, then patches the shared list and monthly weight total held
 * in Index. onCreate posts LOADING and starts GetJson, whose reply reaches the main-thread handler
 * as OK or ERROR; OK runs analyJson to fill and reveal the form. The submit button runs the
 * checks, posts LOADING and starts Submit, whose reply comes back as UPDATE or ERROR. The fields
 * year, month, status and old_weight are set by listeners and analyJson and read later by the
 * checks and by Submit.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：个人MBO编辑页面
 */
@SuppressLint("HandlerLeak")
public class MboEdit extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener {
	/** 请求参数 */
	private static final int MBOEDIT_REQUEST_CODE = 1000;

	/** 请求结果 */
	private static final int LOADING = 0;// 正在加载
	/**
	 * Message codes for handler: LOADING opens the wait dialog, OK carries the detail reply from
	 * GetJson, ERROR means no reply came back; UPDATE below carries the submit reply.
	 */
	private static final int OK = 1;// 请求成功
	private static final int ERROR = 2;// 请求失败

	/** 退出按钮 */
	private Button mbo_edit_return,mbo_edit_return2;
	/** 主页面元素 */
	private LinearLayout mbo_edit_layout;
	/** 选择人员时需要该控件 */
	private ScrollView mbo_edit_scroll;
	/** 年份、月份、位置 */
	private Spinner mbo_edit_year, mbo_edit_month, mbo_edit_location;
	/** 标题、负责人、标准、措施、资源、权重、说明 */
	private EditText mbo_edit_title, mbo_edit_name, mbo_edit_standard,mbo_edit_measure;
	private EditText mbo_edit_resource, mbo_edit_weight, mbo_edit_description;
	/** 任务状态：未完成/已完成 */
	private RadioGroup mbo_edit_rgroup;
	private RadioButton mbo_edit_unfinished,mbo_edit_finished;
	/** 提交按钮 */
	private Button mbo_edit_submit;

	/** 提交结果 */
	private static final int UPDATE = 3;// 修改完毕

	/** MBO记录ID */
	private String id;
	/** waitDialog对话框控件，进入Edit界面时加载效果 */
	private WaitDialog waitDialog;

	/**
	 * Derived from spinner positions in onItemSelected, so they follow whatever the spinners show,
	 * including selections made by analyJson, and are what Submit sends.
	 */
	private int year, month;// 年份、月份
	/**
	 * Set only by the radio group listener; the submit check requires one button to be checked, so
	 * a stale value is not sent.
	 */
	private int status;// 任务状态：未完成/已完成
	/**
	 * The record's weight as loaded, subtracted in the 100% check so its old share is not counted
	 * twice: with Index.weight 90 and old_weight 30, entering 40 gives 40+90-30=100 and passes, 41
	 * gives 101 and is rejected.
	 */
	private int old_weight=0;
	/**
	 * Scroll offsets saved before opening the person picker and restored in onActivityResult.
	 */
	private int x,y;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_edit);
		
		// Record key used by both request threads and to find the matching row in Index.this_al
		// after an update.
		id = getIntent().getStringExtra("id");

		init();

		// The form stays hidden until analyJson has filled it, and stays hidden if the fetch fails
		// or the server status is not "1".
		mbo_edit_layout.setVisibility(View.INVISIBLE);
		Message msg = new Message();
		msg.what = LOADING;
		handler.sendMessage(msg);
		// Started after LOADING is queued; since GetJson's result goes through the same handler
		// queue, the wait dialog is handled before the result arrives.
		new GetJson().start();
	}

	private void init() {
		mbo_edit_layout = (LinearLayout) findViewById(R.id.mbo_edit_layout);
		mbo_edit_return = (Button) findViewById(R.id.mbo_edit_return);
		mbo_edit_scroll = (ScrollView) findViewById(R.id.mbo_edit_scroll);
		
		// 年份/月份/位置下拉框
		mbo_edit_year = (Spinner) findViewById(R.id.mbo_edit_year);
		mbo_edit_month = (Spinner) findViewById(R.id.mbo_edit_month);
		mbo_edit_location = (Spinner) findViewById(R.id.mbo_edit_location);
		
		mbo_edit_title = (EditText) findViewById(R.id.mbo_edit_title);
		mbo_edit_name = (EditText) findViewById(R.id.mbo_edit_name);
		mbo_edit_standard = (EditText) findViewById(R.id.mbo_edit_standard);
		mbo_edit_measure = (EditText) findViewById(R.id.mbo_edit_measure);
		mbo_edit_resource = (EditText) findViewById(R.id.mbo_edit_resource);
		mbo_edit_weight = (EditText) findViewById(R.id.mbo_edit_weight);
		mbo_edit_description = (EditText) findViewById(R.id.mbo_edit_description);

		mbo_edit_rgroup = (RadioGroup) findViewById(R.id.mbo_edit_rgroup);
		mbo_edit_unfinished = (RadioButton) findViewById(R.id.mbo_edit_unfinished);
		mbo_edit_finished = (RadioButton) findViewById(R.id.mbo_edit_finished);
		mbo_edit_submit = (Button) findViewById(R.id.mbo_edit_submit);
		mbo_edit_return2 = (Button) findViewById(R.id.mbo_edit_return2);

		mbo_edit_scroll.smoothScrollTo(0, 0);
		// 为主页面上方的退出按钮添加监听
		mbo_edit_return.setOnClickListener(this);
		// 为下拉框添加监听
		mbo_edit_year.setOnItemSelectedListener(this);
		mbo_edit_month.setOnItemSelectedListener(this);
		mbo_edit_location.setOnItemSelectedListener(this);
		mbo_edit_name.setOnClickListener(this);
		mbo_edit_submit.setOnClickListener(this);
		mbo_edit_return2.setOnClickListener(this);
		//完成情况选择
		mbo_edit_rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.mbo_edit_unfinished:
					status = 0;
					break;
				case R.id.mbo_edit_finished:
					status = 1;
					break;
				default:
					break;
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mbo_edit_return://退出Edit界面
			finish();
			break;
		case R.id.mbo_edit_return2://退出Edit界面
			finish();
			break;
		case R.id.mbo_edit_name:
			//记录x、y坐标，选择人员返回后恢复滚动位置
			x = mbo_edit_scroll.getScrollX();
			y = mbo_edit_scroll.getScrollY();
			Intent intent = new Intent(this, PersonSelActivity.class);
			startActivityForResult(intent, MBOEDIT_REQUEST_CODE);
			break;
		case R.id.mbo_edit_submit://提交表单
			// Checks run in order and stop at the first failure with a toast; standard, measure
			// and description are never checked and may be empty.
			if (null == mbo_edit_title.getText() || mbo_edit_title.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请填写任务名称!", Toast.LENGTH_SHORT).show();
			} else if (null == mbo_edit_name.getText() || mbo_edit_name.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请填写负责人!", Toast.LENGTH_SHORT).show();
			} else if (null == mbo_edit_resource.getText() || mbo_edit_resource.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请填写必备资源!", Toast.LENGTH_SHORT).show();
			} else if (null == mbo_edit_weight.getText() || mbo_edit_weight.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请填写权重!", Toast.LENGTH_SHORT).show();
			} else if (!isNum(mbo_edit_weight.getText().toString())) {
				mbo_edit_weight.setText("");
				Toast.makeText(this, "权重只允许输入数字!", Toast.LENGTH_SHORT).show();
			} else if (Integer.parseInt(mbo_edit_weight.getText().toString().trim())+Index.weight-old_weight > 100) {
				mbo_edit_weight.setText("");
				Toast.makeText(this, "本月权重不得超过100%", Toast.LENGTH_SHORT).show();
			} else if (!mbo_edit_unfinished.isChecked() && !mbo_edit_finished.isChecked()) {
				Toast.makeText(this, "请填写完成情况!", Toast.LENGTH_SHORT).show();
			} else {// 信息填写完整，向服务器提交本次修改
				// Input is complete: show the wait dialog and let Submit read the fields and send
				// them.
				Message msg = new Message();
				msg.what = LOADING;
				handler.sendMessage(msg);
				new Submit().start();
			}
			break;
		default:
			break;
		}
	}

	// 判断是否为数字
	private static boolean isNum(String str) {
		// The pattern also accepts an empty string, but parseInt then throws, so empty input
		// returns false; digit strings too large for an int are rejected the same way.
		Pattern pattern = Pattern.compile("[0-9]*");
		if (!pattern.matcher(str.trim()).matches()) {
			return false;
		}
		try {
			Integer.parseInt(str.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		switch (parent.getId()) {
		case R.id.mbo_edit_year:
			// Position 0 is year 2008; analyJson subtracts 2008 to choose the position, the
			// inverse of this step.
			year = 2008 + position;
			break;
		case R.id.mbo_edit_month:
			// Positions 0 to 11 map to months 1 to 12, matching the minus one in analyJson.
			month = 1 + position;
			break;
		default:
			break;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/* 当唤醒一个可以返回结果的intent时，会调用此方法 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MBOEDIT_REQUEST_CODE:
			// Restores the scroll position saved when the picker was opened, whatever the picker's
			// result.
			mbo_edit_scroll.scrollTo(x, y);
			mbo_edit_scroll.smoothScrollTo(x, y);//重置坐标
			switch (resultCode) {
			// Only result code 1001 carries a chosen name; any other result leaves the person
			// field unchanged.
			case 1001://根据回传的name设置负责人
				Bundle bundle = data.getExtras();
				mbo_edit_name.setText(bundle.getString("name"));
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void analyJson(String jsonString) {
		JSONObject jsonObject1;
		try {
			jsonObject1 = new JSONObject(jsonString);
			JSONObject jsonObject2 = jsonObject1.optJSONObject("result");
			// Server year and month are turned into spinner positions; the spinner listener then
			// sets the year and month fields from them.
			int getyear = Integer.parseInt(jsonObject2.getString("QT_YEAR"))- 2008;
			int getmonth = Integer.parseInt(jsonObject2.getString("QT_MONTH"))- 1;
			mbo_edit_year.setSelection(getyear);
			mbo_edit_month.setSelection(getmonth);
			mbo_edit_title.setText(jsonObject2.getString("QT_TITLE"));
			mbo_edit_name.setText(jsonObject2.getString("QT_USERNAME"));
			mbo_edit_standard.setText(jsonObject2.getString("QT_COM_CRITERIA"));
			mbo_edit_measure.setText(jsonObject2.getString("QT_STEP"));
			mbo_edit_resource.setText(jsonObject2.getString("QT_RESOUSE"));
			mbo_edit_weight.setText(jsonObject2.getString("QT_WEIGHT"));
			// Kept for the weight check in onClick.
			old_weight=Integer.parseInt(jsonObject2.getString("QT_WEIGHT"));
			mbo_edit_description.setText(jsonObject2.getString("QT_COM_DESCRIPTION"));
			// Only "0" and "1" check a button; any other value leaves both unchecked, so
			// submitting requires a choice.
			if (jsonObject2.getString("QT_STATUS").equals("0")) {
				mbo_edit_unfinished.setChecked(true);
			} else if (jsonObject2.getString("QT_STATUS").equals("1")) {
				mbo_edit_finished.setChecked(true);
			}
			// Reached only if every field parsed; a JSONException part-way leaves the form hidden.
			mbo_edit_layout.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 用于处理请求后的各种信息显示，包括正在加载、请求失败、请求成功等信息 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:// 正在加载
				waitDialog = new WaitDialog(MboEdit.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:
				if (null != waitDialog && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// JSON解析
				try {
					// The reply is parsed here only to read the status; analyJson parses the same
					// string again for the record.
					JSONObject result = new JSONObject(msg.obj.toString());
					if (result.getString("qtRstBoot").equals("1")) {
						// 填充编辑界面
						analyJson(msg.obj.toString());
					} else {
						Toast.makeText(MboEdit.this,result.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MboEdit.this, "服务器异常,请稍后再试..",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:
				if (null != waitDialog && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(MboEdit.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE:
				if (null != waitDialog && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject reply = new JSONObject(msg.obj.toString());
					// A status other than "1" shows the server message and skips the list update.
					if (!reply.getString("qtRstBoot").equals("1")) {
						Toast.makeText(MboEdit.this,reply.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					Toast.makeText(MboEdit.this, "服务器异常,请稍后再试..",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					break;
				}
				//修改列表信息
				Index.weight = 0;
				for (int i = Index.this_al.size() - 1; i >= 0; i--) {
					if (id.equals(Index.this_al.get(i).get("QT_ID"))) {
						Index.this_al.get(i).put("QT_TITLE",mbo_edit_title.getText().toString());
						Index.this_al.get(i).put("QT_WEIGHT",""+mbo_edit_weight.getText().toString());
						Index.this_al.get(i).put("QT_COM_CRITERIA",""+mbo_edit_standard.getText().toString());
					}
					Index.weight += Integer.parseInt(Index.this_al.get(i).get("QT_WEIGHT").toString());//更新权重
					// Each row receives the running sum from the end of the list up to itself:
					// weights 20, 30, 50 give 50 on the last row, 80 on the middle one and 100 on
					// the first.
					Index.this_al.get(i).put("QT_ALL_WEIGHT", "" + Index.weight);
				}
				// The success toast is shown only after the list and total have been updated.
				Toast.makeText(MboEdit.this, "修改成功!", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	// 获取MBO详情，开启线程发起请求
	private class GetJson extends Thread {
		/**
		 * Fetches the record details through Query.detailobj; any exception leaves str null, which
		 * is reported as ERROR.
		 */
		private Message msg = new Message();
		private String str;

		public void run() {
			// 准备工作
			Looper.prepare();
			try {
				Query query = new Query((imApp) MboEdit.this.getApplication());
				str = query.detailobj(MboEdit.this, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 请求成功则发送消息加载界面
			if (str == null) {
				msg.what = ERROR;
			} else {
				msg.obj = str;
				msg.what = OK;
			}
			// The reply string goes to the handler, which does all parsing and view updates.
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	// 提交函数，开启线程发起请求
	private class Submit extends Thread {
		/**
		 * Copies the current form values and the tracked year, month and status into the parameter
		 * map and sends them with the record id through Query.updateobj.
		 */
		private Message msg = new Message();
		private String str;

		public void run() {
			Looper.prepare();
			try {
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("year", year);
				param.put("month", month);
				param.put("title", mbo_edit_title.getText().toString());
				param.put("pusername", mbo_edit_name.getText().toString());
				param.put("criteria", mbo_edit_standard.getText().toString());
				param.put("step", mbo_edit_measure.getText().toString());
				param.put("resouse", mbo_edit_resource.getText().toString());
				param.put("weight", mbo_edit_weight.getText().toString());
				param.put("status", status);
				param.put("des", mbo_edit_description.getText().toString());
				
				Query query = new Query((imApp) MboEdit.this.getApplication());
				str = query.updateobj(MboEdit.this, param, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null reply becomes ERROR. Otherwise the raw reply goes to UPDATE, which checks
			// its status before updating the list.
			if (str == null) {
				msg.what = ERROR;
			} else {
				msg.obj = str;
				msg.what = UPDATE;
			}
			handler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
