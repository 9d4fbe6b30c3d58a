/*
 * Shows a checkable, paged list of records fetched from the server, cached in the local SQLite
 * "chance" table, with the server's total count kept in the "total" table. onCreate fills the list
 * from the cache when it has rows, and only fetches from the network when the cache is empty. The
 * worker threads GetJson, GetUpdate, DelThread and SelectThread post their results to handler,
 * which runs on the main thread and updates the shared fields shangji, start, flag and isRefresh.
 * A refresh asks for every row held so far starting at offset 0, wipes the cache and refills it
 * from the reply. Creating or editing a record first makes sure the three option arrays on the
 * application object are loaded.
 */
package com.qt.qtmc.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.common.Request;
import com.qt.qtmc.crm.add.AddCrmShangJi;
import com.qt.qtmc.crm.detail.DetailCrmShangJi;
import com.qt.qtmc.db.DBHelper;
import com.qt.qtmc.myattention.Util;
import com.qt.qtmc.myattention.xlistview.XListView;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setXListViewListener registers this activity with the list, which calls back onRefresh and
 * onLoadMore.
 */
public class CrmShangJi extends Activity implements XListView.IXListViewListener {
	private CustomDialog checkDialog, img_dialog;
	private Button all;
	private MyAdapter simpleAdapter;
	/**
	 * This one list is shared with the adapter. Each map holds the QT_ fields as strings plus
	 * "ischecked", which is "0" or "1".
	 */
	private List<Map<String, String>> shangji;
	private XListView list;
	/**
	 * Gates onLoadMore. It is cleared when a page fetch starts and set again by the OK and ERROR
	 * messages and by analyJson's failure paths.
	 */
	private boolean flag;
	/**
	 * Total row count on the server. It comes from the reply's "count" or from column index 2 of
	 * the cached "total" row.
	 */
	private int MaxDateNum;
	private Toast toast;
	private Spinner sp;
	private TextView empty;
	private imApp app;
	private WaitDialog waitDialog;
	private String[] tiaojian = { "全部", "现有业务", "新业务" };
	/**
	 * Offset for the next page request. analyJson ends by setting it to shangji.size().
	 */
	private int start = 0;
	/**
	 * True when no refresh is in flight. onRefresh clears it, and UPDATEOK or ERROR restores it.
	 */
	private boolean isRefresh = true;
	private static final int LOADING = 0;
	private static final int OK = 1;
	private static final int DELOK = 5;
	private static final int DELERROR = 6;
	private static final int SELECTERROR = 7;
	private static final int SELECTOK = 8;
	private static final int ERROR = 2;
	private static final int UPDATEOK = 4;
	String id = "";
	String clickid = "";
	/**
	 * One request code serves both the new and the edit screens, so onActivityResult treats them
	 * alike.
	 */
	private final int RES_SJ_NEW = 0;

