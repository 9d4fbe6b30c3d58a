/*
 * Drives the mail list's batch operations and the per-row delete against the in-memory mail
 * server, then checks what the server's inbox holds through held. batch is the shared path for
 * both batch actions: it selects all rows, presses an action button, runs the EmailDelActivity
 * that button asks for and hands that screen's result back to the list. Each test binds the
 * mailbox, delivers its own mails and narrows the list with the search box, so the only rows are
 * the mails it delivered.
 */
package com.qt.qtmc.emails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.icegreen.greenmail.store.StoredMessage;
import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import java.util.Arrays;

import javax.mail.Flags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class BatchTest {

	/** How many of the inbox mails with this subject the mail server holds, and how many of them are read. */
	static String held(String subject) throws Exception {
		// Matching is by subject prefix, so "月报" counts both "月报1" and "月报2": two unread mails
		// give "2 mails, 0 read", and "0 mails, 0 read" means none is left in the inbox.
		int n = 0, seen = 0;
		for (StoredMessage m : Mails.inbox(Mails.ZW).getMessages()) {
			if (m.getMimeMessage().getSubject().startsWith(subject)) {
				n++;
				seen += m.isSet(Flags.Flag.SEEN) ? 1 : 0;
			}
		}
		return n + " mails, " + seen + " read";
	}

	/** Selects every row, presses the batch button and runs the screen it starts; the list reloads after. */
	static void batch(EmailListActivity list, int button) throws Exception {
		list.batoper.performClick();
		list.selall.performClick();
		list.findViewById(button).performClick();
		// Robolectric only records activities started for a result, so the test takes the recorded
		// intent and starts the delete screen itself.
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		EmailDelActivity del = Mails.start(EmailDelActivity.class, asked.intent);
		Mails.until(del::isFinishing);
		// The delete screen's result code must equal the one handed to the list on the next line,
		// since the list is given that code as if it came from the screen.
		assertEquals(android.R.string.ok, shadowOf(del).getResultCode());
		shadowOf(list).receiveResult(asked.intent, android.R.string.ok, null);
	}

	@Test
	public void severalMailsAreMarkedReadThenDeletedToTheTrash() throws Exception {
		Mails.zhangwei();
		Mails.deliver(Mails.LN, Mails.ZW, "月报1", "<p>一月</p>");
		Mails.deliver(Mails.LN, Mails.ZW, "月报2", "<p>二月</p>");
		EmailListActivity list = Mails.start(EmailListActivity.class, new Intent().putExtra("folderName", "INBOX"));
		list.searchInput.setText("月报");
		list.searchBtn.performClick();
		// Rows come newest first, so the later delivery "月报2" is on top.
		Mails.until(() -> Mails.rows(list).equals(Arrays.asList("月报2", "月报1")));

		assertEquals("2 mails, 0 read", held("月报"));
		batch(list, R.id.batseen);
		assertEquals("2 mails, 2 read", held("月报"));
		// Once both mails are marked read, the unread filter leaves no rows.
		list.findViewById(R.id.unseended).performClick();
		Mails.until(() -> Mails.rows(list).isEmpty());

		// The inbox button brings back every mail of the current search, read or not.
		list.findViewById(R.id.inbox).performClick();
		Mails.until(() -> Mails.rows(list).size() == 2);
		batch(list, R.id.batdel);
		// After the batch delete, no inbox mail with this subject is left on the server.
		assertEquals("0 mails, 0 read", held("月报"));
		Mails.until(() -> Mails.rows(list).isEmpty());
		// The trash may hold other mails, so the check only requires that both deleted subjects
		// are among its rows.
		EmailListActivity trash = Mails.start(EmailListActivity.class, new Intent().putExtra("folderName", "Trash"));
		Mails.until(() -> Mails.rows(trash).containsAll(Arrays.asList("月报1", "月报2")));
	}

	@Test
	public void aRowsSidePanelDeletesThatMail() throws Exception {
		Mails.zhangwei();
		Mails.deliver(Mails.WQ, Mails.ZW, "广告推送", "<p>促销</p>");
		EmailListActivity list = Mails.start(EmailListActivity.class, new Intent().putExtra("folderName", "INBOX"));
		list.searchInput.setText("广告推送");
		list.searchBtn.performClick();
		Mails.until(() -> Mails.rows(list).size() == 1);
		// Uses the delete button inside the first row, the only row after the search.
		list.emaillists.getChildAt(0).findViewById(R.id.delete).performClick();
		// No result is handed back to the list here, so the check is on the server's inbox only.
		EmailDelActivity del = Mails.start(EmailDelActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
		Mails.until(del::isFinishing);
		assertEquals("0 mails, 0 read", held("广告推送"));
	}
}
