/*
 * newView inflates one pager row per recycled view. bindView sets the letter header from
 * sectionIndex, using the cursor position, then gives the row's ViewPager a fresh three-page
 * adapter built from that row's columns. It finally opens the middle page.
 */
package com.qt.qtmc.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qt.qtmc.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 同事搜索结果。按拼音首字母分组，sectionIndex 是每组第一行的位置到该字母的映射，组首行上方显示字母。
 * 每行是三页的 MyViewPager：左页拨号、短信，中页姓名、部门和电话，右页邮件、聊天、快速任务。
 * 两个按钮页的 tag 是这个人的 Map（id、name、phone、mail），SearchActivity 的按钮处理方法从按钮的父 View 读它。
 */
public class MySearchAdapter extends CursorAdapter {
	/**
	 * Keys are row positions as strings, values are letters. A position with no key shows no
	 * header.
	 */
	private JSONObject sectionIndex;
	private LayoutInflater inflater;

	/** 第四个参数唯一的调用处传 ""，不用。 */
	public MySearchAdapter(Context context, Cursor c, JSONObject sectionIndex, String unused) {
		super(context, c);
		// Kept as given, so its positions must match the cursor's row order.
		this.sectionIndex = sectionIndex;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.searchlist_item_pager, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView section = (TextView) view.findViewWithTag("section");
		// optString with a null fallback gives null for positions without a key. With
		// {"0":"a","5":"b"}, row 0 shows "A", row 3 hides its header and row 5 shows "B".
		String letter = sectionIndex.optString(String.valueOf(cursor.getPosition()), null);
		// Visibility is set on every bind because a recycled row may still show the previous row's
		// header.
		section.setVisibility(letter == null ? View.GONE : View.VISIBLE);
		if (letter != null) {
			section.setText(letter.toUpperCase());
		}

		// A new map per bind. The anonymous adapter captures it and puts it as a tag on the button
		// pages.
		final Map<String, String> map = new HashMap<String, String>();
		for (String key : new String[] { "id", "name", "phone", "mail" }) {
			map.put(key, cursor.getString(cursor.getColumnIndex(key)));
		}
		// The middle page's line reads pname, two spaces, then the phone.
		final String info = cursor.getString(cursor.getColumnIndex("pname")) + "  " + map.get("phone");
		ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
		// Each bind installs a new adapter, so a recycled row's pages are rebuilt from this cursor
		// row.
		pager.setAdapter(new PagerAdapter() {
			private final int[] pages = { R.layout.main_left_action, R.layout.list_item, R.layout.main_right_action };

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are their own keys, as instantiateItem returns the view itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = inflater.inflate(pages[position], container, false);
				// Position 1 is the person page; positions 0 and 2 are action pages and only get
				// the map tag.
				if (position == 1) {
					((ImageView) page.findViewById(R.id.list_item_img)).setImageResource(R.drawable.person);
					((TextView) page.findViewById(R.id.list_item_name)).setText(map.get("name"));
					((TextView) page.findViewById(R.id.list_item_id)).setText(map.get("id"));
					TextView infoText = (TextView) page.findViewById(R.id.list_item_mail);
					infoText.setText(info);
					infoText.setVisibility(View.VISIBLE);
				} else {
					page.setTag(map);
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Starting on the middle page leaves each action page one swipe away, on either side.
		pager.setCurrentItem(1);
	}
}