	/**
	 * Built on the main thread, so handleMessage runs there even though every message is sent from
	 * a worker thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:
				waitDialog = new WaitDialog(CrmShangJi.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case DELERROR:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// After a failed delete the list is still refreshed, but only if no refresh is
				// already running.
				Toast.makeText(CrmShangJi.this, "删除失败", 2000).show();
				onRefresh();
				break;
			case DELOK:
				// The wait dialog stays open here with new text; the UPDATEOK from the refresh
				// that follows dismisses it.
				waitDialog.SetWaitext("正在请求数据，请稍后。。。");
				Toast.makeText(CrmShangJi.this, "删除完毕", 2000).show();
				onRefresh();
				break;
			case OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				onLoad();
				// Re-enables load more before parsing. The start += 5 is then overwritten when
				// analyJson sets start to the list size.
				flag = true;
				start += 5;
				analyJson(msg.obj.toString());
				break;
			case ERROR:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// Both guards are reset, so pull-down and pull-up work again after a network
				// failure.
				isRefresh = true;
				flag = true;
				onLoad();
				if (toast != null)
					toast.cancel();
				toast = Toast.makeText(CrmShangJi.this, "网络异常，请检查网络!",
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			case UPDATEOK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				onLoad();
				isRefresh = true;
				// The list and both cache tables are emptied before analyJson re-adds the reply.
				// Example: with 15 rows held, GetUpdate asked for start 0 and size 15, and those
				// 15 replace the old ones.
				shangji.clear();
				simpleAdapter.notifyDataSetChanged();
				DBHelper dbHelper = new DBHelper(CrmShangJi.this);
				SQLiteDatabase sd = dbHelper.getWritableDatabase();
				String sql = "delete from chance";
				String sql2 = "delete from total where type=?";
				sd.execSQL(sql);
				sd.execSQL(sql2, new String[] { "chance" });
				sd.close();
				analyJson(msg.obj.toString());
				break;
			case SELECTERROR:
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
				Toast.makeText(CrmShangJi.this, "数据请求失败，请重试", 2000).show();
				break;
			case SELECTOK:
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
				Intent newxs = new Intent(CrmShangJi.this, AddCrmShangJi.class);
				// msg.obj is the type given to SelectThread: "0" comes from newshangji, and
				// anything else opens the editor for clickid.
				if (msg.obj.toString().equals("0")) {
					newxs.putExtra("type", "new");
				} else {
					newxs.putExtra("type", "edit");
					newxs.putExtra("id", clickid);
				}
				startActivityForResult(newxs, RES_SJ_NEW);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_shangji);
		app = (imApp) this.getApplication();
		list = (XListView) findViewById(R.id.shangji_list);
		list.setPullLoadEnable(true);
		empty = (TextView) findViewById(R.id.empty);
		list.setEmptyView(empty);
		shangji = new ArrayList<Map<String, String>>();
		// The footer stays hidden until the count is known and more rows exist.
		list.goneFooterView();
		list.setXListViewListener(this);
		// The dialog is created up front and closed at once, so later handlers can call SetWaitext
		// and show on it.
		waitDialog = new WaitDialog(CrmShangJi.this, "正在加载数据，请稍后。。。");
		waitDialog.show();
		waitDialog.cancel();
		simpleAdapter = new MyAdapter(this, shangji);
		list.setAdapter(simpleAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				CheckBox ck = (CheckBox) arg1.findViewById(R.id.crm_ck);
				if (ck.isChecked()) {
					// Subtracting one from the list position skips the list's header row. The flag
					// is stored in the map so that getView and del see it.
					shangji.get(arg2 - 1).put("ischecked", "0");
					ck.setChecked(false);
				} else {
					shangji.get(arg2 - 1).put("ischecked", "1");
					ck.setChecked(true);
				}

			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int p, long arg3) {
				// Stored in a field because the edit path may go through SelectThread, and
				// SELECTOK reads clickid only later.
				clickid = shangji.get(p - 1).get("QT_ID").toString();
				Button del = (Button) arg1.findViewById(R.id.crm_del);
				Button edit = (Button) arg1.findViewById(R.id.crm_edit);
				img_dialog = new CustomDialog(CrmShangJi.this, R.layout.share_getimg);
				img_dialog.show();
				img_dialog.setCanceledOnTouchOutside(true);
				img_dialog.setCancelable(true);
				TextView title = (TextView) img_dialog.findViewById(R.id.mydialog_customdialog_title);
				Button btn01 = (Button) img_dialog.findViewById(R.id.share_getimg_new);
				Button btn02 = (Button) img_dialog.findViewById(R.id.share_getimg_old);
				title.setText(shangji.get(p - 1).get("QT_NAME"));
				btn01.setText("编辑");
				btn02.setText("删除");
				btn01.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						img_dialog.cancel();
						// If any option array is missing, it is fetched first and SELECTOK opens
						// the editor; otherwise the editor opens directly.
						if (app.getChance_mblb() == null || app.getChance_sources() == null || app.getChance_stage() == null) {
							new SelectThread("1").start();
						}else{
							Intent newshangji = new Intent(CrmShangJi.this, AddCrmShangJi.class);
							newshangji.putExtra("type", "edit");
							newshangji.putExtra("id", clickid);
							startActivityForResult(newshangji, RES_SJ_NEW);
						}

					}
				});
				btn02.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						img_dialog.cancel();
						View checkView = getLayoutInflater().inflate(R.layout.sys_exit, null);
						TextView text = (TextView) checkView.findViewById(R.id.no_network_msg);
						Button yesB = (Button) checkView.findViewById(R.id.sys_exit_exit);
						text.setText("确定删除" + shangji.get(p - 1).get("QT_NAME").toString() + "吗？");
						yesB.setText("确定");
						yesB.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								waitDialog.SetWaitext("正在删除...");
								waitDialog.show();
								checkDialog.cancel();
								// Deletes only the long-pressed row; its QT_ID is read when the
								// confirm button is pressed.
								new DelThread(shangji.get(p - 1).get("QT_ID")
										.toString()).start();
							}
						});
						Button noB = (Button) checkView
								.findViewById(R.id.sys_exit_cancel);
						noB.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								checkDialog.cancel();
							}
						});
						checkDialog = new CustomDialog(CrmShangJi.this, checkView);
						checkDialog.show();
					}

				});

				return true;
			}
		});
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		String sql = "select * from chance";
		// The cached columns are read by position, so the table's column order must match QT_ID
		// through QT_EDATE, indices 0 to 8.
		Cursor cursor = sd.rawQuery(sql, null);
		if (cursor.getCount() != 0) {
			// Cached rows count as already loaded. Example: 10 cached rows with a total of 23 give
			// start 10, the footer is shown, and the next page begins at 10.
			start = cursor.getCount();
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("QT_ID", cursor.getString(0));
				map.put("QT_NAME", cursor.getString(1));
				map.put("QT_CUSTOM", cursor.getString(2));
				map.put("QT_TYPE", cursor.getString(3));
				map.put("QT_STAGE", cursor.getString(4));
				map.put("QT_MONEY", cursor.getString(5));
				map.put("QT_POSS", cursor.getString(6));
				map.put("QT_USER", cursor.getString(7));
				map.put("QT_EDATE", cursor.getString(8));
				map.put("ischecked", "0");
				this.shangji.add(map);
			}
			String sql2 = "select * from total where type=?";
			Cursor cursor2 = sd.rawQuery(sql2, new String[] { "chance" });
			if (cursor2.moveToFirst()) {
				MaxDateNum = cursor2.getInt(2);
			}
			cursor2.close();
			if (start < MaxDateNum) {
				flag = true;
				list.visibleFooterView();
				list.setXListViewListener(this);
			} else
				list.removeFooterView();
			simpleAdapter.notifyDataSetChanged();
		} else {
			// 无本地数据
			Message message = new Message();
			message.what = LOADING;
			handler.sendMessage(message);
			new GetJson().start();
		}
		cursor.close();
		sd.close();
		all = (Button) findViewById(R.id.crm_all);
		all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sets every row to the same state and flips the button label. With an empty list
				// nothing changes.
				if (shangji.size() > 0) {
					if (all.getText().equals("全选")) {
						for (int i = 0; i < shangji.size(); i++) {
							shangji.get(i).put("ischecked", "1");
						}
						simpleAdapter.notifyDataSetChanged();
						all.setText("全不选");
					} else {
						for (int i = 0; i < shangji.size(); i++) {
							shangji.get(i).put("ischecked", "0");
						}
						simpleAdapter.notifyDataSetChanged();
						all.setText("全选");
					}

				}

			}

		});

	}

	@Override
	public void onBackPressed() {
		// Back is handed to the host activity that getParent returns.
		this.getParent().onBackPressed();
	}

	// 新建
	public void newshangji(View v) {
		// Passing "0" makes SELECTOK open the editor in new mode once the options arrive.
		if (app.getChance_mblb() == null || app.getChance_sources() == null || app.getChance_stage() == null){
			new SelectThread("0").start();
		}else{
			Intent newshangji = new Intent(CrmShangJi.this, AddCrmShangJi.class);
			newshangji.putExtra("type", "new");
			startActivityForResult(newshangji, RES_SJ_NEW);
		}

	}

	// 搜索
	public void search(View v) {
		Toast.makeText(this, "搜索", 2000).show();

	}

	// 删除
	public void del(View v) {
		// Collects the checked rows. Each id is put in front, so checked ids 3 then 7 give "7,3,"
		// and then "7,3". Names are appended, so ",A,B" becomes "A,B".
		id = "";
		String name = "";
		for (int i = 0; i < shangji.size(); i++) {
			Map<String, String> map = shangji.get(i);
			if (map.get("ischecked").equals("1")) {
				id = map.get("QT_ID") + "," + id;
				name = name + "," + map.get("QT_NAME");
			}
		}
		// If no row is checked, no dialog is shown and nothing is sent.
		if (!id.equals("")) {
			id = id.substring(0, id.length() - 1);
			name = name.substring(1);
			View checkView = getLayoutInflater().inflate(R.layout.sys_exit,
					null);
			TextView text = (TextView) checkView.findViewById(R.id.no_network_msg);
			Button yesB = (Button) checkView.findViewById(R.id.sys_exit_exit);
			text.setText("确定删除" + name + "吗？");
			yesB.setText("确定");
			yesB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					waitDialog.SetWaitext("正在删除...");
					waitDialog.show();
					checkDialog.cancel();
					// Sends the comma-joined id field, read at click time.
					new DelThread(id).start();
				}
			});
			Button noB = (Button) checkView.findViewById(R.id.sys_exit_cancel);
			noB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkDialog.cancel();
				}
			});
			checkDialog = new CustomDialog(CrmShangJi.this, checkView);
			checkDialog.show();
		}

	}

	/**
	 * Binds each map to a row view and reuses the recycled view when one is passed in. The tv and
	 * ck fields are overwritten on every getView call.
	 */
	public class MyAdapter extends BaseAdapter {

