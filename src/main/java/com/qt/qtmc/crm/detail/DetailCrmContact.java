/*
 * Shows the details of one contact record. onCreate shows a wait dialog, binds the text views, and
 * starts a worker thread that posts the user's credentials and the contact id from the intent to
 * the service. The thread parses the reply and passes either the result array (what 1) or an error
 * text (what 0) to a handler on the main thread. The handler closes the dialog, then fills the
 * views or shows a toast. init must run before the handler gets a message, because handleMessage
 * writes to the views that init binds.
 */
package com.qt.qtmc.crm.detail;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailCrmContact extends Activity {
	
	//名称、性别、负责人、来源、手机、邮箱
	//联系电话 传真 客户名称 职位 爱好 生日
	//省市 描述
	private TextView name,sex,fuzeren,laiyuan,phone,email;
	private TextView tel,fax,customer,zhiwei,hobby,brithday;
	private TextView shengshi,miaoshu;
	private WaitDialog waitDialog;
	private imApp app;
	/**
	 * Record id, read from the intent extra "id" and sent as the request's id parameter.
	 */
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_contact_detail);
		
		app = (imApp) getApplication();
		waitDialog = new WaitDialog(this, "正在请求数据，请稍后。。。");
		waitDialog.show();
		
		id = getIntent().getStringExtra("id");
		Log.d("显示的id", id);
		init();
		// Started only after init, so the views are bound by the time the reply is handled.
		new MyThread().start();
	}
	
	public void init(){
		name = (TextView) findViewById(R.id.contact_item_name);
		sex = (TextView) findViewById(R.id.contact_item_sex);
		fuzeren = (TextView) findViewById(R.id.contact_item_fuzeren);
		laiyuan = (TextView) findViewById(R.id.contact_item_laiyuan);
		phone = (TextView) findViewById(R.id.contact_item_phone);
		email = (TextView) findViewById(R.id.contact_item_email);
		
		tel = (TextView) findViewById(R.id.contact_item_tel);
		fax = (TextView) findViewById(R.id.contact_item_fax);
		customer = (TextView) findViewById(R.id.contact_item_customer);
		zhiwei = (TextView) findViewById(R.id.contact_item_zhiwei);
		hobby = (TextView) findViewById(R.id.contact_item_hobby);
		brithday = (TextView) findViewById(R.id.contact_item_brithday);
		
		shengshi = (TextView) findViewById(R.id.contact_item_shengshi);
		miaoshu = (TextView) findViewById(R.id.contact_item_content);
	}
	
	/**
	 * 数据请求进程
	 */
	class MyThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(DetailCrmContact.this, "http://service.example/waps/index/viewcontact");
				request.addParams("usercode",app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id",id);
				String res = request.post();
				Log.d("联系人详情：", ""+res);
				JSONObject json = new JSONObject(res);
				// A qtRstBoot of "1" marks success and passes on the result array. Any other value
				// sends qtRstMsg as the text to show.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what=1;
					msg.obj = json.getJSONArray("result");
				} else {
					msg.what=0;
					msg.obj=json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				// Network, parsing and missing-key failures all end here and send the fixed
				// failure text with what 0.
				e.printStackTrace();
				msg.what=0;
				msg.obj = "数据请求失败";
			}
			// The handler was created on the main thread, so this message is handled there, where
			// views may be changed.
			handler.sendMessage(msg);
			// The looper is quit before loop runs, so loop returns at once and the thread can
			// finish after posting its message.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * 消息队列处理
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Toast toast;
			// what 0 carries a String and what 1 a JSONArray. Both branches close the wait dialog
			// first.
			switch (msg.what) {
			case 0:
				waitDialog.cancel();
				toast = Toast.makeText(DetailCrmContact.this, (String)msg.obj, Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 1:
				/**
				 * 名称、性别、负责人、来源、手机、邮箱
				 * 联系电话 传真 客户名称 职位 爱好 生日
				 * 省市 描述
				 */
				waitDialog.cancel();
				try {
					// An empty result array makes getJSONObject(0) throw, which reaches the outer
					// catch and shows the failure toast.
					JSONObject json = ((JSONArray)msg.obj).getJSONObject(0);
					Map<String, String> map = new HashMap<String, String>();
					Iterator<String>its = json.keys();
					// Logs every key and value of the first record.
					while(its.hasNext()){
						String key = its.next();
						Log.d(key, json.getString(key));
						map.put(key, json.getString(key));
					    }
					try {
						// The ^null$ pattern clears only a value that is exactly null: "null"
						// becomes empty, while "nullable" is kept. A missing key throws and stops
						// filling the remaining views, and the views already set keep their text.
						name.setText(""+json.getString("QT_CUSTOM").replaceAll("^null$",""));
						tel.setText(""+json.getString("QT_TEL").replaceAll("^null$",""));
						phone.setText(""+json.getString("QT_TEL_Q").replaceAll("^null$",""));
						zhiwei.setText(""+json.getString("QT_JOB").replaceAll("^null$",""));
						shengshi.setText(""+json.getString("QT_ADDRESS").replaceAll("^null$",""));
						// Only "0" shows 男. Any other value, including an empty or null one, shows
						// 女.
						if(json.getString("QT_SEX").replaceAll("^null$","").equals("0"))
						{
							sex.setText("男");
						}else{
							sex.setText("女");
						}
						fuzeren.setText(""+json.getString("QT_USER").replaceAll("^null$",""));
						laiyuan.setText(""+json.getString("QT_SOURCE").replaceAll("^null$",""));
						email.setText(""+json.getString("QT_STP").replaceAll("^null$",""));
						fax.setText(""+json.getString("QT_FAX").replaceAll("^null$",""));
						customer.setText(""+json.getString("QT_CUSTOM_NAME").replaceAll("^null$",""));
						hobby.setText(""+json.getString("QT_HOBBY").replaceAll("^null$",""));
						brithday.setText(""+json.getString("QT_BRITHDAY").replaceAll("^null$",""));
						miaoshu.setText(""+json.getString("QT_CONTENT").replaceAll("^null$",""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(DetailCrmContact.this, "数据请求失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
}
