/*
 * Shows a name as blue, clickable text; a click looks the name up in the local database and opens
 * a dialog with that person's details and contact actions. setText keeps the plain text in name,
 * and onClick later uses it as the lookup key. On a match, one listener holding the person's
 * record is attached to five action icons and turns each tap into a call, SMS, chat, email or task
 * intent; with no match, a fallback layout is shown instead.
 */
package com.qt.qtmc.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.chat.ChatActivity;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.emails.EmailSendActivity;
import com.qt.qtmc.myattention.SubmitSimpleTask;
import com.qt.qtmc.mydialog.CustomDialog;

import java.util.Map;

public class NameTextView extends TextView implements View.OnClickListener{
	private String name;
	public NameTextView(Context context) {
		super(context);
		// Both constructors route the view's clicks to its own onClick, so it behaves the same
		// whether built in code or inflated from XML.
		this.setClickable(true);
		this.setOnClickListener(this);
	}
	public NameTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setClickable(true);
		this.setOnClickListener(this);
	}
	@Override
	public void setText(CharSequence text, BufferType type) {
		// The text is saved before the markup is added, so the lookup in onClick matches the name
		// itself rather than the HTML string.
		name=text.toString();
		text= "<font color=\"blue\">"+text+"</font>";
		super.setText(Html.fromHtml(text+""), type);
	}
	@Override
	public void onClick(View v) {
		DBHelper dbHelper=new DBHelper(getContext());
    	Map<String, String> map=dbHelper.getPersonByName(name);
    	View view;
    	LayoutInflater factory=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	if(map!=null){
    		view=factory.inflate(R.layout.person_info, null);
    		view.setTag(map);
	    	view.findViewById(R.id.person_info_act).setTag(map);
	    	TextView nameText=(TextView)view.findViewById(R.id.person_info_name);
	    	nameText.setText(map.get("name"));
	    	// A sex value of "0" picks the nan drawable and any other value picks nv; equals is
	    	// called on the value directly, so the record must carry a sex entry.
	    	if(map.get("sex").equals("0")){
	    		nameText.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.nan), null, null,null);
	    	}else{
	    		nameText.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.nv), null, null,null);
	    	}
	    	// The department line shows 无 unless pid resolves to another record through
	    	// getPersonById, in which case that record's name is shown.
	    	String pname="无";
	    	Map<String , String> pmap=dbHelper.getPersonById(map.get("pid"));
	    	if(pmap!=null){
	    		pname=pmap.get("name");
	    	}
	    	TextView deptText=(TextView)view.findViewById(R.id.person_info_dept);
	    	deptText.setText("部门:"+pname);
	    	
	    	TextView phoneText=(TextView)view.findViewById(R.id.person_info_tel);
	    	phoneText.setText("电话:"+map.get("phone"));
	    	
	    	TextView positionText=(TextView)view.findViewById(R.id.person_info_position);
	    	positionText.setText("职位:"+map.get("position"));
	    	
	    	TextView mailText=(TextView)view.findViewById(R.id.person_info_email);
	    	mailText.setText("邮箱:"+map.get("mail"));
	    	
	    	// One listener serves all five icons and tells them apart by the same tag strings used
	    	// here to find them.
	    	ActionClick actionClick=new ActionClick(map);
	    	ImageView phoneImg=(ImageView)view.findViewWithTag("phone");
	    	phoneImg.setOnClickListener(actionClick);
	    	ImageView chatImg=(ImageView)view.findViewWithTag("message");
	    	chatImg.setOnClickListener(actionClick);
	    	ImageView mailImg=(ImageView)view.findViewWithTag("mail");
	    	mailImg.setOnClickListener(actionClick);
	    	ImageView meetingImg=(ImageView)view.findViewWithTag("chat");
	    	meetingImg.setOnClickListener(actionClick);
	    	ImageView taskImg=(ImageView)view.findViewWithTag("task");
	    	taskImg.setOnClickListener(actionClick);
    	}else{
    		view=factory.inflate(R.layout.person_no, null);
    	}
		CustomDialog dialog=new CustomDialog(getContext(), view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Keeps the displayed person's record so each action reads the phone, id, name or mail entry
	 * at tap time.
	 */
	class ActionClick implements OnClickListener{
		Map<String, String>map;
		public ActionClick(Map<String , String> map){
			this.map=map;
		}
		
		@Override
		public void onClick(View v) {
			String tag=(String)v.getTag();
			// phone places the call directly with ACTION_CALL, while message only opens an SMS
			// composer for the same number.
			if(tag.equals("phone")){
				Intent intent = new Intent(android.content.Intent.ACTION_CALL,Uri.parse("tel:"+map.get("phone")));
		        getContext().startActivity(intent);
			}else if(tag.equals("message")){
				Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + map.get("phone")));
	        	getContext().startActivity(mIntent); 
			}else if(tag.equals("chat")){
				// The chat, mail and task branches pass the person's id, name or address as extras
				// to the app's own screens; a tag matching none of the five does nothing.
				Intent intent=new Intent(getContext(),ChatActivity.class);
				Log.d("id:"+map.get("id"), "name"+map.get("name"));
				intent.putExtra("towho", map.get("id"));
				intent.putExtra("towhoname", map.get("name"));
				getContext().startActivity(intent);
			}else if(tag.equals("mail")){
				Intent intent=new Intent(getContext(),EmailSendActivity.class);
				Log.d("email", map.get("mail")+"@@@");
				intent.putExtra("EMAIL.TO", map.get("mail"));
				getContext().startActivity(intent);
			}else if(tag.equals("task")){
				Intent intent=new Intent(getContext(),SubmitSimpleTask.class);
				intent.putExtra("id", map.get("id"));
				intent.putExtra("name", map.get("name"));
				getContext().startActivity(intent);
			}
		}
		
	}
}
