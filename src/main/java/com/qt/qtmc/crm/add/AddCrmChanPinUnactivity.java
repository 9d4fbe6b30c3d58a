/*
 * Shows a form for creating or editing an event tied to a record whose id arrives in the intent,
 * with the intent's "type" extra choosing the mode. In edit mode ViewThread fetches the existing
 * event and posts it to myHandler, which fills the views. yes() checks the required fields and
 * then starts MyThread, which posts the form to the create or edit endpoint. Both threads report
 * back only through myHandler's message codes: 0 closes with RESULT_OK, 1 keeps the form open, 3
 * closes after a load failure, and 4 fills the form. Contact picking via CrmContectSel stores
 * names as text and ids as view tags, which the submit thread reads.
 */
package com.qt.qtmc.crm.add;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.common.CrmContectSel;
import com.qt.qtmc.myattention.datetime.ChooseDateNotime;
import com.qt.qtmc.myattention.datetime.DateInterface;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCrmChanPinUnactivity extends Activity{
	private imApp app;
	private TextView title;
	private EditText zhutiEdit;
	private EditText starttimeEdit;
	private EditText endtimeEdit;
	private EditText telEdit;
	private EditText emailEdit;
	
	private EditText lianxirenEdit;
	private EditText kehuEdit;
	private EditText dizhiEdit;
	private EditText miaoshuEdit;
	
	private CheckBox box1;
	private CheckBox box2;
	
	private Spinner zhuangtaiSpinner;
	private Spinner leibieSpinner;
	Dialog starttimeDialog;
	Dialog endtimeDialog;
	int w;
	int h;
	/**
	 * Record id from the intent's "id" extra; sent as "id" only when creating.
	 */
	String chanpinid;
	/**
	 * "new" selects create mode and any other value selects edit mode; a missing extra makes the
	 * equals call in onCreate throw.
	 */
	String type;
	MyThread mythread;
	/**
	 * Id of the event being edited, used by both the load request and the edit request.
	 */
	String shijianid;
	private WaitDialog waiting;
	private String custom;
	private String custom_id;
	/**
	 * Request code that onActivityResult matches to recognise the contact picker's reply.
	 */
	private final int RES_CONTECT_SEL = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_chanpin_unactivity_form);
		app = (imApp)getApplication();
		waiting = new WaitDialog(AddCrmChanPinUnactivity.this, "正在请求数据，请稍后。。。");
		waiting.show();
		waiting.cancel();
		title = (TextView)findViewById(R.id.shijian_title);
		zhutiEdit = (EditText)findViewById(R.id.unactivity_form_zhuti);
		starttimeEdit = (EditText)findViewById(R.id.unactivity_form_starttime);
		endtimeEdit = (EditText)findViewById(R.id.unactivity_form_endtime);
		telEdit = (EditText)findViewById(R.id.unactivity_form_tel);
		emailEdit = (EditText)findViewById(R.id.unactivity_form_youjian);
		lianxirenEdit = (EditText)findViewById(R.id.unactivity_form_lianxiren);
		kehuEdit = (EditText)findViewById(R.id.unactivity_form_kehu);
		dizhiEdit = (EditText)findViewById(R.id.unactivity_form_dizhi);
		miaoshuEdit = (EditText)findViewById(R.id.unactivity_form_miaoshu);
		box1 = (CheckBox)findViewById(R.id.unactivity_check_01);
		box2 = (CheckBox)findViewById(R.id.unactivity_check_02);
		zhuangtaiSpinner = (Spinner)findViewById(R.id.unactivity_form_zhuangtai);
		leibieSpinner = (Spinner)findViewById(R.id.unactivity_form_leibie);
		//选择时间
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		w = dm.widthPixels;
		h = dm.heightPixels;
		// Both pickers are built once, starting at the current time, and their callbacks only copy
		// the chosen string into the field; MyThread later parses that text with the pattern
		// yyyy-MM-dd.
		starttimeDialog = new ChooseDateNotime().showDateTimePicker(this, System.currentTimeMillis(), w, h, new DateInterface() {
			public void getDate(String insertTime) {
				starttimeEdit.setText(insertTime);
			}
		});
		starttimeEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				starttimeDialog.show();
			}
		});
		endtimeDialog = new ChooseDateNotime().showDateTimePicker(this, System.currentTimeMillis(), w, h, new DateInterface() {
			public void getDate(String insertTime) {
				endtimeEdit.setText(insertTime);
			}
		});
		endtimeEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endtimeDialog.show();
			}
		});
		// Spinner positions follow the order of these app arrays, which matters because submit
		// sends position+1 as "state" and loading matches entries by string.
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(AddCrmChanPinUnactivity.this, android.R.layout.simple_spinner_item, app.getActivity_sources());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zhuangtaiSpinner.setAdapter(adapter);
		ArrayAdapter<String> adapter1=new ArrayAdapter<String>(AddCrmChanPinUnactivity.this, android.R.layout.simple_spinner_item, app.getActivity_stage());
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		leibieSpinner.setAdapter(adapter1);
		chanpinid = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		if(type.equals("new")){
			title.setText("新建事件");
		}else{
			title.setText("编辑事件");
			shijianid = getIntent().getStringExtra("shijianid");
			// The wait dialog stays up until myHandler receives code 3 or 4 from ViewThread.
			waiting.show();
			Log.d("shijianid", shijianid);
			new ViewThread().start();
		}
	}
	public void contectsel(View view){
		Intent contectsel = new Intent(AddCrmChanPinUnactivity.this,CrmContectSel.class);
		startActivityForResult(contectsel, RES_CONTECT_SEL);		
	}
	/**
	 * Checks fields in order and focuses the first blank one, so only one problem is reported per
	 * tap; phone, address and description are optional. Contact and customer must also carry tags
	 * from the picker or from loading, because MyThread calls getTag().toString() on them and
	 * typed text alone leaves no tag.
	 */
	public void yes(View view){
		if(zhutiEdit.getText().toString().trim().equals("")){
			zhutiEdit.requestFocus();
		}else if(starttimeEdit.getText().toString().trim().equals("")){
			starttimeEdit.requestFocus();
			Toast.makeText(AddCrmChanPinUnactivity.this,"请输入开始时间", 2000).show();
		}else if(endtimeEdit.getText().toString().trim().equals("")){
			endtimeEdit.requestFocus();
			Toast.makeText(AddCrmChanPinUnactivity.this,"请输入结束时间", 2000).show();
		}else if(emailEdit.getText().toString().trim().equals("")){
			emailEdit.requestFocus();
		}else if(lianxirenEdit.getText().toString().trim().equals("")){
			lianxirenEdit.requestFocus();
			Toast.makeText(AddCrmChanPinUnactivity.this,"请选择联系人", 2000).show();
		}else if(kehuEdit.getText().toString().trim().equals("")){
			kehuEdit.requestFocus();
		}else{
			waiting.show();
			new MyThread().start();
		}
	}
	public void no(View view){
		onBackPressed();
	}
	/*
	 * APP交互
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled pick leaves both fields unchanged; on RESULT_OK the names are shown and the
		// ids are kept as tags for submission.
		switch (requestCode) {
		case RES_CONTECT_SEL:
			if(resultCode==RESULT_OK){
				Bundle bundle = data.getExtras();
				String name = bundle.getString("name");
				String id = bundle.getString("id");
				String kehuname = bundle.getString("kehu");
				String kehuid = bundle.getString("kehuid");
				lianxirenEdit.setText(name);
				lianxirenEdit.setTag(id);
				kehuEdit.setText(kehuname);
				kehuEdit.setTag(kehuid);
			}
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	
	/*
	 * 线程处理
	 */
	Handler myHandler = new Handler(){
		// This Handler is created during field initialisation on the main thread, so these cases
		// run there and may touch views, while both worker threads only send messages.
		public void dispatchMessage(android.os.Message msg) {
			JSONObject json;
			switch (msg.what) {
			// Save succeeded: closes the form with RESULT_OK so the caller can refresh.
			case 0:
				waiting.cancel();
				Toast.makeText(AddCrmChanPinUnactivity.this, (String)msg.obj, 300).show();
				setResult(RESULT_OK);
				finish();
				break;
			case 1:
				waiting.cancel();
				Toast.makeText(AddCrmChanPinUnactivity.this, (String)msg.obj, 300).show();
				break;
			// Loading the event failed, so the form closes instead of showing empty edit fields.
			case 3:
				waiting.cancel();
				Toast.makeText(AddCrmChanPinUnactivity.this, "查询失败,"+(String)msg.obj, 2000).show();
				finish();
				break;
			case 4:
				waiting.cancel();
				json = (JSONObject) msg.obj;
				// Any missing key throws JSONException here, which stops filling at that field and
				// leaves the fields set before it in place.
				try {
					zhutiEdit.setText(json.getString("QT_ACTIVITY"));
					starttimeEdit.setText(json.getString("QT_KDATE"));
					endtimeEdit.setText(json.getString("QT_EDATE"));
					telEdit.setText(json.getString("QT_TEL"));
					emailEdit.setText(json.getString("QT_EMAIL"));
					lianxirenEdit.setText(json.getString("QT_CUSTOM_MEM"));
					lianxirenEdit.setTag(json.getString("QT_CUSTOM_MEM_ID"));
					kehuEdit.setText(json.getString("QT_CUSTOM_NAME"));
					kehuEdit.setTag(json.getString("QT_CUSTOM_ID"));
					dizhiEdit.setText(json.getString("QT_ADRESS"));
					miaoshuEdit.setText(json.getString("QT_CONENT"));
					String mytype = json.getString("QT_COUSE");
					// No break, so the last matching index wins; if nothing matches, the spinner
					// keeps its default position.
					for (int i = 0; i < app.getActivity_sources().length; i++) {
						if(mytype.equals(app.getActivity_sources()[i])){
							zhuangtaiSpinner.setSelection(i);
						}
					}
					String mycouse = json.getString("QT_TYPE");
					for (int i = 0; i < app.getActivity_stage().length; i++) {
						if(mycouse.equals(app.getActivity_stage()[i])){
							leibieSpinner.setSelection(i);
						}
					}
					String mypost = json.getString("QT_POST");
					// Each checkbox is set when QT_POST contains its marker text; for example, a
					// value containing both markers checks both boxes.
					if(mypost!=null&&mypost.contains("邮件")){
						box1.setChecked(true);
					}
					if(mypost!=null&&mypost.contains("短息")){
						box2.setChecked(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Reads view contents directly from this background thread and reports the outcome to
	 * myHandler with code 0 or 1.
	 */
	class MyThread extends Thread{
		public void run() {
			Message msg = new Message();
			try {
				Request request;
				// Create requests carry the record id, while edit requests carry the event id
				// under the same "id" key.
				if(type.equals("new")){
					request = Request.init(AddCrmChanPinUnactivity.this, 
							"https://crm.example/waps/index/addunactivity");
					request.addParams("id", chanpinid);
					Log.d("此时为新建", "123");
				}else{
					request = Request.init(AddCrmChanPinUnactivity.this,
							"https://crm.example/waps/index/editunactivity");
					request.addParams("id", shijianid);
					Log.d("此时为编辑", "123"+shijianid);
				}
				
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("title", zhutiEdit.getText().toString());
				// Sends the displayed text of the selected category row rather than its position.
				request.addParams("type",((TextView)leibieSpinner.getSelectedView()).getText().toString());
				Log.d("选择的位置", ""+zhuangtaiSpinner.getSelectedItemId());
				// The position is zero-based, so the third entry is sent as "3".
				request.addParams("state",""+(zhuangtaiSpinner.getSelectedItemId()+1));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Each date is parsed as midnight in the device time zone, and the milliseconds
				// are divided by 1000 to give seconds, e.g. 1,500,000 ms becomes "1500". Text the
				// pattern cannot parse throws ParseException, which the catch turns into the
				// generic failure message.
				Date date1 = sdf.parse(starttimeEdit.getText().toString());
				long time1 = date1.getTime();
				request.addParams("kdate", time1/1000+"");
				Date date2 = sdf.parse(endtimeEdit.getText().toString());
				long time2 = date2.getTime();
				request.addParams("endate", time2/1000+"");
				if(!telEdit.getText().toString().trim().equals("")){
					request.addParams("tel", telEdit.getText().toString());
				}
				request.addParams("email", emailEdit.getText().toString());
				request.addParams("custom", kehuEdit.getText().toString());
				request.addParams("customid", kehuEdit.getTag().toString());
				request.addParams("customname", lianxirenEdit.getText().toString());
				request.addParams("customnameid", lianxirenEdit.getTag().toString());
				request.addParams("module", "5");
				if(!dizhiEdit.getText().toString().equals("")){
					request.addParams("address", dizhiEdit.getText().toString());
				}
				if(!miaoshuEdit.getText().toString().equals("")){
					request.addParams("content", miaoshuEdit.getText().toString());
				}
				// Builds a comma list and then drops the trailing comma: both boxes checked gives
				// "1,2", only the second gives "2", and neither omits "post" entirely.
				String postid="";
				if(box1.isChecked()){
					postid+="1,";
				}
				if(box2.isChecked()){
					postid+="2,";
				}
				if(postid.length()>0){
					postid = postid.substring(0, postid.length()-1);
					Log.d("postid", postid);
					request.addParams("post", postid);
				}
				String res = request.post();
				Log.d("add_res", res);
				JSONObject json = new JSONObject(res);
				// The server signals success with qtRstBoot equal to "1"; otherwise its qtRstMsg
				// is appended to the failure toast.
				if(json.getString("qtRstBoot").equals("1")){
					msg.what = 0;
					msg.obj = "添加成功";
				}else{
					msg.what = 1;
					msg.obj = "添加失败，原因："+json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "添加失败";
			}
			myHandler.sendMessage(msg);
		};
	}
	@Override
	protected void onDestroy() {
		// Interrupts the thread held in mythread only when that field refers to a thread that is
		// still alive.
		if(mythread!=null&&mythread.isAlive()){
			mythread.interrupt();
		}
		super.onDestroy();
	}
	
	/*
	 * view详情
	 */
	class ViewThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			// Gives this thread its own Looper; each load uses a new ViewThread, so prepare is
			// called once per thread.
			Looper.prepare();
			try {
				Request request = Request.init(AddCrmChanPinUnactivity.this,
						"https://crm.example/waps/index/viewactivity");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", shijianid);
				String res = request.post();
				Log.d("未处理事件详情", ""+res);
				JSONObject json = new JSONObject(res);
				// On success the nested "result" object goes to case 4 to fill the form; otherwise
				// the server message goes to case 3, which closes the form.
				if(json.getString("qtRstBoot").equals("1")){
					msg.what = 4;
					msg.obj = json.getJSONObject("result");
				}else{
					msg.what = 3;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 3;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			// quit is called before loop, so loop returns at once and the thread ends after
			// sending its message.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
