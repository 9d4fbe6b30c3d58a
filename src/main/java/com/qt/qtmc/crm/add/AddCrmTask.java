/*
 * Lets the user create a task for the customer whose id arrives in the "customerid" extra.
 * onCreate loads the form, fills in default times, and wires its fields to pickers: the manager
 * and participant fields open selection activities whose results land in onActivityResult, and the
 * date fields open a date-time dialog. Submitting checks the title and manager, shows a wait
 * dialog through the handler, and starts a Submit thread. That thread posts the form to the
 * server, reads the JSON reply and sends one message back to the handler. On success the handler
 * returns RESULT_OK and finishes; on error it shows a toast.
 */
package com.qt.qtmc.crm.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.ManyPersonSelActivity;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.myattention.datetime.ChooseDateTime;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AddCrmTask extends Activity {
	private Spinner  submit_task_spinner;             // 任务状态
	private EditText submit_task_title,               // 标题
					 submit_task_managerid,           // 负责人
					 submit_task_hiddenactorid,       // 参与人
					 submit_task_description,         // 描述
					 submit_startdate,				  // 开始时间
					 submit_enddate;				  // 结束时间
	private Button   submit_task_button;              // 提交按钮
	
	private WaitDialog waitDialog;
	private imApp app;
	
	/**
	 * Both ids come only from picker results in onActivityResult and stay null until a person is
	 * chosen; hiddenactorid is also sent back to the multi-person picker so it can show the
	 * current selection.
	 */
	private String managerid, hiddenactorid;    //上传的id,负责人id和参与人id
	/**
	 * Intent extra key a caller can use to prefill the description; init parses its value as HTML.
	 */
	public static String GET_CONTENT = "submit_task_description";
	private String customer_id;    //客户id
	        int  screenWidth;      //屏幕宽度
	        int  screenHeight;     //屏幕高度
	
	/**
	 * Codes for messages passed from the Submit thread to the handler; ERROR is also the thread's
	 * starting value, so any failure reports as an error.
	 */
	private final static int ERROR = -1;     //发生错误
	private final static int SPINNER = 0;    //任务状态spinner
	private final static int SUBMIT = 1;     //提交任务
	private final static int SUBMIT_SUCESS = 2;  //提交任务成功
	
	Submit submit ;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds it, here the UI thread
	 * during construction, so dialogs and toasts shown from messages run on the UI thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case SUBMIT:     //显示正在提交
				// A new dialog is made for each submit; the success and error cases dismiss
				// whichever one is current.
				waitDialog = new WaitDialog(AddCrmTask.this,"正在加载，请稍后...");
				waitDialog.show();
				break;
			case SUBMIT_SUCESS:    //显示提交成功
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(AddCrmTask.this, "发布成功!", Toast.LENGTH_LONG).show();
				// Tells the activity that started this one that the task was created before
				// closing.
				setResult(RESULT_OK);
				finish();  //销毁当前activity
				break;
			case ERROR: //显示错误
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(AddCrmTask.this, "网络异常，请检查网络!", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
    

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.submit_task);
		app = (imApp)getApplication();
		
		customer_id = getIntent().getStringExtra("customerid");  //获取客户id
		
		submit = new Submit();
		//初始化控件
		init();
		
		//提交按钮事件
		submit_task_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 // This runs before validation, so even a rejected click copies managerid into
				 // hiddenactorid; if no manager was chosen yet both stay null.
				 if(hiddenactorid==null)hiddenactorid = managerid; //如果参与人没有选择,那么参与人id和负责人id相同
				 // The manager check reads the visible field text, not managerid itself.
				 if("".equals(submit_task_title.getText().toString().trim()))     //检测title是否为空
					 Toast.makeText(AddCrmTask.this, "请输入任务名称!", Toast.LENGTH_LONG).show();
				 else if("".equals(submit_task_managerid.getText().toString().trim())) //检测managerid是否为空
					 Toast.makeText(AddCrmTask.this, "请选择负责人!", Toast.LENGTH_LONG).show();
				 else{
					 Message message = new Message(); 
					 message.what = SUBMIT;
					 handler.sendMessage(message);
					 // A Java Thread cannot be started twice (a second start throws
					 // IllegalThreadStateException), so each click builds a fresh Submit.
					 submit = new Submit();   //线程只能启动一次，每次提交使用新线程
					 submit.start();
				 }
			}
		});
		
		//选择负责人页面
		submit_task_managerid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddCrmTask.this,PersonSelActivity.class);
				// Request codes 1001 and 1002 match the values onActivityResult tests, but that
				// method tests resultCode, so the picker has to finish with the same number as its
				// result code.
				startActivityForResult(intent, 1001);
			}
		});
		
		//选择参与人页面
		submit_task_hiddenactorid.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddCrmTask.this,ManyPersonSelActivity.class);
				intent.putExtra("ids", hiddenactorid);//hiddenactorid为已选择的参与人id
				intent.putExtra("names", submit_task_hiddenactorid.getText().toString().trim());
				Log.v("hiddenactor_id:"+hiddenactorid, submit_task_hiddenactorid.getText().toString());
				startActivityForResult(intent, 1002);
				
			}
		});
		
		//时间选择控件，先获取屏幕大小，再弹出相应大小的对话框
		DisplayMetrics dm = new DisplayMetrics();
	    // Screen size is read once here and handed to every date-time dialog so the dialog can
	    // size itself.
	    getWindowManager().getDefaultDisplay().getMetrics(dm);    
	    screenWidth = dm.widthPixels;
	    screenHeight = dm.heightPixels;
	    
	    //选择开始时间
		submit_startdate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// The dialog always opens at the current time, not at the time already in the
				// field; the chosen string replaces the field text.
				new ChooseDateTime().showDateTimePicker(AddCrmTask.this,System.currentTimeMillis(),AddCrmTask.this.screenWidth, AddCrmTask.this.screenHeight,
						new DateInterface(){
							@Override
							public void getDate(String string) {
								submit_startdate.setText(string);
							}
				}).show();
			}
		});
		
		//选择结束时间
		submit_enddate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ChooseDateTime().showDateTimePicker(AddCrmTask.this,System.currentTimeMillis(),AddCrmTask.this.screenWidth, AddCrmTask.this.screenHeight,
						new DateInterface(){
							@Override
							public void getDate(String string) {
								submit_enddate.setText(string);
							}
				}).show();
			}
		});

	}
	
	
	/**
	 * 选择人员页面结束后的回调方法
	 * 获取负责人和参与人的值
	 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.d("request:"+requestCode,"result:"+resultCode);
	
	// A cancelled picker returns a result code other than 1001 or 1002, so neither branch runs and
	// the earlier selection stays.
	if(resultCode==1001){//负责人
		Bundle  bundle = data.getExtras();   //选择页面返回的用户名和用户id
		Log.d("id:"+bundle.getString("id"),bundle.getString("name"));
		submit_task_managerid.setText(bundle.getString("name"));
		managerid = bundle.getString("id");
	}
	
	if(resultCode==1002){//参与人
		Bundle  bundle = data.getExtras();   //选择页面返回的用户名和用户id
		Log.d("id:"+bundle.getString("ids"),bundle.getString("names"));
		submit_task_hiddenactorid.setText(bundle.getString("names"));
		hiddenactorid = bundle.getString("ids");
	}
	
	super.onActivityResult(requestCode, resultCode, data);
}
   
	//初始化控件
	private void init(){
		submit_task_title 		  = (EditText) findViewById(R.id.submit_task_title);
		submit_task_managerid 	  = (EditText) findViewById(R.id.submit_task_managerid);
		submit_task_hiddenactorid = (EditText) findViewById(R.id.submit_task_hiddenactorid);
		submit_task_description   = (EditText) findViewById(R.id.submit_task_description);
		submit_task_button 	      = (Button) findViewById(R.id.submit_task_button);
		submit_task_spinner       = (Spinner) findViewById(R.id.submit_task_spinner);
				                                          // The status spinner is hidden and its value is
				                                          // never sent.
				                                          submit_task_spinner.setVisibility(View.GONE);
		submit_startdate 		  = (EditText) findViewById(R.id.submit_startdate);
		submit_enddate 			  = (EditText) findViewById(R.id.submit_enddate);
		
		//设置默认时间(当前时间和第二天)
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
	    String str = formatter.format(curDate);
	    // 24*60*60*1000 = 86,400,000 ms, which still fits in an int, so the end time is the same
	    // clock time one day later; with the "yyyy-MM-dd HH:mm" pattern, a start at 09:30 gives an
	    // end at 09:30 the next day.
	    Date tomDate = new Date(System.currentTimeMillis()+24*60*60*1000);//第二天时间
	    String tomstr = formatter.format(tomDate);
	    
	    submit_startdate.setText(str);
	    submit_enddate.setText(tomstr);
	    
	    //如果intent有传入内容，则设置description
	    if(getIntent().getStringExtra(GET_CONTENT)!=null){
	    	// fromHtml turns the markup into styled text, so the 300-character check below counts
	    	// the visible characters only; this is only a warning and does not block submitting.
	    	submit_task_description.setText(Html.fromHtml(getIntent().getStringExtra(GET_CONTENT)));
	    	if(submit_task_description.getText().toString().length()>300)
	    		Toast.makeText(AddCrmTask.this, "任务描述大于300字，请编辑后再发布.", Toast.LENGTH_LONG).show();
	    }
	    	
	    submit_task_title.requestFocus();  //title获取焦点
	}
	
	//销毁页面释放资源
	@Override
	protected void onDestroy() {
		// interrupt only sets the thread's flag; the request may still finish and post its
		// message.
		if(submit!=null&&submit.isAlive())
			submit.interrupt();
		super.onDestroy();
	}

	//子线程
	class Submit extends Thread{
		/**
		 * One message per Submit instance, sent exactly once at the end of run.
		 */
		Message message = new Message();
		String string ;
		@Override
		public void run() {
			// Preset to ERROR so that an exception at any later step, including a failed post or
			// bad JSON, leaves the error code in place.
			message.what = ERROR;   //如果发生异常，就是错误
			try {
				Request request = Request.init(AddCrmTask.this, "http://crm.example/waps/index/addtask");
		        request.addParams("usercode" , app.getUserCode());
		        request.addParams("username" , app.getUserName());
		        request.addParams("password" , app.getPassword());
		        request.addParams("id" , customer_id);//id----- 当前任务对应的客户编号
		        request.addParams("title", submit_task_title.getText().toString());
		        request.addParams("manageid", managerid);
		        // actorId is sent only when participants are set; after the click fallback it
		        // equals managerid when no participants were chosen.
		        if(hiddenactorid!=null)
		        request.addParams("actorId", hiddenactorid);
		        request.addParams("startTime" , submit_startdate.getText().toString());
		        request.addParams("endTime", submit_enddate.getText().toString());
		        
		        // A description that is blank after trimming is left out of the request entirely.
		        if(!submit_task_description.getText().toString().trim().equals(""))
		        request.addParams("description", submit_task_description.getText().toString());
		        string = request.post();   //向后端发送请求
		        Log.d("上传的id",managerid+"::::"+hiddenactorid);
		        Log.d("返回结果", string);
		        JSONObject jsonObject = new JSONObject(string);  //json数据
		        // The server marks success with qtRstBoot equal to "1"; any other value is treated
		        // as an error, and its qtRstMsg text is put on the message.
		        if(jsonObject.getString("qtRstBoot").equals("1")) //提交成功
		        	message.what = SUBMIT_SUCESS;
		        else{
		        	message.what = ERROR;
		        	message.obj = jsonObject.getString("qtRstMsg");
		        }
			
		    } catch (Exception e) {
				e.printStackTrace();
		    }
			// Sent after the try/catch, so every run posts exactly one message, whether success or
			// error.
			handler.sendMessage(message);  //发给handler进行处理
		}
	}
}
