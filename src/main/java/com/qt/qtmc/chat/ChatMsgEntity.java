/*
 * Plain holder for one chat message: sender name, date, text, an isComMeg flag, an image id, send
 * and message type codes, and a voice address. The setters overwrite values without any checks.
 */
package com.qt.qtmc.chat;

public class ChatMsgEntity{
	private static final String TAG = ChatMsgEntity.class.getSimpleName();

	private String name;

	private String date;
	
	private String text;

	/**
	 * Defaults to true, so an entity made with the no-argument constructor reports isComMeg() true
	 * until setComMeg changes it.
	 */
	private boolean isComMeg = true;


	private int img;
	
	private int sendtype;
	
	private int msgtype;
	
	private String	voiceaddress ;

	public ChatMsgEntity(){

	}

	/**
	 * Stores each argument as given; the isComMsg parameter fills the isComMeg field.
	 */
	public ChatMsgEntity(String name, String date, String text, boolean isComMsg,int img,int sendtype,int msgtype,String voiceaddress) {
		super();
		this.name = name;
		this.date = date;
		this.text = text;
		this.isComMeg = isComMsg;
		this.img = img;
		this.sendtype = sendtype;
		this.msgtype = msgtype;
		this.voiceaddress = voiceaddress;
	}
	public int getImg() {
		return img;
	}

	public void setImg(int img){
		this.img = img;
	}	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public int getSendtype() {
		return this.sendtype;
	}

	public void setSendtype(int sendtype) {
		this.sendtype = sendtype;
	}
	
	public int getMsgtype() {
		return this.msgtype;
	}

	public void setMsgtype(int msgtype){
		this.msgtype = msgtype;
	}	

	public boolean isComMeg() {
		return isComMeg;
	}

	public void setComMeg(boolean isComMeg) {
		this.isComMeg = isComMeg;
	}
	
	/**
	 * Exposed as VoiceAddress although the field is named voiceaddress.
	 */
	public String getVoiceAddress() {
		return this.voiceaddress;
	}

	public void setVoiceAddress(String voiceaddress) {
		this.voiceaddress =voiceaddress;
	}		

}
