/*
 * ActivityGroup that shows the CRM pages inside a FrameLayout next to a menu drawer. onCreate
 * builds the menu from the parallel TITLES, ICONS and PAGES arrays and opens page 0. switchtab
 * starts the page's activity through the LocalActivityManager, puts its decor view into the body
 * and hides the drawer. menu toggles the drawer. The back key closes an open drawer first and
 * otherwise leaves.
 */
package com.qt.qtmc.crm;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.qt.qtmc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CRM主界面：左侧菜单，右侧显示所选页面。子页面通过getParent()切换页面(switchtab)和处理返回键
 */
public class CrmMain extends ActivityGroup {

	/**
	 * The three arrays are indexed by menu position and must keep the same length and order.
	 */
	private static final String[] TITLES = { "首页", "线索", "商机", "联系人", "客户", "产品", "合同" };
	private static final int[] ICONS = { R.drawable.crm_shouye, R.drawable.crm_xiansuo,
			R.drawable.crm_shangji, R.drawable.crm_lianxiren, R.drawable.crm_kehu,
			R.drawable.crm_chanpinguanli, R.drawable.crm_hetong };
	// 联系人和客户是同一页面(CrmKeHu)的两个tab，type不为空时显示联系人
	private static final Class<?>[] PAGES = { CrmShouYe.class, CrmXianSuo.class, CrmShangJi.class,
			CrmKeHu.class, CrmKeHu.class, CrmChanPin.class, CrmHeTong.class };

	private LinearLayout drawer;
	private ListView menuList;
	private FrameLayout body;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_leftmenu);
		drawer = (LinearLayout) findViewById(R.id.drawer);
		body = (FrameLayout) findViewById(R.id.sliding_body);
		menuList = (ListView) findViewById(R.id.crm_menu_list);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < TITLES.length; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("img", ICONS[i]);
			row.put("title", TITLES[i]);
			rows.add(row);
		}
		menuList.setAdapter(new SimpleAdapter(this, rows, R.layout.menu_row_item_crm,
				new String[] { "img", "title" }, new int[] { R.id.menu_img, R.id.menu_tv }));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only position 3 passes "contact", so menu entries 3 and 4 both open CrmKeHu but
				// with different extras.
				switchtab(position, position == 3 ? "contact" : null);
			}
		});
		switchtab(0, null);
	}

	/**
	 * 显示第index个页面；type不为空时作为extra "type"传给页面(客户页面据此显示联系人)
	 */
	public void switchtab(int index, String type) {
		Intent intent = new Intent(this, PAGES[index]);
		if (type != null) {
			intent.putExtra("type", type);
		}
		// The id is the class name plus type; a null type appends "null". The contacts and
		// customers entries therefore get separate ids, and reselecting an entry reuses the same
		// id.
		Window window = getLocalActivityManager().startActivity(PAGES[index].getName() + type, intent);
		// Only one page view stays in the body at a time.
		body.removeAllViews();
		body.addView(window.getDecorView(), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		menuList.setItemChecked(index, true);
		// The drawer closes after each selection, including the initial one made in onCreate.
		drawer.setVisibility(View.GONE);
	}

	// 标题栏的菜单按钮
	public void menu(View v) {
		drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	// 子页面的返回键交到这里：菜单打开时先关闭菜单，否则退出CRM
	@Override
	public void onBackPressed() {
		if (drawer.getVisibility() == View.VISIBLE) {
			drawer.setVisibility(View.GONE);
		} else {
			finish();
		}
	}
}
