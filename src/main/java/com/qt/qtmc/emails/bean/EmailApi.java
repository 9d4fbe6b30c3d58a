/*
 * Wraps one mail account for an Android client using JavaMail: it lists IMAP folders and messages,
 * renders a message body into an HTML file in app storage, sends HTML mail over SMTP, and flags or
 * deletes server messages. Trash and Draft are never read from the server; they live as serialized
 * maps in subfolders of the app's private files directory named after EFolder.Name, and listbox,
 * getContentString and delete switch on EFolder.get(mailbox) to pick either that cache or the
 * server. Each server call opens its own Store and closes it in a finally block. Messages travel
 * as String-keyed maps using the EMAIL_* keys.
 */
package com.qt.qtmc.emails.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.qt.qtmc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.BodyTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.util.ByteArrayDataSource;

/**
 * The shared dateFormat below is built from a fixed pattern with no explicit Locale, which this
 * lint suppression covers.
 */
@SuppressLint("SimpleDateFormat")
public class EmailApi {

	public static final transient String TAG = "email";

	/**
	 * Keys of the maps built by folder(); every value in those maps is a String, counts included.
	 */
	public static final transient String FOLDER_SHOWNAME = "folderShowName";// 文件夹显示名称
	public static final transient String FOLDER_NAME = "folderName";// 文件夹名称
	public static final transient String FOLDER_COUNT = "folderCount";// 文件夹邮件总数
	public static final transient String FOLDER_UNSEED = "folderUnseedCount";

	/**
	 * Keys of message maps built by emailInfo and saveDraft and serialized by writeEmail; EMAIL_ID
	 * holds an Integer, and EMAIL_SUBJECT holds the body, set only for locally cached mail.
	 */
	public static final transient String EMAIL_ID = "emailId";
	public static final transient String EMAIL_TITLE = "mailName";
	public static final transient String EMAIL_PERSONAL = "emailPersonal";
	public static final transient String EMAIL_FROM = "emailFrom";// 邮件来源
	public static final transient String EMAIL_DATE = "emailData";// 邮件日期
	/**
	 * Despite its name, this key stores a drawable resource id chosen from the seen state, not the
	 * Flags object.
	 */
	public static final transient String EMAIL_FALGS = "emailFlags";// 邮件标志
	public static final transient String EMAIL_SUBJECT = "emailSubject";// 邮件内容
	public static final transient String EMAIL_TO = "emailTo";// 邮件发送目标

	protected EmailAccout accout;
	protected Context ctx;
	/**
	 * Shared by emailInfo and saveDraft so server mail and drafts show dates in the same form.
	 */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");// 邮件日期格式

	public EmailApi(Context ctx, EmailAccout accout) {
		this.ctx = ctx;
		this.accout = accout;
	}

