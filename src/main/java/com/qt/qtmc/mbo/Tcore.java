/*
 * Shows a monthly assessment list fetched from the server, lets the user edit the score and remark
 * of each editable row, and sends the edits back as either a save or a submit. onCreate queues a
 * LOADING message and starts GetJson; each worker thread (GetJson, Save, Submit) calls Query and
 * posts the response string to handler, which runs on the main thread and turns it into UI
 * changes. arrayList holds one map per item and is shared by analyJson (which fills it), the
 * adapter (which displays it), the row text watchers (which write edits into it) and onClick
 * (which joins the editable rows into the request).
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
 * Note:这是月度考核界面
 */
@SuppressLint("HandlerLeak")
public class Tcore extends Activity implements XListView.IXListViewListener,View.OnClickListener {
	private XListView mbo_tcore_xlist;
	/**
	 * Only used to delay the end of a load-more gesture; server results go through handler
	 * instead.
	 */
	private Handler mHandler;
	private TextView mbo_tcore_unstart;
	private TextView mbo_tcore_save;
	private TextView mbo_tcore_submit;
	private TextView mbo_tcore_issubmit;
	/**
	 * One map per assessment item, keyed by the QT_ field names. The same list object is handed to
	 * the adapter and read by ViewHolder listeners, so the edits and the displayed rows stay in
	 * step.
	 */
	private ArrayList<HashMap<String, String>> arrayList;
	private TcoreAdapter adapter;
	/**
	 * Message codes read by handler. LOADING is sent from the main thread, and the others by the
	 * worker threads with the response string in obj.
	 */
	private final static int LOADING = 0;
	private final static int OK = 1;
	private final static int ERROR = 2;
	private final static int SAVE =3;
	private final static int SUBMIT = 4;
	/**
	 * Set true just before parsing and cleared at the first row whose QT_ISTRUE is not "2". If it
	 * is still true after the loop, the save and submit buttons are hidden.
	 */
	private boolean isSubmit;
	private int df_count = 0;
	/**
	 * Recreated on every LOADING message. Each result code dismisses it only if it exists and is
	 * showing.
	 */
	private WaitDialog waitDialog;
	private Dialog checkDialog;

