package com.qt.qtmc.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import backend.Prosody;

import com.qt.qtmc.AppTestRunner;
import com.qt.qtmc.R;
import com.qt.qtmc.Session;
import com.qt.qtmc.SwitchActivity;
import com.qt.qtmc.Ui;
import com.qt.qtmc.services.XmppConnManager;
import com.qt.qtmc.services.imApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppTestRunner.class)
public class ChatTest {
	@After
	public void tearDown() {
		// Without this the app's static connection would carry into the next test, and the offline
		// test depends on there being none.
		Xmpp.closeAll();
	}

	/** Job 1: a sent text reaches the colleague; the reply shows in the open chat and is stored as read. */
	@Test
	public void chatWithColleague() throws Exception {
		imApp app = Xmpp.app("ZHANGWEI", "zw123456");
		Xmpp lina = new Xmpp("LINA", Xmpp.LINA);
		ChatActivity chat = open(app);
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("下午三点开会");
		chat.findViewById(R.id.btn_send).performClick();
		// The colleague must receive the text prefixed with the sender's display name and a colon.
		lina.await("张伟:下午三点开会");

		// The app's account is addressed by its lowercase user part, the same form as in the JID
		// checked in chatFromTheSwitchScreen.
		lina.send("zhangwei", "李娜:收到");
		ListView list = (ListView) chat.findViewById(R.id.listview);
		// Two rows: the sent message and the reply that arrived while the chat was open.
		Ui.until(() -> list.getAdapter().getCount() == 2);
		// The list shows the reply without its name prefix, while the database keeps the full
		// body.
		assertEquals("收到", ((ChatMsgEntity) list.getAdapter().getItem(1)).getText());
		// messageState 0 is how a reply received into the open chat is stored. Here that means
		// read.
		List<ChatMessage> stored = FinalDb.create(app, "qt_qysjhpt").findAllByWhere(ChatMessage.class,
				"fromUserName=? and messageState=0", "LINA");
		assertEquals("李娜:收到", stored.get(0).getMessageContent());
	}

