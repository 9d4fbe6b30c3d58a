/*
 * Lets the user pick contacts for a new or existing CRM group and submits the group name and
 * picked ids to the server. Picked contacts are kept twice in step: as uid/uname maps in
 * selectedlist and as removable buttons in a horizontal strip. Edit mode preloads both from the
 * cnames and cids extras. A worker thread posts the request and reports through myHandler, which
 * on success returns RESULT_OK so the calling group screen reloads.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.mydialog.ErrorDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CrmGroupAdd extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * All contacts as parallel arrays; a list position indexes both.
	 */
	private String [] names;
	private String [] ids;
	private String [] cnames;
	private String [] cids;
	private TextView titleView;
	private EditText groupName;
	private ListView contactsList;
	private imApp app;
	private WaitDialog wait;
	private LinearLayout container;
	private HorizontalScrollView scroll;
	private List<Map<String,String>> selectedlist;
	/**
	 * Set only when editing; null or empty selects the add action instead of update.
	 */
	private String groupid="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_add_group);
		names=getIntent().getStringArrayExtra("names");
		ids=getIntent().getStringArrayExtra("ids");
		groupid=getIntent().getStringExtra("groupID");
		app=(imApp) getApplication();
		titleView=(TextView)findViewById(R.id.crm_add_group_title);
		titleView.setText(getIntent().getStringExtra("title"));
		groupName=(EditText)findViewById(R.id.crm_add_group_name);
		groupName.setText(getIntent().getStringExtra("groupName"));
		contactsList=(ListView)findViewById(R.id.crm_add_group_list);
		container=(LinearLayout)findViewById(R.id.crm_add_group_sel);
		selectedlist=new ArrayList<Map<String,String>>();
		scroll=(HorizontalScrollView)findViewById(R.id.crm_scroll);
		// The title extra selects edit mode and must be present, since it is compared directly.
		if(getIntent().getStringExtra("title").equals("编辑分组")){
			cnames=getIntent().getStringArrayExtra("cnames");
			cids=getIntent().getStringArrayExtra("cids");
			for(int i=0;i<cnames.length;i++){
				Map<String,String> csel=new HashMap<String, String>();
				csel.put("uname", cnames[i]);
				csel.put("uid", cids[i]);
				selectedlist.add(csel);
				Button b=new Button(this);
				b.setText(cnames[i]);
				b.setTag(cids[i]);
				LinearLayout.LayoutParams params=  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 2, 0); 
				b.setLayoutParams(params);
				b.setGravity(Gravity.CENTER);
				b.setTextSize(13);
				b.setBackgroundResource(R.drawable.crm_btn_bg);
				View.OnClickListener listener=new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the contact id, used to drop the matching entry from
						// selectedlist along with the button.
						delSel((String)v.getTag());
						container.removeView(v);
					}
				};
				b.setOnClickListener(listener);
				container.addView(b);
			}
		}
		
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.crm_name_item,names);
		contactsList.setAdapter(adapter);
		contactsList.setOnItemClickListener(this);
	}
	class MyThread extends Thread{
		@Override
		public void run() {
			Message msg=new Message();
			String action="index/updategroup";
			// Without a group id the request goes to addgroup and omits the groupid parameter.
			if(groupid==null||groupid.equals("")){
				action="index/addgroup";
			}
			Looper.prepare();
			String url = "http://crm.example/waps/"+action;
			try {
				Request request =Request.init(CrmGroupAdd.this, url);
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("groupname", groupName.getText().toString());
				// customid uses the comma-wrapped form that CrmGroupActivity's group filter
				// searches.
				request.addParams("customid", getids());
				if(groupid!=null&&!groupid.equals("")){
					request.addParams("groupid", groupid);
				}
				String res = request.post();
				Log.d("res", res+"");
				JSONObject json = new JSONObject(res);
				// Success flag "1" yields message 2; any other flag or an exception yields message
				// 1 with text.
				if (json.getString("qtRstBoot").equals("1")) {
					msg.what = 2;
				} else {
					msg.what = 1;
					msg.obj = json.getString("qtRstMsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = "数据请求失败";
				
			}
			myHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	/**
	 * The wait dialog is created here and closed by handler case 1 or 2.
	 */
	public void yes(View view){
		wait=new WaitDialog(this, "正在提交信息");
		wait.show();
		new MyThread().start();
	}
	public void no(View view){
		finish();
	}
	Handler myHandler=new Handler(){
		public void dispatchMessage(Message msg) { 
			switch (msg.what) {
			case 0:
				// Reveals the newest button at the right end of the strip.
				scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);  
				break;
			case 1:
				wait.cancel();
				String errMsg = (String) msg.obj;
				ErrorDialog error = new ErrorDialog(CrmGroupAdd.this, errMsg);
				error.show();
				break;
			case 2:
				wait.cancel();
				// RESULT_OK makes CrmGroupActivity reload groups and contacts.
				setResult(RESULT_OK, getIntent());
				finish();
				break;
			}
		}
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(names[position], ids[position]);
		// A contact already picked is ignored, so a second tap adds no duplicate.
		if(!isSel(ids[position])){
			Map<String,String> sel=new HashMap<String, String>();
			sel.put("uname", names[position]);
			sel.put("uid", ids[position]);
			selectedlist.add(sel);
			Button b=new Button(this);
			b.setText(names[position]);
			b.setTag(ids[position]);
			LinearLayout.LayoutParams params=  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 2, 0); 
			b.setLayoutParams(params);
			b.setGravity(Gravity.CENTER);
			b.setTextSize(13);
			b.setBackgroundResource(R.drawable.crm_btn_bg);
			View.OnClickListener listener=new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delSel((String)v.getTag());
					container.removeView(v);
				}
			};
			b.setOnClickListener(listener);
			container.addView(b);
			// The scroll is queued as message 0, so it runs after this click handler returns.
			myHandler.sendEmptyMessage(0);
		}
	}
	private boolean isSel(String uid){
		for(int i=0;i<selectedlist.size();i++){
			if(uid.equals(selectedlist.get(i).get("uid"))){
				return true;
			}
		}
		return false;
	}
	private void delSel(String uid){
		for(int i=0;i<selectedlist.size();i++){
			if(uid.equals(selectedlist.get(i).get("uid"))){
				selectedlist.remove(i);
			}
		}
	}
	// Selected ids joined and wrapped in commas, e.g. ",1,5,"
	private String getids(){
		// With nothing picked the result is just ",".
		String res=",";
		for(int i=0;i<selectedlist.size();i++){
			Map<String,String> map=selectedlist.get(i);
			res += map.get("uid")+",";
		}
		Log.d("ids", res);
		return res;
	}
}
