/*
 * Builds a picker dialog from date_time_layout that holds a DatePicker and a 24-hour TimePicker,
 * both preset from a millisecond time. The confirm button formats the picked values with the
 * stored pattern, hands the text to the DateInterface and dismisses the dialog. Cancel only
 * dismisses it. The public constructor gives the date-and-time form, and the package-private one
 * lets a subclass choose its own pattern and hide the time picker.
 */
package com.qt.qtmc.myattention.datetime;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.qt.qtmc.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date and time picker dialog; the chosen value goes to the DateInterface as "yyyy-MM-dd HH:mm".
 */
public class ChooseDateTime {
	private String pattern;
	private boolean withTime;

	public ChooseDateTime() {
		this("yyyy-MM-dd HH:mm", true);
	}

	ChooseDateTime(String pattern, boolean withTime) {
		this.pattern = pattern;
		this.withTime = withTime;
	}

	/**
	 * Builds the dialog, set to the given time, sized to the screen; the caller shows it.
	 */
	public Dialog showDateTimePicker(Activity activity, long time, int screenWidth,
			int screenHeight, final DateInterface dateInterface) {
		final Dialog dialog = new Dialog(activity, R.style.mydialog_dialog);
		dialog.setContentView(R.layout.date_time_layout);
		// Width is nine tenths of the screen, so a screen 1080 pixels wide gives 972, and height
		// follows the content.
		dialog.getWindow().setLayout(screenWidth * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Calendar and DatePicker both count months from 0, so the month passes through unchanged.
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		if (!withTime) {
			timePicker.setVisibility(View.GONE);
		}
		dialog.findViewById(R.id.btn_datetime_sure).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The hidden time picker still supplies hour and minute here, and a date-only
				// pattern simply leaves them out of the text.
				c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				dateInterface.getDate(new SimpleDateFormat(pattern).format(c.getTime()));
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_datetime_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
