/*
 * Binds each map in the list to one row of eight text fields, inflating crm_kehu_kehu_item only
 * when no recycled view is offered. The list is kept by reference, so the caller changes it and
 * then notifies the adapter.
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

public class CrmKeHukhAdapter extends BaseAdapter {

	private Context context;
	List<Map<String, String>> list;
	/**
	 * Reassigned on every getView call, so these hold only the views of the row being bound at
	 * that moment.
	 */
	TextView tv01, tv02, tv03, tv04, tv05, tv06, tv07, tv08;
	Button edit, del;

	public CrmKeHukhAdapter(Context context, List<Map<String, String>> lists) {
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
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled view already has this layout, so below only its texts are overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.crm_kehu_kehu_item, null);
		}
		Map<String, String> map = list.get(position);
		tv01 = (TextView) convertView.findViewById(R.id.kehu_item_mingcheng);
		tv02 = (TextView) convertView.findViewById(R.id.kehu_item_zhuangtai);
		tv03 = (TextView) convertView.findViewById(R.id.kehu_item_tel);
		tv04 = (TextView) convertView.findViewById(R.id.kehu_item_laiyuan);
		tv05 = (TextView) convertView.findViewById(R.id.kehu_item_jibie);
		tv06 = (TextView) convertView.findViewById(R.id.kehu_item_hangye);
		tv07 = (TextView) convertView.findViewById(R.id.kehu_item_time);
		tv08 = (TextView) convertView.findViewById(R.id.kehu_item_fuzeren);

		// A missing key yields null, which TextView shows as empty text.
		tv01.setText(map.get("QT_CUSTOM"));
		tv02.setText(map.get("QT_OF"));
		tv03.setText(map.get("QT_TEL"));
		tv04.setText(map.get("QT_SOURCE"));
		tv05.setText(map.get("QT_GRADE"));
		tv06.setText(map.get("OT_COMPAY_TRADE"));
		tv07.setText(map.get("QT_DATA"));
		tv08.setText(map.get("QT_USER"));

		return convertView;
	}
}
