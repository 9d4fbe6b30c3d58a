/*
 * Binds each map in the list to one row with seven text views and a caozuo action label. The label
 * carries the row's map as its tag. It is hidden when the map's caozuo value is empty, so it shows
 * only on rows that have an action.
 */
package com.qt.qtmc.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.qt.qtmc.R;

import java.util.List;
import java.util.Map;

public class CrmKeHurwAdapter extends BaseAdapter {

	private Context context;
	List<Map<String, String>> list;
	/**
	 * Reassigned on every getView call; they hold only the views of the row being bound.
	 */
	TextView tv01, tv02, tv03, tv04, tv05, tv06, tv07, caozuo;
	Button edit, del;

	public CrmKeHurwAdapter(Context context, List<Map<String, String>> lists) {
		this.context = context;
		this.list = lists;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.crm_renwu_item, null);
		}
		Map<String, String> map = list.get(position);
		tv01 = (TextView) convertView.findViewById(R.id.renwu_name);
		tv02 = (TextView) convertView.findViewById(R.id.renwu_name_1);
		tv03 = (TextView) convertView.findViewById(R.id.renwu_name_2);
		tv04 = (TextView) convertView.findViewById(R.id.renwu_dongtai);
		tv05 = (TextView) convertView.findViewById(R.id.renwu_zhouqi);
		tv06 = (TextView) convertView.findViewById(R.id.renwu_kehu);
		tv07 = (TextView) convertView.findViewById(R.id.renwu_item_zhuangtai);
		caozuo = (TextView) convertView.findViewById(R.id.renwu_caozuo);

		tv01.setText(map.get("QT_TITLE"));
		tv02.setText(map.get("managename"));
		// Concatenating "" turns a missing username into the text "null" instead of a blank.
		tv03.setText(map.get("username") + "");
		tv04.setText(map.get("descript"));
		// Start and end are joined by one space, e.g. "9:00" and "10:00" give "9:00 10:00".
		tv05.setText(map.get("starttime") + " " + map.get("endtime"));
		tv06.setText(map.get("custom"));
		tv07.setText(map.get("state"));
		caozuo.setText(map.get("caozuo"));
		// The map rides on the label so whatever handles it can read the row from the view.
		caozuo.setTag(map);
		// Both branches set visibility because a recycled view may come from a row whose label was
		// hidden; every map must contain caozuo, or equals is called on null.
		if (map.get("caozuo").equals("")) {
			caozuo.setVisibility(View.GONE);
		} else {
			caozuo.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

}
