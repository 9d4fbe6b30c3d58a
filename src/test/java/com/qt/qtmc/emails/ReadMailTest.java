/*
 * Opens delivered mails through the list and checks the show screen: the HTML body written to a
 * file that the WebView loads, the sender and recipient lines, the read flag on the server, and
 * turning a mail into a task form. The last test stores raw MIME straight into the inbox,
 * bypassing SMTP, so it can use a plain-text body with no charset.
 */
package com.qt.qtmc.emails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.myattention.SubmitTask;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.mail.Flags;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ReadMailTest {

	@Test
	public void aMailShowsItsHtmlBodySenderAndRecipientsAndIsThenRead() throws Exception {
		Mails.zhangwei();
		// Two recipients separated by a comma, so the recipient line must list both.
		Mails.deliver(Mails.LN, Mails.ZW + "," + Mails.WQ, "需求评审通知", "<p>周五<b>下午三点</b>评审</p>");
		EmailShowActivity show = Mails.open("需求评审通知");
		// The body is shown by loading a file, so the test waits until the WebView has a URL.
		Mails.until(() -> shadowOf(show.vContent).getLastLoadedUrl() != null);
		// The loaded URL is a file URI; the file is read back as UTF-8 and must contain the HTML
		// body unchanged.
		String html = new String(Files.readAllBytes(Paths.get(new URI(shadowOf(show.vContent).getLastLoadedUrl()))), "UTF-8");
		assertTrue(html, html.contains("<p>周五<b>下午三点</b>评审</p>"));
		assertEquals("需求评审通知", show.vTitle.getText().toString());
		assertEquals("发件人：" + Mails.LN, show.vFrom.getText().toString());
		// Each recipient is followed by ";", including the last one.
		assertEquals(Mails.ZW + ";" + Mails.WQ + ";", show.toUser.getText().toString());
		assertEquals(View.VISIBLE, show.findViewById(R.id.operbar).getVisibility());
		// Indexes the server's message list with mailId - 1: for mailId 1 it checks the first
		// stored message, which must now carry the seen flag.
		assertTrue(Mails.inbox(Mails.ZW).getMessages().get(show.mailId - 1).isSet(Flags.Flag.SEEN));
	}

	@Test
	public void aMailTurnsIntoATaskFormWithItsText() throws Exception {
		Mails.zhangwei();
		Mails.deliver(Mails.WQ, Mails.ZW, "采购申请", "<div>请采购<br/>显示器两台</div>");
		EmailShowActivity show = Mails.open("采购申请");
		show.findViewById(R.id.change_task).performClick();
		// Waits until the task screen has been started.
		Mails.until(() -> shadowOf(show).peekNextStartedActivity() != null);
		Intent task = shadowOf(show).getNextStartedActivity();
		assertEquals(SubmitTask.class.getName(), task.getComponent().getClassName());
		// The tags are stripped, and the <br/> leaves no newline or space: "请采购" and "显示器两台" are
		// joined.
		assertEquals("请采购显示器两台", task.getStringExtra(SubmitTask.GET_CONTENT));
	}

	@Test
	public void aPlainTextMailWithoutCharsetShowsItsBody() throws Exception {
		Mails.zhangwei();
		// The Content-Type has no charset parameter, and the subject header is an encoded word.
		Mails.inbox(Mails.ZW).store(GreenMailUtil.newMimeMessage("From: " + Mails.LN + "\r\nTo: " + Mails.ZW
				+ "\r\nSubject: =?UTF-8?B?5L6L5Lya6YCa55+l?=\r\nMIME-Version: 1.0\r\nContent-Type: text/plain\r\n\r\nSee you on Monday\r\n"));
		EmailShowActivity show = Mails.open("例会通知");
		Mails.until(() -> shadowOf(show.vContent).getLastLoadedUrl() != null);
		String html = new String(Files.readAllBytes(Paths.get(new URI(shadowOf(show.vContent).getLastLoadedUrl()))), "UTF-8");
		assertTrue(html, html.contains("See you on Monday"));
	}
}