	/**
	 * 以下是handler更新ui的操作
	 */
	Handler handler = new Handler(){
		// Runs on the thread that constructed the activity, so every view and adapter change here
		// is made on the UI thread.
		public void handleMessage(Message msg){
			switch (msg.what) {
			case LOADING:
				waitDialog = new WaitDialog(Tcore.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:
				if(waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					// getString throws if the key is missing, which lands in the catch and shows
					// the server-error toast.
					if(jsonObject.getString("qtRstBoot").equals("1")){
						// The list is cleared before parsing, so a pull-to-refresh replaces the
						// rows instead of appending duplicates.
						arrayList.clear();
						isSubmit = true;
						analyJson(msg.obj.toString());
					}else if(jsonObject.getString("qtRstMsg").equals("当月考评未启动")){
						mbo_tcore_unstart.setVisibility(View.VISIBLE);
						mbo_tcore_xlist.setVisibility(View.GONE);
					}else{
						Toast.makeText(Tcore.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Tcore.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:
				if(waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(Tcore.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
			case SAVE:
				if(waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if(jsonObject.getString("qtRstBoot").equals("1")){
						Toast.makeText(Tcore.this, "保存成功！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(Tcore.this,jsonObject.getString("qtRstMsg") , Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
			Toast.makeText(Tcore.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case SUBMIT:
				if(waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if(jsonObject.getString("qtRstBoot").equals("1")){
						// Only a successful submit broadcasts an intent with action "df"; a
						// successful save sends nothing.
						Intent intent = new Intent("df");
						Tcore.this.sendBroadcast(intent);
						Toast.makeText(Tcore.this, "提交成功！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(Tcore.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
			Toast.makeText(Tcore.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}	
			
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_tcore);
		mHandler = new Handler();
		arrayList = new ArrayList<HashMap<String,String>>();
		mbo_tcore_unstart = (TextView) findViewById(R.id.mbo_tcore_unstart);
		mbo_tcore_save = (TextView) findViewById(R.id.mbo_tcore_save);
		mbo_tcore_submit = (TextView) findViewById(R.id.mbo_tcore_submit);
		mbo_tcore_issubmit = (TextView) findViewById(R.id.mbo_tcore_issubmit);
		mbo_tcore_save.setOnClickListener(this);
		mbo_tcore_submit.setOnClickListener(this);
		mbo_tcore_xlist = (XListView) findViewById(R.id.mbo_tcore_xlist);
		mbo_tcore_xlist.setPullLoadEnable(true);
		adapter = new TcoreAdapter(arrayList);
		mbo_tcore_xlist.setAdapter(adapter);
		// The load-more footer is hidden, so onLoadMore only has to stop the spinner.
		mbo_tcore_xlist.goneFooterView();
		mbo_tcore_xlist.setXListViewListener(this);
		// The literal 0 is LOADING. Because it is queued before the thread starts, the fetch
		// result is always handled after the dialog is shown.
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
		new GetJson().start();
	};
	
	private class TcoreAdapter extends BaseAdapter{

        private ArrayList<HashMap<String, String>> arrayList;
		public TcoreAdapter(ArrayList<HashMap<String, String>> arrayList) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.mbo_tcore_item, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The position must be updated before the setText calls below. Those calls fire the
			// text watchers, which write into arrayList.get(position), so a recycled view would
			// otherwise write into its previous row.
			viewHolder.position = position;
			// 已提交的条目只读显示，未提交的可编辑
			if(arrayList.get(position).get("QT_ISTRUE").equals("2")){
				viewHolder.mbo_tcore_item_scored.setVisibility(View.GONE);
				viewHolder.mbo_tcore_item_remark.setVisibility(View.GONE);
				viewHolder.mbo_tcore_item_scored2.setVisibility(View.VISIBLE);
				viewHolder.mbo_tcore_item_remark2.setVisibility(View.VISIBLE);
			}else{
				viewHolder.mbo_tcore_item_scored.setVisibility(View.VISIBLE);
				viewHolder.mbo_tcore_item_remark.setVisibility(View.VISIBLE);
				viewHolder.mbo_tcore_item_scored2.setVisibility(View.GONE);
				viewHolder.mbo_tcore_item_remark2.setVisibility(View.GONE);
			}
			viewHolder.mbo_tcore_item_project_name.setText(arrayList.get(position).get("QT_TITLE"));
			viewHolder.mbo_tcore_item_location.setText(arrayList.get(position).get("QT_CENTER_NAME"));
			viewHolder.mbo_tcore_item_weight.setText(arrayList.get(position).get("QT_WEIGHT"));
			viewHolder.mbo_tcore_item_name.setText(arrayList.get(position).get("QT_USER_NAME"));
			viewHolder.mbo_tcore_item_scored2.setText(arrayList.get(position).get("QT_CORE"));
			viewHolder.mbo_tcore_item_remark2.setText(arrayList.get(position).get("QT_TEXT"));
			// The watcher fires here too and writes the same score back into the row's map.
			viewHolder.mbo_tcore_item_scored.setText(arrayList.get(position).get("QT_CORE"));
			// A JSON null reaches the map as the text "null". It is shown as an empty remark, and
			// the watcher then stores "" for that row. For example, a bound row with remark "null"
			// is later sent as an empty remark.
			if(arrayList.get(position).get("QT_TEXT").equals("null")){
				viewHolder.mbo_tcore_item_remark.setText("");
			}else{
				viewHolder.mbo_tcore_item_remark.setText(arrayList.get(position).get("QT_TEXT"));
			}
			convertView.clearFocus();
			return convertView;
		}
		
	}
	@Override
	public void onClick(View v) {
		String id = "";
		String core = "";
		String text = "";
		for (int i = 0; i < arrayList.size(); i++) {
			if(!arrayList.get(i).get("QT_ISTRUE").equals("2")){
				df_count++;
				id += ","+arrayList.get(i).get("QT_ID");
				core += ","+arrayList.get(i).get("QT_CORE");
				text += "&^&"+arrayList.get(i).get("QT_TEXT");
			}
		}
		id = id.substring(1,id.length());
		core = core.substring(1,core.length());
		text = text.substring(3,text.length());
		// The wait dialog is queued for both buttons before the request thread starts. Whichever
		// of SAVE, SUBMIT or ERROR comes back dismisses it.
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
		switch (v.getId()) {
		case R.id.mbo_tcore_save:
			new Save(id, core, text).start();
			break;
		case R.id.mbo_tcore_submit:
			new Submit(id, core, text).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Expects a "result" array whose objects carry every QT_ key; a missing key throws and is
	 * caught here. If the array is empty or every row has QT_ISTRUE "2", isSubmit stays true, and
	 * the submitted label replaces the buttons.
	 */
	private void analyJson(String string) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(string);
			JSONArray jsonArray = jsonObject.getJSONArray("result");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject optJSONObject = jsonArray.optJSONObject(i);
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("QT_ID", optJSONObject.getString("QT_ID"));
				hashMap.put("QT_TITLE", optJSONObject.getString("QT_TITLE"));
				hashMap.put("QT_USER_NAME", optJSONObject.getString("QT_USER_NAME"));
				hashMap.put("QT_WEIGHT", optJSONObject.getString("QT_WEIGHT"));
				hashMap.put("QT_CORE", optJSONObject.getString("QT_CORE"));
				hashMap.put("QT_TEXT", optJSONObject.getString("QT_TEXT"));
				hashMap.put("QT_CENTER_NAME", optJSONObject.getString("QT_CENTER_NAME"));
				hashMap.put("QT_ISTRUE", optJSONObject.getString("QT_ISTRUE"));
				// Only the first editable row changes the buttons, because isSubmit is cleared
				// right after.
				if(!optJSONObject.getString("QT_ISTRUE").equals("2") && isSubmit){
					isSubmit = false;
					mbo_tcore_save.setVisibility(View.VISIBLE);
					mbo_tcore_submit.setVisibility(View.VISIBLE);
					mbo_tcore_issubmit.setVisibility(View.GONE);
				}
				arrayList.add(hashMap);
			}
			if(isSubmit){
				mbo_tcore_save.setVisibility(View.GONE);
				mbo_tcore_submit.setVisibility(View.GONE);
				mbo_tcore_issubmit.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stops both list indicators and stamps the refresh time from Util.
	 */
	private void onLoad() {
		mbo_tcore_xlist.stopRefresh();
		mbo_tcore_xlist.stopLoadMore();
		mbo_tcore_xlist.setRefreshTime(Util.getInstance().getDate());
	}

	@Override
	public void onRefresh() {
		// The refresh indicator is stopped at once instead of when the data arrives. The reload is
		// shown through the LOADING-free OK path, with no wait dialog.
		onLoad();
		new GetJson().start();
		
	}

	@Override
	public void onLoadMore() {
		// No data is loaded for load-more; the indicator is simply stopped after 2000 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 2000);
	}
	/**
	 * Note:控制侧划栏
	 */
	@Override
	public void onBackPressed() {
		// Drawer states 0 and 1 toggle the shared MboMain drawer; any other state asks whether to
		// leave the screen.
		int drawerState = MboMain.mDrawer.getDrawerState();
		if (drawerState == 0
				|| drawerState == 1) {
			MboMain.mDrawer.toggleMenu();
		} else {
			// Dialog
			View dialog = getLayoutInflater().inflate(
					R.layout.project_task_exit, null);
			TextView dialogContent = (TextView) dialog
					.findViewById(R.id.project_task_exit_content);
			Button resetButton = (Button) dialog.findViewById(R.id.project_task_exit_yes);
			Button cancelButton = (Button) dialog.findViewById(R.id.project_task_exit_no);
			cancelButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					checkDialog.cancel();
				}
				
			});
			dialogContent.setText("确定要退出月度考核吗?");
			resetButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					checkDialog.cancel();
						finish();
				}
			});
			// The button listeners read checkDialog only when clicked, so the field must be
			// assigned here before the dialog can be used.
			checkDialog = new CustomDialog(this, dialog);
			checkDialog.show();
		}
	}
	
	
	/**
	 * One holder per inflated row view. Its listeners are attached once in the constructor and act
	 * on whatever row position the adapter last bound.
	 */
	private class ViewHolder{
		TextView mbo_tcore_item_project_name;
		TextView mbo_tcore_item_location;
		TextView mbo_tcore_item_weight;
		NameTextView mbo_tcore_item_name;
		EditText mbo_tcore_item_scored;
		TextView mbo_tcore_item_scored2;
		EditText mbo_tcore_item_remark;
		TextView mbo_tcore_item_remark2;
		int position;
		public ViewHolder(View convertView) {
			mbo_tcore_item_project_name = (TextView) convertView.findViewById(R.id.mbo_tcore_item_project_name);
			mbo_tcore_item_location = (TextView) convertView.findViewById(R.id.mbo_tcore_item_location);
			mbo_tcore_item_weight = (TextView) convertView.findViewById(R.id.mbo_tcore_item_weight);
			mbo_tcore_item_name = (NameTextView) convertView.findViewById(R.id.mbo_tcore_item_name);
			mbo_tcore_item_scored = (EditText) convertView.findViewById(R.id.mbo_tcore_item_scored);
			mbo_tcore_item_scored2 = (TextView) convertView.findViewById(R.id.mbo_tcore_item_scored2);
			mbo_tcore_item_remark = (EditText) convertView.findViewById(R.id.mbo_tcore_item_remark);
			mbo_tcore_item_remark2 = (TextView) convertView.findViewById(R.id.mbo_tcore_item_remark2);
			mbo_tcore_item_project_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Tcore.this, MboDetails.class);
					// This reads the activity's arrayList at the holder's current position, so the
					// details screen receives the id of the row now displayed.
					intent.putExtra("id", arrayList.get(position).get("QT_ID"));
					startActivity(intent);
				}
			});
			mbo_tcore_item_scored.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Every change to the score field, including the adapter's own setText, is
					// copied into the row's map; onClick later sends it as QT_CORE.
					arrayList.get(position).put("QT_CORE", s.toString());
				}
			});
			mbo_tcore_item_remark.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Remark edits are copied the same way into QT_TEXT.
					arrayList.get(position).put("QT_TEXT", s.toString());
				}
			});
		}
		
	}
	/**
	 * Fetches the list on a worker thread and posts OK with the response, or ERROR if Query threw
	 * or returned null.
	 */
	private class GetJson extends Thread{
		String string;
		Message message = new Message();
		@Override
		public void run() {
			// A Looper is prepared for this thread around the Query call. quit is requested before
			// loop, so loop returns at once and the thread ends.
			Looper.prepare();
			try {
				string = new Query((imApp)getApplication()).Tcore(Tcore.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(string == null){
				message.what = ERROR;
			}else{
				message.obj = string;
				message.what = OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * Sends the joined ids, scores and remarks through Query.plcore. It reports SAVE with the
	 * response, or ERROR when no response string came back.
	 */
	private class Save extends Thread{
		String id;
		String core;
		String text;
		String string;
		Message message = new Message();
		public Save(String id, String core, String text) {
			this.id = id;
			this.core = core;
			this.text = text;
		}
		@Override
		public void run() {
			Looper.prepare();
			try {
				string = new Query((imApp)getApplication()).plcore(Tcore.this, id, core, text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(string == null){
				message.what = ERROR;
			}else{
				message.obj = string;
				message.what = SAVE;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * Same flow as Save, but it calls Query.plsavecore and reports SUBMIT, which handler follows
	 * with the "df" broadcast on success.
	 */
	private class Submit extends Thread{
		String id;
		String core;
		String text;
		String string;
		Message message = new Message();
		public Submit(String id, String core, String text) {
			this.id = id;
			this.core = core;
			this.text = text;
		}
		
		@Override
		public void run() {
			Looper.prepare();
			try {
				string = new Query((imApp)getApplication()).plsavecore(Tcore.this, id, core, text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(string == null){
				message.what = ERROR;
			}else{
				message.obj = string;
				message.what = SUBMIT;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
