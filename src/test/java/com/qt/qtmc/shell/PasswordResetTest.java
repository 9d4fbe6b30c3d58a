package com.qt.qtmc.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import backend.Account;
import backend.Backend;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.ChangePwdActivity;
import com.qt.qtmc.GetIdentCodeActivity;
import com.qt.qtmc.InputIdentCodeActivity;
import com.qt.qtmc.LoginActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.services.imApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PasswordResetTest {

	@After
	public void oldPassword() throws Exception {
		// Writes a fixed hash back into the account's pwd field, undoing the reset that the test
		// performs in the shared store.
		Backend.store().find("employees", "EmployeeCode", "LINA").put("pwd", "6b393c586d0b50ee2d0971b712a2ab61");
	}

	/** The phone's SMS inbox, holding one message. */
	static void sms(Activity to, final String body) {
		// This provider is registered under the "sms" authority in Robolectric's resolver; every
		// query returns a one-column "body" cursor holding the single message, whatever the uri,
		// projection or selection.
		ShadowContentResolver.registerProviderInternal("sms", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { "body" });
				c.addRow(new Object[] { body });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// The change notice wakes any observer the screen registered on the inbox, and idling the
		// main looper lets it read the message before the caller checks the field.
		to.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void codeFromTheTextResetsThePasswordByPhoneNumberAndTheNewOneLogsIn() throws Exception {
		LoginActivity login = Ui.login();
		login.getpwd(null);
		GetIdentCodeActivity ask = Ui.next(login, GetIdentCodeActivity.class);
		// A phone number rather than a login code: Account.sendCode keys the sent code by the
		// exact text typed, so sentCode is asked with the same number.
		Ui.type(ask, R.id.getidentcode_username, "13800000002");
		ask.findViewById(R.id.getidentcode_action).performClick();
		Ui.until(ask::isFinishing);
		InputIdentCodeActivity input = Ui.next(ask, InputIdentCodeActivity.class);

		Ui.type(input, R.id.et_identcode, "1");
		input.findViewById(R.id.check_identcode).performClick();
		// The backend formats its codes with %06d, six digits, so the one-digit "1" can never
		// match and must produce the error toast.
		Ui.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		String code = Account.sentCode("13800000002");
		sms(input, "【QTMC】您的验证码是" + code + "，10分钟内有效");
		// The screen pulls the code out of the message body and types it into the field without
		// user input.
		assertEquals(code, ((EditText) input.findViewById(R.id.et_identcode)).getText().toString());
		input.findViewById(R.id.check_identcode).performClick();
		Ui.until(input::isFinishing);

		ChangePwdActivity change = Ui.next(input, ChangePwdActivity.class);
		Ui.type(change, R.id.change_password, "ln654321");
		Ui.type(change, R.id.change_newpassword, "ln65432");
		change.findViewById(R.id.changePWD_action).performClick();
		// This is read right after the click with no wait, so the mismatch toast has to appear
		// synchronously.
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		Ui.type(change, R.id.change_newpassword, "ln654321");
		change.findViewById(R.id.changePWD_action).performClick();
		Ui.until(change::isFinishing);
		// The login screen gets the typed phone number as username, yet the session holds the
		// employee code, because the backend's login looks users up by either code or phone
		// number.
		assertEquals("13800000002", LoginTest.loggedIn(Ui.next(change, LoginActivity.class)).getStringExtra("username"));
		assertEquals("LINA", ((imApp) change.getApplication()).getUserCode());
	}
}
