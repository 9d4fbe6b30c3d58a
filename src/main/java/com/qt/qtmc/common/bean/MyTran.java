/*
 * Carries a broadcast message to MyActivity.getMessage subclasses. The action selects how the
 * message is handled. For voice actions, ChatActivity treats contectString as the file path to
 * play. The class only has getters and setters, with no checks.
 */
package com.qt.qtmc.common.bean;

/**
 * A broadcast message handed to MyActivity.getMessage: its action, text, sender and receiver.
 */
public class MyTran {
	private String action;
	private String contectString;
	private String fromUser;
	private String toUser;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getContectString() {
		return contectString;
	}

	public void setContectString(String contectString) {
		this.contectString = contectString;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}
}
