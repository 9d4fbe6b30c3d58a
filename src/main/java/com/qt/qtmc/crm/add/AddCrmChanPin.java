/*
 * Creates or edits a product. The "type" extra selects the mode: "new" shows an empty form; any
 * other value stores the "id" extra, and MyChanPinThread loads that product from
 * Constants.VIEWPRODUCT. yes requires a name and a price, then MyThread posts to ADDPRODUCT or
 * EDITPRODUCT. Both threads report through myHandler codes: 0 saved (RESULT_OK and finish), 1 save
 * failed (stay), 2 product loaded into the fields, and 3 load failed (finish).
 */
package com.qt.qtmc.crm.add;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Constants;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *    新建/编辑产品
 * */
public class AddCrmChanPin extends Activity{

	private TextView title;
	//名称、供应商、编号、型号、单价、成本、总库存
	private EditText nameEdit,gongyingshangEdit,bianhaoEdit,xinghaoEdit,danjiaEdit,chenbenEdit,kucunEdit;
	private Spinner leixing;//产品类型
	private imApp app;
	private WaitDialog waitDialog;
	/**
	 * Set once in onCreate and compared with "new" both there and in MyThread.
	 */
	private String type="";//编辑类型  new为新建 其他为编辑
	/**
	 * Stays empty when creating; in edit mode it is sent to both VIEWPRODUCT and EDITPRODUCT.
	 */
	private String id="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_chanpin_add);
		app = (imApp)getApplication();

		title = (TextView)findViewById(R.id.chanpin_title);
		nameEdit = (EditText)findViewById(R.id.chanpin_form_name);
		gongyingshangEdit = (EditText)findViewById(R.id.chanpin_form_gongyingshang);
		bianhaoEdit = (EditText)findViewById(R.id.chanpin_form_bianhao);
		xinghaoEdit = (EditText)findViewById(R.id.chanpin_form_xinghao);
		danjiaEdit = (EditText)findViewById(R.id.chanpin_form_danjia);
		chenbenEdit = (EditText)findViewById(R.id.chanpin_form_chenben);
		kucunEdit = (EditText)findViewById(R.id.chanpin_form_zongkucun);
		leixing = (Spinner)findViewById(R.id.chanpin_form_leixing);
		// The same app.getProduct_type() array is searched to match QT_TYPE when loading, and it
		// supplies the "type" value that is sent.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, app.getProduct_type());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		leixing.setAdapter(adapter);

		waitDialog = new WaitDialog(this, "正在加载数据，请稍后");
		type = getIntent().getStringExtra("type");
		if(type.equals("new")){
			title.setText("新建产品");
		}else{
			title.setText("编辑产品");
			id = getIntent().getStringExtra("id");
			// The dialog is shown before the thread starts; every path of the thread sends a
			// message whose handling cancels it.
			waitDialog.show();
			new MyChanPinThread().start();
		}
	}

	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Cancelled for every code, including a successful load.
			waitDialog.cancel();
			switch(msg.what){
			case 0:
				Toast.makeText(AddCrmChanPin.this, (String)msg.obj, 300).show();
				// Returns the starting intent as the result data along with RESULT_OK.
				setResult(RESULT_OK, getIntent());
				finish();
				break;
			case 1:
				Toast.makeText(AddCrmChanPin.this, (String)msg.obj, 300).show();
				break;
			case 2:
				// If a key is missing, filling stops at that field; fields set before it keep
				// their values.
				try{
					JSONObject json = (JSONObject)msg.obj;
					nameEdit.setText(json.getString("QT_PRODUCT"));
					gongyingshangEdit.setText(json.getString("QT_ADDRESS"));
					bianhaoEdit.setText(json.getString("QT_PNUM"));
					xinghaoEdit.setText(json.getString("QT_MODEL"));
					danjiaEdit.setText(json.getString("QT_PRICE"));
					chenbenEdit.setText(json.getString("QT_PRIME"));
					kucunEdit.setText(json.getString("QT_TOTA"));
					String leibie = json.getString("QT_TYPE");
					// If no type matches, the spinner stays on its current item; if several match,
					// the last one wins.
					for(int i=0;i<app.getProduct_type().length;i++){
						if(leibie.equals(app.getProduct_type()[i])){
							leixing.setSelection(i);
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// A failed load closes the screen instead of leaving an empty edit form.
				Toast.makeText(AddCrmChanPin.this, (String)msg.obj, 300).show();
				finish();
				break;
			}
		}
	};

	public void no(View v){
		finish();
	}

	public void yes(View v){
		// Name and price are checked in that order, and only the first missing one gets focus. The
		// price is not checked for being numeric here, and the other fields may be empty.
		if(nameEdit.getText().toString().trim().equals("")){
			nameEdit.requestFocus();
			Toast.makeText(this, "请输入产品名称", 2000).show();
		}else if(danjiaEdit.getText().toString().trim().equals("")){
			danjiaEdit.requestFocus();
			Toast.makeText(this, "请输入单价", 2000).show();
		}else{
			waitDialog.show();
			new MyThread().start();
		}
	}

	/**
	 * 获取产品数据
	 * */
	class MyChanPinThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			try {
				Request request = Request.init(AddCrmChanPin.this, Constants.VIEWPRODUCT);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				String res = request.post();
				Log.d("产品详情：", res + "");
				JSONObject json = new JSONObject(res);
				// On success the nested "result" object is handed to the handler for code 2.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 2;
					msg.obj = json.getJSONObject("result");
				} else {
					msg.what = 3;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 3;
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * 发送产品
	 * */
	class MyThread extends Thread{
		public void run() {
			Message msg = new Message();
			try{
				Request request;
				// Only edit mode sends the product id.
				if(type.equals("new")){
					request = Request.init(AddCrmChanPin.this, Constants.ADDPRODUCT);
				}else{
					request = Request.init(AddCrmChanPin.this, Constants.EDITPRODUCT);
					request.addParams("id", id);
				}
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("name", nameEdit.getText().toString());
				request.addParams("address", gongyingshangEdit.getText().toString());
				request.addParams("pnum", bianhaoEdit.getText().toString());
				request.addParams("model", xinghaoEdit.getText().toString());
				// The adapter holds Strings, so the selected item casts directly; the value is
				// null when the spinner is empty.
				request.addParams("type", (String)leixing.getSelectedItem());
				request.addParams("price", danjiaEdit.getText().toString());
				request.addParams("prime", chenbenEdit.getText().toString());
				request.addParams("tota", kucunEdit.getText().toString());
				String res = request.post();
				Log.d("添加产品返回值", res);
				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 0;
					// The success text depends on the mode, using the same "new" comparison.
					msg.obj = type.equals("new") ? "添加成功" : "修改成功";
				} else {
					msg.what = 1;
					msg.obj = "保存失败，原因：" + json.getString("qtRstMsg");
				}
			}catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "保存失败";
			}
			myHandler.sendMessage(msg);
		}
	}
}
