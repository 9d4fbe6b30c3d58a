/*
 * Displays one stored message whose folder, id, subject, sender and recipients come from intent
 * extras, and offers reply, forward and convert-to-task actions. The action bar is made visible
 * only for the INBOX folder. When hasEmailToWork runs, the header is filled in. The activity
 * itself then serves as the work callback and loads the cached body URL into the web view. Reply
 * and forward open EmailSendActivity with the clicked button id as the action. Convert-to-task
 * fetches the body, strips its HTML tags and passes the text to SubmitTask.
 */
package com.qt.qtmc.emails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.emails.bean.EFolder;
import com.qt.qtmc.myattention.SubmitTask;

import net.tsz.afinal.annotation.view.ViewInject;

public class EmailShowActivity extends EmailUserGetActivity implements
		EmailUserGetActivity.CallBack<Object, Object>, View.OnClickListener {

	protected String mailbox;

	protected String mailDate;

	protected String mailTitle;

	protected String mailPersion;

	protected String emailFrom;

	protected String mailTo;

	int mailId;

	@ViewInject(id = R.id.title)
	TextView vTitle;

	@ViewInject(id = R.id.fromuser)
	TextView vFrom;

	@ViewInject(id = R.id.r1)
	TextView toTitle;

	@ViewInject(id = R.id.r2)
	TextView toUser;

	@ViewInject(id = R.id.senddate)
	TextView vDate;

	@ViewInject(id = R.id.content)
	WebView vContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aty_emailbox_showcontent);
		mailbox = this.getIntent().getStringExtra("folderName");
		// Defaults to -1 when absent. EmailSendActivity treats any nonzero id as an original to
		// load.
		mailId = getIntent().getIntExtra("emailId", -1);
		mailTitle = getIntent().getStringExtra("mailName");
		mailPersion = getIntent().getStringExtra("emailPersonal");
		emailFrom = getIntent().getStringExtra("emailFrom");
		mailDate = getIntent().getStringExtra("emailData");
		mailTo = getIntent().getStringExtra("emailTo");
		EFolder.Name name = EFolder.get(mailbox);
		switch (name) {
		case INBOX:
			findViewById(R.id.operbar).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void hasEmailToWork() {
		int[] ids = { R.id.change_task, R.id.transpond, R.id.reply };
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setOnClickListener(this);
		}
		vTitle.setText(mailTitle);
		vFrom.setText("发件人：" + mailPersion);
		vDate.setText("发送时间：" + mailDate);
		if (mailTo == null) {
			mailTo = "";
		}
		// A semicolon list with more than one entry, e.g. "a;b", goes unlabelled into toUser. A
		// single address goes after the recipient label in toTitle.
		if (mailTo.split(";").length > 1) {
			toUser.setVisibility(View.VISIBLE);
			toUser.setText(mailTo);
		} else {
			toTitle.setText("收件人：" + mailTo);
		}
		this.setDialogMessage("稍等", "正在获取邮件[" + mailTitle + "]内容!");
		this.startWork(false, this);
	}

	@Override
	public Object doWork(Object... params) throws Exception {
		return emailApi.getCacheContent(mailbox, mailId);
	}

	@Override
	public void doWorkResult(Object result) {
		if (result != null) {
			// The result's string form is loaded directly as a URL.
			vContent.loadUrl(result.toString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply:
		case R.id.transpond:
			int operid = v.getId();
			Intent intent = new Intent(self(), EmailSendActivity.class);
			intent.putExtra(EmailSendActivity.ACTION, operid);
			intent.putExtra(EmailSendActivity.EMAIL_ID, mailId);
			intent.putExtra(EmailSendActivity.EMAIL_BOXNAME, mailbox);
			if (operid == R.id.transpond) {
				intent.putExtra(EmailSendActivity.EMAIL_SUBJECT, "转发："
						+ mailTitle);
			} else {
				// Reply also sets the recipient to the original sender; forward leaves it empty.
				intent.putExtra(EmailSendActivity.EMAIL_SUBJECT, "回复："
						+ mailTitle);
				intent.putExtra(EmailSendActivity.EMAIL_TO, emailFrom);
			}
			self().startActivity(intent);
			break;
		case R.id.change_task:
			// 将邮件内容转为任务；
			EmailUserGetActivity.CallBack<String, String[]> getContent = new EmailUserGetActivity.CallBack<String, String[]>() {

				@Override
				public String[] doWork(String... params) throws Exception {
					return emailApi.getContentString(mailbox, mailId);
				}

				@Override
				public void doWorkResult(String[] result) {
					String content = "";
					// With no result the task screen still opens, with empty content.
					if (result != null) {
						content = EmailListActivity.delHTMLTag(result[1]);
					}
					Intent intent = new Intent(self(), SubmitTask.class);
					intent.putExtra(SubmitTask.GET_CONTENT, content);
					self().startActivity(intent);
				}
			};
			self().setDialogMessage("提示", "获取邮件内容！");
			self().startWork(false, getContent);
			break;
		}
	}
}
