/*
 * Shows a list of organisations returned by a Query call, with a fixed title row on top. onCreate
 * posts a LOADING message and starts the GetJson thread. That thread sends OK with the reply text,
 * or ERROR if there is none, to the main-thread handler. The handler parses the reply into
 * arrayList and refreshes DeptAdapter, which draws rows from that list.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分数调整未完成的组织
 * 
 * 
 */
@SuppressLint("HandlerLeak")
public class RcoreDept extends Activity {
	private static final int LOADING = 0;
	private static final int OK = 1;
	private static final int ERROR = 2;
	private Dialog checkDialog;
	private ListView mbo_rcore_dept_list;
	private DeptAdapter adapter;
	private ArrayList<HashMap<String, String>> arrayList;
	private WaitDialog waitDialog;
	/**
	 * Built as a field on the main thread, so it handles its messages there, where dialogs and the
	 * adapter can be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:
				waitDialog = new WaitDialog(RcoreDept.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(msg.obj.toString());
					// Only "1" counts as success; any other value shows the server's qtRstMsg. A
					// missing key or a bad entry lands in the catch, leaving rows added so far
					// unshown.
					if (jsonObject.getString("qtRstBoot").equals("1")) {
						JSONArray jsonArray = jsonObject.optJSONArray("result");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.optJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("QT_NAME", jsonObject2.getString("QT_NAME"));
							arrayList.add(map);
						}
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("QT_NAME", "分数调整未完成的组织");
						// The title row goes in after the loop, at index 0. Two results give three
						// rows: title, first, second.
						arrayList.add(0, map);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(RcoreDept.this,
								jsonObject.getString("qtRstMsg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(RcoreDept.this, "服务器异常,请稍后再试..",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(RcoreDept.this, "网络异常，请检查网络!",
						Toast.LENGTH_SHORT).show();
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_rcore_dept);
		mbo_rcore_dept_list = (ListView) findViewById(R.id.mbo_rcore_dept_list);
		adapter = new DeptAdapter();
		// Must be set before setAdapter, since the ListView may ask getCount as soon as it gets
		// the adapter.
		arrayList = new ArrayList<HashMap<String, String>>();
		mbo_rcore_dept_list.setAdapter(adapter);
		Message message = new Message();
		message.what = LOADING;
		// Sent before the thread starts, so it is queued ahead of that thread's OK or ERROR and
		// the wait dialog exists before either tries to dismiss it.
		handler.sendMessage(message);
		new GetJson().start();
	}

	@Override
	public void onBackPressed() {
		int status = MboMain.mDrawer.getDrawerState();
		// Drawer states 0 and 1 only toggle the menu; any other state asks to confirm before
		// finishing.
		if (status == 0 || status == 1) {
			MboMain.mDrawer.toggleMenu();
		} else {
			View checkView = getLayoutInflater().inflate(
					R.layout.project_task_exit, null);
			TextView content = (TextView) checkView
					.findViewById(R.id.project_task_exit_content);
			Button yesB = (Button) checkView
					.findViewById(R.id.project_task_exit_yes);
			Button noB = (Button) checkView
					.findViewById(R.id.project_task_exit_no);
			noB.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					checkDialog.cancel();
				}
			});
			content.setText("确定要退出月度考核吗?");
			yesB.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					checkDialog.cancel();
					RcoreDept.this.finish();
				}
			});
			checkDialog = new CustomDialog(this, checkView);
			checkDialog.show();
		}
	}

	private class DeptAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.mbo_dcore_item2,
					null);
			HashMap<String, String> map = arrayList.get(position);
			TextView mbo_dcore_item2_text = (TextView) view
					.findViewById(R.id.mbo_dcore_item2_text);
			// Row 0 is always the title row. With no results it is also the last row, and it still
			// keeps the title styling.
			if (position == 0) {
				view.setBackgroundResource(R.drawable.mbo_dcore_top);
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
				mbo_dcore_item2_text.setTextSize(20);
				mbo_dcore_item2_text.setTextColor(Color.argb(255, 255, 255,
						255));
			} else if (position == getCount() - 1) {
				view.setBackgroundResource(R.drawable.mbo_dcore_bottom);
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
			} else {
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
			}
			return view;
		}
	}

	private class GetJson extends Thread {
		String string;
		Message message = new Message();

		@Override
		public void run() {
			Looper.prepare();
			try {
				// A thrown exception leaves string null, which is sent as ERROR below.
				string = new Query((imApp) getApplication())
						.Dcoredept(RcoreDept.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = OK;
			}
			handler.sendMessage(message);
			// Quitting before loop makes loop return at once, so the thread ends right after
			// handing off its message.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
