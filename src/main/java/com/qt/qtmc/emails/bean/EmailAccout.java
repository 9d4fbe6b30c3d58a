/*
 * Holds one mailbox's login and server names. The ports have getters but no setters here, so they
 * stay at their defaults; pop3 can be set but is not read back in this class.
 */
package com.qt.qtmc.emails.bean;

/**
 * 邮箱账户：用户名、密码与收发服务器（端口默认IMAP 143、SMTP 25）
 */
public class EmailAccout {
	private String user;
	private String passwd;
	private String imap;
	private int imapPort = 143;
	private String smtp;
	private int smtpPort = 25;
	/**
	 * Write-only in this class: it has a setter and no getter.
	 */
	private String pop3;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getImap() {
		return imap;
	}

	public void setImap(String imap) {
		this.imap = imap;
	}

	public int getImapPort() {
		return imapPort;
	}

	public String getSmtp() {
		return smtp;
	}

	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setPop3(String pop3) {
		this.pop3 = pop3;
	}
}