		private Context context;
		List<Map<String, String>> lists;
		CheckBox ck;
		TextView tv01, tv02, tv03, tv04,tv05, tv06, tv07, tv08;
		LinearLayout ly;

		public MyAdapter(Context context, List<Map<String, String>> lists) {
			this.context = context;
			this.lists = lists;
		}

		public int getCount() {
			return lists.size();
		}

		public Object getItem(int arg0) {
			return lists.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View v, ViewGroup arg2) {
			if (v == null)
				v = LayoutInflater.from(this.context).inflate(
						R.layout.crm_shangji_item, null);
			Map<String, String> map = lists.get(position);
			tv01 = (TextView) v.findViewById(R.id.shangji_item_mingcheng);
			tv02 = (TextView) v.findViewById(R.id.shangji_item_kehu);
			tv03 = (TextView) v.findViewById(R.id.shangji_item_zhuangtai);
			tv04 = (TextView) v.findViewById(R.id.shangji_item_jieduan);
			tv05 = (TextView) v.findViewById(R.id.shangji_item_jine);
			tv06 = (TextView) v.findViewById(R.id.shangji_item_kennegxing);
			tv07 = (TextView) v.findViewById(R.id.shangji_item_fuzeren);
			tv08 = (TextView) v.findViewById(R.id.shangji_item_yuji);
			ck = (CheckBox) v.findViewById(R.id.crm_ck);
			tv01.setText(map.get("QT_NAME").toString());
			tv02.setText(map.get("QT_CUSTOM").toString());
			tv03.setText(map.get("QT_TYPE").toString());
			tv04.setText(map.get("QT_STAGE").toString());
			tv05.setText(map.get("QT_MONEY").toString());
			tv06.setText(map.get("QT_POSS").toString());
			tv07.setText(map.get("QT_USER").toString());
			tv08.setText(map.get("QT_EDATE").toString());
			// The checkbox is set on every bind, so a recycled view never keeps an old row's
			// state. "0" means unchecked and any other value means checked.
			if (map.get("ischecked").toString().equals("0"))
				ck.setChecked(false);
			else
				ck.setChecked(true);
			ck.setTag(position);
			ly = (LinearLayout) v.findViewById(R.id.crm_ly);
			// The row's map travels as the view tag, so the click listener opens the detail for
			// the row this view was last bound to.
			ly.setTag(map);
			ly.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Map<String, String> map = (HashMap<String, String>) v.getTag();
					Intent detail = new Intent(context, DetailCrmShangJi.class);
					detail.putExtra("id", map.get("QT_ID"));
					startActivity(detail);

				}
			});
			ly.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});

			return v;
		}

	}

	/**
	 * A "qtRstBoot" of "1" marks success, and "count" is the server total. Each result object
	 * becomes a string map that is added to shangji and inserted into the cache. A count of 0 only
	 * shows a toast. Any other status puts the server's message in the empty view.
	 */
	private void analyJson(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getString("qtRstBoot").equals("1")) {
				MaxDateNum = jsonObject.getInt("count");
				if (MaxDateNum != 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					DBHelper dbHelper = new DBHelper(this);
					SQLiteDatabase sd = dbHelper.getWritableDatabase();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, String> hashMap = new HashMap<String, String>();
						Iterator<String> its = json.keys();
						while (its.hasNext()) {
							String key = its.next();
							// Every key in the reply is copied, but only the nine QT_ columns are
							// written to the cache.
							hashMap.put(key, json.get(key).toString());
							Log.d(key, json.getString(key));
						}
						hashMap.put("ischecked", "0");
						shangji.add(hashMap);
						sd.execSQL(
								"insert into chance(QT_ID,QT_NAME,QT_CUSTOM,QT_TYPE,QT_STAGE,QT_MONEY,QT_POSS,QT_USER,QT_EDATE) values(?,?,?,?,?,?,?,?,?)",
								new String[] { hashMap.get("QT_ID"),
										hashMap.get("QT_NAME"),
										hashMap.get("QT_CUSTOM"),
										hashMap.get("QT_TYPE"),
										hashMap.get("QT_STAGE"),
										hashMap.get("QT_MONEY"),
										hashMap.get("QT_POSS"),
										hashMap.get("QT_USER"),
										hashMap.get("QT_EDATE") });
					}
					// Example: a total of 12 with 10 rows held keeps the footer visible. At 12 of
					// 12 the footer is removed.
					if (MaxDateNum > shangji.size())
						list.visibleFooterView();
					else
						list.removeFooterView();
					simpleAdapter.notifyDataSetChanged();
					String sql = "select * from total where type=?";
					Cursor cursor = sd.rawQuery(sql, new String[] { "chance" });
					// The "total" row is keyed by type. It is inserted the first time and updated
					// on later loads.
					if (cursor.getCount() == 0) {// 首先检查本地数据库中是否存在chance项
						String sql1 = "insert into total(type,count) values(?,?)";
						sd.execSQL(sql1, new Object[] { "chance", MaxDateNum });
					} else {
						String sql2 = "update total set count=? where type=?";
						sd.execSQL(sql2, new Object[] { MaxDateNum, "chance" });
					}
					cursor.close();
					sd.close();
					dbHelper.close();
				} else {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(this, "暂时没有关注!", Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				onLoad();
				flag = true;
				if (toast != null)
					toast.cancel();
				empty.setText(jsonObject.getString("qtRstMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onLoad();
			flag = true;
			start -= 5;
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(this, "加载出错，请重新加载!", Toast.LENGTH_SHORT);
			toast.show();
		}
		// Makes the next GetJson request begin right after the last row held. Example: 10 rows
		// held give start 10.
		start = shangji.size();
	}

	/**
	 * Ends both the refresh and the load-more indicators and stamps the refresh time shown by the
	 * list.
	 */
	private void onLoad() {
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime(Util.getInstance().getDate());
	}

	public void onRefresh() {
		// Only one GetUpdate runs at a time; more pull-downs are ignored until UPDATEOK or ERROR.
		if (isRefresh) {
			isRefresh = false;
			new GetUpdate().start();
		}
	}

	public void onLoadMore() {
		// Fetches the next page only while rows remain and no page fetch is in flight.
		if (shangji.size() < MaxDateNum && flag) {
			flag = false;
			new GetJson().start();
		}
		// Everything is loaded: shows a message and drops the footer. Totals of five or fewer skip
		// this, so a list of, say, 3 rows never shows the message.
		if (shangji.size() >= MaxDateNum && MaxDateNum > 5 && flag) {
			flag = false;
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(this, "已经全部加载完毕!", Toast.LENGTH_SHORT);
			toast.show();
			list.removeFooterView();
			simpleAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 调用界面返回值
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RES_SJ_NEW:
			// A result from the editor triggers a refresh. start grows by one so the request size
			// covers a possible new row; 10 rows held ask for 11.
			if (resultCode == Activity.RESULT_OK) {
				waitDialog.SetWaitext("正在刷新，请稍后。。。");
				waitDialog.show();
				isRefresh = false;
				start += 1;
				new GetUpdate().start();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 删除
	 * */
	private class DelThread extends Thread {
		String id;
		String response;
		Message message = new Message();

		public DelThread(String id) {
			super();
			this.id = id;
			Log.d("删除的id", id);
		}

		@Override
		public void run() {
			// The looper is quit before loop is called, so loop returns at once and the thread
			// ends after sending its message.
			Looper.prepare();
			try {
				Request request = Request.init(CrmShangJi.this,
						"http://crm.example/waps/index/delchance");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("id", id);
				response = request.post();
				Log.d("删除商机返回值", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (response == null) {
				message.what = DELERROR;
			} else {
				message.obj = response;
				message.what = DELERROR;
				try {
					if (new JSONObject(response).getString("qtRstBoot").equals("1"))
						message.what = DELOK;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			handler.sendMessage(message);

			Looper.myLooper().quit();
			Looper.loop();

		}
	}

	/*
	 * 分页获取商机
	 */
	private class GetJson extends Thread {
		String response;
		Message message = new Message();

		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmShangJi.this,
						"http://crm.example/waps/index/chance");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", start + "");
				request.addParams("page_size", "5");
				response = request.post();
				Log.d("商机返回值gengduo", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (response == null) {
				message.what = ERROR;
			} else {
				message.obj = response;
				message.what = OK;
			}
			handler.sendMessage(message);

			Looper.myLooper().quit();
			Looper.loop();

		}
	}

	/* 下拉刷新 */
	private class GetUpdate extends Thread {
		String response;
		Message message = new Message();

		@Override
		public void run() {
			Looper.prepare();
			try {
				Request request = Request.init(CrmShangJi.this,
						"http://crm.example/waps/index/chance");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				request.addParams("start", "0");
				// The size covers every row already held, falling back to five when start is 0.
				// Example: start 15 asks for rows 0 to 14.
				request.addParams("page_size", (start > 0 ? start : 5) + "");
				response = request.post();
				Log.d("商机返回值刷新", response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (response == null) {
				message.what = ERROR;
			} else {
				message.obj = response;
				message.what = UPDATEOK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}

	}

	/**
	 * 请求新建的条件
	 * */
	private class SelectThread extends Thread {
		String response;
		Message message = new Message();
		String type="";

		public SelectThread(String type) {
			this.type = type;
		}

		@Override
		public void run() {
			Looper.prepare();
			// Set first so that an exception anywhere below still posts SELECTERROR.
			message.what = SELECTERROR;
			try {
				Request request = Request.init(CrmShangJi.this,
						"http://crm.example/waps/index/chancestate");
				request.addParams("usercode", app.getUserCode());
				request.addParams("username", app.getUserName());
				request.addParams("password", app.getPassword());
				response = request.post();
				Log.d("新建线索基础数据", response);
				JSONObject json = new JSONObject(response);
				if (json.getString("qtRstBoot").equals("1")) {
					// Each of "stage", "sources" and "mblb" is copied into a string array and
					// stored on the application object before success is posted.
					JSONObject list = json.getJSONObject("list");
					// 商机阶段
					JSONArray list_stage = list.getJSONArray("stage");
					String[] stage = new String[list_stage.length()];
					for (int i = 0; i < stage.length; i++) {
						stage[i]=list_stage.getString(i);
					}
					app.setChance_stage(stage);
					// 商机来源
					JSONArray list_sources = list.getJSONArray("sources");
					String[] sources = new String[list_sources.length()];
					for (int i = 0; i < sources.length; i++) {
						sources[i]=list_sources.getString(i);
					}
					app.setChance_sources(sources);
					// 目标类别
					JSONArray list_mblb = list.getJSONArray("mblb");
					String[] mblb = new String[list_mblb.length()];
					for (int i = 0; i < mblb.length; i++) {
						mblb[i]=list_mblb.getString(i);
					}
					app.setChance_mblb(mblb);
					message.what = SELECTOK;
					// The type passed in goes back in obj so the handler knows whether to open new
					// or edit mode.
					message.obj=type;
				} else {
					message.what = SELECTERROR;
					message.obj = json.getString("qtRstMsg");
					Log.d("失败原因", json.getString("qtRstMsg"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendMessage(message);

			Looper.myLooper().quit();
			Looper.loop();
		}

	}

}
