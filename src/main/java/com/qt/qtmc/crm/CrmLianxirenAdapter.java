/*
 * Binds each contact map to a row showing name, phone, job and customer, with a checkbox set from
 * ischecked. Tapping the name opens a dialog of the contact's details. The dialog's phone, message
 * and mail icons share one ActionClick, which starts a call, an SMS or the app's mail screen.
 * Tapping the row layout opens DetailCrmContact with the contact's QT_ID.
 */
package com.qt.qtmc.crm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.crm.detail.DetailCrmContact;
import com.qt.qtmc.emails.EmailSendActivity;
import com.qt.qtmc.mydialog.CustomDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrmLianxirenAdapter extends BaseAdapter {

	private Context context;
	List<Map<String, String>> list;
	/**
	 * Reassigned on every getView call, so these refer only to the row currently being bound.
	 */
	TextView tv01, tv02, tv03, tv04;
	LinearLayout ly;
	CheckBox ck;

	public CrmLianxirenAdapter(Context context, List<Map<String, String>> lists) {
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
					R.layout.crm_group_item, null);
		}
		final Map<String, String> map = list.get(position);
		tv01 = (TextView) convertView.findViewById(R.id.crm_group_item_name);
		tv02 = (TextView) convertView.findViewById(R.id.crm_group_item_tel);
		tv03 = (TextView) convertView.findViewById(R.id.crm_group_item_zhiwei);
		tv04 = (TextView) convertView.findViewById(R.id.crm_group_item_kh);
		ly = (LinearLayout) convertView.findViewById(R.id.crm_ly);
		ck = (CheckBox) convertView.findViewById(R.id.crm_group_item_ck);

		// Html.fromHtml renders the name in blue.
		tv01.setText(Html.fromHtml("<font color=\"blue\">"+(String) map.get("QT_CUSTOM")+"</font>"));
		tv02.setText(map.get("QT_TEL"));
		tv03.setText(map.get("QT_JOB"));
		tv04.setText(map.get("QT_CUSTOM_NAME"));
		
		// Any ischecked value other than "0" checks the box; the key must be present, and the
		// checkbox state is not written back to the map here.
		if(map.get("ischecked").toString().equals("0")){
			ck.setChecked(false);
		}else{
			ck.setChecked(true);
		}

		// The map rides on the view's tag, so the listener reads the current row at click time
		// even after the view is recycled and tagged again.
		tv01.setTag(map);
		tv01.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> map = (HashMap<String, String>) v.getTag();
	
				View view;
				if (map != null) {
					view = LayoutInflater.from(context).inflate(
							R.layout.person_info, null);
					view.setTag(map);
					view.findViewById(R.id.person_info_act).setTag(map);
					TextView nameText = (TextView) view
							.findViewById(R.id.person_info_name);
					nameText.setText(map.get("QT_CUSTOM"));
					TextView deptText = (TextView) view
							.findViewById(R.id.person_info_dept);
					deptText.setVisibility(View.GONE);
					TextView phoneText = (TextView) view
							.findViewById(R.id.person_info_tel);
					phoneText.setText("电话:" + map.get("QT_TEL"));
					TextView positionText = (TextView) view
							.findViewById(R.id.person_info_position);
					positionText.setText("职位:" + map.get("QT_JOB"));
					TextView mailText = (TextView) view
							.findViewById(R.id.person_info_email);
					mailText.setText("邮箱:" + map.get("QT_STP"));
					// One ActionClick serves the phone, message and mail icons, which it tells
					// apart by the same tag strings findViewWithTag uses to find them; the chat
					// and task icons are hidden for contacts.
					ActionClick actionClick = new ActionClick(map);
					((ImageView) view.findViewWithTag("phone"))
							.setOnClickListener(actionClick);
					((ImageView) view.findViewWithTag("message"))
							.setOnClickListener(actionClick);
					((ImageView) view.findViewWithTag("mail"))
							.setOnClickListener(actionClick);
					
					((ImageView) view.findViewWithTag("chat"))
					.setVisibility(View.GONE);
					
					((ImageView) view.findViewWithTag("task"))
					.setVisibility(View.GONE);
				} else {
					view = LayoutInflater.from(context).inflate(
							R.layout.person_no, null);
				}
				CustomDialog dialog = new CustomDialog(context, view);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
		// This listener uses the final map captured in this getView call rather than a view tag.
		ly.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DetailCrmContact.class);
				intent.putExtra("id", map.get("QT_ID"));
				context.startActivity(intent);
			}
		});

		return convertView;
	}
	
	/**
	 * Dispatches on the clicked view's String tag: phone dials QT_TEL, message opens an SMS to
	 * QT_TEL, mail passes QT_STP as EMAIL.TO to EmailSendActivity, and any other tag does nothing.
	 */
	class ActionClick implements View.OnClickListener {
		Map<String, String> map;

		public ActionClick(Map<String, String> map) {
			this.map = map;
		}

		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag.equals("phone")) {
				// ACTION_CALL places the call directly, without a dialer step, and needs the
				// CALL_PHONE permission.
				Intent intent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:" + map.get("QT_TEL")));
				context.startActivity(intent);
			} else if (tag.equals("message")) {
				Intent intent = new Intent("android.intent.action.SENDTO",
						Uri.parse("smsto:" + map.get("QT_TEL")));
				context.startActivity(intent);
			} else if (tag.equals("mail")) {
				Intent intent = new Intent(context, EmailSendActivity.class);
				Log.d("email", map.get("QT_STP") + "@@@");
				intent.putExtra("EMAIL.TO", map.get("QT_STP"));
				context.startActivity(intent);
			} 
		}
	}
}
