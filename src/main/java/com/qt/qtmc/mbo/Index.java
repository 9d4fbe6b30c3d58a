/*
 * Builds a summary screen from one server reply. onCreate resets the shared weight, binds views
 * and adapters in init, shows a wait dialog, and starts GetJson, which fetches a string through
 * Query.daiban on a background thread and posts it to the main-thread handler. The handler parses
 * the JSON into the static this_al list (with a running weight total), the last_al list and four
 * counters, then calls notifyDataSetChanged to pick which panels and numbers to show. While the
 * activity is started, a broadcast receiver adjusts the counters and redraws. Back presses either
 * toggle MboMain's drawer or ask to confirm before finishing.
 */
package com.qt.qtmc.mbo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.myattention.MyListView;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler below is an anonymous inner Handler subclass; the annotation silences Android lint's
 * warning for that pattern.
 */
@SuppressLint("HandlerLeak")
public class Index extends Activity implements OnClickListener{
	
	/**
	 * Both adapters read last_al and this_al directly, so any change to those lists needs the
	 * matching adapter's notifyDataSetChanged before the list views show it.
	 */
	private LastMonthAdapter lastMonthAdapter;
	private ThisMonthAdapter thisMonthAdapter;
	private LinearLayout mbo_index_this_month_head, mbo_index_this_month_uncomplete, mbo_index_sp_layout, mbo_index_df_layout,
	mbo_index_bumen_layout, mbo_index_kp_layout,
	mbo_index_next_layout,mbo_index_this_month_complete;
	private TextView mbo_index_this_month_uncomplete_num,
	mbo_index_sp_num, mbo_index_df_num, mbo_index_bumen_num, mbo_index_kp_num,
	mbo_index_last_month_num, mbo_index_this_month_num,
	mbo_index_next_num,mbo_index_last_month_null,mbo_index_next_null;
	private LinearLayout mbo_index_this_month_uncreate;
	private ImageView mbo_index_this_month_ok_new, mbo_index_this_month_line, mbo_index_next_img,mbo_index_last_month_img,mbo_index_this_month_img;
	private MyListView mbo_index_last_month_list, mbo_index_this_month_list;
	/**
	 * Rows from the reply's "datas" array, each holding only QT_ID and QT_TITLE; only the
	 * handler's OK branch adds to it.
	 */
	private ArrayList<HashMap<String, String>> last_al;
	private WaitDialog waitDialog;
	/**
	 * Message codes shared by onCreate, GetJson and the handler's switch.
	 */
	private static final int LOADING = 0;
	private static final int OK = 1;
	private static final int ERROR = 2;
	/**
	 * Counters read from the reply's "daiban" object and changed by MyReceiver; daibannum is
	 * rebuilt in notifyDataSetChanged as the sum of the counters that are at least 1.
	 */
	private int sp = 0, df = 0, bumen = 0, kp = 0, daibannum = 0;
	/**
	 * Static list, recreated in init on each onCreate. Each row stores Strings plus an Integer
	 * QT_STATE, and an "isVisible" flag of "0" or "1" that remembers whether the row's action
	 * panel is open, so recycled row views can restore it.
	 */
	public static ArrayList<HashMap<String, Object>> this_al;
	/**
	 * Static total of QT_WEIGHT values. onCreate sets it to 0, the OK branch adds to it, and
	 * notifyDataSetChanged and show_this_month read it.
	 */
	public static int weight;
	/**
	 * Replaced with a new receiver on every onStart and unregistered in onStop.
	 */
	private static BroadcastReceiver receiver;
	private Dialog checkDialog;
	
