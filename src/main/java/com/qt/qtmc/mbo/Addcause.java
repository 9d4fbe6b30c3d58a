/*
 * Collects a task entry (year, month, title, person in charge, criteria, measures, resources,
 * weight, completion status, description) and uploads it. onClick checks the fields in a fixed
 * order and stops at the first failure, then posts LOADING and starts a Submit thread. Submit
 * sends the fields through Query.addobj and hands the reply string, or an error, to mHandler. On
 * the main thread mHandler parses the JSON reply. On success it adds the entry to the front of
 * Index.this_al, adds its weight to Index.weight, and clears the form. The person field is filled
 * from PersonSelActivity through onActivityResult.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.PersonSelActivity;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*添加绩效*/
@SuppressLint("HandlerLeak")
public class Addcause extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener{

	/**
	 * Request code for the person picker started from the name field.
	 */
	private final static int ADDCAUSE_REQUEST_CODE = 1000;
	
	
	private Button mbo_addcaise_submit,mbo_addcaise_return;
	private Spinner mbo_addcaise_year,mbo_addcaise_month,mbo_addcaise_location;
	private EditText mbo_addcaise_title,mbo_addcaise_name,mbo_addcaise_standard,mbo_addcaise_measure,
	mbo_addcaise_resource,mbo_addcaise_weight,mbo_addcaise_description;
	private ScrollView mbo_addcause;
	private RadioButton mbo_addcaise_unfinished,mbo_addcaise_finished;
	private RadioGroup mbo_addcaise_rgroup;
	private Calendar calendar;
	/**
	 * year and month come from the spinners, status from the radio group, and x/y save the scroll
	 * offset while the person picker is open.
	 */
	private int year,month,status,x,y;
	
