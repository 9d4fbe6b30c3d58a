/*
 * Reacts to connectivity broadcasts by restoring the XMPP session. It does nothing unless a user
 * code is known, either from the application or from the "user" shared preferences. When Wi-Fi
 * info and mobile info both exist and either is connected, a background thread reconnects a
 * disconnected connection and logs in again if it is not authenticated. getMessageServices is then
 * started.
 */
package com.qt.qtmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.qt.qtmc.services.XmppConnManager;
import com.qt.qtmc.services.getMessageServices;
import com.qt.qtmc.services.imApp;

import org.jivesoftware.smack.packet.Message;

public class NetworkChangeReceiver extends BroadcastReceiver {
	String TAG = "NetworkChangeReceiver";
	private XmppConnManager iXmppConnManager;
	private imApp ia;
	private SharedPreferences sp;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiNETWORKInfo = cManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();// wifi连接
		NetworkInfo phomeInfo = cManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		// Mobile info can be null, for example on a device without mobile data. In that case
		// neither branch below runs.
		NetworkInfo.State phomeNETWORKInfo = phomeInfo == null ? null
				: phomeInfo.getState();// 手机连接
		ia = (imApp) context.getApplicationContext();
		sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// The receiver returns early only when both the application and the saved preferences lack
		// a user code.
		if (ia.getUserCode() == null || ia.getUserCode().equals("")) {
			if(sp.getString("usercode", "").equals("")){
				Log.i(TAG, "UserMessage is null so do nothing!");
				return;
			} 
		} 
		if (wifiNETWORKInfo != null && phomeNETWORKInfo != null
				&& (NetworkInfo.State.CONNECTED == wifiNETWORKInfo
						|| NetworkInfo.State.CONNECTED == phomeNETWORKInfo)) {
			Log.i(TAG, "手机网络连接成功");
			new Thread() {
				public void run() {
					try {
						// Reconnects only when a connection object exists and is currently
						// disconnected. A live connection is left alone.
						if (iXmppConnManager.xmppConnection != null&&!iXmppConnManager.xmppConnection.isConnected()) {
							Log.i(TAG, "是否登录："+iXmppConnManager.xmppConnection.isAuthenticated());
							iXmppConnManager.xmppConnection.connect();
							handler.sendEmptyMessage(0);
							if (!iXmppConnManager.xmppConnection.isAuthenticated())
							{
								ia.imUserLogin(iXmppConnManager.xmppConnection);
								Log.i(TAG, "重新登录："+iXmppConnManager.xmppConnection.isAuthenticated());
							}
						}
					} catch (Exception e) {
						// A failed connect or login is only printed, and the service start below
						// still happens because it runs outside this thread.
						e.printStackTrace();
					}
				}
			}.start();
			
			Intent intent1 = new Intent(context, getMessageServices.class);
			context.startService(intent1);
		} else if (wifiNETWORKInfo != null && phomeNETWORKInfo != null && NetworkInfo.State.CONNECTED != wifiNETWORKInfo) {

		}
	}
}
