/*
 * Checks the order of a folder's list and its search with the unread and read filters. One mail is
 * flagged read straight on the server before the list opens, so each filter has a known result.
 */
package com.qt.qtmc.emails;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import java.util.Arrays;

import javax.mail.Flags;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ListMailsTest {

	@Test
	public void aFolderListsNewestFirstAndSearchesAllUnreadAndRead() throws Exception {
		Mails.zhangwei();
		Mails.deliver(Mails.LN, Mails.ZW, "合同A 初稿", "<p>甲方</p>");
		Mails.deliver(Mails.WQ, Mails.ZW, "合同A 终稿", "<p>乙方</p>");
		Mails.deliver(Mails.WQ, Mails.ZW, "午餐", "<p>合同A 无关</p>");
		MailFolder in = Mails.inbox(Mails.ZW);
		for (StoredMessage m : in.getMessages()) {
			if (m.getMimeMessage().getSubject().equals("合同A 初稿")) {
				// Only the first draft is flagged read, which leaves two unread mails among the
				// three.
				in.setFlags(new Flags(Flags.Flag.SEEN), true, m.getUid(), null, false);
			}
		}
		EmailListActivity list = Mails.start(EmailListActivity.class, new Intent().putExtra("folderName", "INBOX"));
		Mails.until(() -> list.emaillists.getChildCount() > 0);
		assertEquals("收件箱", list.title.getText().toString());
		// The last mail delivered is the top row.
		assertEquals("午餐", Mails.rows(list).get(0));

		((TextView) list.findViewById(R.id.search_input)).setText("合同A");
		list.findViewById(R.id.search).performClick();
		// The search also matches body text: "午餐" has "合同A" only in its body and is still listed,
		// giving three rows, newest first.
		Mails.until(() -> Mails.rows(list).size() == 3);
		assertEquals(Arrays.asList("午餐", "合同A 终稿", "合同A 初稿"), Mails.rows(list));
		// The unread filter keeps the two mails not flagged read, still newest first.
		list.findViewById(R.id.unseended).performClick();
		Mails.until(() -> Mails.rows(list).size() == 2);
		assertEquals(Arrays.asList("午餐", "合同A 终稿"), Mails.rows(list));
		// The read filter keeps only the mail flagged read on the server.
		list.findViewById(R.id.seened).performClick();
		Mails.until(() -> Mails.rows(list).size() == 1);
		assertEquals("合同A 初稿", Mails.rows(list).get(0));
	}
}
