package com.qt.qtmc.myattention.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default start and end of a task: now and 24 hours later, in the pickers' "yyyy-MM-dd HH:mm".
 */
public class GetDays {

	public String getToday() {
		return format(System.currentTimeMillis());
	}

	public String getTomorrow() {
		return format(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
	}

	private String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}
}
