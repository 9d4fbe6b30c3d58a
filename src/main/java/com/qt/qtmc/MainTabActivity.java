/*
 * Hosts the app's four main pages as embedded activities inside one screen, with a bottom grid
 * acting as the tab bar. Each tap on the grid goes to switchActivity, which relaunches the chosen
 * page under one shared id in a LocalActivityManager and puts its window into the container. If
 * the local database has no root data yet, a loading page runs first with the grid disabled, and a
 * "com.qt.load" broadcast unlocks the grid and opens tab 0. On start it also binds OraService on a
 * background thread, starts getMessageServices and may open a screen named by the application's
 * getWhere(). Back presses, activity results and lifecycle calls are passed on to the current
 * embedded page.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qt.qtmc.chat.ChatActivity;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.services.OraService;
import com.qt.qtmc.services.getMessageServices;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainTabActivity extends Activity {
	LinearLayout container;
	GridView grid;
	SimpleAdapter adapter;
	LocalActivityManager activityManager;
	/**
	 * Tab labels. Index i here matches imgs[i], imgs_ON[i] and the page that switchActivity(i)
	 * opens, for i from 0 to 3.
	 */
	String[] names = { "我", "动态", "项目/任务", "更多" };
	/**
	 * Set when OraService binds and cleared when it disconnects.
	 */
	OraService localService = null;
	ServiceConnection serviceConnection = null;
	private BroadcastReceiver receiver;
	private imApp app;
	private List<Map<String, Object>> lists;
	private Dialog checkDialog;
	private Dialog waitingDialog;
	Intent serIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		lists = new ArrayList<Map<String, Object>>();
		// With singleMode true, the manager keeps at most one embedded activity resumed at a time.
		activityManager = new LocalActivityManager(this, true);
		// Must run before any startActivity on the manager, and restores embedded state from
		// savedInstanceState.
		activityManager.dispatchCreate(savedInstanceState);
		container = (LinearLayout) findViewById(R.id.main_tab_container);
		app = (imApp)getApplication();
		// Exit-confirmation dialog content, shown from the options menu. Confirming finishes the
		// host, which triggers the cleanup in onDestroy.
		View checkView = getLayoutInflater().inflate(R.layout.sys_exit, null);

		Button yesB = (Button) checkView.findViewById(R.id.sys_exit_exit);
		yesB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button noB = (Button) checkView.findViewById(R.id.sys_exit_cancel);
		noB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the checkDialog field at click time, so assigning the dialog after this
				// listener is fine.
				checkDialog.cancel();
			}
		});
		checkDialog = new CustomDialog(this, checkView);

		// Tab 0 gets its highlighted icon because it is the page selected first when data exists.
		for (int i = 0; i < names.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (i == 0) {
				map.put("img", imgs_ON[i]); // 添加图像资源的ID
			} else {
				map.put("img", imgs[i]);
			}

			map.put("name", names[i]);
			lists.add(map);
		}
		grid = (GridView) findViewById(R.id.main_tab_bottom);

		grid.setSelector(getResources().getDrawable(R.drawable.greybg));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switchActivity(position);
			}
		});
		DBHelper dbhelper = new DBHelper(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.qt.load");
		receiver = new MyReceiver();
		// The receiver is registered before the loading page starts, so a completion broadcast
		// sent from that page is caught.
		registerReceiver(receiver, filter);
		// Root data present means the app is ready, so tab 0 opens. Otherwise index 4 shows the
		// loading page and the grid is disabled until MyReceiver sees "com.qt.load".
		if (dbhelper.getRoot() != null && dbhelper.getRoot().size() > 0) {

			switchActivity(0);

		} else {
			grid.setEnabled(false);
			switchActivity(4);
		}
		// serviceConnection stays null until this thread runs, and onDestroy only unbinds when it
		// has been set.
		new Thread() {
			public void run() {
				serviceConnection = new ServiceConnection() {

					@Override
					public void onServiceConnected(ComponentName arg0,
							IBinder binder) {
						// The cast needs OraService to return its LocalBinder, so the service must
						// run in this process.
						localService = ((OraService.LocalBinder) binder).getService();
					}

					@Override
					public void onServiceDisconnected(ComponentName arg0) {

						localService = null;
					}
				};
				serIntent = new Intent(MainTabActivity.this, OraService.class);
				bindService(serIntent, serviceConnection, BIND_AUTO_CREATE);
				
			};
		}.start();
		// 启动其他service
		Intent intent1 = new Intent(this, getMessageServices.class);
		startService(intent1);
		// getWhere() names a screen to open on top of the tabs. Values other than the four listed
		// are ignored and left set, and so is "chat" until the notification's intent names the peer.
		if (app.getWhere() != null) {
			Intent intentRes = null;
			if (app.getWhere().equals("chat") && getIntent().getStringExtra("towho") != null) {
				intentRes = new Intent(this, ChatActivity.class);
			} else if (app.getWhere().equals("task")) {
				intentRes = new Intent(this, com.qt.qtmc.myattention.MyTaskContent.class);
			} else if (app.getWhere().equals("project")) {
				intentRes = new Intent(this,
						com.qt.qtmc.myattention.MyProjectContent.class);
			}else if (app.getWhere().equals("unread")) {
				intentRes = new Intent(this,
						com.qt.qtmc.unreads.UnreadsList.class);
				intentRes.putExtra("type", "4");
			}
			if (intentRes != null) {
				// getWhere() is cleared only when a target screen was chosen. The launching
				// intent's extras, such as "towho", are copied to the new screen.
				app.setWhere(null);
				intentRes.putExtras(getIntent());
				startActivity(intentRes);
			}

		}

	}

	private void BinderService() {

	}

	@Override
	public void onBackPressed() {
		// Back goes to the embedded page. For MyTabActivity pages this is the double-press exit.
		Activity curActivity = activityManager.getCurrentActivity();
		curActivity.onBackPressed();
	}

	// The embedded tab activities follow the host's lifecycle, as in an ActivityGroup.
	@Override
	protected void onResume() {
		super.onResume();
		activityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passing isFinishing() lets the embedded activities know whether the host is going away
		// for good.
		activityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityManager.dispatchDestroy(isFinishing());
		// Clears the application's connection and running flags when the host is destroyed.
		app.setConnectServer(false);
		app.setActivityRun(false);
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}

		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItem item = menu.add(0, 0, 0, "退出");
		item.setIcon(android.R.drawable.ic_delete);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		Log.d("menu", featureId + "");
		// featureId 0 is Window.FEATURE_OPTIONS_PANEL, so any options-menu item opens the exit
		// confirmation.
		if (featureId == 0) {
			checkDialog.show();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("REQUEST_main", "request:" + requestCode + " result:"
				+ resultCode);
		// The embedded page that is current must be a MyTabActivity. Otherwise this cast throws.
		MyTabActivity tab = (MyTabActivity) activityManager
				.getCurrentActivity();
		tab.handlerActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Draws the four tab cells and highlights the one at index. For index 4 (the loading page) no
	 * cell matches, so all four are drawn grey.
	 */
	class MyAdapter extends BaseAdapter {

		private int index;

		public MyAdapter(int index) {
			this.index = index;
		}

		@Override
		public int getCount() {
			// Fixed at four, which matches names, imgs and imgs_ON.
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView = convertView;
			if (convertView == null) {
				newView = getLayoutInflater().inflate(R.layout.grid_img_item,
						null);
			}
			ImageView img = (ImageView) newView
					.findViewById(R.id.grid_img_item_img);
			TextView text = (TextView) newView
					.findViewById(R.id.grid_img_item_text);
			text.setText(names[position]);
			if (position == index) {
				img.setImageResource(imgs_ON[position]);
				text.setTextColor(Color.BLACK);
				newView.setBackgroundResource(R.drawable.greybg);
			} else {
				img.setImageResource(imgs[position]);
				text.setTextColor(Color.GRAY);
				newView.setBackgroundColor(Color.TRANSPARENT);
			}
			return newView;
		}
	}

	/**
	 * Highlighted icons, in the same order as names.
	 */
	int[] imgs_ON = { R.drawable.grid_me_on, R.drawable.grid_dongtai_on,
			R.drawable.grid_xiangmurenwu_on, R.drawable.grid_more_on };
	int[] imgs = { R.drawable.grid_me, R.drawable.grid_dongtai,
			R.drawable.grid_xiangmrenwu, R.drawable.grid_more };

	private int selIndex = 0;

	// index 4 为加载页，其余为底部四个标签页
	private void switchActivity(int index) {
		selIndex = index;
		// A new adapter on each switch redraws the grid so that only the new index is highlighted.
		grid.setAdapter(new MyAdapter(index));
		Intent intent = null;
		// Removes the previous page's window before the new one is added.
		container.removeAllViews();
		if (index == 0) {
			intent = new Intent(this, MainActivity.class);
		} else if (index == 1) {
			intent = new Intent(this, com.qt.qtmc.myattention.MyAttention.class);
		} else if (index == 2) {
			intent = new Intent(this, com.qt.qtmc.myattention.MyProject.class);
		} else if (index == 3) {
			intent = new Intent(this, com.qt.qtmc.more.More.class);
		} else if (index == 4) {
			intent = new Intent(this, LoadingActivity.class);
		}

		// Every page uses the id "subActivity" and sets CLEAR_TOP, so LocalActivityManager
		// destroys the running embedded activity and launches a fresh one on each switch, even
		// when the same tab is tapped again.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Window subActivity = activityManager.startActivity("subActivity",
				intent);

		// -1, -1 are MATCH_PARENT for width and height, so the page fills the container.
		container.addView(subActivity.getDecorView(), -1, -1);
	}

	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MainTab广播:", "更新数据");
			if (intent.getAction().equals("com.qt.load")) {
				// Acts only while the grid is disabled, which means the loading page is showing.
				// Later broadcasts do not reload tab 0.
				if (grid != null && grid.isEnabled() == false) {
					Log.d("MainTab广播:", "完1");
						grid.setEnabled(true);
						Log.d("MainTab广播:", "完2");
						switchActivity(0);
						Log.d("MainTab广播:", "完3");
				}
			}

			Log.d("MainTab广播:", "完");
		}

	}
}