	/**
	 * Created in a field initializer on the main thread, so messages sent from GetJson are handled
	 * on the UI thread, where views may be changed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOADING:
				waitDialog = new WaitDialog(Index.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					// The lists are filled only when qtRstBoot is the string "1"; any other value
					// shows qtRstMsg as a toast.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("qtRstBoot").equals("1")) {
						// getString turns a JSON null into the text "null", so a null "data" skips
						// this block and leaves this_al empty.
						if (!jsonObject.getString("data").equals("null")) {
							JSONArray array = jsonObject.optJSONArray("data");
							
							// Walking backwards while inserting at index 0 keeps the array order
							// but accumulates weight from the last row upwards. Weights [30, 20,
							// 50] give i=2 → 50, i=1 → 70, i=0 → 100, so the rows read A(100),
							// B(70), C(50) and the first row carries the total.
							for (int i = array.length() - 1; i >= 0; i--) {
							
							JSONObject object = array.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("QT_ID", object.getString("QT_ID"));
							map.put("QT_TITLE", object.getString("QT_TITLE"));
							map.put("QT_COM_CRITERIA", object.getString("QT_COM_CRITERIA"));
							map.put("QT_WEIGHT", object.getInt("QT_WEIGHT") + "");
							// Stored as an Integer, not a String, because ThisMonthAdapter.getView
							// casts it to Integer.
							map.put("QT_STATE", object.getInt("QT_STATE"));
							// Each new row starts with its action panel hidden.
							map.put("isVisible", "0");
							weight += object.getInt("QT_WEIGHT");
							map.put("QT_ALL_WEIGHT", weight + "");
							this_al.add(0,map);
							}
							
							mbo_index_this_month_head.setVisibility(View.VISIBLE);
							thisMonthAdapter.notifyDataSetChanged();
						}
						// optJSONArray returns null when "datas" is missing or not an array; the
						// loop condition then skips the loop.
						JSONArray array = jsonObject.optJSONArray("datas");
						for (int i = 0; array != null && i < array.length(); i++) {
							JSONObject object = array.optJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("QT_ID", object.getString("QT_ID"));
							map.put("QT_TITLE", object.getString("QT_TITLE"));
							last_al.add(map);
						}
						// The empty placeholder is only hidden here, never shown again by this
						// branch.
						if(last_al.size()>0){
							mbo_index_last_month_null.setVisibility(View.GONE);
						}
						mbo_index_last_month_num.setText(last_al.size() + "");
						lastMonthAdapter.notifyDataSetChanged();
						// getInt throws JSONException if any of the four keys is missing, and that
						// lands in the catch below.
						JSONObject object = jsonObject.optJSONObject("daiban");
						sp = object.getInt("countshenpi");
						df = object.getInt("countdafen");
						bumen = object.getInt("cause");
						kp = object.getInt("start");
						// Calls this activity's own notifyDataSetChanged, not an adapter's, to
						// redraw the weight panels and counters.
						notifyDataSetChanged();
					} else {
						Toast.makeText(Index.this,jsonObject.getString("qtRstMsg"), Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					Toast.makeText(Index.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

				break;
			// Sent by GetJson when the fetch produced no string.
			case ERROR:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(Index.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbo_index);
		// weight is static and outlives earlier instances, so it must be zeroed before the fetch
		// adds to it.
		weight=0;
		// init has to run before the fetch because the OK branch uses the lists, adapters and
		// views it creates. LOADING goes through the same queue as the later OK or ERROR, so the
		// dialog is always shown before it is dismissed.
		init();
		Message message = new Message();
		message.what = LOADING;
		handler.sendMessage(message);
		new GetJson().start();
		
	}

	/**
	 * Creates the lists and adapters first, because setAdapter below binds the list views to them.
	 */
	private void init() {
		last_al = new ArrayList<HashMap<String, String>>();
		this_al = new ArrayList<HashMap<String, Object>>();
		lastMonthAdapter = new LastMonthAdapter();
		thisMonthAdapter = new ThisMonthAdapter();
		mbo_index_this_month_head = (LinearLayout) findViewById(R.id.mbo_index_this_month_head);
		mbo_index_this_month_ok_new = (ImageView) findViewById(R.id.mbo_index_this_month_ok_new);
		mbo_index_this_month_line = (ImageView) findViewById(R.id.mbo_index_this_month_line);
		mbo_index_this_month_complete=(LinearLayout) findViewById(R.id.mbo_index_this_month_complete);
		mbo_index_this_month_uncomplete = (LinearLayout) findViewById(R.id.mbo_index_this_month_uncomplete);
		mbo_index_this_month_uncreate=(LinearLayout) findViewById(R.id.mbo_index_this_month_uncreate);
		mbo_index_this_month_uncomplete_num = (TextView) findViewById(R.id.mbo_index_this_month_uncomplete_num);
		mbo_index_last_month_list = (MyListView) findViewById(R.id.mbo_index_last_month_list);
		mbo_index_this_month_list = (MyListView) findViewById(R.id.mbo_index_this_month_list);
		mbo_index_next_layout = (LinearLayout) findViewById(R.id.mbo_index_next_layout);
		mbo_index_this_month_uncomplete.setOnClickListener(this);
		mbo_index_this_month_uncreate.setOnClickListener(this);
		mbo_index_sp_layout = (LinearLayout) findViewById(R.id.mbo_index_sp_layout);
		mbo_index_df_layout = (LinearLayout) findViewById(R.id.mbo_index_df_layout);
		mbo_index_bumen_layout = (LinearLayout) findViewById(R.id.mbo_index_bumen_layout);
		mbo_index_kp_layout = (LinearLayout) findViewById(R.id.mbo_index_kp_layout);
		mbo_index_sp_layout.setOnClickListener(this);
		mbo_index_df_layout.setOnClickListener(this);
		mbo_index_bumen_layout.setOnClickListener(this);
		mbo_index_kp_layout.setOnClickListener(this);
		mbo_index_sp_num = (TextView) findViewById(R.id.mbo_index_sp_num);
		mbo_index_df_num = (TextView) findViewById(R.id.mbo_index_df_num);
		mbo_index_bumen_num = (TextView) findViewById(R.id.mbo_index_bumen_num);
		mbo_index_kp_num = (TextView) findViewById(R.id.mbo_index_kp_num);
		mbo_index_last_month_list.setAdapter(lastMonthAdapter);
		mbo_index_this_month_list.setAdapter(thisMonthAdapter);
		mbo_index_this_month_list.setDivider(null);
		mbo_index_last_month_num = (TextView) findViewById(R.id.mbo_index_last_month_num);
		mbo_index_last_month_null=(TextView) findViewById(R.id.mbo_index_last_month_null);
		mbo_index_this_month_num = (TextView) findViewById(R.id.mbo_index_this_month_num);
		mbo_index_next_num = (TextView) findViewById(R.id.mbo_index_next_num);
		mbo_index_next_null=(TextView) findViewById(R.id.mbo_index_next_null);
		mbo_index_last_month_img=(ImageView) findViewById(R.id.mbo_index_last_month_img);
		mbo_index_this_month_img=(ImageView) findViewById(R.id.mbo_index_this_month_img);
		mbo_index_next_img = (ImageView) findViewById(R.id.mbo_index_next_img);
		// The clicked position is used directly as an index into last_al, matching
		// LastMonthAdapter.getView, and its QT_ID is passed to MboDetails as the "id" extra.
		mbo_index_last_month_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Index.this, MboDetails.class);
				intent.putExtra("id", last_al.get(position).get("QT_ID"));
				startActivity(intent);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The uncomplete and uncreate panels both open Addcause.
		case R.id.mbo_index_this_month_uncomplete:
		{
			Intent intent = new Intent(this, Addcause.class);
			startActivity(intent);
		}
		
