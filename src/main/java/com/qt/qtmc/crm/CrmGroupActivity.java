/*
 * Shows CRM contacts filtered by a chosen group and lets the user tick contacts. Ticked contacts
 * go to an email screen or the SMS app, and CrmGroupAdd can be opened to create or edit a group.
 * On creation a worker thread fetches the group list, and its result on myHandler starts a second
 * worker that fetches all contacts; only when contacts arrive is the first group selected and the
 * wait dialog closed. Tick state lives as an "ischecked" value ("1" or "0") inside the contact
 * maps themselves, which contacts and contactsInGroup share. A RESULT_OK return from the group
 * editor reruns the whole load.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.emails.EmailSendActivity;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmGroupActivity extends Activity {

	private ListView contactList;
	/**
	 * Contacts of the selected group; after a selection it holds the same map objects as contacts
	 * (or the contacts list itself for the all-contacts entry), so tick changes show up in both.
	 */
	private List<Map<String, String>> contactsInGroup;
	/**
	 * Groups from the server with a synthetic all-contacts entry at index 0 whose QT_CAUSE_MEM_ID
	 * is "-1".
	 */
	private List<Map<String, String>> groups;
	private List<Map<String, String>> contacts;
	private List<Map<String, String>> selContacts;
	private imApp app;
	private Dialog alertDialog;
	private Map<String, String> selGroup;
	private WaitDialog wait;
	private TextView empty;
	/**
	 * Group display names, index-aligned with groups so a chooser position maps straight to
	 * setSelectedGroup.
	 */
	private String[] names;
	private TextView selName;
	/**
	 * Its label doubles as the select-all toggle state read by selectall.
	 */
	private Button all;
	CrmGroupAdapter crmadapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_group);
		app=(imApp) getApplication();
		selName=(TextView)findViewById(R.id.crm_group_sel_name);
		empty=(TextView)findViewById(R.id.empty);
		contactList=(ListView)findViewById(R.id.crm_group_contact_list);
		contactList.setEmptyView(empty);
		wait=new WaitDialog(this,"正在请求分组列表");
		all=(Button)findViewById(R.id.crm_group_all);
		selGroup=new HashMap<String, String>();
		contacts=new ArrayList<Map<String,String>>();
		contactsInGroup=new ArrayList<Map<String,String>>();
		crmadapter= new CrmGroupAdapter(this, contactsInGroup);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Flips both the row checkbox and the backing map's "ischecked" by list position,
				// keeping the flag that sendMail and sendMessage read in step with the box.
				CheckBox ck=(CheckBox)view.findViewById(R.id.crm_group_item_ck);
				if(ck.isChecked()){
					contactsInGroup.get(position).put("ischecked", "0");
					ck.setChecked(false);
				}else{
					contactsInGroup.get(position).put("ischecked", "1");
					ck.setChecked(true);
				}
			}
		});
		// Starts the group-list then contact-list chain; the wait dialog is closed by handler case
		// 2 or 0.
		new MyThread().start();
		wait.show();
	}
	/**
	 * Joins QT_STP of every ticked contact with a trailing comma each, e.g. "a,b,", and passes it
	 * as EMAIL.TO; an empty group or no ticks shows an error dialog instead.
	 */
	public void sendMail(View view){
		Log.d("mail", "mail");
		if(contactsInGroup!=null&&contactsInGroup.size()>0){
			String phones="";
			for(int i=0;i<contactsInGroup.size();i++){
				Map<String,String> map=contactsInGroup.get(i);
				if(map.get("ischecked").equals("1")){
					phones+=map.get("QT_STP")+",";
				}
			}
			if(phones.equals("")){
				ErrorDialog ed=new ErrorDialog(this, "请选择联系人");
				ed.show();	
			}else{
				Intent intent = new Intent(this,EmailSendActivity.class);
				intent.putExtra("EMAIL.TO", phones);
				startActivity(intent);
			}
		}else{
			ErrorDialog ed=new ErrorDialog(this, "请选择联系人");
			ed.show();
		}
	}
	/**
	 * Joins QT_TEL of ticked contacts with semicolons and drops the last one, so "a;b;" becomes
	 * "a;b" and the SMS app receives smsto:a;b; no ticks or no contacts shows an error dialog.
	 */
	public void sendMessage(View view){
		Log.d("add", "add");
		if(contactsInGroup!=null&&contactsInGroup.size()>0){
			String phones="";
			for(int i=0;i<contactsInGroup.size();i++){
				Map<String,String> map=contactsInGroup.get(i);
				if(map.get("ischecked").equals("1")){
					phones+=map.get("QT_TEL")+";";
				}
			}
			if(phones.equals("")){
				ErrorDialog ed=new ErrorDialog(this, "请选择联系人");
				ed.show();	
			}else{
				if(phones.endsWith(";")){
					phones=phones.substring(0, phones.length()-1);
				}
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phones));
				Log.d("phones", phones);
				startActivity(intent);
			}
		}else{
			ErrorDialog ed=new ErrorDialog(this, "请选择联系人");
			ed.show();
		}
	}
	/**
	 * Created on the main thread, so the cases below run on the UI thread even though the worker
	 * threads send the messages.
	 */
	Handler myHandler=new Handler(){
		@SuppressWarnings("unchecked")
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			// Group list received: prepend the all-contacts entry, build the single-choice chooser
			// with it preselected, then fetch contacts.
			case 1:
				JSONArray array=(JSONArray)msg.obj;
				groups=CrmActivity.json2list(array);
				Map<String,String> map=new HashMap<String, String>();
				map.put("QT_VIEW", "所有联系人");
				map.put("QT_CAUSE_MEM_ID", "-1");
				groups.add(0,map);
				names=new String[groups.size()];
				for(int i=0;i<groups.size();i++){
					names[i]=groups.get(i).get("QT_VIEW");
				}
				alertDialog = new AlertDialog.Builder(CrmGroupActivity.this)
				.setSingleChoiceItems(names,0, new DialogInterface.OnClickListener() { 
			            
			            @Override 
			            public void onClick(DialogInterface dialog, 
			                    int which) { 
			                // Closes the chooser before switching the list to the picked group's
			                // contacts.
			                dialog.cancel(); 
			                setSelectedGroup(which);
			            } 
			        }).setTitle("选择分组").create();
				wait.SetWaitext("正在请求联系人信息");
				new MyThread2().start();
				break;
			// Contacts received: index 0 is the all-contacts entry, so every contact is shown
			// unticked, and only now is the wait dialog closed.
			case 2:
				JSONArray arrayContact=(JSONArray)msg.obj;
				contacts=CrmActivity.json2list(arrayContact);
				setSelectedGroup(0);
				if (wait != null && wait.isShowing()) {
					wait.cancel();
				}
				break;
			// Groups request returned a non-success flag: only the all-contacts entry is kept and
			// no chooser is built here, but the contact fetch still runs.
			case 3:
				groups = new ArrayList<Map<String,String>>();
				Map<String,String> map3=new HashMap<String, String>();
				map3.put("QT_VIEW", "所有联系人");
				map3.put("QT_CAUSE_MEM_ID", "-1");
				groups.add(0,map3);
				names=new String[groups.size()];
				for(int i=0;i<groups.size();i++){
					names[i]=groups.get(i).get("QT_VIEW");
				}
				wait.SetWaitext("正在请求联系人信息");
				new MyThread2().start();
				break;
			// Network, parse or contact-list failure; closes the wait dialog and shows the
			// message.
			case 0:
				if (wait != null && wait.isShowing()) {
					wait.cancel();
				}
				ErrorDialog errorDialog = new ErrorDialog(CrmGroupActivity.this,
						(String) msg.obj);
				errorDialog.show();
				break;
			}
		}
		
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK, which CrmGroupAdd sets after a successful save; the full group and
		// contact load then runs again.
		if(resultCode==-1){
			Log.d("刷新", "返回值");
			wait.SetWaitext("正在刷新分组列表");
			new MyThread().start();
			wait.show();
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Passes every contact as parallel name and id arrays; no groupID extra is set, so CrmGroupAdd
	 * posts to its add action.
	 */
	public void addGroup(View view){
		Log.d("add", "add");
		Intent intent=new Intent(this,CrmGroupAdd.class);
		intent.putExtra("title", "添加分组");
		String[] names=new String[contacts.size()];
		String[] ids=new String[contacts.size()];
		for(int i=0;i<contacts.size();i++){
			Map<String, String> map=contacts.get(i);
			names[i]=map.get("QT_CUSTOM");
			ids[i]=map.get("QT_ID");
		}
		intent.putExtra("names", names);
		intent.putExtra("ids", ids);
		startActivityForResult(intent, 0);
	}
	public void updateGroup(View view){
		Log.d("update", "update");
		
		// Editing is skipped while the all-contacts entry is shown. The editor gets all contacts
		// plus the group's current members, its name and its QT_ID, the last of which makes it
		// post an update.
		if(!selName.getText().equals("所有联系人")){
			Intent intent=new Intent(this,CrmGroupAdd.class);
			intent.putExtra("title", "编辑分组");
			String[] names=new String[contacts.size()];
			String[] ids=new String[contacts.size()];
			String[] cnames=new String[contactsInGroup.size()];
			String[] cids=new String[contactsInGroup.size()];
			for(int i=0;i<contacts.size();i++){
				Map<String, String> map=contacts.get(i);
				names[i]=map.get("QT_CUSTOM");
				ids[i]=map.get("QT_ID");
			}
			for(int i=0;i<contactsInGroup.size();i++){
				Map<String, String> map=contactsInGroup.get(i);
				cnames[i]=map.get("QT_CUSTOM");
				cids[i]=map.get("QT_ID");
			}
			intent.putExtra("names", names);
			intent.putExtra("ids", ids);
			intent.putExtra("cnames", cnames);
			intent.putExtra("cids", cids);
			intent.putExtra("groupName", selGroup.get("QT_VIEW"));
			intent.putExtra("groupID", selGroup.get("QT_ID"));
			startActivityForResult(intent, 0);
		}
	}
	public void selGroup(View view){
		Log.d("sel", "sel");
		// alertDialog is null until handler case 1 builds it, and the tap then does nothing.
		if(alertDialog!=null){
			alertDialog.show();
		}
	}
	/**
	 * Resets the select-all label, filters contacts by the group's QT_CAUSE_MEM_ID and installs a
	 * new adapter; each call leaves every shown contact unticked.
	 */
	private void setSelectedGroup(int position) {
		all.setText("全  选");
		selGroup = groups.get(position);
		selName.setText(selGroup.get("QT_VIEW"));
		Log.d(""+position,selGroup.get("QT_VIEW") + "   "
				+ selGroup.get("QT_CAUSE_MEM_ID"));
		contactsInGroup = getContactsByGroup(selGroup
				.get("QT_CAUSE_MEM_ID"));
		Log.d("daxiao",contactsInGroup.size()+"");
		crmadapter=new CrmGroupAdapter(this, contactsInGroup);
		contactList.setAdapter(crmadapter);
	}

	// "-1" selects every contact; otherwise ids is a comma-wrapped list like ",1,5,"
	private List<Map<String, String>> getContactsByGroup(String ids) {
		List<Map<String, String>> contactsInGroup = new ArrayList<Map<String, String>>();
		// The all-contacts case returns the contacts list itself, not a copy.
		if(ids.equals("-1")){
			for(int i=0;i<contacts.size();i++){
				contacts.get(i).put("ischecked", "0");
			}
			contactsInGroup= contacts;
			return (contactsInGroup);
		}
		for (int i = 0; i < contacts.size(); i++) {
			Map<String, String> map = contacts.get(i);
			Log.d(ids, map.get("QT_ID")+"-"+ids.contains("," + map.get("QT_ID")
					+ ","));
			// Matching with commas on both sides keeps ids from matching inside longer ones: with
			// ",1,5," the id "5" gives ",5," and is kept, while "15" gives ",15," and is not.
			if (ids.contains("," + map.get("QT_ID")
					+ ",")) {
				map.put("ischecked", "0");
				contactsInGroup.add(map);
			}
		}
		return (contactsInGroup);
	}

	/**
	 * Fetches the group list; a success flag "1" gives message 1 with the result array, any other
	 * flag message 3, and any exception message 0.
	 */
	class MyThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			String url = "http://crm.example/waps/index/grouplist";
			try {
				Request request = Request.init(CrmGroupActivity.this, url);
				
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				String res = request.post();
				Log.d("res", res + "");

				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 1;
					msg.obj = json.getJSONArray("result");
				} else {
					msg.what = 3;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 0;
				msg.obj = "数据请求失败";

			}
			myHandler.sendMessage(msg);

			// Quitting before loop() makes loop() return at once, letting the thread end.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * Fetches all contacts; success gives message 2 with the list array, while a failure flag or
	 * an exception gives message 0.
	 */
	class MyThread2 extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			Looper.prepare();
			String url = "http://crm.example/waps/index/contactall";
			try {
				Request request = Request.init(CrmGroupActivity.this, url);
				
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				String res = request.post();
				Log.d("res", res + "");

				JSONObject json = new JSONObject(res);
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 2;
					msg.obj = json.getJSONArray("list");
				} else {
					msg.what = 0;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 0;
				msg.obj = "数据请求失败";

			}
			myHandler.sendMessage(msg);

			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * The button label is the toggle state: the select-all label ticks every shown contact, any
	 * other label unticks them, and the label flips each time.
	 */
	public void selectall(View view){
		if(contactsInGroup!=null&&contactsInGroup.size()>0){
			if(all.getText().equals("全  选")){
				for(int i=0;i<contactsInGroup.size();i++){
					Map<String,String> map=contactsInGroup.get(i);
					map.put("ischecked","1");
				}
				crmadapter.notifyDataSetChanged();
				all.setText("全不选");
			}else{
				for(int i=0;i<contactsInGroup.size();i++){
					Map<String,String> map=contactsInGroup.get(i);
					map.put("ischecked","0");
				}
				crmadapter.notifyDataSetChanged();
				all.setText("全  选");
			}
		}

	}
}
