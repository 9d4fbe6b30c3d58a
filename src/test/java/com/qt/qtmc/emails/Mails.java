package com.qt.qtmc.emails;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.Mail;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Test helper for the mail screens: a user with a bound mailbox, its inbox, mails delivered (the rest is the shared Ui). */
class Mails extends com.qt.qtmc.Ui {
	static final String ZW = "zhangwei@corp-mail.example", LN = "lina@corp-mail.example",
			WQ = "wangqiang@corp-mail.example";

	/** ZHANGWEI logged in; the registration screen, finding the mailbox bound, puts the account into imApp. */
	static imApp zhangwei() throws Exception {
		Mail.start();
		imApp app = Session.logIn("ZHANGWEI", "zw123456");
		Session.post("http://corp-mail.example/waps/email/reg", "code", "zhangwei", "usercode", "ZHANGWEI");
		start(EmailRegActivity.class, new Intent(app, EmailRegActivity.class));
		until(() -> app.getAccout() != null);
		return app;
	}

	/** The mailbox's INBOX as the mail server holds it. */
	static MailFolder inbox(String mail) throws Exception {
		GreenMail g = Mail.start();
		return g.getManagers().getImapHostManager().getInbox(g.getUserManager().getUser(mail));
	}

	/** The subjects of the rows the list shows, top down. */
	static List<String> rows(EmailListActivity list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.emaillists.getChildCount(); i++) {
			titles.add(((TextView) list.emaillists.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** ZHANGWEI's inbox searched for the subject, its first row clicked: the mail shown. */
	static EmailShowActivity open(String subject) throws Exception {
		EmailListActivity list = start(EmailListActivity.class, new Intent().putExtra("folderName", "INBOX"));
		list.searchInput.setText(subject);
		list.searchBtn.performClick();
		until(() -> rows(list).equals(Arrays.asList(subject)));
		((View) list.emaillists.getChildAt(0).findViewById(R.id.title).getParent()).performClick();
		return next(list, EmailShowActivity.class);
	}

	/** A mail from one mailbox to another, sent through the mail server's SMTP as another client would. */
	static void deliver(String from, String to, String subject, String html) {
		GreenMail g = Mail.start();
		GreenMailUtil.sendMessageBody(to, from, subject, html, "text/html; charset=utf-8", g.getSmtp().getServerSetup());
	}
}
