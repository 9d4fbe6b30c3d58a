package com.qt.qtmc.myattention.datetime;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Shows a date and time picker starting now; the choice ("yyyy-MM-dd HH:mm", as GetDays gives)
 * goes to the DateInterface.
 */
public class ChooseDate {

	public void showDateTimePicker(Activity activity, DateInterface dateInterface) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		new ChooseDateTime().showDateTimePicker(activity, System.currentTimeMillis(),
				dm.widthPixels, dm.heightPixels, dateInterface).show();
	}
}