			break;
		case R.id.mbo_index_this_month_uncreate://新建
		{
			Intent intent = new Intent(this, Addcause.class);
			startActivity(intent);
		}
		
			break;
		// The four counter rows do not open a new window. Each sets MboMain's title, starts the
		// target activity inside MboMain.localActivityManager, and swaps that activity's decor
		// view into MboMain.tabcontent after clearing it.
		case R.id.mbo_index_sp_layout: {
			MboMain.title.setText("工作目标审批");
			Intent intent = new Intent(this, Dexamine.class);
			View view = MboMain.localActivityManager.startActivity(
					Dexamine.class.getName(), intent).getDecorView();
			MboMain.tabcontent.removeAllViews();
			MboMain.tabcontent.addView(view);
		}

			break;
		case R.id.mbo_index_df_layout: {
			MboMain.title.setText("工作目标考评");
			Intent intent = new Intent(this, Tcore.class);
			View view = MboMain.localActivityManager.startActivity(
					Dexamine.class.getName(), intent).getDecorView();
			MboMain.tabcontent.removeAllViews();
			MboMain.tabcontent.addView(view);
		}

			break;
		case R.id.mbo_index_bumen_layout: {
			MboMain.title.setText("分数调整未完成的组织");
			Intent intent = new Intent(this, RcoreDept.class);
			View view = MboMain.localActivityManager.startActivity(
					Dexamine.class.getName(), intent).getDecorView();
			MboMain.tabcontent.removeAllViews();
			MboMain.tabcontent.addView(view);
		}

