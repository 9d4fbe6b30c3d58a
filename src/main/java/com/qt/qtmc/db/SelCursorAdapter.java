package com.qt.qtmc.db;

import android.content.Context;
import android.database.Cursor;

/**
 * The person and unit picker's adapter: the same list_item rows (name, unit or person icon, hidden
 * list_item_id, mail) that MailSelCursorAdapter binds, so it is that adapter under the name the
 * pickers use.
 */
public class SelCursorAdapter extends MailSelCursorAdapter {

	public SelCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}
}
