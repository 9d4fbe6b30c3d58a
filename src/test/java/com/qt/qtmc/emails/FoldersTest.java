/*
 * Checks that the mailboxes screen shows the inbox's unread count as the server counts it, and
 * that tapping the inbox opens the list for the "INBOX" folder.
 */
package com.qt.qtmc.emails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FoldersTest {

	@Test
	public void theBoxesShowTheInboxUnreadCount() throws Exception {
		Mails.zhangwei();
		Mails.deliver(Mails.LN, Mails.ZW, "周报", "<p>本周进展</p>");
		// Taken from the server rather than fixed, so that any other mail already in the inbox
		// counts too.
		String unread = String.valueOf(Mails.inbox(Mails.ZW).getUnseenCount());
		EmailBoxsActivity boxes = Mails.start(EmailBoxsActivity.class, new Intent());
		TextView noread = (TextView) boxes.findViewById(R.id.noread);
		// The badge becomes visible only once the count has loaded.
		Mails.until(() -> noread.getVisibility() == View.VISIBLE);
		assertEquals(unread, noread.getText().toString());
		boxes.findViewById(R.id.email_inbox).performClick();
		// The list screen is not run; only the folder name in the recorded intent is checked.
		assertEquals("INBOX", shadowOf(boxes).getNextStartedActivity().getStringExtra("folderName"));
	}
}
