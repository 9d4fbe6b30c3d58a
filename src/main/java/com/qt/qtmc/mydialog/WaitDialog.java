package com.qt.qtmc.mydialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.qt.qtmc.R;

/**
 * Progress dialog with a message, shown while a request runs.
 */
public class WaitDialog extends Dialog {
	private TextView text;

	public WaitDialog(Context context) {
		super(context, R.style.mydialog_dialog);
		setContentView(R.layout.mydialog_waitdialog);
		text = (TextView) findViewById(R.id.mydialog_waitdialog_text);
	}

	public WaitDialog(Context context, String msg) {
		this(context);
		SetWaitext(msg);
	}

	/**
	 * Sets the message it shows.
	 */
	public void SetWaitext(String msg) {
		text.setText(msg);
	}
}
