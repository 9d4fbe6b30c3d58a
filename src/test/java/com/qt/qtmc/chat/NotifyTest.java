/*
 * Tests what the message service does when no chat is on top. Xmpp.app reports a plain Activity as
 * the top one, so messages become notifications, and the tests check the counts kept in the "user"
 * preferences. The unread list and the notification intents are built into real activities to
 * check where they lead. stayConnected covers the boot receiver and the network receiver,
 * including a dropped connection. tearDown closes every connection after each test.
 */
package com.qt.qtmc.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.BootBroadcastReceiver;
import com.qt.qtmc.NetworkChangeReceiver;
import com.qt.qtmc.R;
import com.qt.qtmc.Ui;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.MyTaskContent;
import com.qt.qtmc.services.XmppConnManager;
import com.qt.qtmc.services.getMessageServices;
import com.qt.qtmc.services.imApp;
import com.qt.qtmc.unreads.UnreadsList;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(AppTestRunner.class)
public class NotifyTest {
	@After
	public void tearDown() {
		Xmpp.closeAll();
	}

	/** Job 2: with no chat open a message is notified and counted; the unread list shows it and opens the chat. */
	@Test
	public void notified() throws Exception {
		imApp app = Xmpp.app("ZHANGWEI", "zw123456");
		Xmpp lina = new Xmpp("LINA", Xmpp.LINA);
		// Nothing but the reported top activity is open, so this message must become a
		// notification.
		lina.send("zhangwei", "李娜:在吗");
		ShadowNotificationManager nm = Xmpp.notifications();
		Ui.until(() -> nm.size() == 1);
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("李娜:在吗", n.tickerText);
		// The pending intent's saved intent shows which screen and which colleague tapping the
		// notification opens.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("LINA", open.getStringExtra("towho"));
		SharedPreferences sp = app.getSharedPreferences("user", 0);
		assertEquals(1, sp.getInt("UnReadMsgCount", 0));

		UnreadsList unreads = Robolectric.buildActivity(UnreadsList.class,
				new Intent(app, UnreadsList.class).putExtra("type", "4")).setup().get();
		ListView rows = (ListView) unreads.findViewById(R.id.unreads_list_list);
		assertEquals("李娜", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("name"));
		// The count column shows the number of messages followed by "条": "1条" for one message.
		assertEquals("1条", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("count"));
		shadowOf(rows).performItemClick(0);
		ChatActivity chat = Ui.next(unreads, ChatActivity.class);
		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertEquals("在吗", ((ChatMsgEntity) list.getAdapter().getItem(0)).getText());
		// Opening the chat from the list resets the unread count and empties the unreads_msg
		// table.
		assertEquals(0, sp.getInt("UnReadMsgCount", 0));
		assertEquals(0, new DBHelper(app).getReadableDatabase().rawQuery("select * from unreads_msg", null).getCount());
	}

	/** Job 4: boot starts the message service; a network change logs in again, and does nothing with no stored user. */
	@Test
	public void stayConnected() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(getMessageServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// No user has logged in yet, so a network change starts nothing.
		new NetworkChangeReceiver().onReceive(app, change);
		assertNull(shadowOf(app).getNextStartedService());

		Xmpp.app("ZHANGWEI", "zw123456");
		Xmpp lina = new Xmpp("LINA", Xmpp.LINA);
		// the network drops: the connection's socket closes under it
		AtomicBoolean dropped = new AtomicBoolean();
		// The listener only raises a flag, which tells the test that the connection has seen the
		// drop.
		XmppConnManager.xmppConnection.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void connectionClosedOnError(Exception e) {
				dropped.set(true);
			}
		});
		// The socket field is private in XMPPConnection, so it is opened by reflection. Closing it
		// drops the connection the way a lost network would.
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(XmppConnManager.xmppConnection)).close();
		Ui.until(dropped::get);
		new NetworkChangeReceiver().onReceive(app, change);
		// With a stored user, the same network change now restarts the message service.
		assertEquals(getMessageServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Ui.until(() -> XmppConnManager.xmppConnection.isAuthenticated());
		lina.send("zhangwei", "李娜:又连上了");
		// The new connection must deliver and notify again.
		Ui.until(() -> Xmpp.notifications().size() == 1);
	}

	/** Unread messages from two colleagues make one notification that opens the unread list. */
	@Test
	public void twoColleagues() throws Exception {
		imApp app = Xmpp.app("ZHANGWEI", "zw123456");
		Xmpp lina = new Xmpp("LINA", Xmpp.LINA);
		Xmpp wang = new Xmpp("WANGQIANG", Xmpp.WANGQIANG);
		ShadowNotificationManager nm = Xmpp.notifications();
		lina.send("zhangwei", "李娜:在吗");
		Ui.until(() -> nm.size() == 1);
		wang.send("zhangwei", "王强:开会了");
		// After the second sender, the first notification in the manager carries the newest
		// message.
		Ui.until(() -> "王强:开会了".equals(nm.getAllNotifications().get(0).tickerText));
		Intent open = shadowOf(nm.getAllNotifications().get(0).contentIntent).getSavedIntent();
		// With two senders the notification opens the unread list, not a chat.
		assertEquals(UnreadsList.class.getName(), open.getComponent().getClassName());
		UnreadsList unreads = Robolectric.buildActivity(UnreadsList.class, open).setup().get();
		ListView rows = (ListView) unreads.findViewById(R.id.unreads_list_list);
		assertEquals(2, rows.getAdapter().getCount());
		// The newest sender comes first in the list.
		assertEquals("王强", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("name"));
		assertEquals(2, app.getSharedPreferences("user", 0).getInt("UnReadMsgCount", 0));
	}

	/** A task push counts in UnReadTaskCount and its notification opens the task. */
	@Test
	public void taskPush() throws Exception {
		imApp app = Xmpp.app("ZHANGWEI", "zw123456");
		Xmpp lina = new Xmpp("LINA", Xmpp.LINA);
		ShadowNotificationManager nm = Xmpp.notifications();
		// A body of the form "task:{id=…}" is treated as a task push, not as chat.
		lina.send("zhangwei", "task:{id=7}");
		Ui.until(() -> nm.size() == 1);
		assertEquals("提醒:有一个新的任务", nm.getAllNotifications().get(0).tickerText);
		Intent open = shadowOf(nm.getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MyTaskContent.class.getName(), open.getComponent().getClassName());
		// The task id from the push body arrives as the "id" extra of the opened screen.
		assertEquals("7", open.getStringExtra("id"));
		assertEquals(1, app.getSharedPreferences("user", 0).getInt("UnReadTaskCount", 0));
	}
}
