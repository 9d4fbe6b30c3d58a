/*
 * Lets the user pick several people by walking a department tree, then returns their mail
 * addresses and names to the caller. The Gallery shows the path from the root department to the
 * current one, kept in titleUnits. Selecting the last entry of that path loads the department's
 * children into the list through DBHelper.getChildById and MailSelCursorAdapter. Tapping a person
 * row adds a removable button to scrollView. Tapping a department row pushes it onto the path,
 * slides two overlay texts, and refreshes the gallery when the slide ends. getPerson joins the
 * buttons' tags and texts into the result.
 */
package com.qt.qtmc.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.db.MailSelCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManyMailSelActivity extends Activity implements AdapterView.OnItemClickListener {

	ListView list;
	/**
	 * Holds one button per chosen person, each tagged with that person's mail. getPerson builds
	 * the result from these buttons, not from selectedPersons.
	 */
	LinearLayout scrollView;
	private Gallery titleGallery;
	/**
	 * Breadcrumb path that starts with the entry returned by getRoot. The last entry is the
	 * department whose children the list shows, and refresh reads that last element.
	 */
	private List<Map<String, String>> titleUnits;
	private DBHelper dbHelper;
	/**
	 * Holds ids only. isSel checks it so that a person tapped twice gets a single button.
	 */
	private List<String> selectedPersons;// 用于做判断是否已选中了人员

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_person_sel_many);
		selectedPersons = new ArrayList<String>();
		this.setTitle("人员选择--多选");
		titleUnits = new ArrayList<Map<String, String>>();
		dbHelper = new DBHelper(this);

		list = (ListView) findViewById(R.id.main_list);
		scrollView = (LinearLayout) findViewById(R.id.sel_many_scroll);
		mText = (TextView) findViewById(R.id.move_text);
		mTitle = (TextView) findViewById(R.id.move_title);
		dbHelper = new DBHelper(this);
		// The root is added before any refresh, so titleUnits has an element for refresh to read.
		titleUnits.add(dbHelper.getRoot());
		list.setOnItemClickListener(this);

		titleGallery = (Gallery) findViewById(R.id.main_title_gallery);
		// isAct is true from finger down to finger up, so onItemSelected neither snaps back nor
		// reloads while the gallery is being scrolled. On release, the path is cut after the item
		// then selected. For example, if index 1 of a 3-entry path is selected, entries 0 and 1
		// stay and refresh reloads from there.
		titleGallery.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					isAct = false;
					Log.d("touch："
							+ titleGallery.getSelectedItemPosition(), "touch");
					titleUnits = titleUnits.subList(
							0,
							titleGallery.getSelectedItemPosition() + 1);

					refresh();
				} else if (event.getAction() == event.ACTION_DOWN) {
					isAct = true;
				}
				// Returning false leaves the event to the Gallery, so its own scrolling and click
				// handling still run.
				return false;
			}

		});
		titleGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Log.d("tag2："
						+ titleUnits.get(
								titleUnits.size() - 1).get("id"),
						"" + arg2);
				// Outside a touch, a selection left of the last entry is pushed back to the last
				// one, so only the current department drives the list. Selecting the last entry
				// queries its children.
				if (!isAct) {
					if (arg2 < titleUnits.size() - 1) {

						titleGallery.setSelection(titleUnits.size() - 1);
					} else {
						Cursor c = dbHelper
								.getChildById(titleUnits.get(
										titleUnits.size() - 1).get("id"));
						// The previous cursor is closed unless the query handed back the same
						// object, because this activity holds the cursor the list adapter reads.
						if (cursor != null && cursor != c)
							cursor.close();
						cursor = c;
						Log.d("tag2："
								+ titleUnits.get(
										titleUnits.size() - 1)
										.get("id"),
								"" + cursor.getCount());

						ListAdapter adapter = new MailSelCursorAdapter(
								ManyMailSelActivity.this, cursor);
						list.setAdapter(adapter);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		titleGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.d("dsf:", arg2 + "");
				// Tapping a path entry drops everything after it. For example, tapping index 0
				// returns to the root.
				titleUnits = titleUnits.subList(0, arg2 + 1);
				refresh();

			}

		});

		Log.d("ids", getIntent().getStringExtra("ids") + "##");
		try {
			// Preselected people arrive as parallel comma-separated extras, and pairs beyond the
			// shorter list are dropped. For example, ids "3,7,9" with names "a,b" give two
			// buttons. A failure such as a missing names extra is caught and printed, and the
			// activity opens with the buttons built so far.
			if (getIntent().getStringExtra("ids") != null
					&& !getIntent().getStringExtra("ids").equals("")) {
				String[] ids = getIntent().getStringExtra("ids").split(",");
				String[] names = getIntent().getStringExtra("names").split(",");

				for (int i = 0; i < Math.min(ids.length, names.length); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", ids[i]);
					map.put("name", names[i]);
					Button button = new Button(this);
					selectedPersons.add(map.get("id"));
					button.setText(map.get("name"));
					// Like the buttons from addPerson, preselected buttons carry the person's mail
					// as tag.
					button.setTag(dbHelper.getPersonById(ids[i]).get("mail"));
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							scrollView.removeView(v);
							delSel(map.get("id"));
						}
					});
					scrollView.addView(button);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		refresh();

	}

	EditText editText;

	/**
	 * Linear scan of selectedPersons; uid must be non-null.
	 */
	private boolean isSel(String uid) {
		boolean flag = false;
		for (int i = 0; i < selectedPersons.size(); i++) {
			if (uid.equals(selectedPersons.get(i))) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Drops the id so the person can be picked again once their button is removed.
	 */
	private void delSel(String uid) {
		for (int i = 0; i < selectedPersons.size(); i++) {
			if (uid.equals(selectedPersons.get(i))) {
				selectedPersons.remove(i);
			}
		}
	}

	/**
	 * Walks the buttons in on-screen order, prefixing each tag and text with a comma and then
	 * stripping the leading one. For example, tags m1 and m2 give mails "m1,m2". With no buttons
	 * the result is RESULT_CANCELED and no extras are added.
	 */
	public void getPerson(View v) {
		Intent intent = this.getIntent();
		String mails = "";
		String names = "";
		boolean flag = false;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			Button button = (Button) scrollView.getChildAt(i);
			mails += "," + button.getTag();
			names += "," + button.getText();

			flag = true;
		}
		if (flag) {
			mails = mails.substring(1);
			names = names.substring(1);
			intent.putExtra("mails", mails);
			intent.putExtra("names", names);
			this.setResult(RESULT_OK, intent);
		} else {
			this.setResult(RESULT_CANCELED, intent);
		}
		this.finish();
	}

	@Override
	protected void onStop() {
		if (dbHelper != null)
			dbHelper.close();
		super.onStop();
	}

	/**
	 * Children of the current department. onItemClick moves it to the tapped position, so its row
	 * order must match the adapter built on it.
	 */
	private Cursor cursor;
	private TextView mText;
	private TextView mTitle;

	/**
	 * Copies every column of the cursor's current row into a map, then adds a button showing the
	 * name and tagged with the mail. An id already in selectedPersons is ignored.
	 */
	public void addPerson(Cursor c) {

		if (isSel(c.getString(c.getColumnIndex("id")))) {

		} else {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				String key = c.getColumnName(i);
				map.put(key, c.getString(i));
			}
			selectedPersons.add(map.get("id"));
			Button button = new Button(this);
			button.setText(map.get("name"));
			button.setTag(map.get("mail"));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					scrollView.removeView(v);
					delSel(map.get("id"));
				}
			});
			scrollView.addView(button);
		}
	}

	/**
	 * Rebuilds the gallery from titleUnits and selects the last entry. That selection reaches
	 * onItemSelected, which loads the matching children into the list.
	 */
	public void refresh() {
		SimpleAdapter adapter = new SimpleAdapter(ManyMailSelActivity.this,
				titleUnits, R.layout.gallery, new String[] { "id", "name" },
				new int[] { R.id.gallery_id, R.id.gallery_name });
		titleGallery.setAdapter(adapter);
		int i = titleUnits.size() - 1;
		Log.d("tag：" + titleUnits.size(), ""
				+ titleUnits.get(i).get("id"));
		titleGallery.setSelection(i);
		titleGallery.invalidate();
		Log.d("tag1：" + titleGallery.getSelectedItemPosition(), "" + i);
	}

	private boolean isAct = false;

	/**
	 * A row with isdept 0 is a person and is added. Any other value marks a department, which is
	 * appended to the path with its id, name and pid.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		TextView idView = (TextView) arg1.findViewById(R.id.list_item_id);
		cursor.moveToPosition(arg2);
		Log.d("isdept", cursor.getInt(cursor.getColumnIndex("isdept")) + "");
		if (cursor.getInt(cursor.getColumnIndex("isdept")) == 0) {
			addPerson(cursor);
		} else {
			mText.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.VISIBLE);
			mText.setText(cursor.getString(cursor.getColumnIndex("name")));
			mTitle.setText(titleUnits.get(titleUnits.size() - 1).get(
					"name"));
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", cursor.getString(cursor.getColumnIndex("id")));
			map.put("name", cursor.getString(cursor.getColumnIndex("name")));
			map.put("pid", cursor.getString(cursor.getColumnIndex("pid")));
			titleUnits.add(map);
			// mTitle slides along the gallery's top from the selected entry's left edge to x 0.
			// mText slides from the tapped row's bottom up to the gallery's top at that entry's
			// left edge. Both slides last 500 ms.
			Animation am1 = new TranslateAnimation(titleGallery
					.getSelectedView().getLeft(), 0, titleGallery.getTop(),
					titleGallery.getTop());
			am1.setDuration(500);
			am1.setRepeatCount(0);
			mTitle.setAnimation(am1);
			am1.start();
			Animation am = new TranslateAnimation(0, titleGallery
					.getSelectedView().getLeft(), arg1.getBottom(),
					titleGallery.getTop());
			am.setDuration(500);
			am.setRepeatCount(0);
			mText.setAnimation(am);
			am.start();
			// While the slide runs the list is disabled and the gallery hidden. At the end,
			// refresh selects the new last entry, which loads that department's children, and the
			// overlay texts are hidden again.
			am.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					list.setEnabled(false);
					titleGallery.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					refresh();
					list.setEnabled(true);
					mText.setVisibility(View.GONE);
					mTitle.setVisibility(View.GONE);

					titleGallery.setVisibility(View.VISIBLE);
				}
			});

		}

	}

}
