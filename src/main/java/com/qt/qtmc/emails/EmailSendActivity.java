/*
 * Composes a new message, a reply or a forward, starting from intent extras for the action, the
 * original id and folder, the recipients, the subject and the HTML body. Recipients become
 * removable chip views in reviceGroup. Chips are added from the typed field, from the starting
 * recipients and from the contact picker, and the field itself may still hold one more address.
 * With an original id, hasEmailToWork moves the editor to the top and getWork loads the original
 * into the web view. sendWork then appends that original's source unless the user hid it. Sending
 * and draft saving both join the field and the chips into one space-separated list.
 */
package com.qt.qtmc.emails;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.ManyMailSelActivity;
import com.qt.qtmc.emails.bean.EmailApi;

import java.io.File;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 新邮件编辑的Activity
 * 
 */
public class EmailSendActivity extends EmailUserGetActivity implements
		View.OnClickListener {

	/**
	 * Id of the view that opened this screen, R.id.send by default. Only R.id.reply shows the
	 * button that hides the quoted original.
	 */
	protected int vAction;

	/**
	 * Original message id; 0 means a new message with nothing to load or quote.
	 */
	protected int vId;

	protected String vBox;

	protected String vTo;

	protected String vTitle;

	protected String vContent;

	@ViewInject(id = R.id.body)
	LinearLayout body;

	@ViewInject(id = R.id.revicer)
	EditText revicer;

	@ViewInject(id = R.id.title)
	EditText title;

	@ViewInject(id = R.id.content)
	EditText content;

	@ViewInject(id = R.id.content2)
	WebView webView;

	@ViewInject(id = R.id.getemail)
	View getemail;

	@ViewInject(id = R.id.send)
	View send;

	@ViewInject(id = R.id.send_draft)
	View sendDraft;

	@ViewInject(id = R.id.load)
	View load;

	@ViewInject(id = R.id.revicer_group)
	LinearLayout reviceGroup;

	public static final String ACTION = "EMAIL.ACTION";

	public static final String EMAIL_BOXNAME = "EMAIL.BOXNAME";

	public static final String EMAIL_ID = "EMAIL.ID";

	public static final String EMAIL_TO = "EMAIL.TO";

	public static final String EMAIL_CONTENT = "EMAIL.CONTENT";

	public static final String EMAIL_SUBJECT = "EMAIL.SUBJECT";

	/**
	 * HTML of the original, filled by getWork and appended by sendWork.
	 */
	protected String source = "";

	public static final int REQUEST_SELMAIL = 8001;

	public CallBack<String, Boolean> sendWork = new CallBack<String, Boolean>() {

		@Override
		public Boolean doWork(String... params) throws Exception {
			// params are recipients, title and HTML body in that order, as passed from onClick.
			String content = params[2];
			// Quotes only when there is an original and its web view is still shown. Pressing load
			// hides the view and so drops the quote.
			if (vId != 0 && webView.getVisibility() == View.VISIBLE) {
				content += "<br/><hr/>邮件原文:<br/>" + source;
			}
			return emailApi.send(params[0], params[1], content);
		}

		@Override
		public void doWorkResult(Boolean result) {
			if (result) {
				Toast.makeText(self(), "邮件发送成功!", Toast.LENGTH_LONG).show();
				self().finish();
			} else {
				Toast.makeText(self(), "邮件发送失败！,请检查收件人地址！", Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	public TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The listener is detached while it edits the field itself; otherwise setText would
			// call afterTextChanged again.
			revicer.removeTextChangedListener(this);
			String email = s.toString();
			if (email.endsWith(",") || email.endsWith(";")
					|| email.endsWith(" ")) {
				// 去掉空格;
				email = email.replaceAll("[\\s,;]+", "");
				if (EmailApi.isEmail(email)) {
					add2Group(email);
					revicer.setText("");
				} else {
					revicer.setText(email);
					revicer.setSelection(email.length());
				}
			}
			revicer.addTextChangedListener(this);
		}
	};

	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tapping a chip removes that recipient.
			reviceGroup.removeView(v);
		}

	};

	public CallBack<String, String[]> getWork = new CallBack<String, String[]>() {

		@Override
		public String[] doWork(String... params) throws Exception {
			return emailApi.getContentString(vBox, vId);
		}

		@Override
		public void doWorkResult(String[] result) {
			if (result != null) {
				// result[1] is kept as the quote source; result[0] is passed to the cache call as
				// given.
				source = result[1];
				try {
					File f = emailApi.cache("INBOX",
							source.toString(), result[0]);
					webView.loadUrl("file://" + f.getAbsolutePath());
				} catch (Exception e) {
				}
				load.setOnClickListener(EmailSendActivity.this);
				if (vAction == R.id.reply) {
					load.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aty_emailboxs_send);
		vAction = getIntent().getIntExtra(ACTION, R.id.send);
		vId = getIntent().getIntExtra(EMAIL_ID, 0);
		vBox = extraString(EMAIL_BOXNAME);
		vTo = extraString(EMAIL_TO);
		vTitle = extraString(EMAIL_SUBJECT);
		vContent = extraString(EMAIL_CONTENT);
		send.setOnClickListener(this);
		sendDraft.setOnClickListener(this);
		getemail.setOnClickListener(this);
		revicer.setText(vTo);
		// Starting recipients are split on whitespace, commas and semicolons, and valid pieces
		// become chips. The field is cleared on every pass, so it ends empty and invalid pieces
		// are dropped.
		String[] ss = vTo.split("[\\s,;]+");
		for (String em : ss) {
			if (EmailApi.isEmail(em)) {
				add2Group(em);
			}
			revicer.setText("");
		}
		title.setText(vTitle);
		content.setText(Html.fromHtml(vContent));
		// Added last so the setText calls above don't trigger the chip logic.
		revicer.addTextChangedListener(textWatcher);
	}

	@Override
	protected void hasEmailToWork() {
		// Only with an original: the editor moves to the top of body at 100dp height before the
		// original is fetched.
		if (vId != 0) {
			ViewGroup layout = (ViewGroup) content.getParent();
			layout.removeView(content);
			content.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, dip2px(100.0F)));
			body.addView(content, 0);
			this.startWork(true, getWork);
		}
	}

	public int dip2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 100dp at density
		// 2.625 gives 262.5 + 0.5 = 263px.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Missing extras become empty strings, so the later split, setText and Html.fromHtml calls
	 * never get null.
	 */
	protected String extraString(String name) {
		String value = getIntent().getStringExtra(name);
		if (value == null) {
			value = "";
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			StringBuffer sendEamils = new StringBuffer();
			String email = revicer.getText().toString();
			if (!"".equals(email) && !EmailApi.isEmail(email)) {
				Toast.makeText(this, "邮箱" + email + "错误", Toast.LENGTH_LONG).show();
				break;
			}
			sendEamils.append(email);
			int count = reviceGroup.getChildCount();

			for (int i = 0; i < count; i++) {
				String mail = ((TextView) reviceGroup.getChildAt(i)).getText()
						.toString();
				sendEamils.append(" ").append(mail);
			}
			revicer.setText(email);
			String title = this.title.getText().toString();

			if ("".equals(title.trim())) {
				Toast.makeText(this, "标题未填写", Toast.LENGTH_LONG).show();
				break;
			}
			// The body is converted to HTML before the blank check.
			String content = Html.toHtml(this.content.getText());
			if ("".equals(content.trim())) {
				Toast.makeText(this, "内容未填写", Toast.LENGTH_LONG).show();
				break;
			}
			this.setDialogMessage("正在发送", "正在发送邮件");
			this.startWork(false, sendWork, sendEamils.toString(), title,
					content);
			break;
		case R.id.getemail:
			// 调用邮件联系人选取器；
			Intent intent = new Intent(this, ManyMailSelActivity.class);
			this.startActivityForResult(intent, REQUEST_SELMAIL);
			break;
		case R.id.load:
			// Hiding the web view also stops sendWork from quoting the original.
			webView.setVisibility(View.GONE);
			load.setVisibility(View.GONE);
			break;
		case R.id.send_draft:
			sendEamils = new StringBuffer();
			email = revicer.getText().toString();
			if (!"".equals(email) && !EmailApi.isEmail(email)) {
				Toast.makeText(this, "邮箱" + email + "错误", Toast.LENGTH_LONG).show();
				break;
			}
			sendEamils.append(email);
			count = reviceGroup.getChildCount();

			for (int i = 0; i < count; i++) {
				String mail = ((TextView) reviceGroup.getChildAt(i)).getText()
						.toString();
				sendEamils.append(" ").append(mail);
			}
			title = this.title.getText().toString();
			content = Html.toHtml(this.content.getText());
			// Drafts skip the title and body checks and are saved by a direct call, not through
			// startWork. The argument order here is title, recipients, content.
			emailApi.saveDraft(title, sendEamils.toString(), content);
			Toast.makeText(self(), "邮件保存成功!", Toast.LENGTH_LONG).show();
			self().finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELMAIL:
			switch (resultCode) {
			case RESULT_OK:// 选取邮箱成功
				// The picker returns addresses in a mails extra. It is split on single spaces,
				// commas or semicolons, and only valid pieces become chips. Any other result code
				// adds nothing.
				String mail = data.getStringExtra("mails");
				if (mail != null) {
					String[] mails = mail.split("[ ,;]");
					for (String string : mails) {
						if (EmailApi.isEmail(string)) {
							add2Group(string);
						}
					}
				}
				break;
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	protected boolean add2Group(String email) {
		TextView textView = (TextView) LayoutInflater.from(self()).inflate(
				R.layout.aty_send_revice_item, null);
		// Each chip is full width and 30dp high; the method always returns true.
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, EmailListActivity.dip2px(self(),30.0F)));
		textView.setText(email);
		reviceGroup.addView(textView);
		textView.setOnClickListener(clickListener);
		return true;
	}

}
