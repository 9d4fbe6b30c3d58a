/*
 * Lets the user pick several people from a department tree and returns their ids and names to the
 * caller. The Gallery holds the path from the root to the current department in titleUnits.
 * Selecting its last entry loads that department's children into the list through
 * DBHelper.getChildById and SelCursorAdapter. A tapped person row becomes a removable button in
 * scrollView, tagged with the person's id. A tapped department row is pushed onto the path and
 * animated, and a Handler message 500 ms later refreshes the gallery and restores the list.
 * getPerson joins the button tags and texts and finishes with result code 1002.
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
import com.qt.qtmc.db.SelCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManyPersonSelActivity extends Activity implements AdapterView.OnItemClickListener {

    ListView list;
    /**
     * Holds one button per chosen person, tagged with the person's id. These buttons, not
     * selectedPersons, make up the returned result.
     */
    LinearLayout scrollView;
    private Gallery titleGallery;
    /**
     * Path from the root given by getRoot down to the current department. Its last entry decides
     * which children the list shows.
     */
    private List<Map<String, String>> titleUnits;
    private DBHelper dbHelper;
    /**
     * Stores ids. addPerson consults it through isSel, so a repeated tap adds no second button.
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
        // The root goes in before refresh runs, so refresh always has a last element to read and
        // select.
        titleUnits.add(dbHelper.getRoot());
        list.setOnItemClickListener(this);

        titleGallery = (Gallery) findViewById(R.id.main_title_gallery);
        // Between finger down and finger up isAct stays true, which stops onItemSelected from
        // snapping back or reloading mid-scroll. On release, entries after the selected one are
        // cut off. For example, selecting index 0 of a 2-entry path leaves only the root, and
        // refresh shows it.
        titleGallery.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isAct = false;
                    Log.d("touch："
                                    + titleGallery.getSelectedItemPosition(), "touch"
                    );
                    titleUnits = (List<Map<String, String>>) titleUnits.subList(
                            0,
                            titleGallery.getSelectedItemPosition() + 1);

                    refresh();
                } else if (event.getAction() == event.ACTION_DOWN) {
                    isAct = true;
                }
                // Returning false lets the Gallery still handle the touch itself.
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
                        "" + arg2
                );
                // When no finger is down, a selection before the last entry is moved back to the
                // last. The last entry loads that department's children into the list.
                if (!isAct) {
                    if (arg2 < titleUnits.size() - 1) {

                        titleGallery.setSelection(titleUnits.size() - 1);
                    } else {
                        Cursor c = dbHelper
                                .getChildById(titleUnits.get(
                                        titleUnits.size() - 1).get("id"));
                        // The old cursor is kept until the list holds its new adapter and only
                        // then closed, so the list never reads from a closed cursor. The close is
                        // skipped when the query returned the same object.
                        Cursor old = cursor;
                        cursor = c;
                        Log.d("tag2："
                                        + titleUnits.get(
                                        titleUnits.size() - 1)
                                        .get("id"),
                                "" + cursor.getCount());

                        ListAdapter adapter = new SelCursorAdapter(
                                ManyPersonSelActivity.this, cursor);
                        list.setAdapter(adapter);
                        if (old != null && old != c) {
                            old.close();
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
                Log.d("dsf:", arg2 + "");
                // A tapped path entry becomes the last one and every later entry is dropped.
                titleUnits = (List<Map<String, String>>) titleUnits.subList(0, arg2 + 1);
                refresh();

            }

        });

        Log.d("ids", getIntent().getStringExtra("ids") + "##");
        Log.d("names", getIntent().getStringExtra("names") + "##");
        // Preselected people come in as parallel comma-separated ids and names; only as many pairs
        // as the shorter list has become buttons. For example, ids "3,7" and names "a" give one
        // button. Any exception, such as a missing names extra, is printed and the activity keeps
        // the buttons made so far.
        try {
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
                    // The tag is the id: getPerson returns it, and the click handler passes it to
                    // delSel.
                    button.setTag(map.get("id"));
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            scrollView.removeView(v);
                            delSel((String) v.getTag());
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
     * Linear search of selectedPersons; uid must be non-null.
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
     * Forgets the id so the person can be chosen again after their button is removed.
     */
    private void delSel(String uid) {
        for (int i = 0; i < selectedPersons.size(); i++) {
            if (uid.equals(selectedPersons.get(i))) {
                selectedPersons.remove(i);
            }
        }
    }

    /**
     * Collects tags and texts in on-screen button order, each prefixed with a comma, then strips
     * the first comma. For example, tags 3 and 7 give ids "3,7". With no buttons both extras are
     * empty strings. Result code 1002 is set in every case, so callers get the same code for an
     * empty choice.
     */
    public void getPerson(View v) {
        Intent intent = this.getIntent();
        String ids = "";
        String names = "";
        boolean flag = false;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            Button button = (Button) scrollView.getChildAt(i);
            ids += "," + button.getTag();
            names += "," + button.getText();

            flag = true;
        }
        if (flag) {
            ids = ids.substring(1);
            names = names.substring(1);
        }
        intent.putExtra("ids", ids);
        intent.putExtra("names", names);
        this.setResult(1002, intent);
        this.finish();
    }

    @Override
    protected void onStop() {
        // Releases the database helper when the activity is no longer visible.
        if (dbHelper != null)
            dbHelper.close();
        super.onStop();
    }

    /**
     * Children of the current department. onItemClick positions it by the tapped row index, so it
     * must back the adapter the list shows.
     */
    private Cursor cursor;
    private TextView mText;
    private TextView mTitle;

    /**
     * Every column of the cursor's current row goes into a map. A button showing the name and
     * tagged with the id is then added, unless that id is already selected.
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
            button.setTag(map.get("id"));
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    scrollView.removeView(v);
                    delSel((String) v.getTag());
                }
            });
            scrollView.addView(button);
        }
    }

    /**
     * Rebuilds the gallery from titleUnits and selects its last entry. Through onItemSelected,
     * that selection reloads the list with this department's children.
     */
    public void refresh() {
        SimpleAdapter adapter = new SimpleAdapter(
                ManyPersonSelActivity.this, titleUnits,
                R.layout.gallery, new String[]{"id", "name"},
                new int[]{R.id.gallery_id, R.id.gallery_name});
        titleGallery.setAdapter(adapter);
        int i = titleUnits.size() - 1;
        Log.d("tag：" + titleUnits.size(), ""
                + titleUnits.get(i).get("id"));
        titleGallery.setSelection(i);
        titleGallery.invalidate();
        Log.d("tag1：" + titleGallery.getSelectedItemPosition(), "" + i);
    }

    /**
     * True while a finger is down on the gallery.
     */
    private boolean isAct = false;

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        TextView idView = (TextView) arg1.findViewById(R.id.list_item_id);
        cursor.moveToPosition(arg2);
        Log.d("isdept", cursor.getInt(cursor.getColumnIndex("isdept")) + "");
        if (cursor.getInt(cursor.getColumnIndex("isdept")) == 0) {
            addPerson(cursor);
        } else {
            mText.setText(cursor.getString(cursor.getColumnIndex("name")));
            mTitle.setText(titleUnits.get(titleUnits.size() - 1).get(
                    "name"));
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", cursor.getString(cursor.getColumnIndex("id")));
            map.put("name", cursor.getString(cursor.getColumnIndex("name")));
            map.put("pid", cursor.getString(cursor.getColumnIndex("pid")));
            titleUnits.add(map);
            // mTitle moves along the gallery's top from the selected entry's left edge to x 0.
            // mText moves from the tapped row's bottom up to the gallery's top at that entry's
            // left edge. Each move lasts 500 ms.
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

            // Without an animation listener, the list is disabled and the gallery hidden right
            // away. Message 0 is posted after 500 ms to match the animations' duration.
            list.setEnabled(false);
            titleGallery.setVisibility(View.INVISIBLE);
            myH.sendEmptyMessageDelayed(0, 500);
        }

    }

    // message 0 restores the list and title bar once the move animation is over
    Handler myH = new Handler() {
        // dispatchMessage is overridden rather than handleMessage, so only the what value is
        // examined and any callback on a message is not run. The handler is built with the
        // activity, so its messages run on the activity's thread.
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // refresh selects the newly appended department, which loads its children
                    // before the list is re-enabled and the gallery shown again.
                    refresh();
                    list.setEnabled(true);
                    mText.setVisibility(View.GONE);
                    mTitle.setVisibility(View.GONE);
                    titleGallery.setVisibility(View.VISIBLE);
                    break;
            }
        }

    };

}
