package com.qt.qtmc.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;

import backend.Prosody;

import com.qt.qtmc.Session;
import com.qt.qtmc.Ui;
import com.qt.qtmc.services.XmppConnManager;
import com.qt.qtmc.services.getMessageServices;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Messaging tests' helper: the app logged in with its message service running, a colleague's own client. */
class Xmpp {
	static final String LINA = "6b393c586d0b50ee2d0971b712a2ab61", WANGQIANG = "6eab6c3c05a148af4121606d3af8a0ac";
	static final List<Xmpp> open = new ArrayList<Xmpp>();
	final XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
	final List<Message> got = new CopyOnWriteArrayList<Message>();

	/** The colleague, logged in with Smack's default resource as the app is. */
	Xmpp(String code, String md5) throws Exception {
		conn.connect();
		conn.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
		conn.login(code, md5);
		open.add(this);
	}

	/** Logs the user in as LoginActivity does and starts the message service; waits until it listens. */
	static imApp app(String code, String password) throws Exception {
		Prosody.start();
		imApp app = Session.logIn(code, password);
		app.setActivityRun(true); // as LoginActivity does
		top(Activity.class);
		Robolectric.buildService(getMessageServices.class).create().startCommand(0, 1);
		Ui.until(() -> XmppConnManager.xmppConnection != null
				&& XmppConnManager.xmppConnection.getChatManager().getChatListeners().size() > 0);
		return app;
	}

	/** What the device reports as the top activity (the service asks before it notifies). */
	static void top(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.setTasks(Collections.singletonList(task));
	}

	void send(String to, String body) {
		Message m = new Message(to + "@127.0.0.1", Message.Type.chat);
		m.setBody(body);
		conn.sendPacket(m);
	}

	Message await(String body) throws Exception {
		Ui.until(() -> got.stream().anyMatch(m -> body.equals(m.getBody())));
		return got.stream().filter(m -> body.equals(m.getBody())).findFirst().get();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	/** Logs both sides out, so that the next test starts without a connection. */
	static void closeAll() {
		for (Xmpp x : open) {
			x.conn.disconnect();
		}
		open.clear();
		imApp.NOWCHARUSER = "";
		if (XmppConnManager.xmppConnection != null) {
			XmppConnManager.getInstance().closeConnection();
		}
	}
}
