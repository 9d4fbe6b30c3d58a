/*
 * Shows a visit form and sends it to the server, or loads an existing visit into it, using
 * background threads that report back through the handler. MyThread posts the form fields as an
 * add or, when baifangid is set, an update. ViewThread fetches the visit whose id is baifangid,
 * and the handler copies the first result into the fields. Both threads reply with a Message whose
 * what code the handler switches on: 0 submit success, 1 submit failure, 3 lookup failure, 4
 * lookup data. Each handled case cancels waiting, so it must be set before a reply arrives.
 */
package com.qt.qtmc.crm.add;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCrmChanPinCapro extends Activity {

	private imApp app;
	TextView title;
	private EditText contectEdit; // 联系人
	private EditText nameEdit; // 标题
	private EditText phoneEdit; // 联系方式
	private EditText addressEdit;// 地址
	private EditText mudiEdit;// 目的
	private EditText dataEdit,fankuiEdit,zongjieEdit; // 日期、反馈、总结
	private Spinner typeSpinner;
	private WaitDialog waiting;
	MyThread mythread;
	private String custom_id;
	private String custom;
	String type;
	int w;
	int h;
	String  baifangid;
	Dialog baifangdialog;

	/**
	 * Overriding dispatchMessage means every message lands in this switch, and any what value
	 * other than 0, 1, 3 or 4 is ignored. The handler is built during construction, so it runs on
	 * the thread that creates the activity.
	 */
	Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				waiting.cancel();
				Toast.makeText(AddCrmChanPinCapro.this, (String) msg.obj, 300).show();
				// -1 equals Activity.RESULT_OK, so the calling screen learns the save succeeded
				// before this one closes.
				setResult(-1);
				finish();
				break;
			case 1:
				waiting.cancel();
				Toast.makeText(AddCrmChanPinCapro.this, (String) msg.obj, 300).show();
				break;
			case 3:
				waiting.cancel();
				// A failed lookup closes the screen, unlike a failed submit (case 1), which leaves
				// the form open for another try.
				Toast.makeText(AddCrmChanPinCapro.this, "查询失败," + (String) msg.obj, 2000).show();
				finish();
				break;
			case 4:
				waiting.cancel();
				try {
					JSONArray arr = (JSONArray) msg.obj;
					JSONObject json = arr.getJSONObject(0);
					// getString yields the text "null" for a JSON null, and replace turns it into
					// an empty field; any "null" inside real text is removed too.
					nameEdit.setText(""+json.getString("QT_TITLE").replace("null", ""));
					dataEdit.setText(""+json.getString("QT_DATE").replace("null", ""));
					contectEdit.setText(""+ json.getString("QT_CUSTOM").replace("null",""));
					phoneEdit.setText(""+json.getString("QT_TEL").replace("null", ""));
					addressEdit.setText(""+json.getString("QT_ADDRESS").replace("null", ""));
					mudiEdit.setText(""+json.getString("QT_AIM").replace("null", ""));
					fankuiEdit.setText(""+json.getString("QT_FEEDBACK").replace("null", ""));
					zongjieEdit.setText(""+json.getString("QT_SUMMARY").replace("null", ""));
                    // The spinner selects the index where QT_TYPE equals an entry of the app's
                    // visit-state array. With no match it keeps its current selection, and with
                    // duplicate entries the last match wins.
                    String state=json.getString("QT_TYPE");
					for(int i=0;i<app.getCustom_VisitState().length;i++){
                        if(state.equals(app.getCustom_VisitState()[i])){
                            typeSpinner.setSelection(i);
                        }
                    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_chanpin_capro_form);
		app = (imApp) getApplication();

	}

	public  void  yes(View v){

	}
	/**
	 * Cancelling just acts like the back key.
	 */
	public  void  no(View v){
      onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Only the submit thread is interrupted here; whether a post already in flight stops
		// depends on Request.
		if (mythread != null && mythread.isAlive()) {
			mythread.interrupt();
		}
		super.onDestroy();
	}

	// 提交拜访（新增或更新）
	class MyThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				Request request;
				// A known visit id turns the submit into an update carrying that id; without one a
				// new visit is added.
				if (baifangid != null) {
					request = Request.init(AddCrmChanPinCapro.this, "http://crm.example/waps/index/updatevisit");
					request.addParams("id", baifangid);

				} else {
					request = Request.init(AddCrmChanPinCapro.this, "http://crm.example/waps/index/addvisit");
				}
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("customid", custom_id);
				request.addParams("customname", custom);
				// The type is the shown text of the selected spinner row, so the row view must be
				// a TextView.
				request.addParams("type", ((TextView) typeSpinner.getSelectedView()).getText().toString());
				request.addParams("title", nameEdit.getText().toString());
				request.addParams("date", dataEdit.getText().toString());
				// Optional fields are sent only when not blank after trimming, but the untrimmed
				// text is what gets sent.
				if (!contectEdit.getText().toString().trim().equals("")) {
					request.addParams("contact", contectEdit.getText().toString());
				}
				if (!phoneEdit.getText().toString().trim().equals("")) {
					request.addParams("tel", phoneEdit.getText().toString());
				}
				if (!addressEdit.getText().toString().trim().equals("")) {
					request.addParams("address", addressEdit.getText().toString());
				}
				if (!fankuiEdit.getText().toString().trim().equals("")) {
					request.addParams("feedback", fankuiEdit.getText().toString());
				}
				if (!mudiEdit.getText().toString().trim().equals("")) {
					request.addParams("content", mudiEdit.getText().toString());
				}

				if (!zongjieEdit.getText().toString().trim().equals("")) {
					request.addParams("summary", zongjieEdit.getText().toString());
				}
				String res = request.post();
				Log.d("add_res", res);

				JSONObject json = new JSONObject(res);
				// Only qtRstBoot "1" counts as success. A missing key or unparsable reply throws
				// and falls to the catch with a generic failure text.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 0;
					msg.obj = "添加成功";
				} else {
					msg.what = 1;
					msg.obj = "添加失败，原因：" + json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "添加失败";
			}
			// Every path fills msg, so the handler always gets exactly one reply.
			myHandler.sendMessage(msg);

		}
	}

	// 查询拜访详情
	class ViewThread extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			// The looper is prepared for this thread, then quit before loop is called, so loop
			// returns at once.
			Looper.prepare();
			try {
				Request request = Request.init(AddCrmChanPinCapro.this, "http://crm.example/waps/index/viewvisit");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", baifangid);
				String res = request.post();
				Log.d("拜访详情", "" + res);
				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 4;
					// The whole result array is passed on; the handler reads only element 0.
					msg.obj = json.getJSONArray("result");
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

}
