/*
 * Form for adding a communication record to a customer. yes checks that the content is not blank,
 * shows the WaitDialog and starts MyThread. MyThread posts the user's credentials, the customer id
 * and the content through Request, then reads qtRstBoot from the JSON reply. The result goes to
 * myHandler on the main thread, which closes the dialog, shows the message and, on success only,
 * finishes with RESULT_OK.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import org.json.JSONObject;

/**
 * 添加客户的沟通记录(extra "id"为客户ID)，成功后返回RESULT_OK
 */
public class AddExchangeActivity extends Activity {

	private EditText contentEdit;
	private String custom_id;
	private WaitDialog waiting;
	private imApp app;

	/**
	 * Created on the main thread, so UI calls here are allowed. what 0 means success and 1
	 * failure; obj is always the toast text.
	 */
	Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			waiting.cancel();
			Toast.makeText(AddExchangeActivity.this, (String) msg.obj, 300).show();
			if (msg.what == 0) {
				setResult(RESULT_OK);
				finish();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, which is why this comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_exchange_form);
		app = (imApp) getApplication();
		contentEdit = (EditText) findViewById(R.id.crm_exchange_form_content);
		custom_id = getIntent().getStringExtra("id");
		waiting = new WaitDialog(this, "正在提交数据");
	}

	public void yes(View v) {
		// Whitespace-only input counts as empty, but the content is sent untrimmed.
		if (contentEdit.getText().toString().trim().equals("")) {
			contentEdit.requestFocus();
			return;
		}
		waiting.show();
		new MyThread().start();
	}

	public void no(View v) {
		onBackPressed();
	}

	class MyThread extends Thread {
		public void run() {
			Message msg = new Message();
			try {
				Request request = Request.init(AddExchangeActivity.this,
						"http://server.example/waps/index/addrecord");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", custom_id);
				request.addParams("content", contentEdit.getText().toString());
				JSONObject json = new JSONObject(request.post());
				// "1" means success. Otherwise the server's qtRstMsg is appended to the failure
				// text. A missing key throws and falls into the generic failure below.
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
			myHandler.sendMessage(msg);
		}
	}
}
