/*
 * Adapts a list of one-entry title maps to rows of the given layout. Each row's text is set from
 * the map's "title", and the row view is tagged with its map so that click handlers can read the
 * map back.
 */
package com.qt.qtmc.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qt.qtmc.R;

import java.util.List;
import java.util.Map;

public class MoreAppAdapter extends BaseAdapter{
	Context context;
	
	List<Map<String, String>> contents;//显示的数据内容
	
	int layout;
	
	public MoreAppAdapter(Context context,List<Map<String, String>> contents,int in) {
		super();
		this.context = context;
		this.contents = contents;
		this.layout = in;
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the map; callers get the row data from the view tag instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {   
			convertView = LayoutInflater.from(context).inflate(layout, null);
		}
		TextView titleText = (TextView)convertView.findViewById(R.id.more_app_user_name);
		
		titleText.setText(contents.get(position).get("title"));
		
		// Only the last row gets the closing background; with three rows, positions 0 and 1 get
		// the normal one and position 2 the last. A recycled view has both its background and its
		// tag reset here.
		if (position +1 < contents.size()) {
			convertView.setBackgroundResource(R.drawable.preference_item);
		}else {
			convertView.setBackgroundResource(R.drawable.preference_last_item);
		}
		
		convertView.setTag(contents.get(position));
		return convertView;
	}
	
}
