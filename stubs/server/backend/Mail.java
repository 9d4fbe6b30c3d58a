/*
 * Mail server stand-in: GreenMail (com.icegreen, Maven Central) on 127.0.0.1 with SMTP 25, IMAP 143 and
 * POP3 110, the ports the app's mail account uses. Each seeded mailbox (seed.json "mailboxes": address to
 * password, the plain login password of its owner, as the app logs in with it) gets an account whose
 * login is the address, with an INBOX and a Sent folder. The mail host names resolve to 127.0.0.1 through
 * stubs/hosts.
 */
package backend;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Iterator;

import org.json.JSONObject;

public class Mail {
	private static GreenMail server;

	/** Starts the server once and returns it (tests read what arrived through it). */
	public static synchronized GreenMail start() {
		if (server != null) {
			return server;
		}
		Backend.start();
		GreenMail g = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", "smtp"),
				new ServerSetup(143, "127.0.0.1", "imap"), new ServerSetup(110, "127.0.0.1", "pop3") });
		g.start();
		try {
			JSONObject boxes = Backend.store().values.getJSONObject("mailboxes");
			for (Iterator<String> it = boxes.keys(); it.hasNext();) {
				String mail = it.next();
				GreenMailUser u = g.setUser(mail, mail, boxes.getString(mail));
				g.getManagers().getImapHostManager().createMailbox(u, "Sent");
			}
		} catch (Exception e) {
			g.stop();
			throw new RuntimeException(e);
		}
		server = g;
		return g;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("mail server on 127.0.0.1: SMTP 25, IMAP 143, POP3 110");
		Thread.currentThread().join();
	}
}
