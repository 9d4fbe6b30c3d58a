package com.qt.qtmc.myattention.datetime;

/**
 * Date-only picker dialog; the chosen date goes to the DateInterface as "yyyy-MM-dd".
 */
public class ChooseDateNotime extends ChooseDateTime {

	public ChooseDateNotime() {
		super("yyyy-MM-dd", false);
	}
}
