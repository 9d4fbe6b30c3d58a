/*
 * Hosts the module's screens in one ActivityGroup. onCreate publishes the title, content area,
 * activity manager and drawer in static fields, lists the menu for role 0 and shows the first
 * entry. A background thread then asks Query.role for the user's role and hands it to handler,
 * which rebuilds the menu with setRole. Picking an entry starts that screen through
 * LocalActivityManager and swaps its decor view into tabcontent.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;

/**
 * 月度考核: the screens of the module are shown in tabcontent, chosen from the drawer menu; the
 * hosted screens use the public static fields. The company-level entries are listed only for the
 * role index/role gives the user.
 */
@SuppressLint("HandlerLeak")
public class MboMain extends ActivityGroup implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Set in onCreate; hosted screens read them. They are null before the first onCreate, and a
	 * later instance overwrites them.
	 */
	public static TextView title;
	public static LinearLayout tabcontent;
	public static LocalActivityManager localActivityManager;
	public static MenuDrawer mDrawer;

	/** title, icon, screen and the lowest role ("0" everyone, "1" department, "2" company) that sees it */
	private static final Object[][] MENU = {
		{ "首页", R.drawable.mbo_home_icon, Index.class, 0 },
		{ "目标管理", R.drawable.mbo_guanli_icon, Vcause.class, 0 },
		{ "查看考核", R.drawable.mbo_chakan_oicon, Lcore.class, 0 },
		{ "部门考评", R.drawable.mbo_kaoping_icon, Dcore.class, 1 },
		{ "公司考评", R.drawable.mbo_shenpi_icon, Ccore.class, 2 },
		{ "分数调整", R.drawable.mbo_tiaozheng_icon, RcoreCenter.class, 2 },
		{ "帮助", R.drawable.mbo_help_icon, Mhelp.class, 0 } };
	/**
	 * The MENU rows visible to the current role, in MENU order. Drawer positions index this list,
	 * not MENU.
	 */
	private ArrayList<Object[]> items = new ArrayList<Object[]>();
	private MenuAdapter adapter = new MenuAdapter();

	/**
	 * msg.what carries the role number read by the background thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setRole(msg.what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo);
		mDrawer = (MenuDrawer) findViewById(R.id.mbo_drawer);
		title = (TextView) findViewById(R.id.mbo_title);
		tabcontent = (LinearLayout) findViewById(R.id.mbo_sliding_body);
		localActivityManager = getLocalActivityManager();
		findViewById(R.id.mbo_addcause_bt).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.mbo_menu_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// Role 0 first, so the menu shows its four everyone entries before the server answers.
		setRole(0);
		// Index 0 is always 首页, because it is first in MENU and open to role 0.
		show(items.get(0));
		new Thread() {
			public void run() {
				// Stays 0 when the request or parsing fails, which leaves only the everyone
				// entries.
				int role = 0;
				try {
					String s = new Query((imApp) getApplication()).role(MboMain.this);
					role = new JSONObject(s).getInt("result");
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(role);
			}
		}.start();
	}

	/**
	 * Keeps each entry whose level is at most role. Role 1 shows five entries, role 2 shows all
	 * seven, and a negative role leaves the menu empty.
	 */
	private void setRole(int role) {
		items.clear();
		for (Object[] item : MENU) {
			if ((Integer) item[3] <= role) {
				items.add(item);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void show(Object[] item) {
		title.setText((String) item[0]);
		// The class name is the embedded activity's id, so reopening a screen reuses its id;
		// CLEAR_TOP goes with the intent.
		Intent intent = new Intent(this, (Class<?>) item[2]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = localActivityManager.startActivity(((Class<?>) item[2]).getName(), intent).getDecorView();
		// Clears the previous screen so only one hosted view fills the area.
		tabcontent.removeAllViews();
		tabcontent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the filtered items, matching what the adapter shows.
		show(items.get(position));
		mDrawer.closeMenu();
	}

	@Override
	public void onClick(View v) {
		// The add button opens Addcause as a normal activity, outside the group.
		startActivity(new Intent(this, Addcause.class));
	}

	/** The hosted screen decides: it opens the menu, or asks before leaving. */
	@Override
	public void onBackPressed() {
		localActivityManager.getCurrentActivity().onBackPressed();
	}

	private class MenuAdapter extends BaseAdapter {
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated only when there is no view to recycle; text and icon are reset on every
				// call.
				convertView = getLayoutInflater().inflate(R.layout.menu_row_item, null);
			}
			((TextView) convertView.findViewById(R.id.menu_tv)).setText((String) items.get(position)[0]);
			((ImageView) convertView.findViewById(R.id.menu_img)).setImageResource((Integer) items.get(position)[1]);
			return convertView;
		}
	}
}
