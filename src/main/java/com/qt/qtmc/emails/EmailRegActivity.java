/*
 * Checks, when the window is attached, whether the signed-in user already has a mail account on
 * the server, and then either finishes at once or shows a registration form. CheckTask posts the
 * user code. An UNOPEN error closes the screen, any other error shows the form, and success stores
 * the account and finishes. Submitting the form runs RegTask with the entered name and the user
 * code. Both success paths build an account through setAccout and set the yes result before
 * finishing.
 */
package com.qt.qtmc.emails;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.common.bean.MyActivity;
import com.qt.qtmc.common.bean.MyTran;
import com.qt.qtmc.emails.bean.EmailAccout;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailRegActivity extends MyActivity implements
		View.OnClickListener {

	/**
	 * Read from the application object in onCreate and sent with both server requests.
	 */
	protected String userCode;

	@ViewInject(id = R.id.email_domain)
	TextView emailDomain;

	@ViewInject(id = R.id.code)
	TextView code;

	@ViewInject(id = R.id.note)
	TextView note;

	@ViewInject(id = R.id.submit)
	View submit;
	/**
	 * This activity, used by the inner tasks as context, as click listener and to finish the
	 * screen.
	 */
	protected EmailRegActivity self;
	public static final int REQUEST_CODE = 0x400001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		   userCode=((imApp)self.getApplication()).getUserCode();
		// The result code defaults to the android.R.string.no resource id. Only the two success
		// paths replace it with the yes id, so a caller sees no whenever the screen closes any
		// other way.
		setResult(android.R.string.no);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs the account check each time the window is attached. The registration layout is only
		// set later, by CheckTask, and only when the check fails without UNOPEN.
		new CheckTask().execute("");
	}

	public class CheckTask extends AsyncTask<String, Object, JSONObject> {

		Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new WaitDialog(self, "正在检查用户！");
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObj = null;
			Request request = Request.init(self,
					"http://corp-mail.example/waps/email");
			request.addParams("usercode", userCode);

			try {
				String data = request.post();
				jObj = new JSONObject(data);

			} catch (Exception e) {
				// Any network or parse failure becomes an error object, so onPostExecute sees
				// e=true with a fixed message and shows the registration form instead of closing.
				try {
					jObj = new JSONObject("{\"e\":true,\"msg\":\"用户账户不存在！\"}");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			boolean e = true;
			String msg;
			// A missing e or msg key also counts as an error, with the exception text as the
			// message.
			try {
				e = result.getBoolean("e");
				msg = result.getString("msg");
			} catch (JSONException ee) {
				e = true;
				msg = ee.getMessage();
			}
			if (e) {
				// UNOPEN means the service is not enabled for the company, so the screen closes
				// with the no result still set.
				if ("UNOPEN".equals(msg)) {
					Toast.makeText(self, "对不起，企业未开通邮件服务！", Toast.LENGTH_LONG)
							.show();
					self.finish();
				} else {
					self.setContentView(R.layout.aty_emailbox_register);
					emailDomain.setText("@corp-mail.example");
					submit.setOnClickListener(self);
					Toast.makeText(self, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				// On success the server's msg is used as the account address.
				setAccout(msg);
				self.setResult(android.R.string.yes);
				self.finish();
			}
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.submit:
			note.setVisibility(View.GONE);
			String code = this.code.getText().toString();
			// Blank names are rejected inline through the note view, and no request is made.
			if ("".equals(code.trim())) {
				note.setText("邮箱账号不能为空");
				note.setVisibility(View.VISIBLE);
				break;
			}
			new RegTask().execute(code);
			break;
		default:
			break;
		}
	}

	public class RegTask extends AsyncTask<String, Object, JSONObject> {

		WaitDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new WaitDialog(self, "正在提交!");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObj = null;
			Request request = Request.init(self,
					"http://corp-mail.example/waps/email/reg");
			request.addParams("code", params[0]);
			request.addParams("usercode", userCode);

			try {
				String data = request.post();
				jObj = new JSONObject(data);

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure here is reported with a fixed already-registered message.
				try {
					jObj = new JSONObject("{\"e\":true,\"msg\":\"用户账号已被注册！\"}");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			boolean e = true;
			String msg;
			try {
				e = result.getBoolean("e");
				msg = result.getString("msg");
			} catch (JSONException ee) {
				e = true;
				msg = ee.getMessage();
			}
			if (e) {
				note.setText(msg);
				note.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(self, msg, Toast.LENGTH_SHORT).show();
				// The address is rebuilt from the entered name plus the domain string resource,
				// not taken from the server reply.
				String email = code.getText().toString()
						+ self.getString(R.string.domain);
				setAccout(email);
				self.setResult(android.R.string.yes);
				self.finish();
			}
			dialog.dismiss();
		}

	}

	/**
	 * Builds an account whose IMAP, SMTP and POP3 hosts are fixed prefixes on one domain. It uses
	 * the given address as user and the app's stored plain password, then passes the account to
	 * the application through setAccout.
	 */
	public void setAccout(String email) {
		EmailAccout accout = new EmailAccout();
		accout.setImap("imap." +"corp-mail.example");
		accout.setSmtp("smtp."+"corp-mail.example");
		accout.setPop3("pop3."+ "corp-mail.example");
		accout.setUser(email);
		imApp app = (imApp) self.getApplication();
		accout.setPasswd(app.getPwd_nomd5());
		app.setAccout(accout);
	}

	@Override
	public void getMessage(MyTran msg) {

	}

}
