/*
 * Maps mail folder names to Name. get matches English server names case-insensitively or several
 * exact Chinese labels and falls back to OTHERINBOX; name turns the four English names into
 * Chinese display labels and returns anything else unchanged.
 */
package com.qt.qtmc.emails.bean;

public class EFolder {

	public static enum Name{
		INBOX,OTHERINBOX,Sent,Trash,Draft
	}
	public static Name get(String name){
		if("INBOX".equalsIgnoreCase(name) || "收件箱".equals(name) || "收件夹".equals(name))
			return Name.INBOX;
		else if("Trash".equalsIgnoreCase(name) || "已删除".equals(name) || "已删除邮件".equals(name) || "垃圾箱".equals(name) || "已删邮件".equals(name))
			return Name.Trash;
		else if("Sent".equalsIgnoreCase(name) || "已发送".equals(name) || "已发邮件".equals(name))
			return Name.Sent;
		else if("Draft".equalsIgnoreCase(name) || "草稿箱".equals(name) || "草稿".equals(name))
			return Name.Draft;
		// Unmatched input falls through to here, for example "Junk" or null.
		return Name.OTHERINBOX;
	}
	public static String name(String name){
		if("INBOX".equalsIgnoreCase(name))
			name = "收件箱";
		else if("Sent".equalsIgnoreCase(name))
			name = "已发邮件";
		else if("Trash".equalsIgnoreCase(name))
			name = "已删邮件";
		else if("Draft".equalsIgnoreCase(name))
			name = "草稿箱";
		return name;
	}
	
}
