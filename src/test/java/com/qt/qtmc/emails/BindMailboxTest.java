/*
 * Covers binding a mail account: with no account, the boxes screen asks for registration,
 * registration fills the app's account from the typed code and the mail domain, and the boxes then
 * tag their folders. The second test covers the refusals: an unknown code, a code already bound to
 * another user, and a backend with no mail domain, which makes the screen close with a toast.
 */
package com.qt.qtmc.emails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import backend.Mail;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.services.imApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BindMailboxTest {

	@Test
	public void withNoAccountTheAppChecksRegistersAndOpensTheBoxes() throws Exception {
		// The mail server must be running before login and registration.
		Mail.start();
		imApp app = Session.logIn("LINA", "ln123456");
		EmailBoxsActivity boxes = Mails.start(EmailBoxsActivity.class, new Intent(app, EmailBoxsActivity.class));
		ShadowActivity.IntentForResult asked = shadowOf(boxes).getNextStartedActivityForResult();
		// The boxes screen asks for registration with this fixed request code as soon as it finds
		// no account.
		assertEquals(0x400001, asked.requestCode);
		EmailRegActivity reg = Mails.start(EmailRegActivity.class, asked.intent);
		// Waits for the form to appear before filling it in.
		Mails.until(() -> reg.findViewById(R.id.submit) != null);
		assertEquals("@corp-mail.example", ((TextView) reg.findViewById(R.id.email_domain)).getText().toString());
		((TextView) reg.findViewById(R.id.code)).setText("lina");
		reg.findViewById(R.id.submit).performClick();
		Mails.until(reg::isFinishing);
		// On success the registration screen finishes with android.R.string.yes as its result
		// code; on a refusal the second test sees android.R.string.no.
		assertEquals(android.R.string.yes, shadowOf(reg).getResultCode());
		assertEquals("lina@corp-mail.example", app.getAccout().getUser());
		assertEquals("imap.corp-mail.example", app.getAccout().getImap());

		// Handing the yes result back makes the boxes screen load its folders, whose server names
		// end up as the views' tags.
		shadowOf(boxes).receiveResult(asked.intent, android.R.string.yes, null);
		View inbox = boxes.findViewById(R.id.email_inbox);
		Mails.until(() -> "INBOX".equals(inbox.getTag()));
		assertEquals("Sent", boxes.findViewById(R.id.email_send).getTag());
	}

	@Test
	public void registrationRefusesUnknownAndTakenAccountsAndAClosedService() throws Exception {
		Mail.start();
		imApp app = Session.logIn("WANGQIANG", "wq123456");
		// Binds this code to another user beforehand, so that the second case is refused as taken.
		Session.post("http://corp-mail.example/waps/email/reg", "code", "zhangwei", "usercode", "ZHANGWEI");
		EmailRegActivity reg = Mails.start(EmailRegActivity.class, new Intent(app, EmailRegActivity.class));
		Mails.until(() -> reg.note != null);
		// Each pair is a typed code and the note it must produce; both refusals leave the screen
		// open.
		for (String[] c : new String[][] { { "nobody", "邮箱账号不存在" }, { "zhangwei", "邮箱账号已被注册" } }) {
			reg.code.setText(c[0]);
			reg.submit.performClick();
			Mails.until(() -> reg.note.getText().toString().equals(c[1]));
		}
		assertEquals(android.R.string.no, shadowOf(reg).getResultCode());
		// After both refusals the app still has no account.
		assertNull(app.getAccout());

		// With the mail domain gone, the screen closes at once with a toast.
		Object domain = Backend.store().values.remove("maildomain");
		try {
			EmailRegActivity closed = Mails.start(EmailRegActivity.class, new Intent(app, EmailRegActivity.class));
			Mails.until(closed::isFinishing);
			assertEquals("对不起，企业未开通邮件服务！", ShadowToast.getTextOfLatestToast());
		} finally {
			// Puts the domain back even if the checks fail, because the backend store is shared by
			// the tests that run after this one.
			Backend.store().values.put("maildomain", domain);
		}
	}
}
