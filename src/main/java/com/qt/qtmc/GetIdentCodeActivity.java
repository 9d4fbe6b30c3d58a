/*
 * First step of the password reset flow: the user enters a username or phone number, and a
 * getIdentCode worker thread posts it to the server to request an identification code. The thread
 * turns the JSON reply, or any exception, into a Message for myHandler. On success the handler
 * opens InputIdentCodeActivity with the entered name and finishes; otherwise it shows the error.
 * The identcode field carries the entered text from the click to the thread and on to the next
 * screen.
 */
package com.qt.qtmc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;

import org.json.JSONObject;

@SuppressLint("ShowToast")
public class GetIdentCodeActivity extends Activity {
	private EditText editText;
	private Button getIdentCode;
	private String identcode;
	private final int GetIdentCode_OK = 0;
	private final int GetIdentCode_ERR = 1;
	private WaitDialog wait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_identcode);

		editText = (EditText) findViewById(R.id.getidentcode_username);
		getIdentCode = (Button) findViewById(R.id.getidentcode_action);

		getIdentCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured before the thread starts; the empty check below reads the field again,
				// so a single space passes while "" is rejected.
				identcode = editText.getText().toString();
				System.out.println(identcode);
				if (editText.getEditableText().toString().equals("")) {
					Toast.makeText(GetIdentCodeActivity.this, "用户名或手机号不能为空", 200)
							.show();
				} else {
					wait.show();
					getIdentCode s = new getIdentCode();
					s.start();
				}

			}
		});

		wait = new WaitDialog(this, "正在提交数据,请等待...");
	}

	class getIdentCode extends Thread {
		@Override
		public void run() {
			Request request = Request.init(GetIdentCodeActivity.this,
					"http://api.example/waps/Editpwd/index");
			request.addParams("username", identcode);

			String Res;
			try {
				Res = request.post();
				Log.d("res_identcode", Res);
				JSONObject json1 = new JSONObject(Res);
				Message msg = new Message();
				// A reqResult of "0" means the server refused and its msg is shown; any other
				// value moves on to the next screen.
				if (json1.getString("reqResult").equals("0")) {
					Log.d("res_identcode", json1.getString("msg"));
					msg.what = GetIdentCode_ERR;
					msg.obj = json1.getString("msg");
				} else {
					msg.what = GetIdentCode_OK;
					msg.obj = "获取成功";
					Log.d("res_identcode", json1.getString("msg"));
				}
				myHandler.sendMessage(msg);

			} catch (Exception e) {
				Log.w("WARNING",
						"open network settings failed, please check...");
				e.printStackTrace();
				// obtainMessage takes a pooled Message; parse errors and network failures both get
				// this text.
				myHandler.obtainMessage(GetIdentCode_ERR,
						"获取失败,请检查网络后重试").sendToTarget();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back returns to LoginActivity carrying the text captured at the last click, or null if
		// the button was never pressed.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(GetIdentCodeActivity.this,
					LoginActivity.class);
			intent.putExtra("username", identcode);
			startActivity(intent);
			GetIdentCodeActivity.this.finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	Handler myHandler = new Handler() {
		// 重写消息处理函数
		public void dispatchMessage(Message msg) {
			// Replies are ignored once the activity is finishing, for example after Back during a
			// pending request.
			if (!isFinishing()) {
				switch (msg.what) {
				case GetIdentCode_OK:
					wait.cancel();
					Intent intent = new Intent(GetIdentCodeActivity.this,
							InputIdentCodeActivity.class);
					intent.putExtra("username", identcode);

					startActivity(intent);
					GetIdentCodeActivity.this.finish();
					break;
				case GetIdentCode_ERR:
					wait.cancel();
					Toast.makeText(GetIdentCodeActivity.this,
							msg.obj.toString(), 200).show();
					break;
				}
			}
		}
	};
}
