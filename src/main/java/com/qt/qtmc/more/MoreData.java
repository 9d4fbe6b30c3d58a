/*
 * Shows a read-only profile screen for the user whose code the application object holds. onCreate
 * loads that person's record from the local database as a map of strings and logs every entry. It
 * then fills the name, phone, sex spinner, department, email and position views. Empty or missing
 * values are shown as "无", and when no record is returned the views keep their layout defaults.
 */
package com.qt.qtmc.more;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.services.imApp;

import java.util.Iterator;
import java.util.Map;

public class MoreData extends Activity{
	Animation amin,amout;
	private imApp app;
	private LinearLayout editpdly;
	private EditText telEdit;
	private EditText passwordEdit01;
	private EditText passwordEdit02;
	private EditText passwordEdit03;
	private Spinner sp;
	private TextView usernameText;
	private Map<String,String> usermap;
	private DBHelper dbHelper;
	private String password_old,password_new,password_re,telnumber;
	/**
	 * Spinner choices; index 0 is 男 and index 1 is 女, matching how the stored sex code is mapped
	 * below.
	 */
	private String[] xingbie = {"男","女"};
	private TextView email,depart,position;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_data);
		app = (imApp) getApplication();
		editpdly = (LinearLayout) findViewById(R.id.more_data_edly);
		
		amin = AnimationUtils.loadAnimation(this, R.anim.more_data_popfadein);
		amout = AnimationUtils.loadAnimation(this, R.anim.more_data_popfadeout);
		usernameText = (TextView) findViewById(R.id.more_data_tvname);
		sp = (Spinner) findViewById(R.id.more_data_spxingbie);
		passwordEdit01 = (EditText) findViewById(R.id.more_data_oldpsd);
		passwordEdit02 = (EditText) findViewById(R.id.more_data_newpsd);
		passwordEdit03 = (EditText) findViewById(R.id.more_data_repsd);
		telEdit = (EditText) findViewById(R.id.more_data_edtel);
		email = (TextView) findViewById(R.id.more_data_email);
		depart = (TextView) findViewById(R.id.more_data_depart);
		position = (TextView) findViewById(R.id.more_data_position);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
			android.R.layout.simple_spinner_item, xingbie);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		
		dbHelper = new DBHelper(this);
		usermap = dbHelper.getPersonById(app.getUserCode());
		
		if (usermap!=null) {
			// Debug dump of every key and value in the loaded record.
			Iterator it = usermap.keySet().iterator();  
			while (it.hasNext()) {  
				String key = (String) it.next();  
				String value = (String) usermap.get(key);   
				Log.d("map的内容",key + ":" + "=" + value);
			}  
			
			
			usernameText.setText((usermap.get("name")));
			
			if (usermap.get("phone")==null||usermap.get("phone").equals("")) {
				telEdit.setText("无");
			}else{
				telEdit.setText((usermap.get("phone")));
			}
			
			String sex = usermap.get("sex");
			// An empty or missing sex hides the spinner; "1" selects index 1, and any other value
			// selects index 0, e.g. both "0" and "2" show 男.
			if (sex==null||sex.equals("")) {
				sp.setVisibility(View.GONE);			
			}else {
				if (sex.equals("1")) {
					sp.setSelection(1);
				}else {
					sp.setSelection(0);
				}
			}
			String pname = "无";
			// The department name comes from a second lookup through the same person query, keyed
			// by this record's pid; without a match the field stays "无".
			Map<String, String> pmap = dbHelper.getPersonById(usermap.get("pid"));
			if (pmap !=null) {
				pname = pmap.get("name");
			}
			depart.setText(pname);
			if (usermap.get("mail")==null||usermap.get("mail").equals("")) {
				email.setText("无");
			}else{
				email.setText(""+(usermap.get("mail")));
			}
			
			if (usermap.get("position")==null||usermap.get("position").equals("")) {
				position.setText("无");
			}else{
				position.setText((usermap.get("position")));
			}
		}	
	}
}
