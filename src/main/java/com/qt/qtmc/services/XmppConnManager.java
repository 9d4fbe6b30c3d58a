/*
 * Keeps one static XMPP connection for the whole process. getInstance and getConnection open it on
 * demand from imApp.connConfig when none is held, and closeConnection disconnects and clears it,
 * so the next call reconnects.
 */
package com.qt.qtmc.services;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 持有唯一的XMPP连接：getInstance()在没有连接时按imApp.connConfig新建并连接
 */
public class XmppConnManager {
	public static XMPPConnection xmppConnection;
	private static XmppConnManager xmppConnManager = new XmppConnManager();

	private XmppConnManager() {
	}

	public static XmppConnManager getInstance() {
		if (xmppConnection == null) {
			openConnection();
		}
		return xmppConnManager;
	}

	private static void openConnection() {
		xmppConnection = new XMPPConnection(imApp.connConfig);
		try {
			xmppConnection.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
			xmppConnection = null;
		}
	}

	public XMPPConnection getConnection() {
		if (xmppConnection == null) {
			openConnection();
		}
		return xmppConnection;
	}

	public void closeConnection() {
		if (xmppConnection != null) {
			xmppConnection.disconnect();
			xmppConnection = null;
		}
	}
}
