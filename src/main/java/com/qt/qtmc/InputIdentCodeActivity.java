/*
 * Second step of the password reset flow: the user enters the code received for the username
 * passed in by GetIdentCodeActivity, and an inputIdenCode thread posts both values to the server.
 * While the screen exists, a SmsContent observer watches the SMS content provider; it is built
 * with the code field and a main-thread Handler, and onDestroy unregisters it. Replies reach
 * myHandler, which on success opens ChangePwdActivity with the username and otherwise shows the
 * error.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

public class InputIdentCodeActivity extends Activity {
	private EditText editText;
	private Button checkIdentCode;
	String usernameString;
	private final int InputIdentCode_OK = 0;
	private final int InputIdentCode_ERR = 1;

	private WaitDialog wait;
	private SmsContent content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_identcode);

		editText = (EditText) findViewById(R.id.et_identcode);
		checkIdentCode = (Button) findViewById(R.id.check_identcode);
		usernameString = getIntent().getStringExtra("username");

		content = new SmsContent(this, new Handler(), editText);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, content);

		checkIdentCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editText.getEditableText().toString().equals("")) {
					Toast.makeText(InputIdentCodeActivity.this, "验证码不能为空", 200)
							.show();
				} else {
					wait.show();
					inputIdenCode s = new inputIdenCode();
					s.start();
				}

			}
		});

		wait = new WaitDialog(this, "正在提交数据,请等待...");
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the resolver would keep notifying an
		// observer tied to a destroyed activity.
		getContentResolver().unregisterContentObserver(content);
		super.onDestroy();
	}

	class inputIdenCode extends Thread {
		@Override
		public void run() {
			Request request = Request.init(InputIdentCodeActivity.this,
					"http://api.example/waps/Editpwd/check");
			// The code field is read on this worker thread when the request is built, after the
			// listener's empty check.
			request.addParams("yanzheng", editText.getEditableText().toString());
			request.addParams("username", usernameString);
			String Res;
			try {
				Res = request.post();
				Log.d("res_identcode", Res);
				JSONObject json1 = new JSONObject(Res);
				Message msg = new Message();
				// A reqResult of "0" means the code was rejected and the server's msg is shown;
				// any other value lets the flow continue.
				if (json1.getString("reqResult").equals("0")) {
					Log.d("res_identcode", json1.getString("msg"));
					msg.what = InputIdentCode_ERR;
					msg.obj = json1.getString("msg");
				} else {
					msg.what = InputIdentCode_OK;
					msg.obj = "发送成功";
				}
				myHandler.sendMessage(msg);

			} catch (Exception e) {
				Log.w("WARNING",
						"open network settings failed, please check...");
				e.printStackTrace();
				myHandler.obtainMessage(InputIdentCode_ERR, "提交失败,请检查网络").sendToTarget();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns to the previous step and passes the code field's text under the
			// "username" key.
			Intent intent = new Intent(InputIdentCodeActivity.this,
					GetIdentCodeActivity.class);
			intent.putExtra("username", editText.getEditableText().toString());
			startActivity(intent);
			InputIdentCodeActivity.this.finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	Handler myHandler = new Handler() {
		// 重写消息处理函数
		public void dispatchMessage(Message msg) {
			// Late replies after finishing are dropped, so ChangePwdActivity is never opened from
			// a closing screen.
			if (!isFinishing()) {
				switch (msg.what) {
				case InputIdentCode_OK:
					wait.cancel();
					Intent intent = new Intent(InputIdentCodeActivity.this,
							ChangePwdActivity.class);
					intent.putExtra("username", usernameString);
					startActivity(intent);
					InputIdentCodeActivity.this.finish();
					break;
				case InputIdentCode_ERR:
					wait.cancel();
					Toast.makeText(InputIdentCodeActivity.this,
							msg.obj.toString(), 200).show();
					break;

				}
			}
		}
	};
}
