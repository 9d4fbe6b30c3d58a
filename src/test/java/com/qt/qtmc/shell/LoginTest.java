/*
 * Tests the login screen. type fills both fields, and loggedIn waits for the screen to finish,
 * then checks that the next started activity is the main tab screen. With the remember box ticked,
 * a second login screen logs in by itself. Empty fields are refused locally with a toast and no
 * dialog, and a wrong password shows the server's reason in an error dialog while the screen stays
 * open. The demo button fills in a fixed account and stores its display name.
 */
package com.qt.qtmc.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.MainTabActivity;
import com.qt.qtmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginTest {

	static void type(LoginActivity login, String user, String pwd) {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(pwd);
	}

	static Intent loggedIn(LoginActivity login) throws Exception {
		// Login completes asynchronously, so the started intent is only read after the screen has
		// finished.
		Ui.until(login::isFinishing);
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	@Test
	public void rememberedUserLogsInAndNextStartLogsInByItself() throws Exception {
		LoginActivity login = Ui.login();
		type(login, "ZHANGWEI", "zw123456");
		// The remember box must be ticked for the next start to log in on its own.
		login.findViewById(R.id.login_check).performClick();
		login.findViewById(R.id.login_action).performClick();
		assertEquals("ZHANGWEI", loggedIn(login).getStringExtra("username"));
		// A fresh activity, with nothing typed, must log in from the remembered details.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("ZHANGWEI", loggedIn(again).getStringExtra("username"));
	}

	@Test
	public void wrongPasswordShowsTheServersReasonAndEmptyFieldsAreRefused() throws Exception {
		LoginActivity login = Ui.login();
		type(login, "ZHANGWEI", "");
		login.findViewById(R.id.login_action).performClick();
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		// No dialog at all shows that the empty check runs before any request is made.
		assertNull(ShadowDialog.getLatestDialog());
		type(login, "ZHANGWEI", "wrong");
		login.findViewById(R.id.login_action).performClick();
		// Waits until the latest dialog is the error dialog holding the reason text.
		Ui.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_errordialog_text) != null);
		TextView reason = ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_errordialog_text);
		assertEquals("密码错误", reason.getText().toString());
		// A failed login leaves the screen open.
		assertFalse(login.isFinishing());
	}

	@Test
	public void demoAccountButtonFillsTheFormAndLogsIn() throws Exception {
		LoginActivity login = Ui.login();
		// tiyan is the demo button's handler, called directly with a null view.
		login.tiyan(null);
		assertEquals("TIYAN", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
		assertEquals("TIYAN", loggedIn(login).getStringExtra("username"));
		// The demo account's display name is saved under "name" in the "user" preferences.
		assertTrue(login.getSharedPreferences("user", 0).getString("name", "").equals("体验用户"));
	}
}
