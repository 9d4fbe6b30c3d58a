/*
 * Searches the people stored in the local cell_emp table and lists them with their parent
 * department's name. search turns the typed text into a loose LIKE pattern and runs two queries.
 * The first returns the matching people, ordered by their search key. The second counts matches
 * per first character of that key, so a JSON index can map each group's first row position to its
 * letter. The cursor and the index go to MySearchAdapter. phone, task, message, email and chat are
 * click handlers that read the person map from the tag on the clicked view's parent.
 */
package com.qt.qtmc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.db.MyListView;
import com.qt.qtmc.db.MySearchAdapter;
import com.qt.qtmc.emails.EmailSendActivity;
import com.qt.qtmc.services.imApp;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {

	private MyListView listview;
	private EditText condition;
	private DBHelper dbHelper;
	private imApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_search);
		app = (imApp)getApplication();
		condition = (EditText) findViewById(R.id.person_search_condition);
		condition.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("click"+event.getX(),  "click"+v.getRight());
				// A finger lift whose x is greater than getRight() - 50 starts a search, which
				// acts like a button at the right end of the field.
				if(event.getAction()==MotionEvent.ACTION_UP&&event.getX()>v.getRight()-50){
					search(v);
					// Returning false still lets the EditText handle the touch. The action is
					// changed to cancel after the search runs.
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
				return false;
			}
		});
		// The launching intent must carry extras. The "condition" value prefills the field.
		condition.setText(this.getIntent().getExtras().getString("condition"));

		listview = (MyListView) findViewById(R.id.person_search_list);

		dbHelper = new DBHelper(this);

		// The first search uses the prefilled text. Empty text matches everyone.
		search(null);

	}

	public void phone(View view) {
		View pv = (View) view.getParent();
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) pv.getTag();
		// ACTION_CALL dials the number directly without showing the dialer first.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ map.get("phone")));
		startActivity(intent);
	}

	public void task(View view) {
		View pv = (View) view.getParent();
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) pv.getTag();
		Intent intent = new Intent(this,
				com.qt.qtmc.myattention.SubmitSimpleTask.class);
		intent.putExtra("id", map.get("id"));
		intent.putExtra("name", map.get("name"));
		startActivity(intent);
	}

	public void message(View view) {
		View pv = (View) view.getParent();
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) pv.getTag();
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ map.get("phone")));
		startActivity(intent);
	}

	public void email(View view) {
		View pv = (View) view.getParent();
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) pv.getTag();
		Intent intent = new Intent(this, EmailSendActivity.class);
		Log.d("email", map.get("mail")+"@@@");
		intent.putExtra("EMAIL.TO", map.get("mail"));
		startActivity(intent);
	}

	public void chat(View view) {
		View pv = (View) view.getParent();
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) pv.getTag();
		Intent intent = new Intent(this,
				com.qt.qtmc.chat.ChatActivity.class);
		Log.d("id:"+map.get("id"),  "name"+map.get("name"));
		intent.putExtra("towho", map.get("id"));
		intent.putExtra("towhoname", map.get("name"));
		// Passes the signed-in user's code and name along with the chosen person as the chat peer.
		intent.putExtra("usercode", app.getUserCode());
		intent.putExtra("name", app.getName());
		startActivity(intent);
	}

	public void search(View view) {
		StringBuffer sb = new StringBuffer();
		// Wraps every typed character in wildcards. For example, "ab" becomes "%a%b%", which
		// matches any search key holding a then b in order.
		sb.append("%");
		for (char c : condition.getEditableText().toString().toCharArray()) {
			sb.append(c);
			sb.append("%");
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Rows with isdept '0' are people. Each is joined to its parent row (isdept '1' or '2')
		// through a.id = b.pid, and that parent's name is returned as pname.
		String sql = "select  a.name as pname,b.* from (select * from cell_emp where isdept in ('1','2')) a,"
				+ "(select * from cell_emp where isdept = '0') b where a.id=b.pid and b.search like ? order by b.search";
		String sql_num = "select  count(*) as num,substr(b.search,1,1) as zi from(select * from cell_emp where isdept in ('1','2')) a,"
				+ "(select * from cell_emp where isdept = '0') b where a.id=b.pid and b.search like ? group by substr(b.search,1,1) order by b.search";
		Cursor c = db.rawQuery(sql, new String[] { sb.toString() });
		Cursor c1 = db.rawQuery(sql_num, new String[] { sb.toString() });
		JSONObject json=new JSONObject();
		int index=0;
		// Running total of group sizes. Example: counts a:3 and b:2 give {"0":"a","3":"b"}, so the
		// first row of each letter group is keyed by its position.
		for (int i = 0; i < c1.getCount(); i++) {

			c1.moveToPosition(i);
			try {
				json.put(index+"", c1.getString(c1.getColumnIndex("zi")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			index+=c1.getInt(c1.getColumnIndex("num"));
		}
		c1.close();
		Log.d("json", json.toString());
		ListAdapter adapter = new MySearchAdapter(this, c, json,"");
		listview.setAdapter(adapter);
		db.close();
		Log.d("condition", condition.getEditableText().toString()+"ddd"+c.getCount());
	}
}
