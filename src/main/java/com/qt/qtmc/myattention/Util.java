package com.qt.qtmc.myattention;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared helper; getDate() gives the "last refreshed" time of a list.
 */
public class Util {
	private static Util util;

	public static Util getInstance() {
		if (util == null) {
			util = new Util();
		}
		return util;
	}

	public String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
