/*
 * Shows a list of centre names fetched from the Dcorecenter endpoint, with a styled header row on
 * top. onCreate attaches the adapter, posts LOADING so the handler shows a wait dialog, and starts
 * a GetJson thread. That thread calls Query.Dcorecenter and posts OK with the raw text, or ERROR
 * when the result is null. On the main thread, the handler parses the JSON into arrayList, inserts
 * the header at index 0 and refreshes the adapter. Pressing back either toggles the shared MboMain
 * drawer or asks the user to confirm before the activity finishes.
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

@SuppressLint("HandlerLeak")
public class RcoreCenter extends Activity {
	private ListView mbo_rcore_center_list;
	private CenterAdapter adapter;
	private ArrayList<HashMap<String, String>> arrayList;
	private static final int LOADING = 0;
	private static final int OK = 1;
	private static final int ERROR = 2;
	private WaitDialog waitDialog;
	private Dialog checkDialog;
	/**
	 * Created when the activity is constructed, on the main thread, so handleMessage runs on the
	 * main looper where dialogs and the adapter can be touched. GetJson hands its result back
	 * through this handler for that reason.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:
				waitDialog = new WaitDialog(RcoreCenter.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject mJsonObject = new JSONObject(msg.obj.toString());
					// Rows are added only when qtRstBoot equals "1"; otherwise the server's
					// qtRstMsg is shown as a toast. A missing key or malformed text throws
					// JSONException, which shows the generic server-error toast instead.
					if (mJsonObject.getString("qtRstBoot").equals("1")) {
						JSONArray mJsonArray = mJsonObject
								.optJSONArray("result");
						for (int i = 0; i < mJsonArray.length(); i++) {
							JSONObject object = mJsonArray.optJSONObject(i);
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("QT_NAME",
									object.getString("QT_NAME"));
							// Only QT_NAME is kept from each result object, since that is all the
							// adapter displays.
							arrayList.add(hashMap);
						}
						
						
						// header row shown at the top of the list
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("QT_NAME", "未提交考评分数的中心");
						// Inserted after the loop so the header is always at position 0. For
						// example, 3 centres give 4 rows: the header at 0 and the last centre at
						// 3, which gets the bottom background.
						arrayList.add(0, hashMap);

						adapter.notifyDataSetChanged();
					} else {
						
						Toast.makeText(RcoreCenter.this,
								mJsonObject.getString("qtRstMsg"),
								Toast.LENGTH_SHORT).show();
						
						
						
					}

				} catch (JSONException e) {
					
					Toast.makeText(RcoreCenter.this, "服务器异常,请稍后再试..",
							Toast.LENGTH_SHORT).show();
					
					
					e.printStackTrace();
				}
				
				break;
				
			case ERROR:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				
				Toast.makeText(RcoreCenter.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				
				break;
			
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_rcore_center);
		mbo_rcore_center_list = (ListView) this
				.findViewById(R.id.mbo_rcore_center_list);
		adapter = new CenterAdapter();
		// arrayList must exist before setAdapter on the next line, because the ListView then calls
		// getCount, which reads arrayList.size().
		arrayList = new ArrayList<HashMap<String,String>>();
		mbo_rcore_center_list.setAdapter(adapter);
		// LOADING is queued on the same handler before the thread starts, so the wait dialog is
		// shown before the thread's OK or ERROR message is handled.
		Message msgLoading = new Message();
		msgLoading.what = LOADING;
		handler.sendMessage(msgLoading);
		new GetJson().start();

	
	}

	private class CenterAdapter extends BaseAdapter {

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
		public View getView(int position, View orgView, ViewGroup parent) {
			// Only the header row gets a tag, and a tagged view is never reused, so its top
			// background and large white text cannot appear on an ordinary row. Untagged views are
			// reused.
			if (orgView == null || orgView.getTag() != null) {
				orgView = getLayoutInflater().inflate(R.layout.mbo_dcore_item2,
						null);
			}
			HashMap<String, String> map = arrayList.get(position);
			TextView mbo_dcore_item2_text = (TextView) orgView
					.findViewById(R.id.mbo_dcore_item2_text);
			// With an empty result, the header is both the first and the last row, and this first
			// branch wins.
			if (position == 0) {
				orgView.setBackgroundResource(R.drawable.mbo_dcore_top);
				orgView.setTag(Boolean.TRUE);
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
				mbo_dcore_item2_text.setTextSize(20);
				mbo_dcore_item2_text
						.setTextColor(Color.argb(255, 255, 255, 255));
			} else if (position == getCount() - 1) {
				orgView.setBackgroundResource(R.drawable.mbo_dcore_bottom);
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
			} else {
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
			}
			return orgView;
		}

	}
	/**
	 * Runs the blocking network call off the main thread and reports back through handler.
	 */
	private class GetJson extends Thread {
		 
		String string;
		/**
		 * One Message per thread object, sent exactly once at the end of run().
		 */
		Message message = new Message();

		@Override
		public void run() {
			Looper.prepare();
			try {
				Query query = new Query((imApp) getApplication());
				// A new Query is built on each run, so it reads the current credentials from the
				// application object.
				string = query.Dcorecenter(RcoreCenter.this);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			// string stays null both when the call throws and when Dcorecenter returns null after
			// a failed post, and either case is reported as ERROR.
			if (string == null) {
				message.what = ERROR;		
               
			} else {
				message.obj = string;
				message.what = OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}

	
	}
	@Override
	public void onBackPressed() {
		
		// When the shared drawer state is 0 or 1, back only toggles the drawer menu; any other
		// state asks the user to confirm before leaving.
		int drawerState = MboMain.mDrawer.getDrawerState();
		if (drawerState == 0 || drawerState == 1) {
			MboMain.mDrawer.toggleMenu();
		} else {
			View view = getLayoutInflater().inflate(R.layout.project_task_exit,
					null);
			TextView content = (TextView) view
					.findViewById(R.id.project_task_exit_content);
			Button yesB = (Button) view.findViewById(R.id.project_task_exit_yes);
			Button noB = (Button) view.findViewById(R.id.project_task_exit_no);
			noB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// checkDialog is assigned on the line after these listeners are set, and
					// before the dialog is shown, so it is non-null by the time either button can
					// be clicked.
					checkDialog.cancel();
				}
			});
			content.setText("确定要退出月度考核吗?");
			yesB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					checkDialog.cancel();
					RcoreCenter.this.finish();
				}
			});
			checkDialog = new CustomDialog(this, view);
			checkDialog.show();
		}
	
	}
}
