/*
 * One chat record, stored in the chat_message table through FinalDb. ChatActivity.save fills it
 * for outgoing messages, and ChatActivity.onStart reads the records back to rebuild the
 * conversation.
 */
package com.qt.qtmc.chat;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 一条聊天记录，由FinalDb存入表chat_message。
 * messageContent是"发送人姓名:内容"，语音消息的内容是文件路径；messageType 1文字、3语音；
 * messageState 1未读、0已读；messageSendType 0收到、1已发送、2对方已读(回执)；date为"yyyy-MM-dd HH:mm"。
 */
@Table(name = "chat_message")
public class ChatMessage {
	/**
	 * The shown code never sets or reads it.
	 */
	private int id;
	private String fromUserName;
	private String toUserName;
	/**
	 * Split at the first colon when loaded, so a name containing a colon would shift the split.
	 */
	private String messageContent;
	private int messageState;
	private int messageType;
	private int messageSendType;
	private String date;

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public void setMessageState(int messageState) {
		this.messageState = messageState;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getMessageSendType() {
		return messageSendType;
	}

	public void setMessageSendType(int messageSendType) {
		this.messageSendType = messageSendType;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
