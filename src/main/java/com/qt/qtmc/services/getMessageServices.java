/*
 * Keeps a background XMPP session for the user saved in the "user" preferences, stores what
 * arrives and raises status-bar notifications. onCreate starts a thread that copies the saved
 * login fields into the application object every 15 seconds, and stops once the stored usercode is
 * empty. onStartCommand runs the AnsyTry login task; when it finishes it starts listenMessages,
 * which calls chatuser to register a file-transfer listener and a chat listener. Those listeners
 * save messages through FinalDb and DBHelper, raise unread counters in the shared preferences
 * through the editor field, broadcast intents to open screens and call showMessage, which reads
 * getMsgCount to summarize unread chats.
 */
package com.qt.qtmc.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import com.qt.qtmc.MainTabActivity;
import com.qt.qtmc.R;
import com.qt.qtmc.chat.ChatActivity;
import com.qt.qtmc.chat.ChatMessage;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.MyProjectContent;
import com.qt.qtmc.myattention.MyTaskContent;
import com.qt.qtmc.unreads.UnreadsList;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

@SuppressLint("SdCardPath")
public class getMessageServices extends Service {
	private static final String TAG = "LocalService";
	private imApp ia;
	SharedPreferences.Editor editor;
	private SharedPreferences sp;
	/**
	 * Static and set only in onCreate; showMessage posts through it, so notifications need
	 * onCreate to have run first.
	 */
	public static NotificationManager nm = null;
	private Thread newThread;