	/*handler返回处理*/
	private static final int LOADING = 0;// 加载中
	private static final int OK = 1;//执行完成
	private static final int ERROR = 2;//网络异常
	private WaitDialog waitDialog;
	/**
	 * Receives messages on the main thread; Submit posts OK with the reply string in msg.obj, or
	 * ERROR when the query produced nothing.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:// 显示加载进度框
				waitDialog = new WaitDialog(Addcause.this, "正在上传，请稍后...");
				waitDialog.show();
				break;
			case OK:// 隐藏进度框
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}

				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				/*接受响应数据*/
				JSONObject obj;
				try {
					obj = new JSONObject(msg.obj.toString());
					// "qtRstBoot" equal to "1" means the server accepted the entry; "result" then
					// holds its id and the weight is added to Index.weight. Otherwise "qtRstMsg"
					// is shown.
					if(obj.getString("qtRstBoot").equals("1")){
						// The weight is read from the field again at reply time; with Index.weight
						// at 40 and a field of 25 the running total becomes 65.
						Index.weight=Integer.parseInt(mbo_addcaise_weight.getText().toString().trim())+Index.weight;
						HashMap<String, Object> item   =   new   HashMap<String, Object>();
						item.put("QT_ID",obj.getString("result"));
						item.put("QT_TITLE",mbo_addcaise_title.getText().toString());
						item.put("QT_STATE",1);
						item.put("QT_COM_CRITERIA",mbo_addcaise_standard.getText().toString());
						item.put("isVisible", "0");
						item.put("QT_WEIGHT", ""+mbo_addcaise_weight.getText().toString());
						item.put("QT_ALL_WEIGHT", ""+Index.weight);
						// Inserted at index 0 so the new entry leads the list; "QT_ALL_WEIGHT"
						// records the running total after this addition.
						Index.this_al.add(0, item);
						Toast.makeText(Addcause.this, "上传成功!" ,Toast.LENGTH_SHORT).show();
						// Resets the date spinners to the current year and month; position 0 of
						// the year spinner stands for 2008.
						mbo_addcaise_year.setSelection(calendar.get(Calendar.YEAR)-2008);
						mbo_addcaise_month.setSelection(calendar.get(Calendar.MONTH));
						mbo_addcaise_title.setText("");
						mbo_addcaise_name.setText("");
						mbo_addcaise_standard.setText("");
						mbo_addcaise_measure.setText("");
						mbo_addcaise_resource.setText("");
						mbo_addcaise_weight.setText("");
						mbo_addcaise_description.setText("");
					}else{
						Toast.makeText(Addcause.this, obj.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Addcause.this, "服务器异常,请稍后再试.." ,Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case ERROR:// 网络异常
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(Addcause.this, "网络异常，请检查网络!",Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbo_addcause);
        init();
    }
	
	/*init view*/
	private void init(){
		
		mbo_addcause=(ScrollView)findViewById(R.id.mbo_addcause);
		mbo_addcaise_year=(Spinner)findViewById(R.id.mbo_addcaise_year);
		mbo_addcaise_month=(Spinner)findViewById(R.id.mbo_addcaise_month);
		mbo_addcaise_location=(Spinner)findViewById(R.id.mbo_addcaise_location);
		mbo_addcaise_title=(EditText)findViewById(R.id.mbo_addcaise_title);
		mbo_addcaise_name=(EditText)findViewById(R.id.mbo_addcaise_name);
		mbo_addcaise_standard=(EditText)findViewById(R.id.mbo_addcaise_standard);
		mbo_addcaise_measure=(EditText)findViewById(R.id.mbo_addcaise_measure);
		mbo_addcaise_resource=(EditText)findViewById(R.id.mbo_addcaise_resource);
		mbo_addcaise_weight=(EditText)findViewById(R.id.mbo_addcaise_weight);
		mbo_addcaise_description=(EditText)findViewById(R.id.mbo_addcaise_description);
		mbo_addcaise_unfinished=(RadioButton)findViewById(R.id.mbo_addcaise_unfinished);
		mbo_addcaise_finished=(RadioButton)findViewById(R.id.mbo_addcaise_finished);
		mbo_addcaise_rgroup=(RadioGroup)findViewById(R.id.mbo_addcaise_rgroup);
		mbo_addcaise_submit=(Button)findViewById(R.id.mbo_addcaise_submit);
		mbo_addcaise_return=(Button)findViewById(R.id.mbo_addcaise_return);
		calendar = Calendar.getInstance();
		mbo_addcause.smoothScrollTo(0, 0);
		mbo_addcaise_year.setSelection(calendar.get(Calendar.YEAR)-2008);
		mbo_addcaise_month.setSelection(calendar.get(Calendar.MONTH));
		/*添加监听事件*/
		mbo_addcaise_name.setOnClickListener(this);
		mbo_addcaise_unfinished.setOnClickListener(this);
		mbo_addcaise_finished.setOnClickListener(this);
		mbo_addcaise_submit.setOnClickListener(this);
		mbo_addcaise_return.setOnClickListener(this);
		mbo_addcaise_year.setOnItemSelectedListener(this);
		mbo_addcaise_month.setOnItemSelectedListener(this);
		mbo_addcaise_location.setOnItemSelectedListener(this);
		mbo_addcaise_rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.mbo_addcaise_unfinished :
						status=0;
							break;
					case R.id.mbo_addcaise_finished :
							status=1;
							break;
				}				
			}
			
		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mbo_addcaise_name:
				x=mbo_addcause.getScrollX();
				y=mbo_addcause.getScrollY();
				Intent intent = new Intent(this, PersonSelActivity.class);
				startActivityForResult(intent, ADDCAUSE_REQUEST_CODE);
				break;
			case R.id.mbo_addcaise_submit:
				// Each check stops at the first failure, so the user sees only one message at a
				// time; the measure, criteria and description fields are not required.
				if (mbo_addcaise_title.getText()==null||mbo_addcaise_title.getText().toString().trim().equals("")){
					Toast.makeText(this, "请填写任务名称!" ,Toast.LENGTH_SHORT).show();
				}else if (mbo_addcaise_name.getText()==null||mbo_addcaise_name.getText().toString().trim().equals("")){
					Toast.makeText(this, "请填写负责人!" ,Toast.LENGTH_SHORT).show();
				}else if (mbo_addcaise_resource.getText()==null||mbo_addcaise_resource.getText().toString().trim().equals("")){
					Toast.makeText(this, "请填写必备资源!" ,Toast.LENGTH_SHORT).show();
				}else if (mbo_addcaise_weight.getText()==null||mbo_addcaise_weight.getText().toString().trim().equals("")){
					Toast.makeText(this, "请填写权重!" ,Toast.LENGTH_SHORT).show();
				}else if(!isNum(mbo_addcaise_weight.getText().toString())){
					mbo_addcaise_weight.setText("");
					Toast.makeText(this, "权重只允许输入数字!" ,Toast.LENGTH_SHORT).show();
				}else if(new BigInteger(mbo_addcaise_weight.getText().toString().trim()).add(BigInteger.valueOf(Index.weight)).compareTo(BigInteger.valueOf(100))>0){
					mbo_addcaise_weight.setText("");
					Toast.makeText(this, "本月权重不得超过100%" ,Toast.LENGTH_SHORT).show();
				}else if (!(mbo_addcaise_unfinished.isChecked()||mbo_addcaise_finished.isChecked())){
					Toast.makeText(this, "请填写完成情况!" ,Toast.LENGTH_SHORT).show();
				}else{
					Message message = new Message();
					message.what = LOADING; 
					mHandler.sendMessage(message);
					new Submit().start();
				}
				break;
			case R.id.mbo_addcaise_return:
					finish();
				break;
		}
	}
	
	/*判断权重是否为纯数字内容*/
	private static boolean isNum(String str){
        // "[0-9]*" also matches an empty string; the empty weight case is rejected earlier in
        // onClick.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str.trim()).matches();
   }
	
	/**
	 * Runs the upload off the main thread; str stays null when building the map or the query
	 * throws, which becomes an ERROR message.
	 */
	private class Submit extends Thread{
		String str;
		Message message = new Message();
		@Override
		public void run() {
			Looper.prepare();
			
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("year", year);
				map.put("month", month);
				map.put("title", mbo_addcaise_title.getText().toString());
				map.put("pusername", mbo_addcaise_name.getText().toString());
				map.put("criteria", mbo_addcaise_standard.getText().toString());
				map.put("step", mbo_addcaise_measure.getText().toString());
				map.put("resouse", mbo_addcaise_resource.getText().toString());
				map.put("weight", mbo_addcaise_weight.getText().toString());
				map.put("status", status);
				map.put("des", mbo_addcaise_description.getText().toString());
				Query query=new Query((imApp) getApplication());
				str = query.addobj(Addcause.this,map);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (str == null) {
				message.what = ERROR;	
			} else {
				message.obj = str;
				message.what = OK;
			}
			mHandler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
			case R.id.mbo_addcaise_year :
				// Spinner position p maps to year 2008 + p. Choosing the current year jumps the
				// month to today's month; any other year resets it to the first month.
				year=position + 2008;
				if ((position + 2008)==calendar.get(Calendar.YEAR)) {
					mbo_addcaise_month.setSelection(calendar.get(Calendar.MONTH));
				}else{
					mbo_addcaise_month.setSelection(0);
				}
				break;
			case R.id.mbo_addcaise_month :
				// Calendar.MONTH and the spinner position are both zero-based, so position 0 gives
				// month 1 for the server.
				month=position + 1;
				break;
			case R.id.mbo_addcaise_location :
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> v) {

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ADDCAUSE_REQUEST_CODE:
				// Restores the scroll position saved in onClick before the picker opened.
				mbo_addcause.scrollTo(x, y);
				mbo_addcause.smoothScrollTo(x, y);
				switch (resultCode)
				{
					// Only result code 1001 carries a chosen person; its "name" extra fills the
					// field, and any other code leaves the field unchanged.
					case 1001:
							Bundle bundle = data.getExtras();
							mbo_addcaise_name.setText(bundle.getString("name"));
						break;
				}
				
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
		
	}
}
