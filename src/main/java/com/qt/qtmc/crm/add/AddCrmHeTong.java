/*
 * Drives a form that creates a contract, or edits one when an "id" extra is given. In edit mode,
 * MyHeTongThread downloads the contract list and picks the entry whose QT_ID equals id. yes()
 * checks the inputs and then starts MyThread, which posts to the add or edit endpoint. Both
 * threads send one Message to myHandler, which closes the wait dialog and then finishes, shows a
 * toast or fills the fields. The signer and customer ids are kept as tags on their EditTexts and
 * are set by the contact picker or by the loaded contract.
 */
package com.qt.qtmc.crm.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Constants;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.common.CrmContectSel;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *    新建/编辑合同，编辑时带合同id
 * */
public class AddCrmHeTong extends Activity{

	private TextView title;
	private EditText nameEdit,numEdit;
	private EditText lianxiren;//客户签约人
	private EditText kehu;//客户
	private imApp app;
	private WaitDialog waitDialog;
	/**
	 * Null means a new contract. Otherwise it selects the edit endpoint, is sent as "id" and is
	 * matched against QT_ID when loading.
	 */
	private String id;
	/**
	 * Request code passed to CrmContectSel; onActivityResult reads the reply only when this code
	 * comes back with RESULT_OK.
	 */
	private final int RES_CONTECT_SEL = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_hetong_add);
		app = (imApp)getApplication();
		title = (TextView)findViewById(R.id.hetong_add_type);
		nameEdit = (EditText)findViewById(R.id.crm_hetong_name);
		numEdit = (EditText)findViewById(R.id.crm_hetong_num);
		lianxiren = (EditText)findViewById(R.id.shangji_lianxiren);
		kehu = (EditText)findViewById(R.id.shangji_kehu);
		waitDialog = new WaitDialog(this, "正在加载数据，请稍后");
		// getStringExtra returns null when the extra is absent, which puts the screen in create
		// mode.
		id = getIntent().getStringExtra("id");
		if(id == null){
			title.setText("新建合同");
		}else{
			title.setText("编辑合同");
			waitDialog.show();
			new MyHeTongThread().start();
		}
	}

	/**
	 * Built while the activity is constructed on the UI thread, so handleMessage runs there. The
	 * codes are 0 saved (finish with RESULT_OK), 1 save failed (stay), 2 contract found (fill
	 * fields) and 3 load failed or not found (finish).
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message ends a request that showed the dialog, so it is cancelled before any
			// branch runs.
			waitDialog.cancel();
			switch(msg.what){
			case 0:
				Toast.makeText(AddCrmHeTong.this, (String)msg.obj, 300).show();
				// Hands the starting intent back with RESULT_OK, so the caller learns the save
				// succeeded.
				setResult(RESULT_OK, getIntent());
				finish();
				break;
			case 1:
				Toast.makeText(AddCrmHeTong.this, (String)msg.obj, 300).show();
				break;
			case 2:
				try{
					JSONObject json = (JSONObject)msg.obj;
					nameEdit.setText(json.getString("QT_NAME"));
					numEdit.setText(json.getString("QT_NUM"));
					lianxiren.setText(json.getString("QT_CUSSIGER"));
					// The ids go into tags rather than text; MyThread sends them as cussigerid and
					// customid.
					lianxiren.setTag(json.getString("QT_CUSSIGER_ID"));
					kehu.setText(json.getString("QT_CUSTOM"));
					kehu.setTag(json.getString("QT_CUSTOM_ID"));
				}catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				Toast.makeText(AddCrmHeTong.this, (String)msg.obj, 300).show();
				finish();
				break;
			}
		}
	};

	public void no(View v){
		finish();
	}

	/**
	 * Checks run in order: name, number, signer, each trimmed. The first empty one gets a toast
	 * and nothing is sent. The customer is not checked.
	 */
	public void yes(View v){
		if(nameEdit.getText().toString().trim().equals("")){
			nameEdit.requestFocus();
			Toast.makeText(this, "请输入合同名称", 2000).show();
		}else if(numEdit.getText().toString().trim().equals("")){
			numEdit.requestFocus();
			Toast.makeText(this, "请输入合同编号", 2000).show();
		}else if(lianxiren.getText().toString().trim().equals("")){
			Toast.makeText(this, "请选择客户签约人", 2000).show();
		}else{
			waitDialog.show();
			new MyThread().start();
		}
	}

	/**
	 * 选择客户签约人（联系人及其客户）
	 * */
	public void contectsel(View v){
		// The picker's reply carries name, id, kehu and kehuid, which are read below.
		startActivityForResult(new Intent(this, CrmContectSel.class), RES_CONTECT_SEL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RES_CONTECT_SEL && resultCode == RESULT_OK){
			// Overwrites both text and tag of the signer and the customer, including values filled
			// from a loaded contract.
			Bundle bundle = data.getExtras();
			lianxiren.setText(bundle.getString("name"));
			lianxiren.setTag(bundle.getString("id"));
			kehu.setText(bundle.getString("kehu"));
			kehu.setTag(bundle.getString("kehuid"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取合同数据：合同列表中找这一份
	 * */
	class MyHeTongThread extends Thread{
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			// Defaults to code 3 "not found". If the loop finds no matching QT_ID, the handler
			// shows that toast and closes the form.
			msg.what = 3;
			msg.obj = "该合同不存在";
			try {
				Request request = Request.init(AddCrmHeTong.this, Constants.PACTLIST);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", "0");
				// One request from row 0 with page size 9999 fetches the list to search. A
				// contract outside the returned rows counts as not found.
				request.addParams("page_size", "9999");
				String res = request.post();
				Log.d("合同列表", res);
				JSONObject json = new JSONObject(res);
				// "1" in qtRstBoot means success. Otherwise qtRstMsg is shown under code 3, so the
				// form closes.
				if (json.getString("qtRstBoot").equals("1")) {
					JSONArray list = json.getJSONArray("list");
					// The loop does not stop at a match, so if several entries share the id, the
					// last one wins.
					for(int i=0;i<list.length();i++){
						if(list.getJSONObject(i).getString("QT_ID").equals(id)){
							msg.what = 2;
							msg.obj = list.getJSONObject(i);
						}
					}
				} else {
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.obj = "数据请求失败";
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * 发送合同
	 * */
	class MyThread extends Thread{
		public void run() {
			Message msg = new Message();
			try{
				Request request;
				// The same form serves both modes; only the endpoint and the extra "id" parameter
				// differ.
				if(id == null){
					request = Request.init(AddCrmHeTong.this, Constants.CRM_HETONG_ADD);
				}else{
					request = Request.init(AddCrmHeTong.this, Constants.CRM_HETONG_EDIT);
					request.addParams("id", id);
				}
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				// Values are sent untrimmed, although yes() validated the trimmed text.
				request.addParams("name", nameEdit.getText().toString());
				request.addParams("num", numEdit.getText().toString());
				request.addParams("cussiger", lianxiren.getText().toString());
				request.addParams("custom", kehu.getText().toString());
				// The tags stay null until the picker or a loaded contract sets them; then only
				// the typed names are sent.
				if(lianxiren.getTag() != null){
					request.addParams("cussigerid", lianxiren.getTag().toString());
				}
				if(kehu.getTag() != null){
					request.addParams("customid", kehu.getTag().toString());
				}
				String res = request.post();
				Log.d("保存合同返回值", res);
				JSONObject json = new JSONObject(res);
				// Code 0 closes the form; code 1 keeps it open with the server's reason so the
				// user can retry.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 0;
					msg.obj = "保存成功";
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
