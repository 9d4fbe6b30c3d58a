package com.qt.qtmc.myattention.datetime;

/**
 * Receives the date a picker dialog chose, as text.
 */
public interface DateInterface {
	public void getDate(String date);
}
