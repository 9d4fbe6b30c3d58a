/*
 * One-to-one chat screen. onCreate wires the message list and a two-page ViewPager: text input on
 * one page, hold-to-record on the other. onStart reloads the conversation from chat_message
 * through FinalDb and then calls read. getMessage appends messages that arrive while the screen is
 * open. Outgoing text goes through send and outgoing voice through an XMPP file transfer; save
 * stores both with send type 1 until a receipt raises it to 2. imApp.NOWCHARUSER holds the
 * partner's code from onStart until onStop.
 */
package com.qt.qtmc.chat;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Constants;
import com.qt.qtmc.common.bean.MyActivity;
import com.qt.qtmc.common.bean.MyTran;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.services.XmppConnManager;
import com.qt.qtmc.services.imApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * 与一位同事(towho)单聊：显示chat_message中的记录，文字以"我的姓名:内容"发出，
 * 语音用AudioEncoder录下后以文件传送发出(描述为"我的姓名:对方代码")。
 * 打开时把对方的消息标为已读，清掉unreads_msg中对方的一行，并回执"receipt:{我的代码}"。
 * getMessageServices按类名判断本界面是否在前台，收到的消息通过广播(MyActivity)交给本界面。
 */
public class ChatActivity extends MyActivity {
	private imApp ia;
	/**
	 * Partner code, kept upper-case for the database and lower-cased when building XMPP addresses.
	 */
	private String towho;
	private String towhoname;
	private String usercode;
	private String name;
	private ListView listview;
	private EditText et_sendmessage;
	private ViewPager viewPager;
	private ImageView page0;
	private ImageView page1;
	private List<ChatMsgEntity> list = new ArrayList<ChatMsgEntity>();
	private ChatMsgViewAdapter adapter;
	/**
	 * Non-null only while a recording is in progress, so up and cancel events without an earlier
	 * down are ignored.
	 */
	private AudioEncoder amrEncoder;
	/**
	 * File name only; sendVoice looks for it under the external storage qtmc directory.
	 */
	private String filepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		ia = (imApp) getApplication();
		// Upper-cased so the FinalDb query and the unreads_msg lookups all use one spelling of the
		// code.
		towho = getIntent().getStringExtra("towho").toUpperCase();
		towhoname = getIntent().getStringExtra("towhoname");
		usercode = ia.getUserCode();
		name = ia.getName();
		((TextView) findViewById(R.id.chat_name)).setText(towhoname != null ? towhoname : towho);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		listview = (ListView) findViewById(R.id.listview);
		// The adapter keeps a reference to list, so adding to list and calling
		// notifyDataSetChanged updates the screen.
		adapter = new ChatMsgViewAdapter(this, list);
		listview.setAdapter(adapter);

