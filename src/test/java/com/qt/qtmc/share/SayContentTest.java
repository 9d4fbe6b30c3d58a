/*
 * Follows a log entry from the user's own feed through to its reply list. Opening a row of the
 * mine tab must show the entry's title and author, and the reply button leads to a list whose
 * first-reply control opens a dialog. Text sent there must become the only reply, and a fresh
 * screen built from the same intent must then report one reply.
 */
package com.qt.qtmc.share;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: open a log entry from the author's own feed, read its replies and reply. */
@RunWith(AppTestRunner.class)
public class SayContentTest {
	@Test
	public void logOpensFromMyFeedAndTakesAReply() throws Exception {
		Session.logIn("LINA", "ln123456");
		ShareList feed = Robolectric.buildActivity(ShareList.class).setup().get();
		// Switches to the user's own tab, so the list under test is the mine list.
		feed.findViewById(R.id.sharelist_my_rb).performClick();
		ListView my = (ListView) feed.findViewById(R.id.sharelist_my_list);
		Ui.until(() -> Ui.adapter(my).getCount() > 0);
		// Position 1 rather than 0 fits a list with a header view in front of the first entry,
		// which Ui.adapter unwraps.
		my.performItemClick(null, 1, 0);
		SayContent say = Ui.next(feed, SayContent.class);
		assertEquals("本周工作日志", Ui.text(say, R.id.say_content_title));
		assertEquals("李娜", Ui.text(say, R.id.share_content_name));

		say.findViewById(R.id.share_content_reply).performClick();
		SayReplyList replies = Ui.next(say, SayReplyList.class);
		// Visibility 0 is View.VISIBLE; the control is only clicked once it shows after loading.
		Ui.until(() -> replies.findViewById(R.id.share_reply_first).getVisibility() == 0);
		replies.findViewById(R.id.share_reply_first).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.share_reply_text)).setText("辛苦了");
		// The reply is sent from the dialog, so the test reads the text field and the button from
		// the same latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_reply_btn).performClick();
		ListAdapter rows = Ui.adapter(replies.findViewById(R.id.share_reply_list));
		Ui.until(() -> rows.getCount() == 1);
		assertEquals("辛苦了", ((Map<?, ?>) rows.getItem(0)).get("QT_REVI_CONTENT"));

		// A new activity from the same intent loads the entry again, so the reply count comes from
		// the server and not from the old screen.
		SayContent again = Robolectric.buildActivity(SayContent.class, say.getIntent()).setup().get();
		Ui.until(() -> Ui.text(again, R.id.share_content_replynum).equals("1"));
	}
}
