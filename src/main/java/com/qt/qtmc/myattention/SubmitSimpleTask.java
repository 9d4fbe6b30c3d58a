/*
 * Lets a user post a simple task either as a typed form or as a recorded voice note, in a window
 * sized to part of the display. The typed path shows a wait dialog and runs PutJson, which sends
 * the form fields through Query.addtask. The voice path records an AMR file while the voice button
 * is held; on release a confirm dialog starts Upload, and its response supplies the server
 * filename that Yuyintask then posts. Every worker thread reports back only by sending a message
 * code to the shared handler, which updates the UI on the main thread.
 */
package com.qt.qtmc.myattention;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.chat.AudioEncoder;
import com.qt.qtmc.myattention.datetime.GetDays;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SubmitSimpleTask extends Activity{
	private EditText submit_simple_task_title;
	private EditText submit_simple_task_managerid;
	private EditText submit_simple_task_description;
	private Button submit_simple_task_button;
	private Button submit_simple_task_yuyintask;
	private String startdate;
	private String enddate;
	/**
	 * Message codes for the handler; each worker thread sets exactly one of these in its message
	 * before sending it.
	 */
	private static final int SUBMIT=0;
	private static final int SUBMIT_SUCESS=1;
	private static final int UPLOAD_SUCESS=2;
	private static final int SUBMIT_YUYIN_SUCESS=3;
	private static final int ERROR=-1;
	private WaitDialog waitDialog;
	/**
	 * Upload reads the recording from this directory, while ACTION_UP builds the same path from
	 * the storage root, so both must keep the "/qtmc" folder in step.
	 */
	private static final File PHOTO_DIR=new File(Environment.getExternalStorageDirectory()+"/qtmc");
	private AudioEncoder amrEncoder;
	/**
	 * Holds only the file name ("<timestamp>.amr") set on ACTION_DOWN, not a full path; Upload and
	 * Yuyintask check it for null.
	 */
	private String filepath;
	private File audioFile;
	private String name;
	private String id;
	/**
	 * Server-side filename taken from a successful upload response; it must be set before
	 * Yuyintask starts, since that thread sends it.
	 */
	private String uploads=null;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);  
		  setContentView(R.layout.submit_simple_task);
		  WindowManager m=this.getWindow().getWindowManager();
		  Display d=m.getDefaultDisplay();
		  WindowManager.LayoutParams p=this.getWindow().getAttributes();
		  // The window takes 90% of the display width and 80% of its height, for example 972 by
		  // 1536 pixels on a 1080 by 1920 display.
		  p.width=(int)(d.getWidth()*0.9);
		  p.height=(int)(d.getHeight()*0.8);
		  getWindow().setAttributes(p);
		   Intent i=getIntent();
		   // The same id is sent as both managerId and hiddenActorId for typed tasks and as the
		   // target of voice tasks, while name only fills the manager field.
		   id=i.getStringExtra("id");
		   name=i.getStringExtra("name");
		  init();
		  submit_simple_task_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Trimming means a title of only spaces is rejected; the description may be empty.
				if("".equals(submit_simple_task_title.getText().toString().trim())){
					Toast.makeText(SubmitSimpleTask.this, "请输入任务的名称!", Toast.LENGTH_LONG).show();
				}else{
					// SUBMIT is queued before the thread starts, so the handler shows the wait
					// dialog before it can receive the thread's result, because messages are
					// handled in order.
					Message msg=new Message();
					msg.what=SUBMIT;
					handler.sendMessage(msg);
					new PutJson().start();
				}
			}
		  });
		  submit_simple_task_yuyintask.setOnTouchListener(new OnTouchListener());
		  
	}
	private void init(){
		submit_simple_task_title=(EditText)findViewById(R.id.submit_simple_task_title);
		submit_simple_task_managerid=(EditText)findViewById(R.id.submit_simple_task_managerid);
		submit_simple_task_description=(EditText)findViewById(R.id.submit_simple_task_description);
	    submit_simple_task_button=(Button)findViewById(R.id.submit_simple_task_button);
	    submit_simple_task_yuyintask=(Button)findViewById(R.id.submit_simple_task_yuyintask);
		submit_simple_task_managerid.setText(name);
		// The task runs from today to tomorrow; both strings are sent unchanged as startTime and
		// endTime.
		startdate=new GetDays().getToday();
		enddate=new GetDays().getTomorrow();
		Log.v("startdate", startdate);
		Log.v("evddate", enddate);
	}
	
	Handler handler=new Handler(){  
	        @Override  
	        public void handleMessage(Message msg) {  
	            switch (msg.what) {
	            case SUBMIT: 
	            	// A new dialog is created on each submit and replaces the earlier reference.
	            	waitDialog=new WaitDialog(SubmitSimpleTask.this,"正在发布，请稍后...");
	 				waitDialog.show();
	            	break;
	            case SUBMIT_SUCESS:
	            	// The success toast and form reset run only while the wait dialog is showing.
	            	if(waitDialog!=null&&waitDialog.isShowing()){
	            		waitDialog.dismiss();
						Toast.makeText(SubmitSimpleTask.this, "发布成功!", Toast.LENGTH_LONG).show();
						submit_simple_task_title.setText("");
						submit_simple_task_description.setText("");
					}
					break;
	            case UPLOAD_SUCESS:
	            	// The payload is the raw server reply; reqResult 1 stores the filename and
	            	// starts the second stage, any other value ends the voice path with an error
	            	// toast.
	            	String str=(String) msg.obj;
					try {
						JSONObject obj = new JSONObject(str);
						int res = obj.getInt("reqResult");
						if(res==1){
							uploads = obj.getString("filename");
							Log.v("filename", uploads);
							new Yuyintask().start();
						}else{
							if(waitDialog!=null&&waitDialog.isShowing()){
								waitDialog.dismiss();
							}
							Toast.makeText(SubmitSimpleTask.this, "发送语音返回错误!", Toast.LENGTH_LONG).show();
						}  
					} catch (JSONException e) {
						Toast.makeText(SubmitSimpleTask.this, "解析错误!", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
	            	break;
	            case SUBMIT_YUYIN_SUCESS:
	            	try {
						JSONObject obj = new JSONObject((String)msg.obj);
						int res = obj.getInt("reqResult"); 
						// reqResult 1 closes the activity, 0 reports failure, and any other value
						// shows the raw reply text.
						if(res==1){
							Toast.makeText(SubmitSimpleTask.this, "语音任务发布成功!", Toast.LENGTH_LONG)
							.show();
							SubmitSimpleTask.this.finish();
						}else if(res==0){
							Toast.makeText(SubmitSimpleTask.this, "语音任务发布失败!", Toast.LENGTH_LONG)
							.show();
						}else{
							Toast.makeText(SubmitSimpleTask.this, "服务器返回错误", Toast.LENGTH_SHORT).show();
							Toast.makeText(SubmitSimpleTask.this, (String)msg.obj, Toast.LENGTH_LONG)
							.show();
						}
						} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(SubmitSimpleTask.this, "解析错误", Toast.LENGTH_LONG)
						.show();
						System.out.print((String)msg.obj);
					}
	            	
	            	break;
	            case ERROR:
	            	// ERROR can come from any of the three threads; the voice path never shows the
	            	// wait dialog, hence the null check.
	            	if(waitDialog!=null&&waitDialog.isShowing())
						waitDialog.dismiss();
	            	Toast.makeText(SubmitSimpleTask.this, "网络异常，请检查网络!", Toast.LENGTH_LONG).show(); 
	            	break;
				}
	        }  
	    }; 
	    
	 class PutJson extends Thread{  
			String result;
			Message message=new Message();
	        public void run() {             
				try {
					Query query = new Query((imApp)SubmitSimpleTask.this.getApplication());
					
					// Besides the typed fields, purview is fixed at "2" and projectId at "0".
					HashMap<String, String> taskdata = new HashMap<String, String>();
					taskdata.put("title",submit_simple_task_title.getText().toString());
					taskdata.put("managerId",id);
					taskdata.put("hiddenActorId", id);
					taskdata.put("description", submit_simple_task_description.getText().toString());
					taskdata.put("purview","2");
					taskdata.put("projectId", "0");
					taskdata.put("startTime", startdate);
					taskdata.put("endTime", enddate);
					result=query.addtask(SubmitSimpleTask.this, taskdata);
					
					// Only null counts as failure here; any non-null reply is reported as success
					// without being parsed.
					if(result==null){
						message.what=ERROR;
					}else{
						message.what=SUBMIT_SUCESS;
					}
				} catch (Exception e) {
					e.printStackTrace();
					message.what=ERROR;
					}	
			handler.sendMessage(message);
	        	}
	    }
	/**
	 * 长按语音
	 * 
	 */
	private class OnTouchListener implements View.OnTouchListener{
		Dialog checkDialog;
		@SuppressLint("SimpleDateFormat")
		private String getDate(){
			Date date=new Date();
			// Twelve digits with second resolution, so two recordings started in the same second
			// get the same file name.
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
		    return df.format(date);
		}
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				try {
					amrEncoder = AudioEncoder.getAudioEncoderInstance();
					// The encoder is given only the file name; ACTION_UP expects the written file
					// under the qtmc folder of external storage.
					amrEncoder.initArmAudioEncoder(SubmitSimpleTask.this);
					
					filepath=getDate()+".amr";
					amrEncoder.start(filepath);
				} catch (Exception e) {
					// If setup or start fails, the encoder is stopped so it is not left recording.
					if (amrEncoder != null) {
						amrEncoder.stop();
					}
					Log.i("ChatActivity.this", "录音失败");
				}
				break;
			case MotionEvent.ACTION_UP:
				if (amrEncoder != null) {
					amrEncoder.stop();
				}
				try {
					//根据编码后的文件名找到文件
					audioFile = new File(Environment.getExternalStorageDirectory()+"/qtmc/"+filepath);		
					// Files of 1000 bytes or less are treated as recordings shorter than one
					// second and are not offered for sending.
					if(audioFile.length()>1000){
						audioFile.createNewFile();
						
						// Shows the size in kilobytes rounded to one decimal, for example 2560
						// bytes gives 2.5 and the label "2.5kb".
						submit_simple_task_yuyintask.setText(new BigDecimal((float)audioFile.length()/1024).setScale(1,BigDecimal.ROUND_HALF_UP)+"kb");
						
						View  checkView = 
								SubmitSimpleTask.this.getLayoutInflater().inflate(R.layout.project_task_exit, null);
						final TextView content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
						Button yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);
						Button noB = (Button) checkView.findViewById(R.id.project_task_exit_no);
						noB.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								 checkDialog.cancel();
							}
						}); 
						content.setText("确定要发送该语音任务吗?");
						yesB.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Confirming starts the upload; the task itself is posted only
								// after the upload reply arrives in the handler.
								new Upload().start();
								checkDialog.cancel();
							}
						});
						checkDialog = new CustomDialog(SubmitSimpleTask.this,checkView);
						checkDialog.show();
						
						
					}else{
						new ErrorDialog(SubmitSimpleTask.this, "录音时间少于1s").show();
					}
					
				}catch (Exception e) { 
					new ErrorDialog(SubmitSimpleTask.this, "发送失败,请查询当前网络状态").show();
				    }
				 break;
			 default:
			  break;
			}	
			// Returning false lets the button's own touch handling run; since a Button is
			// clickable it keeps the gesture, so ACTION_UP still reaches this listener.
			return false;
		  }	
	 }
