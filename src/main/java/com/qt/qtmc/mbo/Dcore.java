/*
 * Shows a monthly department evaluation screen, where a worker thread fetches the evaluation JSON
 * through Query and the main-thread handler renders it in one of two ways. Status 1 or 2 lists
 * plain names under a header row with the first adapter; any other status fills editable score
 * rows through analyJson and the second adapter. Both adapters and every ViewHolder's text
 * watchers share the activity's single arrayList, so text typed into a row is written straight
 * into that row's map. The save and submit buttons join that list into strings and pass them to
 * Save or Submit threads, whose replies come back through the same handler by message code.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

@SuppressLint("HandlerLeak")
public class Dcore extends Activity implements XListView.IXListViewListener,View.OnClickListener{
	private XListView mbo_dcore_xlist;
	/**
	 * One list instance is shared by reference with both adapters and the watchers; each
	 * successful load clears and refills it rather than replacing it, so those references stay
	 * valid.
	 */
	private ArrayList<HashMap<String,String>> arrayList;
	private DcoreAdapter1 adapter1;
	private DcoreAdapter2 adapter2;
	private Dialog checkDialog;
	private WaitDialog waitDialog;
	/*
	 * 按钮
	 * */
	private TextView mbo_dcore_submit,mbo_dcore_save;
	private TextView mbo_dcore_issubmit;
	/**
	 * Set by analyJson from the reply's "submit" field. A value of "1" hides save and submit and
	 * makes rows read-only. ViewHolder reads it when it builds a row, so it must be set before the
	 * second adapter creates views.
	 */
	private String state;
	private TextView mbo_dcore_QT_UPNUM;
	private TextView mbo_dcore_QT_DOWNNUM;
	private TextView mbo_dcore_sjgao;
	private TextView mbo_dcore_sjdi;
	
	private LinearLayout mbo_dcore_layout;

	/**
	 * LOADING shows the wait dialog; every other code dismisses it and carries either a server
	 * reply or a failure.
	 */
	private static final int LOADING=0;
	private static final int OK=1;
	private static final int ERROR=2;
	private static final int SAVE=3;
	private static final int SUBMIT=4;
	
	/**
	 * Created on the main thread, so it runs there; worker threads reach the UI only through the
	 * messages it handles.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOADING:
					// A new dialog is made for each LOADING; the later cases dismiss whichever
					// dialog this field holds at that moment.
					waitDialog = new WaitDialog(Dcore.this, "正在加载，请稍后...");
					waitDialog.show();
					break;
				case OK:
					if (waitDialog!=null&&waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					try {
						JSONObject jsonObject=new JSONObject(msg.obj.toString());
						// When qtRstBoot is not "1", the server's qtRstMsg is shown and the list
						// is left as it was.
						if (jsonObject.getString("qtRstBoot").equals("1")) {
							// Clearing before either branch means a refresh replaces the rows
							// instead of appending to the old ones.
							arrayList.clear();
							// For example, a result with three names gives four rows, with the
							// fixed header at index 0 and the names at 1 to 3.
							if (jsonObject.getInt("status")==1
									||jsonObject.getInt("status")==2) {
								JSONArray jsonArray=jsonObject.optJSONArray("result");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject2=jsonArray.optJSONObject(i);
									HashMap<String, String> map=new HashMap<String, String>();
									map.put("QT_NAME", jsonObject2.getString("QT_NAME"));
									arrayList.add(map);
								}
								HashMap<String, String> map=new HashMap<String, String>();
								map.put("QT_NAME", "未提交考评分数");
								// The header is inserted after the loop at index 0, so the first
								// adapter's top styling lands on it.
								arrayList.add(0,map);
								mbo_dcore_xlist.setAdapter(adapter1);
								adapter1.notifyDataSetChanged();
							} else {
								// The adapter is attached before analyJson fills the list, and
								// analyJson calls notifyDataSetChanged itself once the rows are
								// added.
								mbo_dcore_xlist.setAdapter(adapter2);
								analyJson(msg.obj.toString());
							}
						} else {
							Toast.makeText(Dcore.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(Dcore.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;
				case ERROR:
					if (waitDialog!=null&&waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					Toast.makeText(Dcore.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
					break;
				case SAVE:
					if (waitDialog!=null&&waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					try {
						JSONObject jsonObject=new JSONObject(msg.obj.toString());
						if (jsonObject.getString("qtRstBoot").equals("1")) {
							Toast.makeText(Dcore.this, "保存成功！", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(Dcore.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(Dcore.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;
				case SUBMIT:
					if (waitDialog!=null&&waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					try {
						JSONObject jsonObject=new JSONObject(msg.obj.toString());
						if (jsonObject.getString("qtRstBoot").equals("1")) {
							// On success, a bare intent with action "df" is broadcast before the
							// toast; it carries no extras.
							Intent intent=new Intent("df");
							sendBroadcast(intent);
							Toast.makeText(Dcore.this, "提交成功！", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(Dcore.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(Dcore.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;
			}
		}
	};
	/*
	 * 第一个适配器
	 * */
	private class DcoreAdapter1 extends BaseAdapter{
		private ArrayList<HashMap<String,String>> arrayList;
		public DcoreAdapter1(ArrayList<HashMap<String, String>> arrayList) {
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
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is ignored. The middle branch
			// sets no background, size or colour, so a recycled first or last row would carry its
			// styling into other rows. If only the header is present, index 0 is also the last
			// index, and the first branch wins.
			View view=getLayoutInflater().inflate(R.layout.mbo_dcore_item2, null);
			HashMap<String, String> map=arrayList.get(position);
			TextView mbo_dcore_item2_text=(TextView)view.findViewById(R.id.mbo_dcore_item2_text);
			if (position==0) {
				view.setBackgroundResource(R.drawable.mbo_dcore_top);
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
				mbo_dcore_item2_text.setTextSize(20);
				mbo_dcore_item2_text.setTextColor(Color.argb(255, 255, 255, 255));
			} else if(position==getCount()-1) {
				view.setBackgroundResource(R.drawable.mbo_dcore_bottom);
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
			}else {
				mbo_dcore_item2_text.setText(map.get("QT_NAME"));
			}
			return view;
		}
	}
	/*
	 * 第二个适配器
	 * */
	private  class DcoreAdapter2 extends BaseAdapter{
		private ArrayList<HashMap<String,String>> arrayList;
		public DcoreAdapter2(ArrayList<HashMap<String, String>> arrayList) {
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
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled through ViewHolder, so every field is rebound here on each call.
			ViewHolder viewHolder;
			if (convertView==null) {
				convertView=getLayoutInflater().inflate(R.layout.mbo_dcore_item, null);
				viewHolder=new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder=(ViewHolder)convertView.getTag();
			}
			// This must come before the setText calls below, because they fire the holder's
			// watchers, which write into arrayList at holder.position. Set first, the watchers
			// write each row's own values back unchanged instead of overwriting the previous row's
			// map.
			viewHolder.position=position;
			viewHolder.mbo_dcore_item_name.setText(arrayList.get(position).get("QT_USER_NAME"));
			viewHolder.mbo_dcore_item_xishu.setText(arrayList.get(position).get("QT_MULTIPLE"));
			viewHolder.mbo_dcore_item_location.setText(arrayList.get(position).get("QT_CENTER_NAME"));
			viewHolder.mbo_dcore_item_score.setText(arrayList.get(position).get("QT_SCORE"));
			viewHolder.mbo_dcore_item_score1.setText(arrayList.get(position).get("QT_RSCORE"));
			// QT_RSCORE is bound to both the read-only and editable score views, and QT_RTEXT
			// likewise to both text views; state decides which one of each pair is visible.
			viewHolder.mbo_dcore_item_score2.setText(arrayList.get(position).get("QT_RSCORE"));
			viewHolder.mbo_dcore_item_text.setText(arrayList.get(position).get("QT_RTEXT"));
			viewHolder.mbo_dcore_item_text2.setText(arrayList.get(position).get("QT_RTEXT"));
			convertView.clearFocus();
			return convertView;
		}
	}
	/**
	 * As an inner class of the activity, the holder's watchers write to the activity's arrayList,
	 * which is the same instance the adapter reads.
	 */
	private  class ViewHolder{
		NameTextView mbo_dcore_item_name;
		TextView mbo_dcore_item_xishu;
		TextView mbo_dcore_item_location;
		TextView mbo_dcore_item_score;
		TextView mbo_dcore_item_score1;
		EditText mbo_dcore_item_score2;
		TextView mbo_dcore_item_text;
		EditText mbo_dcore_item_text2;
		/**
		 * The watchers read this at edit time, not at construction, so a recycled holder writes to
		 * whichever row it currently shows.
		 */
		int position;
		public ViewHolder(View convertView) {
			mbo_dcore_item_name=(NameTextView)convertView.findViewById(R.id.mbo_dcore_item_name);
			mbo_dcore_item_xishu=(TextView)convertView.findViewById(R.id.mbo_dcore_item_xishu);
			mbo_dcore_item_location=(TextView)convertView.findViewById(R.id.mbo_dcore_item_location);
			mbo_dcore_item_score=(TextView)convertView.findViewById(R.id.mbo_dcore_item_score);
			mbo_dcore_item_score1=(TextView)convertView.findViewById(R.id.mbo_dcore_item_score1);
			mbo_dcore_item_score2=(EditText)convertView.findViewById(R.id.mbo_dcore_item_score2);
			mbo_dcore_item_text=(TextView)convertView.findViewById(R.id.mbo_dcore_item_text);
			mbo_dcore_item_text2=(EditText)convertView.findViewById(R.id.mbo_dcore_item_text2);
			// Visibility is set only here, once per holder; holders created under an earlier state
			// keep that mode after a refresh.
			if (state.equals("1")) {
				mbo_dcore_item_score1.setVisibility(View.VISIBLE);
				mbo_dcore_item_text.setVisibility(View.VISIBLE);
				mbo_dcore_item_score2.setVisibility(View.GONE);
				mbo_dcore_item_text2.setVisibility(View.GONE);
			} else {
				mbo_dcore_item_score1.setVisibility(View.GONE);
				mbo_dcore_item_text.setVisibility(View.GONE);
				mbo_dcore_item_score2.setVisibility(View.VISIBLE);
				mbo_dcore_item_text2.setVisibility(View.VISIBLE);
			}
			mbo_dcore_item_score2.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit is stored in the map, so onClick sends the typed scores without
					// reading any views.
					arrayList.get(position).put("QT_RSCORE", s.toString());
				}
			});
			mbo_dcore_item_text2.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// A blank entry here is replaced by the default sentence when onClick builds
					// the text string.
					arrayList.get(position).put("QT_RTEXT", s.toString());
				}
			});
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run first, because the handler's cases use the list, adapters and views it
		// assigns.
		setContentView(R.layout.mbo_dcore);
		init();
		// LOADING is queued on the main looper before the fetch starts, so the dialog is shown
		// before the OK or ERROR message can dismiss it.
		Message message = new Message();
		message.what = LOADING;
		handler.sendMessage(message);
		new GetJson().start();
	}
	private void init(){
		// Both adapters built below receive this same instance.
		arrayList = new ArrayList<HashMap<String,String>>();
		mbo_dcore_submit=(TextView)findViewById(R.id.mbo_dcore_submit);
		mbo_dcore_save=(TextView)findViewById(R.id.mbo_dcore_save);
		mbo_dcore_issubmit=(TextView)findViewById(R.id.mbo_dcore_issubmit);
		mbo_dcore_submit.setOnClickListener(this);
		mbo_dcore_save.setOnClickListener(this);
		mbo_dcore_QT_UPNUM=(TextView)findViewById(R.id.mbo_dcore_QT_UPNUM);
		mbo_dcore_sjgao=(TextView)findViewById(R.id.mbo_dcore_sjgao);
		mbo_dcore_QT_DOWNNUM=(TextView)findViewById(R.id.mbo_dcore_QT_DOWNNUM);
		mbo_dcore_sjdi=(TextView)findViewById(R.id.mbo_dcore_sjdi);
		mbo_dcore_layout=(LinearLayout)findViewById(R.id.mbo_dcore_layout);
		mbo_dcore_xlist=(XListView)findViewById(R.id.mbo_dcore_xlist);
		mbo_dcore_xlist.setPullLoadEnable(true);
		adapter1=new DcoreAdapter1(arrayList);
		adapter2=new DcoreAdapter2(arrayList);
		mbo_dcore_xlist.goneFooterView();
		mbo_dcore_xlist.setXListViewListener(this);
		// The summary layout stays hidden until analyJson fills its counts; the name-only path
		// never shows it.
		mbo_dcore_layout.setVisibility(View.GONE);
	}
	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onRefresh() {
		// The refresh indicator stops at once, before the fetch completes, and no LOADING is sent,
		// so a refresh shows no wait dialog.
		onLoad();
		new GetJson().start();
	}
	@Override
	public void onClick(View v) {
		String id="";
		String core="";
		String text="";
		// Returning on an empty list guarantees that the substrings below always find a leading
		// separator.
		if (arrayList.isEmpty()) {
			return;
		}
		for (int i = 0; i < arrayList.size(); i++) {
			id=id+","+arrayList.get(i).get("QT_ID");
			core=core+","+arrayList.get(i).get("QT_RSCORE");
			// A blank QT_RTEXT is sent as the default sentence, the reverse of analyJson turning
			// that sentence into blank. For example, rows (7, 85, "") and (9, 90, "ok") give id
			// "7,9", core "85,90" and text "<default>&^&ok".
			if (arrayList.get(i).get("QT_RTEXT").equals("")) {
				text=text+"&^&"+"未填写工作目标，默认为80分";
			} else {
				text=text+"&^&"+arrayList.get(i).get("QT_RTEXT");
			}
		}
		// Each value was prefixed with its separator, so the first separator is stripped here. For
		// example, ids 7 and 9 give ",7,9" and then "7,9". "&^&" is 3 characters, so text drops 3.
		// An empty list has already returned above, so the substrings always have a separator.
		id=id.substring(1, id.length());
		core=core.substring(1, core.length());
		text=text.substring(3, text.length());
		Log.v("id",id);
		Log.v("core",core);
		Log.v("text",text);
		Message message = new Message();
		message.what = LOADING;
		handler.sendMessage(message);
		// The clicked view's id chooses between Save and Submit, which send the same three strings
		// through different Query calls.
		switch (v.getId()) {
			case R.id.mbo_dcore_save:
				new Save(id,core,text).start();
				break;
			case R.id.mbo_dcore_submit:
				new Submit(id,core,text).start();
				break;
		}
	}
	/**
	 * Calls Query.deptplsave off the main thread. A thrown exception leaves result null, which
	 * becomes ERROR; otherwise the reply goes to the handler as SAVE.
	 */
	private class Save extends Thread{
		/**
		 * Each thread instance is started once, so a single Message per instance is enough.
		 */
		Message message=new Message();
		String result;
		String id;
		String core;
		String text;
		public Save(String id,String core,String text) {
			this.id=id;
			this.core=core;
			this.text=text;
		}
		@Override
		public void run() {
			// prepare() gives this worker its own Looper. It is quit before loop(), so the thread
			// ends after the result has been posted.
			Looper.prepare();
			try {
				result=new Query((imApp) getApplication()).deptplsave(Dcore.this,id,core,text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result==null) {
				message.what=ERROR;
			} else {
				message.obj=result;
				message.what=SAVE;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * Same flow as Save, but calls Query.deptsave and replies with SUBMIT, whose success path also
	 * broadcasts.
	 */
	private class Submit extends Thread{
		Message message=new Message();
		String result;
		String id;
		String core;
		String text;
		public Submit(String id,String core,String text) {
			this.id=id;
			this.core=core;
			this.text=text;
		}
		@Override
		public void run() {
			Looper.prepare();
			try {
				result=new Query((imApp) getApplication()).deptsave(Dcore.this,id,core,text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result==null) {
				message.what=ERROR;
			} else {
				message.obj=result;
				message.what=SUBMIT;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * Runs on the main thread from the OK case and touches views directly; it appends to
	 * arrayList, which that case has already cleared.
	 */
	private void analyJson(String json) {
		try {
			JSONObject jsonObject=new JSONObject(json);
			// Under "1", only the already-submitted label is shown and both action buttons are
			// hidden.
			state=jsonObject.getString("submit");
			if (state.equals("1")) {
				mbo_dcore_issubmit.setVisibility(View.VISIBLE);
				mbo_dcore_submit.setVisibility(View.GONE);
				mbo_dcore_save.setVisibility(View.GONE);
			} else {
				mbo_dcore_issubmit.setVisibility(View.GONE);
				mbo_dcore_submit.setVisibility(View.VISIBLE);
				mbo_dcore_save.setVisibility(View.VISIBLE);
			}
			// The layout is made visible only after all four summary fields are set, so a missing
			// key leaves it hidden.
			JSONObject renshu=jsonObject.getJSONObject("renshu");
			mbo_dcore_QT_UPNUM.setText(renshu.getString("QT_SJUPNUM"));
			mbo_dcore_QT_DOWNNUM.setText(renshu.getString("QT_SJDOWNNUM"));
			mbo_dcore_sjgao.setText(jsonObject.getString("sjgao"));
			mbo_dcore_sjdi.setText(jsonObject.getString("sjdi"));
			mbo_dcore_layout.setVisibility(View.VISIBLE);
			JSONArray jsonArray=jsonObject.getJSONArray("result");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject2=jsonArray.optJSONObject(i);
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("QT_ID", jsonObject2.getString("QT_ID"));
				map.put("QT_USER_NAME", jsonObject2.getString("QT_USER_NAME"));
				map.put("QT_SCORE", jsonObject2.getString("QT_SCORE"));
				map.put("QT_RSCORE", jsonObject2.getString("QT_RSCORE"));
				map.put("QT_CENTER_NAME", jsonObject2.getString("QT_CENTER_NAME"));
				// The literal "null" and the default sentence both become blank, so the edit field
				// starts empty and onClick restores the sentence on send.
				if (jsonObject2.getString("QT_RTEXT").equals("null")
						||jsonObject2.getString("QT_RTEXT").equals("未填写工作目标，默认为80分")) {
					map.put("QT_RTEXT", "");	
				} else {
					map.put("QT_RTEXT", jsonObject2.getString("QT_RTEXT"));	
				}
				map.put("QT_MULTIPLE", jsonObject2.getString("QT_MULTIPLE"));
				arrayList.add(map);
			}
			adapter2.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fetches the evaluation data with no arguments and reports OK with the reply, or ERROR when
	 * result is null.
	 */
	private class GetJson extends Thread{
		String result;
		Message message=new Message();
		@Override
		public void run() {
			Looper.prepare();
			try {
				result=new Query((imApp) getApplication()).Dcore(Dcore.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result==null) {
				message.what=ERROR;
			} else {
				message.obj=result;
				message.what=OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	private void onLoad() {
		// Stops both list indicators and stamps the refresh time with Util's current date.
		mbo_dcore_xlist.stopRefresh();
		mbo_dcore_xlist.stopLoadMore();
		mbo_dcore_xlist.setRefreshTime(Util.getInstance().getDate());
	}
	@Override
	public void onBackPressed() {
		// This local shadows the state field. Drawer states 0 and 1 toggle the menu; any other
		// state asks for confirmation before finishing.
		int state=MboMain.mDrawer.getDrawerState();
		if (state!=0&&state!=1) {
			View checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
			TextView content=(TextView)checkView.findViewById(R.id.project_task_exit_content);
			Button yesB=(Button)checkView.findViewById(R.id.project_task_exit_yes);
			Button noB=(Button)checkView.findViewById(R.id.project_task_exit_no);
			noB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listeners read the checkDialog field at click time, and by then it holds
					// the dialog assigned below.
					checkDialog.cancel();
				}
			});
			content.setText("确定要退出月度考核吗?");
			yesB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkDialog.cancel();
					finish();
				}
			});
			checkDialog = new CustomDialog(Dcore.this, checkView);
			checkDialog.show();
		} else {
			MboMain.mDrawer.toggleMenu();
		}
	}
}
