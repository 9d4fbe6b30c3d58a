/*
 * Shows a customer form in a window 90% of the screen wide and uses it both to add a customer and
 * to edit one. onCreate fills seven spinners from option lists held by the application object;
 * when the "type" extra is "edit" it starts ViewThread, whose reply reaches myHandler as message 4
 * and fills the form. The yes handler checks the inputs and then starts MyThread, which posts the
 * form to the add or update endpoint, chosen by whether custom_id is set, and reports back as
 * message 0 or 1. Both threads read the activity's fields and touch the UI only through myHandler.
 */
package com.qt.qtmc.crm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCustomerActivity extends FinalActivity {
	
	/**
	 * Progress dialog shown while either request runs; handler cases 0, 1, 3 and 4 each cancel it.
	 */
	private WaitDialog waiting;
	/**
	 * Value of the "type" intent extra; only "edit" switches the form into edit mode.
	 */
	private String tag;
	/**
	 * Submit thread that onDestroy interrupts if it is still running.
	 */
	MyThread mythread;
	/**
	 * First record of customs, taken when the edit data arrives in case 4.
	 */
	private Map<String,String> custom;
	private List<Map<String, String>> customs;
	/**
	 * Set only in edit mode; while it is non-null MyThread calls the update endpoint and sends it
	 * as "id".
	 */
	private String custom_id;
	/**
	 * Application object that supplies the login credentials and every spinner option list.
	 */
	private imApp app;
	@ViewInject(id=R.id.custom_form_name)EditText nameEdit;
	@ViewInject(id=R.id.custom_form_tel)EditText telEdit;
	@ViewInject(id=R.id.custom_form_address)EditText addressEdit;
	@ViewInject(id=R.id.custom_form_phone)EditText phoneEdit;
	@ViewInject(id=R.id.custom_form_fax)EditText faxEdit;
	@ViewInject(id=R.id.custom_form_content)EditText contentEdit;
	@ViewInject(id=R.id.custom_form_stp)EditText youxiangEdit;
	@ViewInject(id=R.id.custom_form_web)EditText webEdit;
	@ViewInject(id=R.id.custom_form_youbian)EditText youbianEdit;
	@ViewInject(id=R.id.custom_form_lianxiren)EditText lianxirenEdit;
	@ViewInject(id=R.id.custom_form_type)Spinner typeSpinner;
	@ViewInject(id=R.id.custom_form_trade)Spinner tradeSpinner;
	@ViewInject(id=R.id.custom_form_attr)Spinner attrSpinner;
	@ViewInject(id=R.id.custom_form_state)Spinner stateSpinner;
	@ViewInject(id=R.id.custom_form_num)Spinner numSpinner;
	@ViewInject(id=R.id.custom_form_laiyuan)Spinner sourceSpinner;
	@ViewInject(id=R.id.custom_form_jibie)Spinner customgradeSpinner;
	@ViewInject(id=R.id.crm_title)TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_custom_form);
		WindowManager manager = getWindow().getWindowManager();  
        Display display = manager.getDefaultDisplay(); 
        WindowManager.LayoutParams params = getWindow().getAttributes();  
        // Width is 90% of the display, e.g. 1080 px gives (int)(1080 * 0.9) = 972 px.
        params.width = (int) (display.getWidth() * 0.9);  
        getWindow().setAttributes(params); 
		
		app = (imApp) getApplication();
		mythread = new MyThread();
		
		
		// Each spinner lists the app's options in order, so a selected position is also an index
		// into that same list, which MyThread relies on when it sends the values.
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,  
			    android.R.layout.simple_spinner_item, app.getCustom_types());  
		// 设置下拉列表的风格  
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		typeSpinner.setAdapter(typeAdapter);
		
		ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this,  
			    android.R.layout.simple_spinner_item, app.getCustom_states());  
		// 设置下拉列表的风格  
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		stateSpinner.setAdapter(stateAdapter);
		
		ArrayAdapter<String> tradeAdapter = new ArrayAdapter<String>(this,  
			    android.R.layout.simple_spinner_item, app.getCustom_trades());  
		// 设置下拉列表的风格  
		tradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		tradeSpinner.setAdapter(tradeAdapter);
		
		ArrayAdapter<String> attrAdapter = new ArrayAdapter<String>(this,  
			    android.R.layout.simple_spinner_item, app.getCustom_attrs());  
		// 设置下拉列表的风格  
		attrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		attrSpinner.setAdapter(attrAdapter);
		
		ArrayAdapter<String> numAdapter = new ArrayAdapter<String>(this,  
			    android.R.layout.simple_spinner_item, app.getCustom_customnum());  
		// 设置下拉列表的风格  
		numAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		numSpinner.setAdapter(numAdapter);
		
		ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String>(this,  
			    android.R.layout.simple_spinner_item, app.getCustom_source());  
		// 设置下拉列表的风格  
		sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		sourceSpinner.setAdapter(sourceAdapter);
		
		ArrayAdapter<String> customgradeAdapter = new ArrayAdapter<String>(this,  
			    android.R.layout.simple_spinner_item, app.getCustom_customgrade());  
		// 设置下拉列表的风格  
		customgradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		customgradeSpinner.setAdapter(customgradeAdapter);  
		waiting = new WaitDialog(this,"正在请求数据。。。");
		tag = getIntent().getStringExtra("type");
		Log.d("tag", tag+"12");
		// In edit mode the wait dialog stays up until ViewThread's reply fills or closes the form.
		if (tag.equals("edit")) {
			title.setText("编辑客户");
			custom_id=getIntent().getStringExtra("id");
			waiting.show();
			Log.d("传入的id", custom_id + "hhhhh");
			new ViewThread().start();
		}else{
			title.setText("添加客户");
		}
		
	}
	/**
	 * Checks name, tel and address in that order; the first blank one takes focus and the method
	 * returns with no message. Phone and email are optional but must pass CrmTabActivity's checks
	 * when filled. If phone is blank the request starts at once and the email field is never
	 * checked, e.g. phone "" with email "abc" still submits.
	 */
	public void yes(View v){
		if (nameEdit.getText().toString().trim().equals("")) {
			nameEdit.requestFocus();
			return;
		}
		if (telEdit.getText().toString().trim().equals("")) {
			telEdit.requestFocus();
			return;
		}
		if (addressEdit.getText().toString().trim().equals("")) {
			addressEdit.requestFocus();
			return;
		}
		
		if (phoneEdit.getText().toString().trim().equals("")) {
			waiting.show();
			waiting.SetWaitext("正在提交数据");
			new MyThread().start();
		}else {
			if (CrmTabActivity.isMobileNO(phoneEdit.getText().toString().trim())) {
				if (youxiangEdit.getText().toString().trim().equals("")) {
					waiting.show();
					waiting.SetWaitext("正在提交数据");
					mythread = new MyThread();
					mythread.start();
				}else {
					if (CrmTabActivity.isEmail(youxiangEdit.getText().toString().trim())) {
						waiting.show();
						waiting.SetWaitext("正在提交数据");
						mythread = new MyThread();
						mythread.start();
					}else {
						youxiangEdit.requestFocus();
						Toast.makeText(AddCustomerActivity.this, "请输入正确的邮箱地址", 2000).show();
					}
				}
			}else {
				phoneEdit.requestFocus();
				Toast.makeText(AddCustomerActivity.this, "请输入正确的手机地址", 2000).show();
			}
		}
	}
	/**
	 * Cancel button; leaves the form through the normal back handling.
	 */
	public void no(View v){
		onBackPressed();
	}
	/**
	 * Created during construction on the main thread, so it runs there and can update views.
	 * Cases: 0 is a saved form and closes with result -1 (RESULT_OK); 1 is a failed save and
	 * leaves the form open; 3 is a failed load and closes; 4 fills the form.
	 */
	Handler myHandler = new Handler(){
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				waiting.cancel();
				Toast.makeText(AddCustomerActivity.this, (String)msg.obj, 300).show();
				Intent in = getIntent();
				AddCustomerActivity.this.setResult(-1, in);
				AddCustomerActivity.this.finish();
				break;
			case 1:
				waiting.cancel();
				Toast.makeText(AddCustomerActivity.this, (String)msg.obj, 300).show();
				break;

			case 3:
				waiting.cancel();
				Toast.makeText(AddCustomerActivity.this, (String)msg.obj, 2000).show();
				AddCustomerActivity.this.finish();
				break;
				
			case 4:
				waiting.cancel();
				try {
					JSONArray obj = (JSONArray) msg.obj;
					
					// The result array is turned into maps and only its first element is used as
					// the record.
					customs=CrmActivity.json2list(obj);
					custom = customs.get(0);
					Set<String> keyset= custom.keySet();
					for(String key : keyset){
						Log.d("Kry:"+key,custom.get(key));
					}
					addressEdit.setText(custom.get("QT_ADDRESS"));
					nameEdit.setText(custom.get("QT_CUSTOM"));
					telEdit.setText(custom.get("QT_TEL_T"));
					
					// Reads the same first record as a JSONObject; these setText calls replace the
					// values set from the map above.
					JSONObject json = ((JSONArray)msg.obj).getJSONObject(0);
					// replace strips every "null" substring, so a JSON null, which getString
					// returns as "null", shows as an empty field.
					telEdit.setText(json.getString("QT_TEL_T").replace("null", ""));
					addressEdit.setText(json.getString("QT_ADDRESS").replace("null", ""));
					youxiangEdit.setText(json.getString("QT_STP").replace("null", ""));
					String value = json.getString("QT_OF");
					// Selects the option whose label equals the stored value; with no match the
					// spinner keeps position 0, and with repeated labels the last match wins.
					for (int i = 0; i < app.getCustom_states().size(); i++) {
						if (value.equals(app.getCustom_states().get(i))) {
							stateSpinner.setSelection(i);
						}
					}
					String value3 = json.getString("QT_GRADE");
					for (int i = 0; i < app.getCustom_customgrade().length; i++) {
						if (value3.equals(app.getCustom_customgrade()[i])) {
							customgradeSpinner.setSelection(i);
						}
					}
					String value1 = json.getString("QT_COMPAY_NUM");
					for (int i = 0; i < app.getCustom_customnum().length; i++) {
						if (value1.equals(app.getCustom_customnum()[i])) {
							numSpinner.setSelection(i);
						}
					}
					String value6 = json.getString("OT_COMPAY_TRADE");
					for (int i = 0; i < app.getCustom_trades().length; i++) {
						if (value6.equals(app.getCustom_trades()[i])) {
							tradeSpinner.setSelection(i);
						}
					}
					String value8 = json.getString("QT_COMPAY_TYPE");
					for (int i = 0; i < app.getCustom_types().length; i++) {
						if (value8.equals(app.getCustom_types()[i])) {
							typeSpinner.setSelection(i);
						}
					}
					String value7 = json.getString("QT_COMPAY_ATTR");
					for (int i = 0; i < app.getCustom_attrs().length; i++) {
						if (value7.equals(app.getCustom_attrs()[i])) {
							attrSpinner.setSelection(i);
						}
					}
					String value9 = json.getString("QT_SOURCE");
					for (int i = 0; i < app.getCustom_source().length; i++) {
						if (value9.equals(app.getCustom_source()[i])) {
							sourceSpinner.setSelection(i);
						}
					}
					// fieldText gives "" only for a JSON null, so, unlike replace, it keeps any
					// "null" that appears inside real text; tel is set here for the third time.
					lianxirenEdit.setText(fieldText(json, "QT_CONTACT"));
					faxEdit.setText(fieldText(json, "QT_FAX"));
					telEdit.setText(fieldText(json, "QT_TEL_T"));
					phoneEdit.setText(fieldText(json, "QT_TEL"));
					youbianEdit.setText(fieldText(json, "QT_ZIP"));
					webEdit.setText(fieldText(json, "QT_WEBSITE"));
					contentEdit.setText(json.getString("QT_CONTENT").replace("null", ""));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(AddCustomerActivity.this, "数据请求失败", 2000).show();
					AddCustomerActivity.this.finish();
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Returns "" when the key holds JSON null and the string value otherwise; json.get throws
	 * JSONException when the key is absent.
	 */
	private static String fieldText(JSONObject json, String key) throws JSONException {
		return JSONObject.NULL.equals(json.get(key)) ? "" : json.getString(key);
	}
	/**
	 * Only the submit thread is interrupted here; ViewThread is left to finish.
	 */
	protected void onDestroy() {
		if (mythread !=null && mythread.isAlive()) {
			mythread.interrupt();
		}
		super.onDestroy();
	};
	class MyThread extends Thread{
		public void run() {
			Message msg =new Message();
			try {
				Request request ;
				// Edit mode updates the record by id; otherwise a new customer is added.
				if(custom_id!=null){
					request = Request.init(
							AddCustomerActivity.this, "http://service.example/waps/index/updatecustom");
					request.addParams("id",custom_id);
					
				}else{
					request = Request.init(
							AddCustomerActivity.this, "http://service.example/waps/index/addcustom");
				}
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				// Each spinner position indexes its option array; for state the position is looked
				// up in the separate values list, so the server gets that list's entry, not the
				// label shown.
				request.addParams("type", app.getCustom_types()[typeSpinner.getSelectedItemPosition()]);
				request.addParams("trade", app.getCustom_trades()[tradeSpinner.getSelectedItemPosition()]);
				request.addParams("attr", app.getCustom_attrs()[attrSpinner.getSelectedItemPosition()]);
				request.addParams("state", app.getCustom_states_values().get(stateSpinner.getSelectedItemPosition()));
				request.addParams("num", app.getCustom_customnum()[numSpinner.getSelectedItemPosition()]);
				request.addParams("source", app.getCustom_source()[sourceSpinner.getSelectedItemPosition()]);
				request.addParams("grade", app.getCustom_customgrade()[customgradeSpinner.getSelectedItemPosition()]);
				
				request.addParams("customname", nameEdit.getText().toString());
				request.addParams("tel", telEdit.getText().toString());
				request.addParams("address",addressEdit.getText().toString());
				
				// Optional fields are sent only when not blank, and their text is sent untrimmed.
				if (!phoneEdit.getText().toString().trim().equals("")) {
					request.addParams("phone",phoneEdit.getText().toString());
				}
				if (!faxEdit.getText().toString().trim().equals("")) {
					request.addParams("fax",faxEdit.getText().toString());
				}
				if (!contentEdit.getText().toString().trim().equals("")) {
					request.addParams("content",contentEdit.getText().toString());
				}
				if (!youxiangEdit.getText().toString().trim().equals("")) {
					request.addParams("email",youxiangEdit.getText().toString());
				}
				if (!youbianEdit.getText().toString().trim().equals("")) {
					request.addParams("zip",youbianEdit.getText().toString());
				}
				if (!webEdit.getText().toString().trim().equals("")) {
					request.addParams("website",webEdit.getText().toString());
				}
				if (!lianxirenEdit.getText().toString().trim().equals("")) {
					request.addParams("contact",lianxirenEdit.getText().toString());
				}
				
				String res = request.post();
				Log.d("add_res", res);
				JSONObject obj=new JSONObject(res);
				// A qtRstBoot of "1" means success; the same success text is shown for both adding
				// and updating.
				if (obj.getString("qtRstBoot").equals("1")) {
					msg.what=0;
					msg.obj="添加成功";
				}else {
					msg.what=1;
					msg.obj="操作失败，原因："+obj.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what=1;
				msg.obj="添加失败";
			}
			// Hands the result to the main-thread handler, since views cannot be touched from this
			// thread.
			myHandler.sendMessage(msg);
		}
	}
	class ViewThread extends Thread{
		public void run() {
			Message msg =new Message();
			// Gives this thread a looper; quitting it before loop() makes loop() return at once,
			// so the thread ends after sending its message.
			Looper.prepare();
			
				try {
					Request request = 
							Request.init(AddCustomerActivity.this, "http://service.example/waps/index/viewcuase");
					request.addParams("usercode", app.getUserCode());
					request.addParams("username", app.getUserName());
					request.addParams("password", app.getPassword());
					
					request.addParams("id", custom_id);
					
					
					String res = request.post();
					Log.d("resviewcuase第一个：", ""+res);
					JSONObject obj=new JSONObject(res);
					// On success the "result" array goes to case 4; otherwise the server's message
					// goes to case 3, which closes the form.
					if (obj.getString("qtRstBoot").equals("1")) {
						msg.what=4;
						msg.obj=obj.getJSONArray("result");
						
					}else {
						msg.what=3;
						msg.obj=obj.getString("qtRstMsg");
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what=3;
					msg.obj="数据请求失败";
				}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
			
			
		}
	}
}
