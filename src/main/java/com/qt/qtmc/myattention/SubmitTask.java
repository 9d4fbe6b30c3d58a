/*
 * Lets the user compose and publish a task: title, manager, hidden actors, description,
 * visibility, project and start and end dates. On creation a background thread fetches the project
 * list and posts it to the handler, which fills the project spinner with a leading standalone
 * entry and preselects a project passed in the intent extra "id". Person pickers are launched for
 * results, and their ids are kept in managerid and hiddenactorid. The date fields are filled from
 * a picker callback. Pressing submit checks the title and manager, queues a wait dialog, then a
 * second thread sends the form and posts the server reply back to the handler, which clears the
 * form on success.
 */
package com.qt.qtmc.myattention;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.ManyPersonSelActivity;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.myattention.datetime.ChooseDate;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.myattention.datetime.GetDays;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SubmitTask extends Activity {
	/**
	 * The manager and hidden-actor fields only show names; the matching ids live in managerid and
	 * hiddenactorid.
	 */
	private EditText submit_task_title, submit_task_managerid,
			submit_task_hiddenactorid, submit_task_description,
			submit_startdate, submit_enddate;
	private Spinner submit_task_purview_spinner, submit_task_spinner;
	private Button submit_task_button;
	/**
	 * projectId comes from the project spinner or the intent extra "id", and managerid and
	 * hiddenactorid come from the person pickers. Each stays null until set and is sent as-is by
	 * Submit.
	 */
	private String projectId, managerid, hiddenactorid;
	// 处理任务的权限
	private String purview;
	/**
	 * Message codes shared by the worker threads and the handler: SPINNER carries the project
	 * JSON, SUBMIT opens the wait dialog, SUBMIT_SUCESS carries the server reply, and ERROR means
	 * a worker got no reply.
	 */
	private static final int SPINNER = 0;
	private static final int SUBMIT = 1;
	private static final int SUBMIT_SUCESS = 2;
	private static final int ERROR = -1;
	/**
	 * Created anew on each SUBMIT message and dismissed on ERROR or SUBMIT_SUCESS.
	 */
	private WaitDialog waitDialog;

	/**
	 * Intent extra key for prefilled description text, which init() reads as HTML.
	 */
	public static String GET_CONTENT = "submit_task_description";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init() has to run first because every listener below is attached to a view it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_task);
		init();
		new GetJson().start();
		submit_task_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// With no hidden actors chosen, the task falls back to the manager as its only
				// hidden actor. If no manager was picked either, hiddenactorid stays null.
				if (hiddenactorid == null) {
					hiddenactorid = managerid;
				}
				// Only the title and the manager name are checked; dates, description and purview
				// are sent as they are.
				if ("".equals(submit_task_title.getText().toString().trim())) {
					Toast.makeText(SubmitTask.this, "请输入任务名称!",
							Toast.LENGTH_LONG).show();
				} else if ("".equals(submit_task_managerid.getText().toString()
						.trim())) {
					Toast.makeText(SubmitTask.this, "请选择负责人!",
							Toast.LENGTH_LONG).show();
				} else {
					// The SUBMIT message is queued to the handler, which opens the wait dialog;
					// Submit runs on its own thread and reports back with SUBMIT_SUCESS or ERROR.
					Message m = new Message();
					m.what = SUBMIT;
					handler.sendMessage(m);
					new Submit().start();
				}
			}
		});
		submit_task_managerid.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// onActivityResult tests the result code, not this request code, for 1001.
				Intent intent = new Intent(SubmitTask.this,
						PersonSelActivity.class);
				startActivityForResult(intent, 1001);
			}
		});
		submit_task_hiddenactorid.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(SubmitTask.this,
						ManyPersonSelActivity.class);
				// hiddenactorid may still be null here, or hold only the manager's id while the
				// field shows no names, because a manager pick sets that default.
				intent.putExtra("ids", hiddenactorid);
				intent.putExtra("names", submit_task_hiddenactorid.getText()
						.toString());
				Log.v("hiddenactor_id:" + hiddenactorid, submit_task_hiddenactorid.getText()
						.toString());
				startActivityForResult(intent, 1002);

			}
		});
		// 选择开始时间
		submit_startdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each tap makes a new picker; the chosen string replaces the field text and is
				// later sent unchanged as startTime.
				ChooseDate dtp = new ChooseDate();
				dtp.showDateTimePicker(SubmitTask.this, new DateInterface() {

					@Override
					public void getDate(String date) {
						submit_startdate.setText(date);
					}
				});

			}
		});
		// 选择结束时间
		submit_enddate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same as the start date; this text is sent as endTime.
				ChooseDate dtp = new ChooseDate();
				dtp.showDateTimePicker(SubmitTask.this, new DateInterface() {

					@Override
					public void getDate(String date) {
						submit_enddate.setText(date);
					}
				});

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Log.d("request:" + requestCode, "result:" + resultCode);
		if (resultCode == 1001) {
			Bundle bundle = intent.getExtras();
			Log.d("id:" + bundle.getString("id"), bundle.getString("name"));
			submit_task_managerid.setText(bundle.getString("name"));
			managerid = bundle.getString("id");
			// Choosing a manager sets the hidden actors to that manager's id only while no hidden
			// actors are shown. An earlier multi-selection is kept.
			if ("".equals(submit_task_hiddenactorid.getText().toString().trim())) {
				hiddenactorid = bundle.getString("id");
			}
		}
		if (resultCode == 1002) {
			Bundle bundle = intent.getExtras();
			Log.d("id:" + bundle.getString("ids"), bundle.getString("names"));
			submit_task_hiddenactorid.setText(bundle.getString("names"));
			// A multi-selection replaces hiddenactorid fully, so it overrides any manager-id
			// default.
			hiddenactorid = bundle.getString("ids");
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void init() {
		submit_task_title = (EditText) findViewById(R.id.submit_task_title);
		submit_task_managerid = (EditText) findViewById(R.id.submit_task_managerid);
		submit_task_hiddenactorid = (EditText) findViewById(R.id.submit_task_hiddenactorid);
		submit_task_description = (EditText) findViewById(R.id.submit_task_description);
		submit_task_button = (Button) findViewById(R.id.submit_task_button);
		submit_task_purview_spinner = (Spinner) findViewById(R.id.submit_task_purview_spinner);
		submit_task_spinner = (Spinner) findViewById(R.id.submit_task_spinner);
		submit_startdate = (EditText) findViewById(R.id.submit_startdate);
		submit_enddate = (EditText) findViewById(R.id.submit_enddate);
		// Dates start as today and tomorrow, and are reset to the same values after a successful
		// submit.
		submit_startdate.setText(new GetDays().getToday());
		submit_enddate.setText(new GetDays().getTomorrow());
		// 任务权限spinner
		List<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> t = new HashMap<String, String>();
		t.put("QT_TITLE", "所有人可见");
		temp.add(t);
		t = new HashMap<String, String>();
		t.put("QT_TITLE", "仅任务相关人员可见");
		temp.add(t);
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, temp,
				R.layout.submit_task_project_spinner_item,
				new String[] { "QT_TITLE" },
				new int[] { R.id.submit_task_project_item });
		submit_task_purview_spinner.setAdapter(simpleAdapter);
		submit_task_purview_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// purview stays null until this listener reports a selection, and an index
						// outside 0..1 leaves it unchanged.
						switch (arg2) {
						case 0:
							purview = "1";// 所有人可见。
							break;
						case 1:
							purview = "2";// 任务相关人员可见。
							break;
						default:
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		// The extra is parsed as HTML, so tags are dropped and entities decoded. A result longer
		// than 300 characters only shows a warning; it is neither trimmed nor blocked from
		// submitting.
		if (getIntent().getStringExtra(GET_CONTENT) != null) {
			submit_task_description
					.setText(Html.fromHtml(getIntent().getStringExtra(
							GET_CONTENT)));
			if (submit_task_description.getText().toString().length() > 300) {
				Toast.makeText(this, "任务描述大于300字，请编辑后再发布.",
						Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * 处理网络请求结果，显示或关闭进度对话框并更新界面
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so every dialog and view change asked for by the worker
			// threads goes through here. ERROR also arrives from GetJson, when no wait dialog
			// exists, so the dismiss is guarded.
			switch (msg.what) {
			// 网络请求失败
			case ERROR:
				if (null != waitDialog && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(SubmitTask.this, "网络异常，请检查网络!",
						Toast.LENGTH_LONG).show();
				break;
			case SPINNER:
				// msg.obj is non-null here, since GetJson sends SPINNER only for a non-null reply.
				setspinner(msg.obj.toString());
				break;
			case SUBMIT:
				waitDialog = new WaitDialog(SubmitTask.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case SUBMIT_SUCESS:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				JSONObject mJsonObject;
				try {
					mJsonObject = new JSONObject(msg.obj.toString());
					String message = mJsonObject.getString("reqResult");
					// A reqResult of "1" means success. Any other value shows the server's
					// errorReason. A reply that isn't valid JSON, or lacks these keys, is logged
					// and shows a notice.
					if (message.equals("1")) {// 发布成功
						Toast.makeText(SubmitTask.this, "发布成功!",
								Toast.LENGTH_LONG).show();
						// 发布之后清空
						submit_task_title.setText("");
						submit_task_hiddenactorid.setText(null);
						submit_task_managerid.setText(null);
						submit_task_description.setText("");
						submit_startdate.setText(new GetDays().getToday());
						submit_enddate.setText(new GetDays().getTomorrow());
					} else {
						Toast.makeText(SubmitTask.this,
								mJsonObject.getString("errorReason"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(SubmitTask.this, "服务器返回错误!",
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	/**
	 * Fetches the project list off the main thread. Any exception leaves s null, which is reported
	 * as ERROR; otherwise the reply text goes to the handler as SPINNER.
	 */
	class GetJson extends Thread {// 查询项目
		Message m = new Message();
		String s;

		public void run() {
			try {
				s = new Query((imApp) getApplication())
						.taskpro(SubmitTask.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (s == null) {
				m.what = ERROR;
			} else {
				m.what = SPINNER;
			}
			m.obj = s;
			handler.sendMessage(m);
		}
	}

	/**
	 * Collects the form into a map and sends it off the main thread. Null ids or a null purview go
	 * into the map as null. A null reply, including one left by an exception, becomes ERROR, which
	 * closes the wait dialog.
	 */
	class Submit extends Thread {// 发布任务
		Message m = new Message();
		String s;

		public void run() {
			try {
				HashMap<String, String> taskinfo = new HashMap<String, String>();
				taskinfo.put("title", submit_task_title.getText().toString());
				taskinfo.put("managerId", managerid);
				taskinfo.put("hiddenActorId", hiddenactorid);
				taskinfo.put("description", submit_task_description.getText()
						.toString());
				taskinfo.put("purview", purview);
				taskinfo.put("projectId", projectId);
				taskinfo.put("startTime", submit_startdate.getText().toString());
				taskinfo.put("endTime", submit_enddate.getText().toString());
				s = new Query((imApp) getApplication()).addtask(
						SubmitTask.this, taskinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			m.obj = s;
			if (s == null) {
				m.what = ERROR;
			} else {
				m.what = SUBMIT_SUCESS;
			}
			handler.sendMessage(m);
		}
	}

	/**
	 * Builds the project rows from a JSON array of objects with QT_ID and QT_TITLE. On a
	 * JSONException the rows read so far are kept, and the standalone entry with id "0" is still
	 * put first, so the spinner always has at least one row. For example, a reply with two
	 * projects gives three rows: the standalone entry at position 0 and the projects at 1 and 2.
	 */
	private void setspinner(String s) {
		List<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();
		JSONArray mJsonArray;
		try {
			mJsonArray = new JSONArray(s);

			for (int i = 0; i < mJsonArray.length(); i++) {
				JSONObject jb = mJsonArray.optJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("QT_ID", jb.getString("QT_ID"));
				map.put("QT_TITLE", jb.getString("QT_TITLE"));
				temp.add(map);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HashMap<String, String> mapsingle = new HashMap<String, String>();
		mapsingle.put("QT_ID", "0");
		mapsingle.put("QT_TITLE", "单独任务");
		temp.add(0, mapsingle);// 在开头添加单独任务
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, temp,
				R.layout.submit_task_project_spinner_item,
				new String[] { "QT_TITLE" },
				new int[] { R.id.submit_task_project_item });
		submit_task_spinner.setAdapter(simpleAdapter);
		Intent mIntent = getIntent();
		// Preselects the row whose QT_ID equals the intent extra "id". With no match, position 0
		// stays selected and projectId is left to the selection listener.
		if (mIntent.getExtras() != null && !(mIntent.getExtras().isEmpty())) {
			if (mIntent.getStringExtra("id") != null) { // 判断是否存在intent带过来的id
				for (int i = 0; i < temp.size(); i++) {
					if (temp.get(i).get("QT_ID")
							.equals(mIntent.getStringExtra("id"))) {
						submit_task_spinner.setSelection(i);
						//将默认的项目id设置成intent带过来的id
						projectId = mIntent.getStringExtra("id");
					}
				}

			}
		}

		// The listener is attached after setSelection. Whichever row it reports, projectId becomes
		// that row's QT_ID, so choosing the standalone entry sends "0".
		submit_task_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						HashMap<String, String> obj = (HashMap<String, String>) arg0
								.getItemAtPosition(arg2);
						projectId = obj.get("QT_ID");
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}
}
