/*
 * Lets the user pick a person by drilling down a department tree and returns that person's row to
 * the caller. titleUnits holds the path from the root department to the one being shown, and
 * titleGallery shows it as a breadcrumb. The list shows the children of the last path entry,
 * loaded into cursor when the gallery selects that entry. Tapping a department appends it to the
 * path and redraws after an animation. Tapping a breadcrumb cuts the path back to that entry.
 * Tapping a person returns every column as string extras.
 */
package com.qt.qtmc.emails.widgets;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.db.SelCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetUserEmailActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Result codes sent back to the caller: RESULT_CODE_NO is the default set on attach,
	 * RESULT_CODE_OK comes with a chosen person, and RESULT_CODE_CANNEL is sent when the screen is
	 * closed any other way.
	 */
	public final static int RESULT_CODE_OK		=	1;
	public final static int RESULT_CODE_NO		=	0;
	public final static int RESULT_CODE_CANNEL	=	2;
	public final static int REQUEST_CODE_ATTR  = 8001;
	
	private DBHelper dbHelper;
	ListView list;
	EditText editText;
	private Cursor cursor;
	
	private TextView mText;
	private TextView mTitle;
	
	private Gallery titleGallery = null;
	/**
	 * True between a touch-down and touch-up on the gallery, so selection changes made while
	 * dragging do not reload the list.
	 */
	private boolean isAct = false;	
	/**
	 * Breadcrumb path: index 0 is the root department and the last entry is the department whose
	 * children are listed; each map carries "id" and "name", and entries added on tap also carry
	 * "pid".
	 */
	private List<Map<String, String>> titleUnits;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_person_sel);
		this.setTitle("人员选择");
		
		titleUnits = new ArrayList<Map<String, String>>();			

		list = (ListView) findViewById(R.id.main_list);
		mText = (TextView) findViewById(R.id.move_text);
		mTitle = (TextView) findViewById(R.id.move_title);
		dbHelper = new DBHelper(this);
		/* 顶级部门  */
		titleUnits.add(dbHelper.getRoot());
		list.setOnItemClickListener(this);
		
		titleGallery = (Gallery) findViewById(R.id.main_title_gallery);
		titleGallery.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_UP){
					isAct = false;
					// On release, drop every entry after the selected one, so selecting index 1 of
					// a 4-entry path leaves 2 entries, then rebuild the gallery.
					titleUnits = titleUnits.subList(0, titleGallery.getSelectedItemPosition()+1);
					refresh();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					isAct = true;
				}
				return false;
			}
		});
		
		titleGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3)
			{
				if(!isAct){
					// Only the last breadcrumb may stay selected: any earlier position snaps back
					// to the end. Selecting the end swaps cursor for the children of that
					// department and closes the old one first.
					int len = titleUnits.size() - 1;
					if(arg2 < len){
						titleGallery.setSelection(titleUnits.size()-1);
					}else{
						Map<String,String> map = titleUnits.get(len);
						if (cursor != null)
							cursor.close();
						cursor = dbHelper.getChildById(map.get("id"));
						ListAdapter adapter = new SelCursorAdapter(GetUserEmailActivity.this,cursor);
						list.setAdapter(adapter);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		titleGallery.setOnItemClickListener(
		new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				// Clicking breadcrumb arg2 keeps entries 0..arg2, e.g. clicking index 0 returns to
				// the root alone.
				titleUnits = titleUnits.subList(0, arg2 + 1);
				refresh();				
			}
		});
		refresh();
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Default result, so leaving before any choice reports RESULT_CODE_NO.
		setResult(RESULT_CODE_NO);
		
	}
	
	/**
	 * Copies every column of the cursor's current row into the intent as name-to-string extras. It
	 * then calls super.finish() so the overridden finish() does not replace RESULT_CODE_OK with
	 * the cancel code.
	 */
	public void getPerson(Cursor cur)
	{
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		
		for (int i = 0; i < cur.getColumnCount(); i++)
		{
			bundle.putString(cur.getColumnName(i), cur.getString(i));
		}
		
		intent.putExtras(bundle);
		setResult(RESULT_CODE_OK, intent);
		super.finish();
	}
	
	public void finish()
	{
		setResult(RESULT_CODE_CANNEL);
		super.finish();
	}
	
	protected void onStop()
	{
		if (dbHelper != null)
			dbHelper.close();
		super.onStop();
	}
	
	/**
	 * Rebuilds the gallery adapter from the current path and selects its last entry. That
	 * selection fires onItemSelected, which loads the list for that department.
	 */
	public void refresh()
	{		
		SimpleAdapter titleAdapter = new SimpleAdapter(this, titleUnits,
				R.layout.gallery,
				new String[] { "id","name" },
				new int[] { R.id.gallery_id,R.id.gallery_name});
		titleGallery.setAdapter(titleAdapter);
		int len = titleUnits.size() - 1;
		titleGallery.setSelection(len);
		titleGallery.invalidate();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		final TextView v = (TextView) arg1.findViewById(R.id.list_item_id);
				
		// The clicked position indexes straight into cursor; an "isdept" of 0 marks a person,
		// anything else a department.
		cursor.moveToPosition(arg2);
		if (cursor.getInt(cursor.getColumnIndex("isdept")) == 0)
		{
			getPerson(cursor);
		}
		else
		{
			mText.setText(cursor.getString(cursor.getColumnIndex("name")));
			mTitle.setText(titleUnits.get(titleUnits.size()-1).get("name"));
			mText.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.VISIBLE);
			//添加数据
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", cursor.getString(cursor.getColumnIndex("id")));
			map.put("name", cursor.getString(cursor.getColumnIndex("name")));
			map.put("pid", cursor.getString(cursor.getColumnIndex("pid")));
			titleUnits.add(map);
			
			// The old breadcrumb title slides from the selected gallery item's left edge to x 0
			// while the department name slides from the clicked row up to the gallery.
			Animation am1 = new TranslateAnimation(titleGallery
					.getSelectedView().getLeft(), 0, titleGallery.getTop(),
					titleGallery.getTop());
			am1.setDuration(500);
			am1.setRepeatCount(0);
			mTitle.setAnimation(am1);
			am1.start();
			
			Animation am = new TranslateAnimation(
					0,
					titleGallery.getSelectedView().getLeft(),
					arg1.getBottom(),
					titleGallery.getTop());
			am.setDuration(500);
			am.setRepeatCount(0);
			mText.setAnimation(am);
			am.start();
			am.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					// The list stays disabled and the gallery hidden during the slide, so no
					// second tap can change the path mid-animation.
					list.setEnabled(false);
					titleGallery.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// refresh() runs only after the slide, so the new department appears in the
					// gallery and its children load once the animation is done.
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
