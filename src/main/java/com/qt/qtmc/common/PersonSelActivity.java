/*
 * Lets the user pick one person by walking down a department tree. titleUnits holds the path from
 * the root, shown as breadcrumbs in the gallery, and the list shows the children of the path's
 * last entry through a database cursor. Tapping a department pushes it onto the path, slides its
 * name up to the breadcrumbs and rebuilds them 500 ms later; tapping a breadcrumb cuts the path
 * back to it. Tapping a person returns that row's columns to the caller and finishes.
 */
package com.qt.qtmc.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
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

public class PersonSelActivity extends Activity implements AdapterView.OnItemClickListener {
	private DBHelper dbHelper;
	private Gallery titleGallery;
	/**
	 * True between finger-down and finger-up on the gallery, so selection changes caused by
	 * scrolling do not reload the list.
	 */
	private boolean isAct=false;
	private TextView mText;
	private TextView mTitle;
	private List<Map<String , String>> titleUnits;
	private Cursor cursor;
	ListView list;
	Handler myH=new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				refresh();
				list.setEnabled(true);
				mText.setVisibility(View.GONE);
				mTitle.setVisibility(View.GONE);
				titleGallery.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_person_sel);
		setTitle("人员选择");
		titleUnits=new ArrayList<Map<String,String>>();
		dbHelper=new DBHelper(this);
		
		list=(ListView)findViewById(R.id.main_list);
		mText=(TextView)findViewById(R.id.move_text);
		mTitle=(TextView)findViewById(R.id.move_title);
		dbHelper=new DBHelper(this);
		titleUnits.add(dbHelper.getRoot());
    	list.setOnItemClickListener(this);
    	
    	titleGallery=(Gallery)findViewById(R.id.main_title_gallery);
    	titleGallery.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					isAct=false;
					Log.d("touch："+titleGallery.getSelectedItemPosition(), "touch");
					// Lifting the finger keeps the path up to the selected breadcrumb: with [root,
					// A, B] and position 1 selected, the path becomes [root, A].
					titleUnits=titleUnits.subList(0,titleGallery.getSelectedItemPosition()+1);
					refresh();
				}else{
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						isAct=true;
					}
				}
				return false;
			}
		});
    	titleGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.d("tag2："+titleUnits.get(titleUnits.size()-1).get("id"), arg2+"");
				// A selection before the last breadcrumb is snapped back to the end, and only the
				// last entry loads its children. The old cursor is closed after the new adapter is
				// set, so the list is never left on a closed cursor.
				if(!isAct){
					if(arg2<titleUnits.size()-1){
						titleGallery.setSelection(titleUnits.size()-1);
					}else{
						Cursor oldCursor=cursor;
						cursor=dbHelper.getChildById(titleUnits.get(titleUnits.size()-1).get("id"));
						Log.d("tag2："+titleUnits.get(titleUnits.size()-1).get("id"), cursor.getCount()+"");
						ListAdapter adapter=new SelCursorAdapter(PersonSelActivity.this, cursor);
						list.setAdapter(adapter);
						if(oldCursor!=null){
							oldCursor.close();
						}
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
				Log.d("dsf:", arg2+"");
				titleUnits=titleUnits.subList(0,arg2+1);
				refresh();
			}
		});
    	
		refresh();
	}
	
	/**
	 * Copies every column of the cursor's current row into the launching intent as string extras,
	 * then returns it with result code 1001 and resu set to 0000.
	 */
	public void getPerson(Cursor c){
		Intent intent=getIntent();
		Bundle bundle=new Bundle();
		for(int i=0;i<c.getColumnCount();i++){
			bundle.putString(c.getColumnName(i), c.getString(i));
		}
		intent.putExtras(bundle);
		intent.putExtra("resu", "0000");
		this.setResult(1001,intent);
		finish();
	}
	
	@Override
	protected void onStop() {
		if(dbHelper!=null){
			dbHelper.close();
		}
		super.onStop();
	}


	/**
	 * Rebuilds the breadcrumb adapter from titleUnits and selects the last entry, the only
	 * position for which onItemSelected loads children.
	 */
	public void refresh(){
		titleGallery.setAdapter(new SimpleAdapter(PersonSelActivity.this,
				titleUnits, R.layout.gallery,
				new String[] { "id", "name" }, new int[] {
						R.id.gallery_id, R.id.gallery_name }));
		int last=titleUnits.size()-1;
	    Log.d("tag："+titleUnits.size(), ""+titleUnits.get(last).get("id"));
		titleGallery.setSelection(last);
		titleGallery.invalidate();
		Log.d("tag1："+titleGallery.getSelectedItemPosition(), last+"");
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		TextView idText=(TextView)arg1.findViewById(R.id.list_item_id);
		// The tapped position indexes the cursor directly because the list adapter is built on
		// that same cursor; isdept 0 marks a person, any other value a department.
		cursor.moveToPosition(arg2);
		if(cursor.getInt(cursor.getColumnIndex("isdept"))==0){
			getPerson(cursor);
		}else{
			mText.setText(cursor.getString(cursor.getColumnIndex("name")));
			mTitle.setText(titleUnits.get(titleUnits.size()-1).get("name"));
			
			// The new path entry carries the id and name keys that the breadcrumb adapter shows
			// and that getChildById is later given.
			Map<String, String> map=new HashMap<String, String>();
			map.put("id", cursor.getString(cursor.getColumnIndex("id")));
			map.put("name", cursor.getString(cursor.getColumnIndex("name")));
			map.put("pid", cursor.getString(cursor.getColumnIndex("pid")));
			titleUnits.add(map);
			
			
			TranslateAnimation am1 = new TranslateAnimation(
					titleGallery.getSelectedView().getLeft()/*移动前x相对位置*/, 
					0/*移动后x相对位置*/, 
					titleGallery.getTop()/*移动前y相对位置*/, 
	                titleGallery.getTop()/*移动后y相对位置*/);
			am1.setDuration(500);
			am1.setRepeatCount(0);
			mTitle.setAnimation(am1);
			am1.start();
			
			TranslateAnimation am = new TranslateAnimation(
					0/*移动前x相对位置*/, 
					titleGallery.getSelectedView().getLeft()/*移动后x相对位置*/, 
					arg1.getBottom()/*移动前y相对位置*/, 
	                titleGallery.getTop()/*移动后y相对位置*/);
			am.setDuration(500);
			am.setRepeatCount(0);
			mText.setAnimation(am);
			am.start();
			
			// The list is disabled and the breadcrumbs hidden while the name slides, so no second
			// tap can change the path mid-animation.
			list.setEnabled(false);
			titleGallery.setVisibility(View.INVISIBLE);
			myH.sendEmptyMessageDelayed(0, 500);
		}
	}
	
	
}
