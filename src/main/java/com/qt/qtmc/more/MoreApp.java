/*
 * Lets the user split a fixed list of app titles into a used group and an unused group, and saves
 * the choice when leaving. onCreate wraps each title from Apps.apps in a one-entry map and sorts
 * it into yesApp or noApp by checking the saved comma-joined string. refresh then binds the two
 * lists to two ListViews. Tapping a row opens the shared confirmation dialog, and confirming moves
 * the tapped map to the other list and redraws both. onBackPressed joins the used titles back into
 * the saved string format and stores it before finishing.
 */
package com.qt.qtmc.more;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.mydialog.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreApp extends Activity{
	private List<Map<String, String>> allApp;// 全部应用
	
	/**
	 * Maps shown in the used list; each map sits in yesApp or noApp, and the click handlers move
	 * it from one to the other.
	 */
	private List<Map<String, String>> yesApp;// 使用的应用
	
	private List<Map<String, String>> noApp;// 未使用的应用
	
	private ListView yesList;
	
	private ListView noList;
	
	private View nouse;
	
	private View nounuse;
	
	private CustomDialog yesCheck;
	
	private CustomDialog noCheck;
	
	private DBHelper dbHelper;
	
	/**
	 * Row map picked by the most recent tap; the dialog's confirm button reads it when pressed, so
	 * it is set before the dialog is shown.
	 */
	private Map<String, String> selMap;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_app);
		dbHelper = new DBHelper(this);
		allApp = new ArrayList<Map<String,String>>();
		yesApp = new ArrayList<Map<String,String>>();
		noApp = new ArrayList<Map<String,String>>();
		
		yesCheck = new CustomDialog(this,R.layout.sys_exit);
		
		String selApps = Apps.getSelectedApps();
		
		for (int i = 0; i < Apps.apps.length; i++) {
			String title = Apps.apps[i];

			Map<String, String> map = new HashMap<String, String>();
			map.put("title", title);
			allApp.add(map);
			// The saved string ends every title with a comma, so checking for title plus comma
			// tests membership; e.g. a saved "A,B," puts A and B in yesApp and every other title
			// in noApp.
			if(selApps.contains(title+",")) {
				yesApp.add(map);
			}else{
				noApp.add(map);
			}
		};
		
		yesList = (ListView) findViewById(R.id.more_app_yeslist);
		noList = (ListView) findViewById(R.id.more_app_nolist);
		nouse = findViewById(R.id.more_app_no_use);
		nounuse = findViewById(R.id.more_app_no_unuse);
		yesList.setOnItemClickListener(new YesOnItemClick());
		noList.setOnItemClickListener(new NoOnItemClick());
		refresh();
	}
	
	/**
	 * Builds fresh adapters over the current lists each time, so changes to yesApp or noApp appear
	 * only after this runs; a list's placeholder view is made visible when that list is empty and
	 * gone otherwise.
	 */
	private void refresh() {
		MoreAppAdapter yesAdapter = new MoreAppAdapter(this, yesApp, R.layout.more_app_use);
		yesList.setAdapter(yesAdapter);
		if (yesApp.size()==0) {
			nouse.setVisibility(View.VISIBLE);
		}else {
			nouse.setVisibility(View.GONE);
		}

		MoreAppAdapter noAdapter = new MoreAppAdapter(this, noApp, R.layout.more_app_use);
		noList.setAdapter(noAdapter);
		if (noApp.size()==0) {
			nounuse.setVisibility(View.VISIBLE);
		}else {
			nounuse.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Produces the format onCreate reads back: each used title followed by a comma, e.g. A and
		// B give "A,B,", and no used titles give an empty string; onCreate rebuilds the lists in
		// Apps.apps order whatever order is saved here.
		String apps = "";
		for (int i = 0;i<yesApp.size();i++) {
			apps += yesApp.get(i).get("title")+",";
		}
		
		Apps.setSelectedApps(apps);
		this.finish();		
		}
	
	class YesOnItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter tags each row view with its map, so the tag is the same object held in
			// yesApp.
			selMap = (Map<String, String>) view.getTag();
			yesCheck.show();
			TextView text = (TextView)yesCheck.findViewById(R.id.no_network_msg);
			text.setText("取消应用 ："+selMap.get("title"));
			Button yB = (Button) yesCheck.findViewById(R.id.sys_exit_exit);
			Button nB = (Button) yesCheck.findViewById(R.id.sys_exit_cancel);
			yB.setText("确定");
			nB.setText("取消");
			// Listeners are set again on every tap, replacing those left on the shared dialog by
			// the previous tap.
			yB.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					yesCheck.cancel();	
					// remove matches by map equality, so the entry with this title leaves the used
					// list and is appended to the end of the unused one.
					yesApp.remove(selMap);
					noApp.add(selMap);
					refresh();
				}
			});
			nB.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					yesCheck.cancel();
				}
			});
			
			Log.d("yes:"+yesApp.size(), "no:"+noApp.size());
		}
		
	}
	
	class NoOnItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selMap = (Map<String, String>) view.getTag();
			yesCheck.show();
			TextView text = (TextView)yesCheck.findViewById(R.id.no_network_msg);
			text.setText("添加应用 ："+selMap.get("title"));
			Button yB = (Button) yesCheck.findViewById(R.id.sys_exit_exit);
			Button nB = (Button) yesCheck.findViewById(R.id.sys_exit_cancel);
			yB.setText("确定");
			nB.setText("取消");
			yB.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					yesCheck.cancel();	
					// Mirror of the used-list handler: the map moves from noApp to the end of
					// yesApp.
					yesApp.add(selMap);
					noApp.remove(selMap);
					refresh();
				}
			});
			nB.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					yesCheck.cancel();
				}
			});
		}
		
	}
	
}
