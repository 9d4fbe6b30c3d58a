/*
 * Base screen that listens for four broadcast actions while started, copies each received intent's
 * action and its msg, fromUser and toUser extras into a MyTran, and hands it to the subclass's
 * getMessage. The receiver is registered in onStart and removed in onStop, so messages arrive only
 * while the screen is started.
 */
package com.qt.qtmc.common.bean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.tsz.afinal.FinalActivity;

public abstract class MyActivity extends FinalActivity {

	/**
	 * Single receiver instance shared by onStart and onStop, so the object that was registered is
	 * the same one that gets unregistered.
	 */
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyTran msg = new MyTran();
			msg.setAction(intent.getAction());
			msg.setContectString(intent.getStringExtra("msg"));
			msg.setFromUser(intent.getStringExtra("fromUser"));
			msg.setToUser(intent.getStringExtra("toUser"));
			//交给子类处理接收到的消息
			if (msg != null) getMessage(msg);
		}
	};

	/**
	 * 处理接收到的消息
	 * @param msg
	 */
	public abstract void getMessage(MyTran msg);

	/**
	 * 关闭的时候，发送广播并结束当前界面
	 */
	public void close(){
		Intent i =new Intent();
		i.setAction("com.qt.message");
		i.setAction("com.qt.voice");
		i.setAction("com.qt.sysmessage");
		i.setAction("com.qt.receipt");
		sendBroadcast(i);
		finish();	
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter  intentFilter = new IntentFilter();
		intentFilter.addAction("com.qt.message");
		intentFilter.addAction("com.qt.voice");
		intentFilter.addAction("com.qt.sysmessage");
		intentFilter.addAction("com.qt.receipt");
		registerReceiver(MsgReceiver, intentFilter);
	}

	@Override
	protected void onStop(){
		super.onStop();
		//注销广播接收类
		unregisterReceiver(MsgReceiver);
	}
}
