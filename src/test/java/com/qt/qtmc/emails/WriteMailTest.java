/*
 * Covers writing mail: address checks and picking recipients, replying with the original quoted,
 * and saving a draft that is later opened and sent. Each test reads what actually arrived through
 * received, which turns the stored HTML body back into text.
 */
package com.qt.qtmc.emails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;
import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.common.ManyMailSelActivity;
import com.qt.qtmc.db.DBHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WriteMailTest {

	/** The text of the newest mail with this subject in the mailbox's inbox, or "" when none came. */
	static String received(String mail, String subject) throws Exception {
		// Stays "" when no mail matches; when several match, the last one in the server's list
		// wins.
		String text = "";
		for (StoredMessage m : Mails.inbox(mail).getMessages()) {
			if (subject.equals(m.getMimeMessage().getSubject())) {
				// Html.fromHtml drops the markup, and the callers trim the text because trailing
				// whitespace can remain.
				text = Html.fromHtml(m.getMimeMessage().getContent().toString()).toString();
			}
		}
		return text;
	}

	static void write(EmailSendActivity send, String to, String title, String text) {
		send.revicer.setText(to);
		send.title.setText(title);
		send.content.setText(text);
	}

	@Test
	public void aNewMailGoesToTypedAndPickedRecipientsAndABadAddressIsRefused() throws Exception {
		Mails.zhangwei();
		EmailSendActivity send = Mails.start(EmailSendActivity.class, new Intent());
		// An address with no dot after the "@" is refused with a toast naming it, and the screen
		// stays open.
		write(send, "wangqiang@corp-mail", "周会纪要", "会议纪要见正文");
		send.send.performClick();
		assertEquals("邮箱wangqiang@corp-mail错误", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());
		// A valid address followed by a space becomes one recipient entry in reviceGroup.
		send.revicer.setText(Mails.WQ + " ");
		assertEquals(1, send.reviceGroup.getChildCount());

		send.getemail.performClick();
		ShadowActivity.IntentForResult asked = shadowOf(send).getNextStartedActivityForResult();
		ManyMailSelActivity pick = Mails.start(ManyMailSelActivity.class, asked.intent);
		ListView list = (ListView) pick.findViewById(R.id.main_list);
		// Waits for the picker's three top-level entries.
		Mails.until(() -> list.getCount() == 3);
		list.performItemClick(list.getChildAt(1), 1, 0); // 研发部
		// Gives the picker a second of main-looper time before the list narrows to the one entry
		// inside the department.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Mails.until(() -> list.getCount() == 1);
		LinearLayout picked = (LinearLayout) pick.findViewById(R.id.sel_many_scroll);
		list.performItemClick(list.getChildAt(0), 0, 0); // 李娜, dropped and picked again
		// Clicking the person's entry in the picked strip drops them, and the next line picks them
		// again; the strip must end with a single entry, with no duplicate.
		picked.getChildAt(0).performClick();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(1, picked.getChildCount());
		// getPerson(null) finishes the picker with its result, which the test hands back to the
		// send screen itself.
		pick.getPerson(null);
		shadowOf(send).receiveResult(asked.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// The typed recipient plus the picked one.
		assertEquals(2, send.reviceGroup.getChildCount());

		send.send.performClick();
		Mails.until(send::isFinishing);
		assertEquals("邮件发送成功!", ShadowToast.getTextOfLatestToast());
		// Both the typed and the picked recipient get the text.
		assertEquals("会议纪要见正文", received(Mails.LN, "周会纪要").trim());
		assertEquals("会议纪要见正文", received(Mails.WQ, "周会纪要").trim());
	}

	@Test
	public void aPreselectedPersonIsReturnedByMail() throws Exception {
		String lina = new DBHelper(Session.logIn("ZHANGWEI", "zw123456")).getPersonByName("李娜").get("id");
		ManyMailSelActivity pick = Mails.start(ManyMailSelActivity.class, new Intent().putExtra("ids", lina).putExtra("names", "李娜"));
		// With ids and names preset in the intent, the picker returns that person's address under
		// "mails" without any picking.
		pick.getPerson(null);
		assertEquals(Mails.LN, shadowOf(pick).getResultIntent().getStringExtra("mails"));
	}

	@Test
	public void aReplyGoesToTheSenderWithTheOriginalQuoted() throws Exception {
		Mails.zhangwei();
		Mails.deliver(Mails.LN, Mails.ZW, "请假申请", "<p>下周一请假一天</p>");
		EmailShowActivity show = Mails.open("请假申请");
		show.findViewById(R.id.reply).performClick();
		EmailSendActivity send = Mails.next(show, EmailSendActivity.class);
		// The send screen is ready once its load view is visible.
		Mails.until(() -> send.load.getVisibility() == View.VISIBLE);
		// A reply is addressed to the sender.
		assertEquals(Mails.LN, ((TextView) send.reviceGroup.getChildAt(0)).getText().toString());
		assertEquals("回复：请假申请", send.title.getText().toString());
		send.content.setText("同意");
		send.send.performClick();
		Mails.until(send::isFinishing);
		String text = received(Mails.LN, "回复：请假申请");
		// The reply text, then "邮件原文:", then the original body, with any whitespace allowed
		// between them.
		assertTrue(text, text.matches("(?s)\\s*同意\\s+邮件原文:\\s+下周一请假一天\\s*"));
	}

	@Test
	public void aDraftIsSavedListedAndSentLater() throws Exception {
		Mails.zhangwei();
		EmailSendActivity send = Mails.start(EmailSendActivity.class, new Intent());
		write(send, Mails.WQ, "报销单", "发票已附");
		send.sendDraft.performClick();
		// Saving a draft finishes the screen at once, with no wait for the server.
		assertTrue(send.isFinishing());
		assertEquals(1, new File(send.getFilesDir(), "Draft").list().length); // in the app's own storage
		EmailListActivity drafts = Mails.start(EmailListActivity.class, new Intent().putExtra("folderName", "草稿箱"));
		Mails.until(() -> Mails.rows(drafts).contains("报销单"));
		// Other drafts may be listed too, so the row is found by its subject.
		int row = Mails.rows(drafts).indexOf("报销单");
		((View) drafts.emaillists.getChildAt(row).findViewById(R.id.title).getParent()).performClick();
		EmailSendActivity later = Mails.next(drafts, EmailSendActivity.class);
		// The draft reopens with its recipient restored as an entry.
		assertEquals(Mails.WQ, ((TextView) later.reviceGroup.getChildAt(0)).getText().toString());
		later.send.performClick();
		Mails.until(later::isFinishing);
		assertEquals("发票已附", received(Mails.WQ, "报销单").trim());
	}
}