		// 底部两页：文字输入和按住说话
		View whats1 = getLayoutInflater().inflate(R.layout.whats1, null);
		View whats2 = getLayoutInflater().inflate(R.layout.whats2, null);
		et_sendmessage = (EditText) whats1.findViewById(R.id.et_sendmessage);
		whats1.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendText();
			}
		});
		whats1.findViewById(R.id.btn_send_voice).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The voice button switches to the hold-to-record page.
				viewPager.setCurrentItem(1);
			}
		});
		// Touching anywhere on the second page drives recording.
		whats2.setOnTouchListener(new RecordTouch());
		// The two page views are built once. instantiateItem and destroyItem only add and remove
		// these same objects, never inflating new ones.
		final List<View> pages = Arrays.asList(whats1, whats2);
		page0 = (ImageView) findViewById(R.id.page0);
		page1 = (ImageView) findViewById(R.id.page1);
		viewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page View itself as its key, so identity comparison
				// is enough here.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(pages.get(position));
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the two indicator dots in step with the visible page.
				page0.setImageResource(position == 0 ? R.drawable.page_now : R.drawable.page);
				page1.setImageResource(position == 1 ? R.drawable.page_now : R.drawable.page);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		imApp.NOWCHARUSER = towho;
		// onStart runs again when the user returns from another screen, so the list is cleared to
		// avoid showing history twice.
		list.clear();
		List<ChatMessage> msgs = FinalDb.create(this, "qt_qysjhpt").findAllByWhere(ChatMessage.class,
				"(fromUserName=? and toUserName=?) or (fromUserName=? and toUserName=?)", towho, usercode, usercode, towho);
		for (ChatMessage m : msgs) {
			String content = m.getMessageContent();
			// Example: "Zhang:hello" gives i=5, name "Zhang" and text "hello". Without a colon, i
			// is -1, the name is empty and the text is the whole content.
			int i = content.indexOf(":");
			String text = content.substring(i + 1);
			list.add(new ChatMsgEntity(i < 0 ? "" : content.substring(0, i), m.getDate(), text,
					!usercode.equals(m.getFromUserName()), R.drawable.person, m.getMessageSendType(),
					m.getMessageType(), text));
		}
		adapter.notifyDataSetChanged();
		read();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the partner's code marks that no chat with them is on screen any more.
		imApp.NOWCHARUSER = "";
	}

	/**
	 * 服务转来的广播：对方的文字(com.qt.message)和语音(com.qt.voice)加到列表并标为已读；
	 * 回执(com.qt.receipt)把自己已发送的消息显示为对方已读
	 */
	@Override
	public void getMessage(MyTran msg) {
		if (Constants.ACTION.equals(msg.getAction()) || Constants.ACTION_VOICE.equals(msg.getAction())) {
			// Text maps to type 1 and voice to 3, the same codes ChatMessage uses. For voice, the
			// content string doubles as the file address to play.
			int type = Constants.ACTION.equals(msg.getAction()) ? 1 : 3;
			list.add(new ChatMsgEntity(msg.getFromUser(), getDate(), msg.getContectString(), true,
					R.drawable.person, 0, type, msg.getContectString()));
			adapter.notifyDataSetChanged();
			// Calling read on every arrival keeps the unread counter at zero for this partner and
			// sends a receipt each time.
			read();
		} else if (Constants.ACTION_RECEIPT.equals(msg.getAction())) {
			// A receipt marks every own message still at send type 1 as read by the partner. Only
			// the in-memory entries change here.
			for (ChatMsgEntity e : list) {
				if (!e.isComMeg() && e.getSendtype() == 1) {
					e.setSendtype(2);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void sendText() {
		String text = et_sendmessage.getText().toString();
		// Only an empty field is ignored; whitespace is sent as typed.
		if (text.length() == 0) {
			return;
		}
		// The body is prefixed with the sender's name, which is the format onStart splits at the
		// first colon. On failure the text stays in the box so the user can retry.
		if (!send(name + ":" + text)) {
			Toast.makeText(this, "消息发送失败，请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// save receives only the bare text and adds the name prefix itself.
		save(text, 1);
		et_sendmessage.setText("");
	}

	private void sendVoice(File file) {
		// 与SubmitSimpleTask相同：1000字节以内的录音不足一秒
		if (file.length() <= 1000) {
			Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
			return;
		}
		XMPPConnection conn = XmppConnManager.xmppConnection;
		try {
			if (conn == null || !conn.isAuthenticated()) {
				// Throwing here lets the not-logged-in case share the catch branch and its toast.
				throw new XMPPException("not logged in");
			}
			// 对方也以Smack的默认资源"Smack"登录，文件传送要完整的JID
			OutgoingFileTransfer transfer = new FileTransferManager(conn)
					.createOutgoingFileTransfer(towho.toLowerCase() + "@" + imApp.SERVERFLAG + "/Smack");
			transfer.sendFile(file, name + ":" + towho);
		} catch (XMPPException e) {
			Toast.makeText(this, "语音发送失败，请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// For voice, the stored content is the local file path, saved as type 3.
		save(file.getPath(), 3);
	}

	/** 发给对方一条消息，未登录时返回false */
	private boolean send(String body) {
		XMPPConnection conn = XmppConnManager.xmppConnection;
		if (conn == null || !conn.isAuthenticated()) {
			return false;
		}
		// Plain chat addressed to the partner's bare address, without a resource.
		Message message = new Message(towho.toLowerCase() + "@" + imApp.SERVERFLAG, Message.Type.chat);
		message.setBody(body);
		// sendPacket hands the packet to the connection without waiting for the server, so true
		// only means it was queued.
		conn.sendPacket(message);
		return true;
	}

	/** 存下自己发出的消息(待回执)并显示 */
	private void save(String text, int type) {
		ChatMessage msg = new ChatMessage();
		msg.setFromUserName(usercode);
		msg.setToUserName(towho);
		msg.setMessageContent(name + ":" + text);
		msg.setMessageType(type);
		// Own messages are stored as read (state 0) and as sent but not yet read (send type 1).
		msg.setMessageState(0);
		msg.setMessageSendType(1);
		msg.setDate(getDate());
		// Uses the same database name that onStart reads from.
		FinalDb.create(this, "qt_qysjhpt").save(msg);
		list.add(new ChatMsgEntity(name, msg.getDate(), text, false, R.drawable.person, 1, type, text));
		adapter.notifyDataSetChanged();
	}

	/** 把与对方的消息标为已读，清掉unreads_msg中对方的一行(从UnReadMsgCount中减去)，并回执对方 */
	private void read() {
		DBHelper dbHelper = new DBHelper(this);
		// Marks the partner's messages as read before the unread counter is adjusted.
		dbHelper.updateMsg(towho, usercode);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery("select count from unreads_msg where code=?", new String[] { towho });
		if (cursor.moveToFirst()) {
			SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
			// Example: a total of 7 with a row count of 3 leaves 4; a row count of 9 gives 0
			// rather than -2. Deleting the row afterwards keeps repeated calls from subtracting
			// twice.
			sp.edit().putInt("UnReadMsgCount", Math.max(0, sp.getInt("UnReadMsgCount", 0) - cursor.getInt(0))).commit();
			sd.execSQL("delete from unreads_msg where code=?", new Object[] { towho });
		}
		cursor.close();
		sd.close();
		// The receipt is sent even when nothing was unread. When not logged in, send returns false
		// and nothing more happens.
		send("receipt:{" + usercode + "}");
	}

	private String getDate() {
		// Minute precision, the same format stored in ChatMessage.date.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * 按住录音，松开后发送
	 */
	class RecordTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				amrEncoder = AudioEncoder.getAudioEncoderInstance();
				amrEncoder.initArmAudioEncoder(ChatActivity.this);
				// The name is 12 timestamp digits plus ".amr", so two recordings started within
				// the same second get the same name.
				filepath = new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ".amr";
				amrEncoder.start(filepath);
			} else if (ev.getAction() == MotionEvent.ACTION_UP && amrEncoder != null) {
				// Releasing the encoder reference before sending ensures a later up event cannot
				// send the same file again.
				amrEncoder.stop();
				amrEncoder = null;
				sendVoice(new File(Environment.getExternalStorageDirectory() + "/qtmc/" + filepath));
			} else if (ev.getAction() == MotionEvent.ACTION_CANCEL && amrEncoder != null) {
				// A cancelled gesture stops recording without sending anything.
				amrEncoder.stop();
				amrEncoder = null;
			}
			return false;
		}
	}
}
