/*
 * Changes the user's password on the server. The yes button handler checks the three inputs
 * locally, including comparing the old password with the plain copy the application object keeps.
 * It then shows a wait dialog and starts a background thread that posts the MD5 of the new
 * password. The thread reports back through myHandler, with what 0 for success or 1 for failure.
 * On success the handler updates the application's stored passwords and, when saving is enabled,
 * the "user" preferences, then closes the screen.
 */
package com.qt.qtmc.more;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.security.MessageDigest;

import org.json.JSONObject;

public class PasswordEdit extends Activity {

	private imApp app;
	private EditText oldEdit;
	private EditText newEdit;
	private EditText newEdit2;
	private Toast toast;
	private WaitDialog wait;
	private TextView errorText;
	
	private String oldString;
	private String newString;
	private String newString2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_edit);
		app = (imApp) getApplication();
		
		oldEdit = (EditText)findViewById(R.id.password_edit_old);
		newEdit = (EditText)findViewById(R.id.password_edit_new);
		newEdit2 = (EditText)findViewById(R.id.password_edit_new2);
		errorText = (TextView)findViewById(R.id.password_edit_error);
		errorText.setTextColor(Color.RED);
		
		toast = Toast.makeText(this, "", 300);
		wait = new WaitDialog(this,"正在提交数据,请等待...");
	}
	
	 /**
	  * 提交数据
	 */
	public void yes(View v) {
		oldString = oldEdit.getText().toString();
		newString = newEdit.getText().toString();
		newString2 = newEdit2.getText().toString();
		// Checks run in order and only the first failing one is shown; e.g. a seven-character new
		// password that also fails to match the repeat reports only the length error.
		if (oldString == null || oldString.equals("")) {
			errorText.setText("旧密码不能为空");
		}else if (newString == null ||newString.equals("") ||
				newString.length()<8) {
			errorText.setText("新密码长度不能小于8");
		}else if (newString2 == null ||!newString2.equals(newString) ) {
			errorText.setText("两次密码不一致");
		}else if (!oldString.equals(app.getPwd_nomd5())) {
			errorText.setText("旧密码输入错误错误");
		}else {
			wait.show();
			new Uplaod().start();
		}
	}
	/**
	 * 关闭
	 */
	public void no(View v) {
		onBackPressed();
	}
	
	/**
	 * md5
	 */
	public String MD5(String strSrc){  
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is cast to a byte, keeping only its low eight bits, and that byte array is
		// what gets digested.
		char[] chars = strSrc.toCharArray();  
		byte[] bytes = new byte[chars.length];  
		for (int i = 0;i < chars.length; i++){  
			bytes[i] = (byte)chars[i];  
		}  
		byte[] md5Bytes = md5.digest(bytes);  
		StringBuffer hexValue = new StringBuffer();  
		for (int i = 0; i < md5Bytes.length; i++){  
			// Masking turns the signed byte into 0..255, and the leading zero keeps two hex digits
			// per byte; e.g. byte -1 gives "ff" and byte 10 gives "0a", so a successful digest
			// yields 32 characters.
			int val = ((int)md5Bytes[i]) & 0xff;  
			if (val < 16){  
				hexValue.append("0");  
			}  
			hexValue.append(Integer.toHexString(val));  
		}  
		return hexValue.toString();  
	}  
	
	
	class Uplaod extends Thread {
		@Override
		public void run() {
			// Any exception from the request or the JSON parsing falls through to a generic
			// failure message, so the handler receives exactly one message per run.
			Message msg = new Message();
			
			try {
				
				Request request = Request.init(PasswordEdit.this, 
						"http://im-server.example/waps/index/editpwd");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				// Sends the password currently stored for the account along with the MD5 of the
				// new one.
				request.addParams("password", app.getPassword());
				request.addParams("pwd",MD5(newEdit.getText().toString()));
				
				String res = request.post();
				
				Log.d("add_res", res);
				JSONObject json = new JSONObject(res);
				
				// Only a reqResult of "1" counts as success; otherwise the server's qtRstMsg is
				// appended to the failure text.
				if (json.getString("reqResult").equals("1")) {
					msg.what = 0;
					msg.obj = "修改成功";
				}else {
					msg.what = 1;
					msg.obj = "修改失败，原因："+json.getString("qtRstMsg");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "修改失败";
			}
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created while the activity is constructed, so its messages are handled on that thread and
	 * may touch the views; results that arrive once the activity is finishing are dropped.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (!PasswordEdit.this.isFinishing()) {
				
				switch (msg.what) {
				case 0:
					wait.cancel();
					
					toast.setText("密码修改成功");
					toast.show();
					
					// The new password is read again from the field; the application keeps its MD5
					// as the password and keeps the plain text separately.
					String pwd = newEdit.getText().toString();
					String pwd_md5 = MD5(pwd);
					app.setPassword(pwd_md5);
					app.setPwd_nomd5(pwd);
					
					SharedPreferences sp = getSharedPreferences("user", Activity.MODE_PRIVATE);
					// Saved credentials are rewritten only when the user has earlier chosen to
					// save them.
					if (sp.getBoolean("issave", false)) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("password", app.getPwd_nomd5());
						editor.putString("pwd_md5", app.getPassword());
						editor.commit();
					}
					
					PasswordEdit.this.finish();
					break;
				case 1:
					wait.cancel();
					
					errorText.setText("修改失败，原因:"+(String)msg.obj);
					break;
				default:
					break;
				}
			}
		};
	};
	
	
 }