/**
 * 上传语音文件
 */
private class Upload extends Thread {
	String result;
	Message message=new Message();

	@Override
	public void run() {
		// With no recording the thread still reports UPLOAD_SUCESS with an empty string, which the
		// handler fails to parse and reports as a parse error.
		if(filepath!=null){
			Query query = new Query((imApp)getApplication());
			// The path is PHOTO_DIR plus the recorded file name, the same file measured on
			// ACTION_UP.
			result = query.Upload(SubmitSimpleTask.this,"index/uploadfile?",PHOTO_DIR+"/"+filepath);
			if (result == null) {
				message.what = ERROR;
			} else {
				message.what = UPLOAD_SUCESS;
				message.obj = result;
			}
		}else{
			message.what = UPLOAD_SUCESS;
			message.obj ="";
		}
		handler.sendMessage(message);
		}
	}
	
	/**
	 * 发布语音任务
	 */
	private class Yuyintask extends Thread {
		String result;
		Message message=new Message();					
		@Override
		public void run() {
			// As in Upload, a missing file name yields SUBMIT_YUYIN_SUCESS with an empty string,
			// which the handler reports as a parse error.
			if(filepath!=null){
			Query query = new Query((imApp)getApplication());
			// Sends the task owner id together with the server filename stored from the upload
			// reply.
			result = query.addyuyintask(SubmitSimpleTask.this,id,uploads);
			if (result == null) {
				message.what = ERROR;
			} else {
				message.what = SUBMIT_YUYIN_SUCESS;
				message.obj = result;
			}
			}
			else{
				message.what = SUBMIT_YUYIN_SUCESS;
				message.obj ="";
			}
			handler.sendMessage(message);
		}
	}
	}
