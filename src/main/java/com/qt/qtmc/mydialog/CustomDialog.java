package com.qt.qtmc.mydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qt.qtmc.R;

/**
 * Untitled dialog in the mydialog_dialog style, showing the given view or layout.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, View view) {
		super(context, R.style.mydialog_dialog);
		setContentView(view);
	}

	public CustomDialog(Context context, int layout) {
		super(context, R.style.mydialog_dialog);
		setContentView(layout);
	}

	/**
	 * @param fullWidth not 0: the dialog fills the screen width (long content such as "about")
	 */
	public CustomDialog(Context context, int layout, int fullWidth) {
		this(context, layout);
		if (fullWidth != 0) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
}
