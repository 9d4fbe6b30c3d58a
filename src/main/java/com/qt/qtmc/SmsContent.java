/*
 * Watches the SMS provider. On each change it reads the body of the newest inbox message and puts
 * its first run of 4 to 6 digits into the given EditText. The Handler passed to the constructor
 * decides which thread onChange runs on.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 监听短信库：收到新短信时取最新一条收件箱短信里的验证码（4 到 6 位数字）填进输入框。
 */
public class SmsContent extends ContentObserver {
	private Activity activity;
	private EditText editText;

	public SmsContent(Activity activity, Handler handler, EditText editText) {
		super(handler);
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "body" }, null, null, "date desc");
		if (cursor == null) {
			return;
		}
		if (cursor.moveToFirst()) {
			// Example: "code 123456, valid 5 minutes" yields "123456". A 7-digit run such as
			// "1234567" yields "123456", because the match is greedy and starts at the first
			// digit.
			Matcher m = Pattern.compile("\\d{4,6}").matcher(cursor.getString(0));
			if (m.find()) {
				editText.setText(m.group());
			}
		}
		cursor.close();
	}
}