	/**
	 * A null name yields the files directory itself; otherwise the subfolder is created on first
	 * use, so callers can list it right away.
	 */
	protected File cacheFolder(String folderName) {
		File folder = this.ctx.getFilesDir();
		if (folderName != null) {
			folder = new File(folder, folderName);
		}
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	public List<Map<String, Object>> listbox(String boxname, int cuTab,
			String search) throws Exception {
		// 类型，已删除文件夹、草稿、服务器邮箱
		EFolder.Name name = EFolder.get(boxname);
		List<Map<String, Object>> cacheEmailList = null;
		// Trash and Draft exist only in the local cache, so they never reach the server.
		switch (name) {
		case Trash:// 已删除/垃圾箱
		case Draft:// 草稿
			cacheEmailList = this.listCache(name, search);
			break;
		default:// 服务器上的邮箱
			cacheEmailList = this.listmailbox(boxname, cuTab, search);
			break;
		}

		return cacheEmailList;
	}

	public List<Map<String, Object>> listmailbox(String boxname, int cuTab,
			String search) throws Exception {
		Properties props = new Properties();
		// Disables partial fetch so IMAP parts are fetched whole rather than in chunks.
		props.put("mail.imap.partialfetch", false);
		// getDefaultInstance returns the process-wide shared Session, so these properties apply
		// only if this call creates it.
		Session session = Session.getDefaultInstance(props);
		Store store = null;
		try {
			store = session.getStore("imap");
			store.connect(this.accout.getImap(), this.accout.getImapPort(),
					this.accout.getUser(), this.accout.getPasswd());
			Folder folder = store.getFolder(boxname);
			// Opened read-only because listing only reads headers and flags.
			folder.open(Folder.READ_ONLY);
			Message[] messages = null;
			// A blank or null search lists the whole folder; otherwise a message matches if the
			// text occurs in its body, subject or sender.
			if (null != search && !"".equals(search.trim())) {
				SearchTerm orTerm = new OrTerm(new SearchTerm[] {
						new BodyTerm(search), new SubjectTerm(search),
						new FromStringTerm(search) });
				messages = folder.search(orTerm);
			} else {
				messages = folder.getMessages();
			}
			List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
			// Walks from the highest message number down, so the newest messages come first.
			for (int i = messages.length - 1; i >= 0; i--) {
				Message msg = messages[i];
				Flags flags = msg.getFlags();
				Map<String, Object> map = this.emailInfo(msg);
				// cuTab selects all, unread or read messages; a value matching none of the three
				// cases adds nothing and yields an empty list.
				switch (cuTab) {
				case R.id.inbox:
					results.add(map);
					break;
				case R.id.unseended:
					if (!flags.contains(Flags.Flag.SEEN)) {
						results.add(map);
					}
					break;
				case R.id.seened:
					if (flags.contains(Flags.Flag.SEEN)) {
						results.add(map);
					}
					break;
				}
			}
			return results;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Runs on success and failure alike; an error from close is swallowed so it cannot
				// replace the result or the original exception.
				store.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Deserializes every file in the cache folder; search is not applied here, and order follows
	 * listFiles, which is unspecified.
	 */
	public List<Map<String, Object>> listCache(EFolder.Name name, String search)
			throws Exception {
		File folder = cacheFolder(name.name());
		File[] emails = folder.listFiles();
		List<Map<String, Object>> cacheEmail = new ArrayList<Map<String, Object>>();
		for (File f : emails) {
			cacheEmail.add(readEmail(f));
		}
		return cacheEmail;
	}

	/**
	 * 获取邮件信息
	 */
	public Map<String, Object> emailInfo(Message msg) throws Exception {
		// 邮件主题
		String title = msg.getSubject();
		// 取到发件人信息
		InternetAddress address = (InternetAddress) msg.getFrom()[0];
		// Only the first From address is used; the display name falls back to the bare address,
		// and a name wrapped in double quotes loses them, so "x" becomes x.
		String personal = address.getPersonal();
		String from = address.getAddress();
		if (personal == null) {
			personal = address.getAddress();
		} else if (personal.startsWith("\"") && personal.endsWith("\"")) {
			personal = personal.substring(1, personal.length() - 1);
		}
		// 发信，还是收信
		Date senddate = msg.getSentDate();
		// The received date stands in when the message has no sent date.
		if (senddate == null) {
			senddate = msg.getReceivedDate();
		}
		// A null or whitespace-only subject is replaced by the placeholder 无标题.
		if (title == null || "".equals(title.trim())) {
			title = "(无标题)";
		}
		// 日期
		String date = dateFormat.format(senddate);
		// 是否是已读取信息
		Flags flags = msg.getFlags();
		boolean isSeened = flags.contains(Flags.Flag.SEEN);
		// 发送目标
		Address[] to = msg.getRecipients(Message.RecipientType.TO);
		StringBuffer toString = new StringBuffer("");
		if (to != null && to.length > 0) {
			for (int i = 0; i < to.length; i++) {
				InternetAddress toAddress = (InternetAddress) to[i];
				toString.append(toAddress.getAddress()).append(";");
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(EMAIL_TITLE, title);
		map.put(EMAIL_PERSONAL, personal);
		map.put(EMAIL_FROM, from);
		map.put(EMAIL_FALGS,
				(isSeened ? R.drawable.ic_act_email : R.drawable.ic_act_email_mask));
		map.put(EMAIL_DATE, date);
		// The IMAP message number is the id that getContentStringFromEmail, bats and deleteEmail
		// later pass back to refetch this message.
		map.put(EMAIL_ID, msg.getMessageNumber());
		map.put(EMAIL_TO, toString.toString());
		return map;
	}

	/**
	 * Lists the children of the default folder, each with its name, display name, total and unread
	 * counts, without opening the folders.
	 */
	public List<Map<String, String>> folder() throws Exception {
		Properties props = new Properties();
		Session session = Session.getDefaultInstance(props);
		Store store = null;
		try {
			store = session.getStore("imap");
			store.connect(accout.getImap(), accout.getImapPort(),
					accout.getUser(), accout.getPasswd());
			Folder folder = store.getDefaultFolder();
			Folder[] folderObjs = folder.list();
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			for (Folder f : folderObjs) {
				String name = f.getName();
				int newmsg = f.getUnreadMessageCount();
				int all = f.getMessageCount();
				// EFolder maps the server folder name to the name shown to the user.
				String showName = EFolder.name(name);
				Map<String, String> map = new HashMap<String, String>();
				map.put(EmailApi.FOLDER_NAME, name);
				map.put(EmailApi.FOLDER_SHOWNAME, showName);
				map.put(EmailApi.FOLDER_COUNT, all + "");
				map.put(EmailApi.FOLDER_UNSEED, newmsg + "");
				data.add(map);
			}
			return data;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				store.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns {charset, html}, taken from the local cache for Trash and Draft and from the server
	 * otherwise.
	 */
	public String[] getContentString(String mailbox, int mailId)
			throws Exception {
		EFolder.Name name = EFolder.get(mailbox);
		String[] contentString = null;
		switch (name) {
		case Trash:
		case Draft:
			contentString = getContentStringFromCache(name, mailId);
			break;
		default:
			contentString = getContentStringFromEmail(mailbox, mailId);
			break;
		}
		return contentString;
	}

	/**
	 * Scans and deserializes each cached file until one has the requested id; the body was stored
	 * as a Java String, so it is reported as UTF-8. With no match both entries are empty.
	 */
	protected String[] getContentStringFromCache(EFolder.Name name, int mailId)
			throws Exception {
		File folder = cacheFolder(name.name());
		File[] emails = folder.listFiles();
		for (File f : emails) {
			Map<String, Object> obj = readEmail(f);
			// Works because EMAIL_ID is stored as an Integer and mailId autoboxes to an Integer.
			if (obj.get(EmailApi.EMAIL_ID).equals(mailId)) {
				return new String[] { "UTF-8",
						obj.get(EmailApi.EMAIL_SUBJECT).toString() };
			}
		}
		return new String[] { "", "" };
	}

	protected String[] getContentStringFromEmail(String mailbox, int mailId)
			throws Exception {
		Properties props = new Properties();
		Session session = Session.getDefaultInstance(props);
		Store store = null;
		String[] contentString = null;
		try {
			store = session.getStore("imap");
			store.connect(accout.getImap(), accout.getImapPort(),
					accout.getUser(), accout.getPasswd());
			Folder curFolder = store.getFolder(mailbox);
			// Opened read-write because viewing the message marks it SEEN on the server.
			curFolder.open(Folder.READ_WRITE);
			Message msg = curFolder.getMessage(mailId);
			msg.setFlag(Flags.Flag.SEEN, true);
			// Re-fetches flags so the message object reflects the SEEN flag just set.
			FetchProfile fp = new FetchProfile();
			fp.add(FetchProfile.Item.FLAGS);
			fp.add("X-mailer");
			curFolder.fetch(new Message[] { msg }, fp);
			contentString = this.getContent(msg);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				store.close();
			} catch (Exception ex) {
			}
		}
		return contentString;
	}

	/**
	 * 获取邮件内容，并且缓存在应用自己的文件目录里面
	 */
	public String getCacheContent(String mailbox, int mailId) throws Exception {
		// The cache file name joins mailbox and id, e.g. INBOX and 7 give INBOX-7; viewing the
		// same message again overwrites that file.
		String key = new StringBuilder(String.valueOf(mailbox)).append("-").append(mailId)
				.toString();
		// cc[0] is the charset used to encode the file and cc[1] is the HTML written into it.
		String[] cc = this.getContentString(mailbox, mailId);
		File f = this.cache(key, cc[1], cc[0]);
		return "file://" + f.getAbsolutePath();
	}

	/**
	 * 获取邮件内容,第一个str为编码,第二个为内容
	 */
	private String[] getContent(Message msg) throws Exception {
		// A plain or HTML message is taken whole; a multipart message is searched from its last
		// part backwards, since multipart/alternative puts the richest form last; anything else
		// goes through getMailContent directly.
		String contentType = msg.getContentType();
		String content = "";
		ContentType ct = new ContentType(contentType);
		String charset = ct.getParameter("charset");
		if (ct.match("text/html") || ct.match("text/plain")) {
			content = msg.getContent().toString();
		} else if (msg.isMimeType("multipart/*")) {
			// Default for multipart messages, replaced by the charset of the part found, which may
			// itself be null.
			charset = "utf-8";
			MimeMultipart multipart = (MimeMultipart) msg.getContent();
			int count = multipart.getCount();
			// 从最后一部分开始倒着查找内容
			for (int i = count - 1; i >= 0; i--) {
				BodyPart bodyPart = multipart.getBodyPart(i);
				String[] ret = getMailContent(bodyPart);
				if (ret != null) {
					content = ret[0];
					charset = ret[1];
					break;
				}
			}
		} else {
			String[] ret = getMailContent(msg);
			if (ret != null) {
				content = ret[0];
				charset = ret[1];
			}
		}
		// A text part without a charset parameter ends up declared as utf-8.
		if (charset == null) {
			charset = "utf-8";
		}
		// Declares the same charset the cache file is written in, so a viewer decodes the bytes
		// the way they were encoded.
		String meta = "<meta http-equiv=Content-Type content=\"text/html;charset="
				+ charset + "\">";
		return new String[] { charset, meta + content };
	}

	/**
	 * Returns {text, charset}, the reverse order of getContent's result, or null when nothing
	 * readable is found; it recurses into nested multiparts and attached messages.
	 */
	private String[] getMailContent(Part part) throws Exception {
		String contentType = part.getContentType();
		String charset = new ContentType(contentType).getParameter("charset");
		// A content type carrying name= marks an attachment, so such text parts are skipped as
		// body candidates.
		boolean conname = (contentType.indexOf("name=") != -1);
		if (part.isMimeType("text/plain") && !conname) {
			return new String[] { (String) part.getContent(), charset };
		} else if (part.isMimeType("text/html") && !conname) {
			return new String[] { (String) part.getContent(), charset };
		} else if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			int counts = multipart.getCount();
			// 从最后一部分开始倒着查找内容
			for (int i = counts - 1; i >= 0; i--) {
				BodyPart bodyPart = multipart.getBodyPart(i);
				String[] ret = getMailContent(bodyPart);
				if (ret != null) {
					return ret;
				}
			}
		} else if (part.isMimeType("message/rfc822")) {
			// An attached message's content is itself a Message, which is a Part, so it is
			// searched the same way.
			return getMailContent((Part) part.getContent());
		}
		return null;
	}

	public File cache(String key, String content, String charset)
			throws Exception {
		// Files land in the emails subfolder, kept apart from the Trash and Draft caches.
		File folder = cacheFolder("emails");
		File cacheFile = new File(folder, key);
		OutputStream out = null;
		try {
			out = new FileOutputStream(cacheFile);
			out.write(content.getBytes(charset));
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		return cacheFile;
	}

	public static boolean isEmail(String email) {
		String regex = "^[a-zA-Z0-9_+.-]+\\@([a-zA-Z0-9-]+\\.)+[a-zA-Z0-9]{2,}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	public boolean send(String to, final String title,
			final String content) throws Exception {
		// Stays false unless Transport.send returns; any failure is logged and reported as false
		// rather than thrown.
		boolean result = false;
		try {
			Properties props = new Properties();
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.host", this.accout.getSmtp());
			props.put("mail.smtp.port", this.accout.getSmtpPort());
			// The Authenticator supplies the account credentials when the SMTP server asks for
			// them, as mail.smtp.auth requires.
			Session session = Session.getInstance(props, new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(
							EmailApi.this.accout.getUser(),
							EmailApi.this.accout.getPasswd());
				}
			});
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(this.accout.getUser()));
			String[] tos = to.split(" ");
			for (String string : tos) {
				if (!"".equals(string)) {
					try {
						InternetAddress address = new InternetAddress(string);
						msg.addRecipient(javax.mail.Message.RecipientType.TO,
								address);
					} catch (Exception e) {
						throw e;
					}
				}
			}

			msg.setSubject(title);
			msg.setText(content, "text/html;charset=utf-8");
			msg.setDataHandler(new DataHandler(new ByteArrayDataSource(content,
					"text/html")));
			msg.setHeader("X-Mailer", "sendhtml");
			msg.addHeader("Content-Type", "text/html;charset=utf-8");
			msg.setSentDate(new Date());
			Transport.send(msg);
			result = true;
		} catch (Exception e) {
			Log.e(EmailApi.TAG, "发送邮件", e);
		}
		return result;
	}

	/**
	 * 批处理
	 * 
	 * @param id
	 *            : id放到数字里面
	 */
	public boolean bats(String mailbox, int[] id, Flags.Flag flag) {
		// Sets one flag on each given message number in a single connection; ids are IMAP message
		// numbers as stored under EMAIL_ID. Any exception is printed and gives false.
		Properties props = new Properties();
		props.setProperty("mail.store.protocol", "imap");
		props.setProperty("mail.imap.host", this.accout.getImap());
		Session session = Session.getDefaultInstance(props);
		Store store = null;
		try {
			store = session.getStore("imap");
			store.connect(this.accout.getImap(), this.accout.getImapPort(),
					this.accout.getUser(), this.accout.getPasswd());
			Folder folder = store.getFolder(mailbox);
			folder.open(Folder.READ_WRITE);
			Message[] messages = folder.getMessages(id);
			for (Message message : messages) {
				message.setFlag(flag, true);
			}
			FetchProfile fp = new FetchProfile();
			fp.add(FetchProfile.Item.FLAGS);
			fp.add("X-mailer");
			folder.fetch(messages, fp);
			// close(false) does not expunge, so a DELETED flag set here stays a mark and the
			// messages remain.
			folder.close(false);
			store.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				store.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 保存草稿
	 */
	public boolean saveDraft(String title, String to, String content) {
		// Builds the same map shape as emailInfo plus the body under EMAIL_SUBJECT; the sender is
		// the account user, and writeEmail assigns the id.
		Map<String, Object> email = new HashMap<String, Object>();
		email.put(EMAIL_TITLE, title);
		email.put(EMAIL_PERSONAL, this.accout.getUser());
		email.put(EMAIL_FROM, this.accout.getUser());
		email.put(EMAIL_FALGS, R.drawable.ic_act_email);
		email.put(EMAIL_DATE, dateFormat.format(new Date()));
		email.put(EMAIL_TO, to);
		email.put(EMAIL_SUBJECT, content);
		try {
			// True means only that writeEmail did not throw; its own return value is not
			// consulted.
			writeEmail(EFolder.Name.Draft.name(), email);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes every cached file whose id appears in id; ids with no file are ignored, and the
	 * result is true whenever no exception occurs.
	 */
	public boolean deleteCache(EFolder.Name name, int[] id) throws Exception {
		File folder = cacheFolder(name.name());
		File[] emails = folder.listFiles();
		for (File f : emails) {
			Map<String, Object> email = readEmail(f);
			for (int i = 0; i < id.length; i++) {
				if (email.get(EmailApi.EMAIL_ID).equals(id[i])) {
					f.delete();
				}
			}
		}
		return true;
	}

	/**
	 * For Trash and Draft the local file is removed for good; for server folders deleteEmail first
	 * keeps a copy in the local Trash.
	 */
	public boolean delete(String mailbox, int[] id) throws Exception {
		EFolder.Name name = EFolder.get(mailbox);
		boolean result = false;
		switch (name) {
		case Trash:
		case Draft:
			result = deleteCache(name, id);
			break;
		default:
			result = this.deleteEmail(mailbox, id);
			break;
		}
		return result;
	}

	/**
	 * 删除邮件
	 */
	private boolean deleteEmail(String mailbox, int[] id) {
		// For each message: mark DELETED, snapshot its header map and rendered HTML into the local
		// Trash, then expunge on close.
		Properties props = new Properties();
		props.setProperty("mail.store.protocol", "imap");
		props.setProperty("mail.imap.host", this.accout.getImap());
		Session session = Session.getDefaultInstance(props);
		Store store = null;
		try {
			store = session.getStore("imap");
			store.connect(accout.getImap(), accout.getImapPort(),
					accout.getUser(), accout.getPasswd());
			Folder folder = store.getFolder(mailbox);
			folder.open(Folder.READ_WRITE);
			Message[] messages = folder.getMessages(id);
			for (Message message : messages) {
				message.setFlag(Flags.Flag.DELETED, true);
				// 添加到缓存
				Map<String, Object> email = this.emailInfo(message);
				email.put(EmailApi.EMAIL_SUBJECT, this.getContent(message)[1]);
				// 添加到缓存
				try {
					// Each writeEmail names its file by the current millisecond; the pause keeps
					// two messages from getting the same file name, and so the same id, with one
					// overwriting the other.
					Thread.sleep(20);
				} catch (Exception e) {
				}
				this.writeEmail(EFolder.Name.Trash.name(), email);
			}
			FetchProfile fp = new FetchProfile();
			fp.add(FetchProfile.Item.FLAGS);
			fp.add("X-mailer");
			folder.fetch(messages, fp);
			// close(true) expunges the DELETED messages from the server, after which higher
			// message numbers in the folder shift down.
			folder.close(true);
			store.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				store.close();
			} catch (Exception ex) {
			}
		}
	}

	private boolean writeEmail(String folderName, Map<String, Object> email)
			throws Exception {
		File folder = cacheFolder(folderName);
		// The file name is the current time to the millisecond, and its String hashCode becomes
		// EMAIL_ID, written into the caller's map.
		String filename = new SimpleDateFormat("yyyyMMddHHmmssSSS")
				.format(new Date());
		email.put(EmailApi.EMAIL_ID, filename.hashCode());
		File file = new File(folder, filename);
		OutputStream out = new FileOutputStream(file);
		try {
			// Every map value must be Serializable; here they are Strings and Integers. The object
			// stream is closed first so its buffered bytes are flushed before the file stream
			// closes.
			ObjectOutputStream objout = new ObjectOutputStream(out);
			objout.writeObject(email);
			objout.close();
		} finally {
			out.close();
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> readEmail(File file) throws Exception {
		InputStream stream = new FileInputStream(file);
		try {
			ObjectInputStream inputStream = new ObjectInputStream(stream);
			return (Map<String, Object>) inputStream.readObject();
		} finally {
			stream.close();
		}
	}
}