	/** The chat with LINA as SearchActivity starts it, on top. */
	static ChatActivity open(imApp app) {
		Intent intent = new Intent(app, ChatActivity.class).putExtra("towho", "LINA").putExtra("towhoname", "李娜")
				.putExtra("usercode", "ZHANGWEI").putExtra("name", "张伟");
		// Without this the message service would treat the chat as closed and notify instead of
		// delivering into it.
		Xmpp.top(ChatActivity.class);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	/** Job 3: a recorded voice goes to the colleague as a file transfer; the colleague's is saved under qtmc/ and plays. */
	@Test
	@Config(shadows = { Microphone.LocalSocket.class, Microphone.Recorder.class })
	public void voice() throws Exception {
		imApp app = Xmpp.app("ZHANGWEI", "zw123456");
		Xmpp lina = new Xmpp("LINA", Xmpp.LINA);
		// File transfer is enabled on the colleague's connection only, so only that side can
		// receive.
		FileTransferNegotiator.setServiceEnabled(lina.conn, true);
		FileTransferManager ftm = new FileTransferManager(lina.conn);
		File got = File.createTempFile("got", ".amr");
		List<String> about = new ArrayList<String>();
		// Accepts every incoming transfer into got and records its description for the check
		// below.
		ftm.addFileTransferListener(request -> {
			about.add(request.getDescription());
			try {
				request.accept().recieveFile(got);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		ChatActivity chat = open(app);
		chat.findViewById(R.id.btn_send_voice).performClick();
		// The view pager's second page is the hold-to-talk view that records the voice.
		View talk = ((ViewGroup) chat.findViewById(R.id.whatsnew_viewpager)).getChildAt(1);
		File qtmc = new File(Environment.getExternalStorageDirectory(), "qtmc");
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The Microphone recorder writes 6 + 100 × 32 = 3206 bytes on start, so a full file under
		// qtmc shows the recording is done.
		Ui.until(() -> qtmc.list() != null && qtmc.listFiles()[0].length() == 3206);
		// Releasing ends the recording and sends the file to the colleague.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Ui.until(() -> got.length() == 3206);
		// The transfer description is the sender's display name, a colon and the recipient's user
		// code.
		assertEquals("张伟:LINA", about.get(0));

		File voice = File.createTempFile("voice", ".amr");
		Files.write(voice.toPath(), new byte[2000]);
		// Sends to the app's full JID, including the Smack resource, with the same description
		// form in the other direction.
		ftm.createOutgoingFileTransfer("zhangwei@127.0.0.1/Smack").sendFile(voice, "李娜:ZHANGWEI");
		ListView list = (ListView) chat.findViewById(R.id.listview);
		Ui.until(() -> list.getAdapter().getCount() == 2);
		String path = ((ChatMsgEntity) list.getAdapter().getItem(1)).getVoiceAddress();
		// An incoming voice is saved under the qtmc directory with the sender's file name.
		assertEquals(new File(qtmc, voice.getName()).getPath(), path);
		Ui.until(() -> new File(path).length() == 2000);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Gives this exact path a 2000 ms length so that ShadowMediaPlayer will accept it as a
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Builds the row view for the received voice and taps its content image, which must start
		// playback.
		list.getAdapter().getView(1, null, list).findViewById(R.id.iv_chatcontent).performClick();
		Ui.until(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
	}

	/** Opening the chat sends the colleague a receipt; the colleague's receipt marks what was sent as read. */
	@Test
	public void receipts() throws Exception {
		imApp app = Xmpp.app("ZHANGWEI", "zw123456");
		Xmpp lina = new Xmpp("LINA", Xmpp.LINA);
		ChatActivity chat = open(app);
		// Opening the chat alone sends the colleague a receipt naming the app's user.
		lina.await("receipt:{ZHANGWEI}");
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("到了吗");
		chat.findViewById(R.id.btn_send).performClick();
		ListView list = (ListView) chat.findViewById(R.id.listview);
		// Send type 1 marks a sent message that has no receipt yet.
		assertEquals(1, ((ChatMsgEntity) list.getAdapter().getItem(0)).getSendtype());
		lina.send("zhangwei", "receipt:{LINA}");
		// The colleague's receipt moves the message to type 2, both on screen and in the database
		// row.
		Ui.until(() -> ((ChatMsgEntity) list.getAdapter().getItem(0)).getSendtype() == 2);
		Ui.until(() -> FinalDb.create(app, "qt_qysjhpt").findAllByWhere(ChatMessage.class, "messageSendType=2").size() == 1);
	}

	/** The switch screen's chat button logs in as the signed-in user and opens the chat. */
	@Test
	public void chatFromTheSwitchScreen() throws Exception {
		// Only the server is started here. The message service is not started, so the chat button
		// must make its own login.
		Prosody.start();
		Session.logIn("ZHANGWEI", "zw123456");
		SwitchActivity screen = Robolectric.setupActivity(SwitchActivity.class);
		// toChat is called with a null View, so it does not use its argument.
		screen.toChat(null);
		Ui.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals("user2", shadowOf(screen).getNextStartedActivity().getStringExtra("towho"));
		// The connection is authenticated as the signed-in user with the default Smack resource.
		assertEquals("zhangwei@127.0.0.1/Smack", XmppConnManager.xmppConnection.getUser());
	}

	/** Without a connection nothing is sent or stored, and the text stays. */
	@Test
	public void offline() throws Exception {
		// Session.logIn alone starts no message service, so no XMPP connection exists.
		imApp app = Session.logIn("ZHANGWEI", "zw123456");
		ChatActivity chat = open(app);
		EditText text = (EditText) chat.findViewById(R.id.et_sendmessage);
		text.setText("在吗");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("消息发送失败，请检查网络", ShadowToast.getTextOfLatestToast());
		assertEquals("在吗", text.getText().toString());
		// A failed send stores nothing, not even a failed row.
		assertEquals(0, FinalDb.create(app, "qt_qysjhpt").findAllByWhere(ChatMessage.class, null).size());
	}
}
