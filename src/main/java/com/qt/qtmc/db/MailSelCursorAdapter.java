/*
 * Shows directory rows from a Cursor in list_item rows, displaying name, id and mail. A person
 * icon is used when isdept is "0" and a unit icon for every other value, including custom groups.
 * The Cursor must supply name, id, mail and isdept columns. newView only inflates an empty row,
 * and bindView fills it each time a row is shown or reused.
 */
package com.qt.qtmc.db;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qt.qtmc.R;

public class MailSelCursorAdapter extends CursorAdapter {
	private Context context;

	public MailSelCursorAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		TextView name = (TextView) convertView.findViewById(R.id.list_item_name);
		ImageView img = (ImageView) convertView.findViewById(R.id.list_item_img);
		TextView id = (TextView) convertView.findViewById(R.id.list_item_id);
		TextView mail=(TextView) convertView.findViewById(R.id.list_item_mail);

		name.setText(cursor.getString(cursor.getColumnIndex("name")));
		id.setText(cursor.getString(cursor.getColumnIndex("id")));
		mail.setText(cursor.getString(cursor.getColumnIndex("mail")));

		mail.setVisibility(View.VISIBLE);
		// isdept must be non-null, or equals throws while binding.
		if (cursor.getString(cursor.getColumnIndex("isdept")).equals("0")) {
			img.setImageResource(R.drawable.person);
		} else {
			img.setImageResource(R.drawable.unit);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return mInflater.inflate(R.layout.list_item, null);
	}

}
