/*
 * Builds an error dialog in the mydialog_dialog style from the mydialog_errordialog layout, with
 * the message in its text view; its button only dismisses it and returns nothing to the caller.
 */
package com.qt.qtmc.mydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.qt.qtmc.R;

/**
 * Shows an error message; its button closes it.
 */
public class ErrorDialog extends Dialog {

	public ErrorDialog(Context context, String msg) {
		super(context, R.style.mydialog_dialog);
		setContentView(R.layout.mydialog_errordialog);
		((TextView) findViewById(R.id.mydialog_errordialog_text)).setText(msg);
		findViewById(R.id.mydialog_errordialog_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
	}
}
