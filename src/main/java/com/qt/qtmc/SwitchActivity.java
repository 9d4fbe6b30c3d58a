/*
 * Menu screen whose buttons open other activities. Most buttons go straight to their screen, but
 * the chat button first makes sure an XMPP session is logged in. toChat starts LoginThread and
 * shows a progress dialog. The thread reports the outcome to handler, which closes the dialog on
 * the UI thread and opens ChatActivity only on success.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.qt.qtmc.chat.ChatActivity;
import com.qt.qtmc.more.More;
import com.qt.qtmc.myattention.MyAttention;
import com.qt.qtmc.myattention.MyProject;
import com.qt.qtmc.services.XmppConnManager;
import com.qt.qtmc.services.getMessageServices;
import com.qt.qtmc.services.imApp;

import org.jivesoftware.smack.XMPPException;

public class SwitchActivity extends Activity {
	imApp app;
	getMessageServices localService = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch);
		app = (imApp) getApplication();
	}
	public void toMain(View v) // go to the page MainActivity 
	{
		Intent intent= new Intent(SwitchActivity.this,MainActivity.class); 
		startActivity(intent);
	}
	public void toAttention(View v) // go to the page MyAttention 
	{
		Intent intent= new Intent(SwitchActivity.this,MyAttention.class); 
		startActivity(intent);
	}
	public void toProject(View v) // go to the page MyProject 
	{
		Intent intent= new Intent(SwitchActivity.this,MyProject.class); 
		startActivity(intent);
	}
	public void toMore(View v) // go to the page More 
	{
		Intent intent= new Intent(SwitchActivity.this,More.class); 
		startActivity(intent);
	}
	/**
	 * The thread may finish quickly, but its message is handled on the UI thread after this method
	 * returns, so waitingDialog is already set when handler checks it.
	 */
	public void toChat(View v) // go to the page Chat
	{
		new LoginThread().start();
		waitingDialog =
			    ProgressDialog.show(this,"","正在登陆，请等待......");
	}
	class LoginThread extends Thread{
		public void run() {
			// Logs in with the app's stored user code and password only when no shared connection
			// exists; an existing connection is reused and only checked for authentication below.
			if(XmppConnManager.xmppConnection==null){
				app.getXmppConnection();
				try {
					XmppConnManager.xmppConnection.login(app.getUserCode(), app.getPassword());
					String userjid = XmppConnManager.xmppConnection.getUser(); 
					// Keeps the text between '@' and '/' of the full JID, so "user@server/res"
					// gives SERVERFLAG "server".
					imApp.SERVERFLAG=userjid.substring(userjid.indexOf("@")+1, userjid.indexOf("/"));
					Log.i("st", "connet.....");
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
			// Sent even after an XMPPException, so the dialog always closes; ChatActivity
			// opens only when the connection is authenticated.
			handler.sendEmptyMessage(XmppConnManager.xmppConnection.isAuthenticated() ? 0 : 1);
		}
	};
	Handler handler =new Handler(){
		@Override
		public void dispatchMessage(Message m) {
			if(waitingDialog!=null&&waitingDialog.isShowing()){
					waitingDialog.cancel();
			}
			if(m.what!=0){
				return;
			}
			Intent intent= new Intent(SwitchActivity.this,ChatActivity.class);  
			intent.putExtra("towho", "user2");
			startActivity(intent);
		}
	};
	Dialog waitingDialog;
}