			break;
		case R.id.mbo_index_kp_layout: {
			MboMain.title.setText("考评启动");
			Intent intent = new Intent(this, MboStart.class);
			View view = MboMain.localActivityManager.startActivity(
					Dexamine.class.getName(), intent).getDecorView();
			MboMain.tabcontent.removeAllViews();
			MboMain.tabcontent.addView(view);
		}

			break;
		default:
			break;
		}
	}
	
	/**
	 * Chooses among three panel states by weight: at least 100 shows the complete panel, exactly 0
	 * shows the create panel, and anything else shows the uncomplete panel with 100 − weight. For
	 * example, weight 70 shows "70%" and "30".
	 */
	private void notifyDataSetChanged(){
		// Reset because the sum below is rebuilt on every call (from the handler, onResume and
		// MyReceiver).
		daibannum=0;
		mbo_index_this_month_num.setText(weight+"%");
		mbo_index_this_month_uncomplete_num.setText((100-weight)+"");
		if (weight>=100) {
			mbo_index_this_month_ok_new.setImageResource(R.drawable.mbo_index_ok);
			mbo_index_this_month_line.setVisibility(View.VISIBLE);
			mbo_index_this_month_complete.setVisibility(View.VISIBLE);
			mbo_index_this_month_uncomplete.setVisibility(View.GONE);
			mbo_index_this_month_uncreate.setVisibility(View.GONE);
		} else if(weight==0) {
			mbo_index_this_month_ok_new.setImageResource(R.drawable.mbo_index_new);
			mbo_index_this_month_line.setVisibility(View.GONE);
			mbo_index_this_month_complete.setVisibility(View.GONE);
			mbo_index_this_month_uncomplete.setVisibility(View.GONE);
			mbo_index_this_month_uncreate.setVisibility(View.VISIBLE);
		}else{
			mbo_index_this_month_ok_new.setImageResource(R.drawable.mbo_index_new);
			mbo_index_this_month_line.setVisibility(View.VISIBLE);
			mbo_index_this_month_complete.setVisibility(View.GONE);
			mbo_index_this_month_uncreate.setVisibility(View.GONE);
			mbo_index_this_month_uncomplete.setVisibility(View.VISIBLE);
		}
		

		// A counter below 1 hides its row and adds nothing to daibannum, so a negative value never
		// lowers the total. For example, sp=2, df=0, bumen=-1 and kp=3 give 5.
		mbo_index_sp_num.setText(sp + "");
		if (sp < 1)
			mbo_index_sp_layout.setVisibility(View.GONE);
		else {
			mbo_index_sp_layout.setVisibility(View.VISIBLE);
			daibannum += sp;
		}

		mbo_index_df_num.setText(df + "");
		if (df < 1)
			mbo_index_df_layout.setVisibility(View.GONE);
		else {
			mbo_index_df_layout.setVisibility(View.VISIBLE);
			daibannum += df;
		}

		mbo_index_bumen_num.setText(bumen + "");
		if (bumen < 1)
			mbo_index_bumen_layout.setVisibility(View.GONE);
		else  {
			mbo_index_bumen_layout.setVisibility(View.VISIBLE);
			daibannum += bumen;
		}

		mbo_index_kp_num.setText(kp + "");
		if (kp < 1)
			mbo_index_kp_layout.setVisibility(View.GONE);
		else {
			mbo_index_kp_layout.setVisibility(View.VISIBLE);
			daibannum += kp;
		}
		// The placeholder is shown only when no counter is at least 1.
		if(daibannum<1)
			mbo_index_next_null.setVisibility(View.VISIBLE);
		else
			mbo_index_next_null.setVisibility(View.GONE);
		mbo_index_next_num.setText(daibannum + "");
	}

	/**
	 * Shows only each row's QT_TITLE and reuses convertView when the list view supplies one.
	 */
	private class LastMonthAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return last_al.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; code in this class reads last_al directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.mbo_index_last_item, null);
			}
			HashMap<String, String> map = last_al.get(position);
			TextView mbo_index_last_name = (TextView) convertView
					.findViewById(R.id.mbo_index_last_name);
			mbo_index_last_name.setText(map.get("QT_TITLE"));
			return convertView;
		}

	}

	private class ThisMonthAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return this_al.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled view keeps whatever an earlier row set, so every text, visibility and
			// listener below is set again on each call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.mbo_index_this_item, null);
			}
			
			final HashMap<String, Object> map = this_al.get(position);
			TextView mbo_index_this_name = (TextView) convertView
					.findViewById(R.id.mbo_index_this_name);
			TextView mbo_index_this_weight = (TextView) convertView
					.findViewById(R.id.mbo_index_this_weight);
			TextView mbo_index_this_standard = (TextView) convertView
					.findViewById(R.id.mbo_index_this_standard);
			TextView mbo_index_this_all_weight = (TextView) convertView
					.findViewById(R.id.mbo_index_this_all_weight);
			ImageView mbo_index_this_middle = (ImageView) convertView
					.findViewById(R.id.mbo_index_this_middle);
			final ImageView mbo_index_this_line = (ImageView) convertView
					.findViewById(R.id.mbo_index_this_line);
			final LinearLayout right = (LinearLayout) convertView
					.findViewById(R.id.mbo_index_this_right);
			Button detail = (Button) convertView
					.findViewById(R.id.mbo_index_this_detail);
			Button edit=(Button) convertView
					.findViewById(R.id.mbo_index_this_edit);

			mbo_index_this_name.setText(map.get("QT_TITLE").toString());
			mbo_index_this_weight.setText(map.get("QT_WEIGHT").toString());
			mbo_index_this_standard.setText(map.get("QT_COM_CRITERIA")
					.toString());
			mbo_index_this_all_weight.setText(map.get("QT_ALL_WEIGHT").toString());
			// The cast depends on the handler having stored QT_STATE as an Integer.
			int i = (Integer) map.get("QT_STATE");
			
			// The panel's visibility comes from the row's stored flag, not from the recycled view,
			// so an open panel stays open while scrolling.
			if (map.get("isVisible").equals("0")) {
				right.setVisibility(View.INVISIBLE);
			}else {
				right.setVisibility(View.VISIBLE);
			}
			// QT_STATE 0 hides the edit button; any other value shows it.
			if (i==0) {
				edit.setVisibility(View.GONE);//隐藏编辑
			} else {
				edit.setVisibility(View.VISIBLE);//显示编辑
			}
			// The last row gets the bottom image and no connecting line; every other row gets the
			// middle image and a line.
			if (position == this_al.size() - 1) {
				mbo_index_this_line.setVisibility(View.GONE);
				mbo_index_this_middle
						.setImageResource(R.drawable.mbo_index_bottome);
			} else {
				mbo_index_this_line.setVisibility(View.VISIBLE);
				mbo_index_this_middle
						.setImageResource(R.drawable.mbo_index_middle);
			}

			// The listener captures this call's position and panel. Tapping the row plays the
			// slide-out animation when closing the panel and the app's slide-in animation when
			// opening it, and writes the new state into this_al so recycled views restore it.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Animation in = AnimationUtils.loadAnimation(Index.this,
							android.R.anim.slide_out_right);
					Animation out = AnimationUtils.loadAnimation(Index.this,
							R.anim.slide_in_right);
					if (right.getVisibility()==View.VISIBLE) {
						right.startAnimation(in);
						right.setVisibility(View.INVISIBLE);
						this_al.get(position).put("isVisible", "0");
					} else {
						right.startAnimation(out);
						right.setVisibility(View.VISIBLE);
						this_al.get(position).put("isVisible", "1");
					}
				}
			});
			// Opens MboDetails for the row's QT_ID, then closes the panel and records that it is
			// closed.
			detail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Index.this, MboDetails.class);
					intent.putExtra("id", map.get("QT_ID").toString());
					startActivity(intent);
					right.setVisibility(View.INVISIBLE);
					this_al.get(position).put("isVisible", "0");
				}
			});
			// Opens MboEdit for the row's QT_ID with request code 0, and closes the panel. When
			// this activity resumes, onResume rebinds the list.
			edit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Index.this, MboEdit.class);
					intent.putExtra("id", map.get("QT_ID").toString());
					startActivityForResult(intent, 0);
					right.setVisibility(View.INVISIBLE);
					this_al.get(position).put("isVisible", "0");
				}
			});
			return convertView;
		}

	}
	
	/**
	 * Expands only when both the list and its head are GONE; any other state collapses both. A
	 * weight of at least 100 then swaps the uncomplete panel for the complete one, and an empty
	 * this_al keeps the list hidden even when expanded, leaving only the head.
	 */
	public void show_this_month(View v){
		if (mbo_index_this_month_list.getVisibility()==View.GONE&&mbo_index_this_month_head.getVisibility()==View.GONE) {
			mbo_index_this_month_list.setVisibility(View.VISIBLE);
			mbo_index_this_month_head.setVisibility(View.VISIBLE);
			mbo_index_this_month_img.setImageResource(R.drawable.down_arrow);
		} else{
			mbo_index_this_month_list.setVisibility(View.GONE);
			mbo_index_this_month_head.setVisibility(View.GONE);
			mbo_index_this_month_img.setImageResource(R.drawable.right_arrow);
		}
		if (weight>=100&&mbo_index_this_month_uncomplete.getVisibility()==View.VISIBLE) {
			mbo_index_this_month_complete.setVisibility(View.VISIBLE);
			mbo_index_this_month_uncomplete.setVisibility(View.GONE);
		}
		if (this_al.size()<=0&&mbo_index_this_month_list.getVisibility()==View.VISIBLE) {
			mbo_index_this_month_list.setVisibility(View.GONE);
		}
	}
	/**
	 * Collapses if either the list or its placeholder is visible; otherwise shows both. The checks
	 * below then hide whichever does not apply, so an expanded section shows the list when rows
	 * exist and the placeholder when last_al is empty.
	 */
	public void show_last_month(View v){
		if (mbo_index_last_month_list.getVisibility()==View.VISIBLE||mbo_index_last_month_null.getVisibility()==View.VISIBLE) {
			mbo_index_last_month_list.setVisibility(View.GONE);
			mbo_index_last_month_null.setVisibility(View.GONE);
			mbo_index_last_month_img.setImageResource(R.drawable.right_arrow);
		} else{
			mbo_index_last_month_list.setVisibility(View.VISIBLE);
			mbo_index_last_month_null.setVisibility(View.VISIBLE);
			mbo_index_last_month_img.setImageResource(R.drawable.down_arrow);
		}
		if (last_al.size()>0&&mbo_index_last_month_null.getVisibility()==View.VISIBLE) {
			mbo_index_last_month_null.setVisibility(View.GONE);
		}
		if (last_al.size()<=0&&mbo_index_last_month_list.getVisibility()==View.VISIBLE) {
			mbo_index_last_month_list.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only on VISIBLE or GONE, so an INVISIBLE layout is left alone. Expanding rechecks the
	 * placeholder against the current daibannum.
	 */
	public void show_next(View v) {
		if (mbo_index_next_layout.getVisibility() == View.VISIBLE) {
			mbo_index_next_layout.setVisibility(View.GONE);
			mbo_index_next_img.setImageResource(R.drawable.right_arrow);
		} else if (mbo_index_next_layout.getVisibility() == View.GONE) {
			mbo_index_next_layout.setVisibility(View.VISIBLE);
			mbo_index_next_img.setImageResource(R.drawable.down_arrow);
			
			if(daibannum<1)
				mbo_index_next_null.setVisibility(View.VISIBLE);
			else
				mbo_index_next_null.setVisibility(View.GONE);
		}
	}

	/**
	 * One-shot fetch thread. Each instance owns one Message and sends it exactly once, so a new
	 * GetJson is needed for every fetch.
	 */
	private class GetJson extends Thread {

		String string;
		Message message = new Message();

		@Override
		public void run() {
			// The looper is quit before Looper.loop(), so loop() returns and this thread ends after it
			// posts its single result.
			Looper.prepare();
			try {
				// Any exception leaves string null, which is reported as ERROR.
				string = new Query((imApp) getApplication()).daiban(Index.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = OK;
			}
			// The handler belongs to the main thread, so parsing and view updates happen there,
			// not on this thread.
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("sp");
		filter.addAction("df");
		filter.addAction("center");
		filter.addAction("bumen");
		filter.addAction("kp");
		receiver = new MyReceiver();
		registerReceiver(receiver, filter);
	}

	/**
	 * Runs on the main thread because it is registered without a handler, so it may change views.
	 * sp, bumen and kp drop by one, df is set to 0, and any other action, including "center",
	 * changes no counter but still redraws.
	 */
	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("sp")) {
				sp--;
			} else if (intent.getAction().equals("df")) {
				df = 0;
			} else if (intent.getAction().equals("bumen")) {
				bumen--;
			} else if (intent.getAction().equals("kp")) {
				kp--;
			}
			notifyDataSetChanged();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		thisMonthAdapter.notifyDataSetChanged();
		notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	/**
	 * Drawer states 0 and 1 toggle MboMain's drawer menu instead of leaving. Any other state shows
	 * a confirmation dialog whose yes button closes it and finishes this activity, and whose no
	 * button just closes it.
	 */
	@Override
	public void onBackPressed() {
		int state = MboMain.mDrawer.getDrawerState();
		if (state==0||state==1) {
			MboMain.mDrawer.toggleMenu();
		} else {
			View view = this.getLayoutInflater().inflate(
					R.layout.project_task_exit, null);
			TextView tv = (TextView) view
					.findViewById(R.id.project_task_exit_content);
			Button yesButton = (Button) view
					.findViewById(R.id.project_task_exit_yes);
			Button noButton = (Button) view.findViewById(R.id.project_task_exit_no);
			noButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});
			tv.setText("确定要退出月度考核吗?");
			yesButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					checkDialog.cancel();
					finish();
				}
			});
			// checkDialog is assigned here before show, and the button listeners read it only when
			// clicked, after it exists.
			checkDialog = new CustomDialog(this, view);
			checkDialog.show();
		}
	}
}
