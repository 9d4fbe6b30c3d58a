/*
 * Final step of the password reset flow: the user types a password twice, and when both entries
 * match, the password is posted with the username handed over in the "username" extra. The click
 * listener starts a changePWD worker thread, which turns the server reply into a Message for
 * myHandler. The handler runs on the main thread and either saves the credentials to the "user"
 * preferences and opens LoginActivity, or shows the error. The wait dialog is shown before the
 * thread starts and cancelled on either outcome.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ChangePwdActivity extends Activity {
	/**
	 * Keys in the "user" preferences; the success branch writes all three.
	 */
	private final String IS_SAVE = "issave";
	private final String USERNAME = "username";
	private final String PASSWORD = "password";

	private final int ChangePwd_OK = 0;
	private final int ChangePwd_ERR = 1;

	private SharedPreferences sp;
	private EditText et_password, et_newpassword;
	private Button changepwd;
	private WaitDialog wait;
	/**
	 * Set on the main thread before start(), so the worker thread sees these values.
	 */
	String pwdString, newpwdString;
	String usernameString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		sp = this.getSharedPreferences("user", MODE_PRIVATE);
		et_password = (EditText) findViewById(R.id.change_password);
		et_newpassword = (EditText) findViewById(R.id.change_newpassword);

		changepwd = (Button) findViewById(R.id.changePWD_action);

		usernameString = this.getIntent().getStringExtra("username");

		changepwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwdString = et_password.getEditableText().toString();
				newpwdString = et_newpassword.getEditableText().toString();
				// A request is sent only when both fields hold the same text: "abc" and "abc"
				// passes, while "abc" and "abd" shows the mismatch toast.
				if (pwdString.equals(newpwdString)) {
					wait.show();
					changePWD s = new changePWD();
					s.start();
				} else {
					Toast.makeText(ChangePwdActivity.this, "两次密码输入不一致", 200)
							.show();
				}

			}
		});

		wait = new WaitDialog(this, "正在提交数据,请等待...");
	}

	// 提交新密码
	class changePWD extends Thread {
		@Override
		public void run() {
			Request request = Request.init(ChangePwdActivity.this,
					"http://api.example/waps/Editpwd/editpwd");
			request.addParams("username", usernameString);
			request.addParams("pwd", pwdString);

			String Res;
			try {
				Res = request.post();
				Log.d("res_identcode", Res);
				JSONObject json1 = new JSONObject(Res);
				Message msg = new Message();
				// A reqResult of "0" marks failure and the server's msg is shown; any other value
				// counts as success. A missing key or an unparsable body throws and ends in the
				// catch below.
				if (json1.getString("reqResult").equals("0")) {
					Log.d("res_identcode", json1.getString("msg"));
					msg.what = ChangePwd_ERR;
					msg.obj = json1.getString("msg");
				} else {
					msg.what = ChangePwd_OK;
					msg.obj = "修改密码成功";
				}
				myHandler.sendMessage(msg);

			} catch (Exception e) {
				Log.w("WARNING",
						"open network settings failed, please check...");
				e.printStackTrace();
				Message errMsg = new Message();
				errMsg.what = ChangePwd_ERR;
				errMsg.obj = "修改密码失败,请检查网络";
				myHandler.sendMessage(errMsg);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed and ignored, so this screen is left only through a successful change.
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	Handler myHandler = new Handler() {
		// 重写消息处理函数
		public void dispatchMessage(Message msg) {
			// Messages that arrive after finish() are dropped, so no toast or second launch
			// happens on a closing activity.
			if (!isFinishing()) {
				switch (msg.what) {
				case ChangePwd_OK:
					wait.cancel();
					// 保存数据
					SharedPreferences.Editor editor = sp.edit();
					// Marks the credentials as saved and stores the password field's text;
					// commit() writes synchronously before LoginActivity starts.
					editor.putBoolean(IS_SAVE, true);
					editor.putString(USERNAME, usernameString);
					editor.putString(PASSWORD, et_password.getEditableText()
							.toString());
					editor.commit();

					Intent intent = new Intent(ChangePwdActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();

					break;
				case ChangePwd_ERR:
					wait.cancel();
					Toast.makeText(ChangePwdActivity.this, msg.obj.toString(),
							200).show();
					break;
				}
			}
		}
	};
}
