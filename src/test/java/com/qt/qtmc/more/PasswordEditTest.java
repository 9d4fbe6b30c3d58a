/*
 * Drives the password form through its local checks and through the server. The submit helper
 * fills the three fields, calls yes directly and returns the error text. A good change must finish
 * the form, update the saved password, and make the server accept the new password and reject the
 * old one. A finally block then sets the old password back, because the other tests log in with
 * it. A stale application password shows the server's refusal.
 */
package com.qt.qtmc.more;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Changing the password from More: the form's checks, then the new password logs in. */
@RunWith(AppTestRunner.class)
public class PasswordEditTest {

	/**
	 * Returns the error text as it stands right after yes; a server answer may change it later, so
	 * callers poll where one is expected.
	 */
	static String submit(PasswordEdit form, String old, String pwd, String again) {
		((EditText) form.findViewById(R.id.password_edit_old)).setText(old);
		((EditText) form.findViewById(R.id.password_edit_new)).setText(pwd);
		((EditText) form.findViewById(R.id.password_edit_new2)).setText(again);
		form.yes(null);
		return ((TextView) form.findViewById(R.id.password_edit_error)).getText().toString();
	}

	@Test
	public void newPasswordIsCheckedSentAndThenLogsIn() throws Exception {
		More more = MoreTest.open(); // ZHANGWEI, zw123456
		SharedPreferences user = more.getSharedPreferences("user", Activity.MODE_PRIVATE);
		// The saved password is what the wrong-old-password case is compared against.
		user.edit().putBoolean("issave", true).putString("password", "zw123456").commit();
		more.findViewById(R.id.more_password).performClick();
		PasswordEdit form = Robolectric.buildActivity(PasswordEdit.class, MoreTest.started(more)).setup().get();
		// The cases trace the order of checks: empty old password, new password shorter than 8
		// (zw98765 has 7 characters), mismatch, then wrong old password.
		assertEquals("旧密码不能为空", submit(form, "", "zw987654321", "zw987654321"));
		assertEquals("新密码长度不能小于8", submit(form, "zw123456", "zw98765", "zw98765"));
		assertEquals("两次密码不一致", submit(form, "zw123456", "zw987654321", "zw987654320"));
		// The error is read straight after yes, so this check does not wait for the server.
		assertEquals("旧密码输入错误错误", submit(form, "zw12345", "zw987654321", "zw987654321"));
		try {
			submit(form, "zw123456", "zw987654321", "zw987654321");
			Ui.until(form::isFinishing);
			assertEquals("zw987654321", user.getString("password", ""));
			// reqResult 1 for the new hash and 0 for the old one show that the server changed the
			// password.
			assertEquals("1", Session.post("http://portal.example/waps/index/login", "username", "ZHANGWEI",
					"password", form.MD5("zw987654321")).getString("reqResult"));
			assertEquals("0", Session.post("http://portal.example/waps/index/login", "username", "ZHANGWEI",
					"password", form.MD5("zw123456")).getString("reqResult"));
		} finally { // the seeded password back, for the other tests
			// Runs even if an assertion fails, restoring the seeded password through editpwd with
			// the new hash given as the current one.
			Session.post("http://im-server.example/waps/index/editpwd", "usercode", "ZHANGWEI", "password",
					form.MD5("zw987654321"), "pwd", form.MD5("zw123456"));
		}
	}

	@Test
	public void refusalByTheServerIsShown() throws Exception {
		More more = MoreTest.open();
		((com.qt.qtmc.services.imApp) more.getApplication()).setPassword("stale");
		// The form is built without an intent and still submits.
		PasswordEdit form = Robolectric.buildActivity(PasswordEdit.class).setup().get();
		submit(form, "zw123456", "zw987654321", "zw987654321");
		TextView error = (TextView) form.findViewById(R.id.password_edit_error);
		// The refusal is awaited because it arrives from the server after yes returns.
		Ui.until(() -> error.getText().toString().endsWith("原密码错误"));
	}
}
