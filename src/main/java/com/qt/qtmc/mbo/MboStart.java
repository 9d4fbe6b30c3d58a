/*
 * Shows and changes the evaluation status of a chosen year and month. Two spinners set the shared
 * year and month fields. GetState runs at startup and on the select button, and UpdateStart runs
 * on the start button; each calls Query on a worker thread and posts the raw reply to the handler
 * on the main thread. The handler parses the JSON, shows the status, and keeps state and upstate
 * in step so the next press sends the right value. Back toggles the MboMain drawer in drawer
 * states 0 or 1; otherwise it asks before finishing.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.services.imApp;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MboStart extends Activity implements OnClickListener,OnItemSelectedListener{
	private Spinner mbo_start_year,mbo_start_month;
	private TextView mbo_start_tmonth,mbo_start_text;
	private Button mbo_select_btn,mbo_start_btn;
	private Calendar calendar;
	private Dialog checkDialog;
	/**
	 * Selected period, read by both worker threads; month is 1-based (January is 1).
	 */
	private int year,month;
	/**
	 * state is the last status the server reported ("0", "1" or "2"); upstate is the value
	 * UpdateStart sends next.
	 */
	private String state;
	private String upstate;
	
	private static final int OK=1;
	private static final int ERROR=2;
	private static final int UPDATE=3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_start);
		init();
		new GetState().start();
	}
	
	private void init(){
		mbo_start_year=(Spinner)findViewById(R.id.mbo_start_year);
		mbo_start_month=(Spinner)findViewById(R.id.mbo_start_month);
		mbo_select_btn=(Button)findViewById(R.id.mbo_start_select_btn);
		mbo_start_tmonth=(TextView)findViewById(R.id.mbo_start_tmonth);
		mbo_start_text=(TextView)findViewById(R.id.mbo_start_text);
		mbo_start_btn=(Button)findViewById(R.id.mbo_start_btn);
		calendar = Calendar.getInstance();
		year=calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March gives 2 and month becomes 3.
		month=calendar.get(Calendar.MONTH)+1;
		mbo_start_tmonth.setText(new StringBuilder().append(month).toString());
		mbo_start_month.setSelection(calendar.get(Calendar.MONTH)); 
		// Year spinner position p stands for year p+2008, the same offset onItemSelected uses;
		// 2024 selects position 16.
		mbo_start_year.setSelection(calendar.get(Calendar.YEAR)-2008); 
		mbo_start_btn.setOnClickListener(this);
		mbo_select_btn.setOnClickListener(this);
		mbo_start_year.setOnItemSelectedListener(this);
		mbo_start_month.setOnItemSelectedListener(this);
	}
	
	/**
	 * Built as a field while the activity is created on the main thread, so handleMessage runs on
	 * the UI thread and may touch views.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject;
			Intent mIntent1;
			switch (msg.what) {
			case OK:
				try {
					jsonObject=new JSONObject(msg.obj.toString());
					// qtRstBoot "1" marks success; on any other value the server's qtRstMsg is
					// shown as a toast.
					if(jsonObject.getString("qtRstBoot").equals("1")){
						mbo_start_tmonth.setText(new StringBuilder().append(month).toString());
						state=jsonObject.getString("result");
						// upstate for each reported status: "0" sends "0", "1" sends "2", "2"
						// sends "1"; any other status leaves the text and upstate as they were.
						if(state.equals("0")){
							mbo_start_text.setText("本月考评未启动");
							mbo_start_btn.setText("启动考评");
							upstate="0";
						}else if(state.equals("1")){
							mbo_start_text.setText("本月考评已启动");
							mbo_start_btn.setText("关闭考评");
							upstate="2";
						}else if(state.equals("2")){
							mbo_start_text.setText("本月考评已关闭");
							mbo_start_btn.setText("重启考评");
							upstate="1";
						}
					}else{
						Toast.makeText(MboStart.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MboStart.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:
				Toast.makeText(MboStart.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE:
				try{
					jsonObject=new JSONObject(msg.obj.toString());
					if(jsonObject.getString("qtRstBoot").equals("1")){
						if("0".equals(state)){
							// A broadcast with action "kp" goes out only when the change started
							// or restarted the evaluation.
							mIntent1=new Intent("kp");
							sendBroadcast(mIntent1);
							mbo_start_text.setText("本月考评已启动");
							mbo_start_btn.setText("关闭考评");
						}else if("1".equals(state)){
							mbo_start_text.setText("本月考评已关闭");
							mbo_start_btn.setText("重启考评");
						}else if("2".equals(state)){
							mIntent1=new Intent("kp");
							sendBroadcast(mIntent1);
							mbo_start_text.setText("本月考评已重启");
							mbo_start_btn.setText("关闭考评");
						}
						// Status after a successful change: "1" becomes "2", and "0" or "2"
						// becomes "1". upstate then becomes the opposite toggle, so state "0"
						// leads to state "1" and upstate "2".
						state = "1".equals(state) ? "2" : "1";
						upstate = state.equals("1") ? "2" : "1";
					}else{
						Toast.makeText(MboStart.this, jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					Toast.makeText(MboStart.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.mbo_start_year:
			// Keeps year in step with the year spinner's 2008-based positions.
			year=position+2008;
			// Picking the current year moves the month spinner to the current month, and any other
			// year moves it to position 0. That selection fires onItemSelected again, which
			// updates month.
			if((position+2008)==calendar.get(Calendar.YEAR)){
				mbo_start_month.setSelection(calendar.get(Calendar.MONTH)); 
			}else{
				mbo_start_month.setSelection(0);
			}
			break;
		case R.id.mbo_start_month:
			month=position+1;
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		// Queries again for the year and month selected now.
		case R.id.mbo_start_select_btn:
			new GetState().start();
			break;
		case R.id.mbo_start_btn:
			// Sends upstate. Until a GetState reply has set it, upstate is null.
			new UpdateStart().start();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// In drawer states 0 and 1, back toggles the drawer instead of leaving.
		if(MboMain.mDrawer.getDrawerState()==0||MboMain.mDrawer.getDrawerState()==1){
			MboMain.mDrawer.toggleMenu();
		}else{
			View checkView=getLayoutInflater().inflate(R.layout.project_task_exit, null);
			TextView content=(TextView)checkView.findViewById(R.id.project_task_exit_content);
			Button yesB=(Button)checkView.findViewById(R.id.project_task_exit_yes);
			Button noB=(Button)checkView.findViewById(R.id.project_task_exit_no);
			noB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});
			content.setText("确定要退出月度考核吗?");
			yesB.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					checkDialog.cancel();
					finish();
				}
			});
			// The dialog is stored in checkDialog before it is shown, so both button listeners can
			// cancel it through the field.
			checkDialog=new CustomDialog(MboStart.this, checkView);
			checkDialog.show();
		}
	}
	
	private class GetState extends Thread{
		String response;
		/**
		 * Each thread object runs once, so it posts exactly one fresh Message.
		 */
		Message message=new Message();
		@Override
		public void run(){
			Looper.prepare();
			try {
				response=new Query((imApp)getApplication()).Bystart(MboStart.this,new StringBuilder().append(year).toString(),new StringBuilder().append(month).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null reply, including one left by an exception in Query, becomes ERROR, which
			// shows a network toast.
			if(response==null){
				message.what = ERROR;
			}else{
				message.obj=response;
				message.what = OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	private class UpdateStart extends Thread{
		String response;
		Message message=new Message();
		@Override
		public void run(){
			Looper.prepare();
			try {
				response=new Query((imApp)getApplication()).Updatestart(MboStart.this,new StringBuilder().append(year).toString(),new StringBuilder().append(month).toString(),upstate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(response==null){
				message.what = ERROR;
			}else{
				message.obj=response;
				// UPDATE tells the handler to apply the status toggle, not just to display a
				// status.
				message.what = UPDATE;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