	/**
	 * Bound clients reach this service instance through LocalBinder.getService.
	 */
	private IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		nm = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);
		ia=(imApp)getApplication();
		sp = getSharedPreferences("user", MODE_PRIVATE);
		Log.i(TAG, "service start!");
		// Each pass refreshes the application fields, then sleeps 15 seconds while a usercode is
		// stored; an empty stored usercode breaks the loop and ends the thread, while an interrupt
		// is only printed and the loop goes on.
		newThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					setImAPP();
					try {
						if(sp.getString("usercode", "")!=null && !sp.getString("usercode", "").equals("")){
							Thread.sleep(15*1000);
						}else{
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		newThread.start();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart："+imApp.SERVERFLAG);
		super.onStart(intent, startId);
	}

	/**
	 * Holds the current login task; onStartCommand reads its status to decide whether a new one
	 * may start.
	 */
	AnsyTry anys=null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, imApp.SERVERFLAG);
		// A task that exists is replaced only when the shared connection is null and the old task
		// reports FINISHED; a pending or running task is left alone, and a live connection is only
		// logged.
		if(anys!=null){
			Log.i(TAG, "anys != null:"+anys.getStatus().toString());
			if(XmppConnManager.xmppConnection !=null){
				Log.i(TAG, "conn is connect:"+XmppConnManager.xmppConnection.isConnected());
			}else{
				Log.i(TAG, "conn is null");
				if(anys.getStatus().toString().equals("FINISHED")){
					anys = null;
					XmppConnManager.getInstance();
					XmppConnManager.xmppConnection = null;
					anys = new AnsyTry();
					anys.execute();
				}
				Log.i(TAG, "restart anys to reconnection.");
			}
		}
		if(anys==null){
			anys = new AnsyTry();
			anys.execute();
			Log.i(TAG, "anys is null and now running!");
		}
		Log.i(TAG, anys.getStatus().toString());
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	public class LocalBinder extends Binder {
		public getMessageServices getService() {
			return getMessageServices.this;
		}
	}

	/**
	 * Yields 100 when login produced a user JID and 0 otherwise; onPostExecute ignores the result.
	 */
	class AnsyTry extends AsyncTask<String, TextView, Double>{

		@Override
		protected Double doInBackground(String... params) {
			double dou= 0;
			try {  
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = cm.getNetworkInfo(cm.TYPE_WIFI);
				NetworkInfo mobileInfo = cm.getNetworkInfo(cm.TYPE_MOBILE);
				NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
				NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
				// Login is tried only when Wi-Fi or mobile data reports CONNECTED; otherwise the
				// task returns 0 at once.
				if ((wifiState!=null || mobileState!=null) 
						&& (NetworkInfo.State.CONNECTED == wifiState 
						|| NetworkInfo.State.CONNECTED == mobileState)) {
					// The return value is discarded; the login below uses the static
					// XmppConnManager.xmppConnection, with the stored usercode and MD5 password.
					ia.getXmppConnection();
					Log.i("usercode", sp.getString("usercode", ""));
					XmppConnManager.xmppConnection.login(sp.getString("usercode", ""),sp.getString("pwd_md5", ""));
					String userjid = XmppConnManager.xmppConnection.getUser();
					// SERVERFLAG is the JID text between '@' and '/', e.g. "u1@srv/res" gives
					// "srv"; a JID without '/' makes substring throw, which the catch below turns
					// into a result of 0.
					imApp.SERVERFLAG = userjid.substring(userjid.indexOf("@")+1, userjid.indexOf("/"));
					if(userjid != null){
						dou=100;
					}
					Log.i("userjid", userjid);
					Log.i("ia.SERVERFLAG", imApp.SERVERFLAG);
				} 
			}catch (Exception e) {  
				e.printStackTrace();
			}  
			return dou; 
		}
		protected void onPostExecute(Double result) {
			// The listener thread starts whatever the login result; with a null connection
			// chatuser throws and listenMessages prints its fixed failure text.
			listenMessages thread_listener = new listenMessages();  
			thread_listener.start();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			System.out.println("pretExecute------");
			super.onPreExecute();
		}
	}

	class listenMessages extends Thread{  

		public listenMessages() {  
		}  

		@Override  
		public void run() {  
			try {
				chatuser(XmppConnManager.xmppConnection);
			} catch (Exception e) {
				System.out.println("即时通讯连接失败");
			}
		}  
	}


	/**
	 * 获取消息队列
	 */
	public void chatuser(final XMPPConnection conn){
		// Stored in the field so that every listener callback below shares one editor, committing
		// after each counter increment.
		editor = sp.edit();
		final ChatManager manager=conn.getChatManager();
		MessageListener command=new MessageListener() { 
			public void processMessage(Chat chat, 
					Message message) { 
				System.out.println(conn.getUser()+" Received message:" + message.getBody());
				Log.i("收到的消息是：",message.getBody());
				showMessage(message.getBody().toString(),conn.getUser(),"chat","");
			} 
		};  
		// Service discovery is created when none exists for the connection, and advertises the
		// disco#info and privacy features before file transfer is enabled.
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager
				.getInstanceFor(conn);
		if (sdm == null)
			sdm = new ServiceDiscoveryManager(conn);
		sdm.addFeature("http://jabber.org/protocol/disco#info");
		sdm.addFeature("jabber:iq:privacy");
		final FileTransferManager managerListner = new FileTransferManager(conn);
		FileTransferNegotiator.setServiceEnabled(conn, true);
		Log.i("File transfere manager", "created");
		managerListner.addFileTransferListener(new FileTransferListener() {
			@SuppressLint("SdCardPath")
			public void fileTransferRequest(final FileTransferRequest request) {
				Log.i("file request", "from" + request.getRequestor());
				// Incoming files go to a qtmc folder on external storage; only the last path
				// component of the sender's file name is kept, e.g. "../x/a.amr" becomes "a.amr",
				// and isInsideFolder rejects any name whose canonical path still leaves the
				// folder.
				File filepath = new File(Environment.getExternalStorageDirectory() + "/qtmc/");
				filepath.mkdir();
				final File file = new File(filepath, new File(String.valueOf(request.getFileName())).getName());
				if (!isInsideFolder(filepath, file)) {
					request.reject();
					return;
				}
				IncomingFileTransfer transfer = request.accept();
				Log.i("Recieve File alert dialog", "accepted");
				try {
					if (!file.exists()) {
						Log.i("have no file", file.getPath());
						file.createNewFile();
					}
					transfer.recieveFile(file);
					// Sender code is the requestor JID before '@', upper-cased, e.g. "abc@srv/x"
					// gives "ABC".
					String filefromString=getName(request.getRequestor(), "@").toUpperCase();
					final FinalDb db=FinalDb.create(ia, "qt_qysjhpt");
					ChatMessage message=new ChatMessage();
					message.setFromUserName(filefromString);
					message.setToUserName(request.getDescription().substring(request.getDescription().indexOf(":")+1, request.getDescription().length()));
					message.setMessageContent(getName(request.getDescription(), ":")+":"+file.getPath());
					message.setMessageState(0);
					message.setMessageType(3);
					message.setDate(getDate());
					db.save(message);
					// Only the top task is checked: when ChatActivity is in front and chatting
					// with this sender, the path is broadcast as "com.qt.voice"; otherwise the
					// file counts as unread.
					ActivityManager manager = (ActivityManager) getMessageServices.this.getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
					ActivityManager.RunningTaskInfo cinfo = runningTaskInfos.get(0);
					ComponentName component = cinfo.topActivity;
					Log.i("FileTransferListener","save dbfile success");
					if(("com.qt.qtmc.chat.ChatActivity").equals(component.getClassName()) && imApp.NOWCHARUSER.equals(filefromString)){
						Intent intent = new Intent("com.qt.voice");
						intent.putExtra("msg", file.getPath());
						intent.putExtra("fromUser", getName(request.getDescription(), ":"));
						sendBroadcast(intent);
					}else{
						// Unread handling raises UnReadMsgCount, then upserts the sender's
						// unreads_msg row: an existing row gets column index 3 (the count) plus
						// one and the new time, a missing one is inserted with count 1.
						editor.putInt("UnReadMsgCount", sp.getInt("UnReadMsgCount", 0)+1);
						editor.commit();

						DBHelper dbHelper=new DBHelper(getMessageServices.this);
						SQLiteDatabase sd=dbHelper.getWritableDatabase();
						String sql="select * from unreads_msg where code = ?";
						Cursor cursor=sd.rawQuery(sql, new String[]{filefromString});
						String time=getDate();
						if(cursor.moveToFirst()){
							int count=cursor.getInt(3);
							count=count+1;
							Log.v("count+"+this, count+"");
							String sql2="update unreads_msg set count=?,time=? where code=?";
							sd.execSQL(sql2, new Object[]{count, time, filefromString});
						}else{
							String sql2="insert into unreads_msg(code,name,count,time) values(?,?,?,?)";
							sd.execSQL(sql2, new Object[]{filefromString,getName(request.getDescription(), ":"),1,time});
						}
						cursor.close();
						sd.close();

						// The description's name becomes the notification title, because
						// showMessage splits its text at the first ':'.
						showMessage(getName(request.getDescription(),":")+":收到一条语音",filefromString,"chat","");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		manager.addChatListener(
				new ChatManagerListener() {
					public void chatCreated(Chat chat,boolean createdLocally) {
						// Message listeners are attached only to chats opened by the remote side.
						if (!createdLocally) {
							chat.addMessageListener(new MessageListener(){
								@Override
								public void processMessage(Chat msgchat, Message message) {
									System.out.println("Received chat: " + message.getBody());
									if(message.getBody() == null){
										return;
									}
									ActivityManager manager = (ActivityManager) getMessageServices.this.getSystemService(ACTIVITY_SERVICE);
									List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
									ActivityManager.RunningTaskInfo cinfo = runningTaskInfos.get(0);
									ComponentName component = cinfo.topActivity;
									// Upper-cased sender code, compared with NOWCHARUSER to tell
									// whether this sender's chat is open.
									String msgFrom=getName(message.getFrom(),"@").toUpperCase();
									// A body holding ':', '{' and '}' after its first character is
									// a system notice keyed by the text before the first ':'; id
									// is the text after "id=" up to the last character, e.g.
									// "task:{id=42}" gives "42".
									if(message.getBody().indexOf(":")>0 && message.getBody().indexOf("{")>0 && message.getBody().indexOf("}")>0){
										String id=message.getBody().substring(message.getBody().indexOf("id=")+3, message.getBody().length()-1);
										if(getName(message.getBody(), ":").equals("mail")){
											editor.putInt("UnReadEmailCount", sp.getInt("UnReadEmailCount", 0)+1);
											editor.commit();
											showMessage("提醒:有一个新的邮件", "提醒", "mail",id);
										}else if(getName(message.getBody(), ":").equals("task")){
											editor.putInt("UnReadTaskCount", sp.getInt("UnReadTaskCount", 0)+1);
											editor.commit();
											showMessage("提醒:有一个新的任务", "提醒", "task",id);
										}else if(getName(message.getBody(), ":").equals("tixing")){
											// Drops the first eight characters and the last one,
											// so "tixing:{abc}" shows "abc".
											showMessage("提醒:"+message.getBody().substring(8, message.getBody().length()-1), 
													"提醒", "tixing","");
										}else if(getName(message.getBody(), ":").equals("project")){
											editor.putInt("UnReadProjectCount", sp.getInt("UnReadProjectCount", 0)+1);
											editor.commit();
											showMessage("提醒:有一个新的项目", "提醒", "project",id);
										}else if(getName(message.getBody(), ":").equals("receipt")){
											String S_TO_User_code=message.getBody();
											// Skips ':' and the character after it and drops the
											// last character, e.g. "receipt:{U5}" gives "U5"; the
											// send state is updated whether or not that chat is
											// open.
											S_TO_User_code=S_TO_User_code.substring(S_TO_User_code.indexOf(":")+2, S_TO_User_code.length()-1);
											if(("com.qt.qtmc.chat.ChatActivity").equals(component.getClassName()) && imApp.NOWCHARUSER.equals(msgFrom)){
												Intent intent = new Intent("com.qt.receipt");
												intent.putExtra("msg", "Constants.ACTION_RECEIPT");
												intent.putExtra("fromUser", S_TO_User_code);
												intent.putExtra("toUser", getName(message.getTo().toUpperCase(), "@"));
												sendBroadcast(intent);
											}
											DBHelper dbHelper = new DBHelper(ia);
											System.out.println(S_TO_User_code);
											System.out.println(ia.getUserCode());
											dbHelper.updateMsgSendState(S_TO_User_code,ia.getUserCode());
										}
										// Every notice kind ends with an empty "com.qt.sysmessage"
										// broadcast.
										Intent intent = new Intent("com.qt.sysmessage");
										intent.putExtra("msg", "");
										sendBroadcast(intent);
									}else{
										ChatMessage msg=new ChatMessage();
										// Non-empty chat bodies are stored as received type-1
										// messages, state 0 when this sender's chat is in front
										// and 1 otherwise; getMsgCount counts state-1 rows, so the
										// save must come before showMessage below.
										if(!message.getBody().equals("")){
											FinalDb db=FinalDb.create(ia, "qt_qysjhpt");
											msg.setToUserName(getName(message.getTo(), "@").toUpperCase());
											msg.setFromUserName(getName(message.getFrom(),"@").toUpperCase());
											msg.setMessageContent(message.getBody());
											msg.setMessageSendType(0);
											msg.setMessageType(1);
											msg.setMessageState((("com.qt.qtmc.chat.ChatActivity").equals(component.getClassName()) && imApp.NOWCHARUSER.equals(msgFrom)) ? 0 : 1);
											msg.setDate(getDate());
											db.save(msg);
										}
										if(("com.qt.qtmc.chat.ChatActivity").equals(component.getClassName()) && imApp.NOWCHARUSER.equals(msgFrom)){
											msg.setMessageState(0);
										}else{

											// Same unread bookkeeping as for files, with the name
											// column taken from the body text before ':'.
											editor.putInt("UnReadMsgCount", sp.getInt("UnReadMsgCount", 0)+1);
											editor.commit();

											DBHelper dbHelper=new DBHelper(getMessageServices.this);
											SQLiteDatabase sd=dbHelper.getWritableDatabase();
											String sql="select * from unreads_msg where code = ?";
											Cursor cursor=sd.rawQuery(sql, new String[]{msgFrom});
											String time=getDate();
											if(cursor.moveToFirst()){
												int count=cursor.getInt(3);
												count=count+1;
												Log.v("count+"+this, count+"");
												String sql2="update unreads_msg set count=?,time=? where code=?";
												sd.execSQL(sql2, new Object[]{count, time, msgFrom});
											}else{
												String sql2="insert into unreads_msg(code,name,count,time) values(?,?,?,?)";
												sd.execSQL(sql2, new Object[]{msgFrom,getName(message.getBody(), ":"),1,time});
											}
											cursor.close();
											sd.close();

											showMessage(message.getBody().toString(),msgFrom,"chat","");

											Intent intent = new Intent("com.qt.sysmessage");
											intent.putExtra("msg", "");
											sendBroadcast(intent);
											msg.setMessageState(1);
										}
										// Chat bodies are read as "name:content"; when the sender
										// matches NOWCHARUSER both parts are broadcast as
										// "com.qt.message", whichever activity is on top.
										String msgname=getName(message.getBody(), ":");
										String msgcontent=message.getBody().substring(message.getBody().indexOf(":")+1, message.getBody().length());

										if(imApp.NOWCHARUSER.equals(msgFrom)){
											Intent intent = new Intent("com.qt.message");
											intent.putExtra("msg", msgcontent);
											intent.putExtra("fromUser", msgname);
											intent.putExtra("toUser", getName(message.getTo().toUpperCase(), "@"));
											sendBroadcast(intent);
										}
									}
								}
							});
						}
					}
				});
	}

	public static void setmmmm(String msg,String user){
		getMessageServices ics=new getMessageServices();
	}

	/**
	 * Builds an auto-cancel notification with sound and posts it under timeFlag: 1 for chat and 2
	 * for task, project and tixing, so a new one of the same group replaces the last; other types
	 * such as "mail" keep the truncated clock value and get no content intent.
	 */
	public void showMessage(String msg,String user,String msgType,String id){
		//通知
		int timeFlag = (int) System.currentTimeMillis();
		System.out.println("notification!!"+msg+" user:"+user);
		System.out.println(System.currentTimeMillis()+"");
		//实例化通知栏通知
		Notification n=new Notification();
		//设置通知在状态栏显示的图标
		n.icon=R.drawable.ic_message_icon;
		n.tickerText=msg;
		n.when= System.currentTimeMillis();
		//设置通知的显示方式：点击自动取消
		n.flags=Notification.FLAG_AUTO_CANCEL;
		n.defaults = Notification.DEFAULT_SOUND;
		// Refreshes the application fields from preferences before the user code and name are read
		// below.
		setImAPP();
		// Title and text are split at the first ':', e.g. "n1:hello" gives title "n1" and text
		// "hello".
		String msg_head=getName(msg,":");
		String msg_content=msg.substring(msg.indexOf(":")+1, msg.length());
		System.out.println(msgType);
		if(msgType.equals("chat")){
			Map msgMap=new HashMap(); 
			timeFlag = 1;
			Intent intent;
			// With an activity of the app running, the detail screen opens directly; otherwise
			// MainTabActivity opens and setWhere records which screen to show.
			if(ia.isActivityRun()){
				intent = new Intent(getMessageServices.this,ChatActivity.class);
			}else{
				intent= new Intent(getMessageServices.this,MainTabActivity.class);
				ia.setWhere("chat");
			}
			msgMap=getMsgCount(ia.getUserCode());
			// With unread chats from more than one sender, the title and text become a summary and
			// the target becomes the unread list (type "4") or the main tab marked "unread".
			if(Integer.parseInt(msgMap.get("pcount")+"")>1){
				msg_head="新消息";
				msg_content="您收到"+msgMap.get("pcount")+"位好友的"+msgMap.get("msgcount")+"条消息!";
				if(ia.isActivityRun()){
					intent= new Intent(getMessageServices.this,UnreadsList.class);
					intent.putExtra("type", "4");
				}else{
					intent= new Intent(getMessageServices.this,MainTabActivity.class);
					ia.setWhere("unread");
				}
			}
			// The two flags are distinct bits, so adding them equals combining them with OR.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK+Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("towho", user);
			intent.putExtra("towhoname", msg_head);
			intent.putExtra("usercode", ia.getUserCode());
			intent.putExtra("name", ia.getName());
			// FLAG_UPDATE_CURRENT with the fixed request code overwrites the extras of the earlier
			// pending intent, so a tap opens the latest sender.
			PendingIntent pi=PendingIntent.getActivity(getMessageServices.this,timeFlag,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			//设置通知的事件消息
			n.setLatestEventInfo(getMessageServices.this, msg_head, msg_content, pi);
		}else if(msgType.equals("task")){
			timeFlag = 2;
			Intent intent ;
			if(ia.isActivityRun()){
				intent = new Intent(getMessageServices.this,MyTaskContent.class);
			}else{
				intent = new Intent(getMessageServices.this,MainTabActivity.class);
				ia.setWhere(msgType);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK+Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("id", id);
			PendingIntent pi= PendingIntent.getActivity(getMessageServices.this,timeFlag,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(getMessageServices.this, msg_head, msg_content, pi);
		}else if(msgType.equals("project")){
			timeFlag = 2;
			Intent intent ;
			if(ia.isActivityRun()){
				intent = new Intent(getMessageServices.this,MyProjectContent.class);
			}else{
				intent = new Intent(getMessageServices.this,MainTabActivity.class);
				ia.setWhere(msgType);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK+Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("id", id);
			PendingIntent pi= PendingIntent.getActivity(getMessageServices.this,timeFlag,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(getMessageServices.this, msg_head, msg_content, pi);
		}else if(msgType.equals("tixing")){
			timeFlag = 2;
			Intent intent= new Intent(getMessageServices.this,MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK+Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi=PendingIntent.getActivity(getMessageServices.this,timeFlag,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(getMessageServices.this, msg_head, msg_content, pi);
		}

		nm.notify(timeFlag,n);
	}

	/**
	 * Runs only while a usercode is stored; each application field that is null or empty is filled
	 * from preferences, and filled fields are left unchanged.
	 */
	private void setImAPP(){
		if(sp.getString("usercode", "")!=null && !sp.getString("usercode", "").equals("")){
			if(ia.getUserCode() == null || ia.getUserCode().equals("")){
				Log.i(TAG, "getUserCode:"+sp.getString("usercode", ""));
				ia.setUserCode(sp.getString("usercode", ""));
			}
			if(ia.getUserName() == null || ia.getUserName().equals("")){ 
				ia.setUserName(sp.getString("username", ""));
			}
			if(ia.getPassword() == null || ia.getPassword().equals("")){
				ia.setPassword(sp.getString("pwd_md5", ""));
			}
			if(ia.getName() == null || ia.getName().equals("")){
				ia.setName(sp.getString("name", ""));
			}
			if(ia.getPwd_nomd5() == null || ia.getPwd_nomd5().equals("")){
				ia.setPwd_nomd5(sp.getString("password", ""));
			}
		}
	}

	private String getDate(){
		Date now = new Date(); 
		// Minute resolution in the device's default zone; used for stored message dates and
		// unreads_msg times alike.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return dateFormat.format(now);
	}

	/**
	 * Returns the text before the first tag, e.g. ("u1@srv/x", "@") gives "u1"; a missing tag
	 * makes indexOf -1 and substring throws.
	 */
	private String getName(String str,String tag){
		return str.substring(0, str.indexOf(tag));
	}

	/**
	 * Canonical paths resolve ".." and links; the appended separator keeps a sibling such as
	 * "qtmc2" from matching "qtmc" and rejects the base folder itself, and an I/O error counts as
	 * outside.
	 */
	private boolean isInsideFolder(File base, File file){
		try {
			String basePath = base.getCanonicalPath();
			return file.getCanonicalPath().startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public Map getMsgCount(String msgTo){
		Map map=new HashMap(); 
		DBHelper dbHelper=new DBHelper(getMessageServices.this);
		SQLiteDatabase sd=dbHelper.getWritableDatabase();
		// Grouping unread rows by sender makes this cursor's row count the number of distinct
		// senders: 3 unread from A and 2 from B give pcount 2 and msgcount 5.
		String sql = "select count(fromusername) msgcount from chat_message where messagestate=1 and tousername=? group by fromusername";
		Cursor cursor=sd.rawQuery(sql, new String[]{msgTo});
		String sql1 = "select count(fromusername) msgcount from chat_message where messagestate=1 and tousername=?";
		Cursor cursor1=sd.rawQuery(sql1, new String[]{msgTo});
		int msgcount=0;
		// An aggregate without GROUP BY returns one row even when nothing matches, so this branch
		// reads a count of 0 in that case.
		if(cursor1.getCount()>0){
			cursor1.moveToFirst();
			System.out.println("cursor.getInt(1):"+cursor1.getString(0));
			msgcount=Integer.valueOf(cursor1.getString(0));
			System.out.println("msgcount:"+msgcount);  
		}
		map.put("pcount", cursor.getCount());
		map.put("msgcount", msgcount);
		cursor.close();
		cursor1.close();
		sd.close();
		return map;
	}
}
