/*
 * Shows a company's trend feed and lets the user post and delete entries. onCreate shows a wait
 * dialog and starts Listtrends. The Listtrends, Submit and Delete threads each call one Query
 * method off the UI thread. Each posts the raw response to handler, or ERROR when it is null.
 * handler parses the JSON on the main thread and updates arraylist, which the adapter renders.
 * onClick sets zhuanfa, pinglun and type before Submit starts. The Delete constructor writes the
 * position field, which Delete.run and the DELETE_OK branch both read.
 */
package com.qt.qtmc.company;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qt.qtmc.R;
import com.qt.qtmc.myattention.MyListView;
import com.qt.qtmc.myattention.MyScrollView;
import com.qt.qtmc.myattention.ScrollViewListener;
import com.qt.qtmc.mydialog.CustomDialog;
import com.qt.qtmc.mydialog.WaitDialog;
import com.qt.qtmc.services.imApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Dyanmic extends Activity implements OnClickListener {
	private Button company_dyanmic_return, company_dyanmic_submit;
	private MyListView company_dyanmic_list;
	private WaitDialog waitDialog;
	/**
	 * Backing data for DynamicAdapter: one map per trend, with keys id, name, content, date,
	 * admin, QT_RELAY, zfcontent, zfdate, zfname, zfnum and pinglunnum, all held as strings.
	 */
	private ArrayList<HashMap<String, String>> arraylist;
	private DynamicAdapter adapter;
	/**
	 * Message codes for handler: LOADING shows the wait dialog, and every other code dismisses it
	 * before acting.
	 */
	private final static int SUBMIT_OK = 1;
	private final static int ERROR = 4;
	private final static int LOADING = 0;
	private final static int LIST_OK = 2;
	private final static int DELETE_OK = 3;
	private ImageView company_dyanmic_search;
	private LinearLayout company_dyanmic_scroll_layout;
	private MyScrollView company_dyanmic_scroll;
	private View footview;
	private EditText company_dyanmic_content;
	/**
	 * Request flags that onClick computes from the form and the Submit thread reads; each holds
	 * "0" or "1".
	 */
	private String zhuanfa, pinglun, type;
	private CheckBox company_dyanmic_zhuanfa_check, company_dyanmic_pinglun_check;
	private Spinner company_dyanmic_spinner;
	private Dialog checkDialog;
	/**
	 * Row index of the entry being deleted; the Delete constructor writes it, and DELETE_OK uses
	 * it again to remove that row once the server confirms.
	 */
	private int position;

	/**
	 * Runs on the main thread, so all list and widget updates happen here; the worker threads only
	 * pass the response string in msg.obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING:
				waitDialog = new WaitDialog(Dyanmic.this, "正在加载，请稍后...");
				waitDialog.show();
				break;
			case SUBMIT_OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					// A malformed body or a missing key throws JSONException, which falls to the
					// generic server-error toast.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					// reqResult "1" marks success; any other value shows the server's errorReason
					// text.
					if (jsonObject.getString("reqResult").equals("1")) {
						JSONObject jsonObject2 = jsonObject.optJSONObject("arr");
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jsonObject2.getString("QT_TRENDS_ID"));
						map.put("name", jsonObject2.getString("QT_TRENDS_COM_NAME"));
						map.put("content", jsonObject2.getString("QT_TRENDS_CONTENT"));
						map.put("date", jsonObject2.getString("QT_TRENDS_DATE"));
						// The new post belongs to the current user, so admin is forced to "1",
						// which makes getView show the delete button.
						map.put("admin", "1");
						map.put("QT_RELAY", jsonObject2.getString("QT_RELAY"));
						map.put("zfcontent", jsonObject2.getString("zfcontent"));
						map.put("zfdate", jsonObject2.getString("zfdate"));
						map.put("zfname", jsonObject2.getString("zfname"));
						map.put("zfnum", jsonObject2.getString("zfnum"));
						map.put("pinglunnum", jsonObject2.getString("pinglunnum"));
						// Inserting at index 0 puts the new post at the top and shifts every
						// existing row index up by one.
						arraylist.add(0, map);
						adapter.notifyDataSetChanged();
						Toast.makeText(Dyanmic.this, "上传成功!", Toast.LENGTH_SHORT).show();
						// Resetting restores the defaults: both boxes checked and the first
						// spinner item, which onClick maps to zhuanfa "0", pinglun "0" and type
						// "1".
						company_dyanmic_content.setText("");
						company_dyanmic_zhuanfa_check.setChecked(true);
						company_dyanmic_pinglun_check.setChecked(true);
						company_dyanmic_spinner.setSelection(0);
					} else {
						Toast.makeText(Dyanmic.this, jsonObject.getString("errorReason"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Dyanmic.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case LIST_OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("reqResult").equals("1")) {
						JSONArray jsonArray = jsonObject.optJSONArray("data");
						// Rows are appended, so entries from a later response would follow the
						// ones already shown.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.optJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jsonObject2.getString("QT_TRENDS_ID"));
							map.put("name", jsonObject2.getString("QT_TRENDS_COM_NAME"));
							map.put("content", jsonObject2.getString("QT_TRENDS_CONTENT"));
							map.put("date", jsonObject2.getString("QT_TRENDS_DATE"));
							// Here admin comes from the server, and "0" hides the delete button.
							map.put("admin", jsonObject2.getString("QT_ADMINTYPE"));
							map.put("QT_RELAY", jsonObject2.getString("QT_RELAY"));
							map.put("zfcontent", jsonObject2.getString("zfcontent"));
							map.put("zfdate", jsonObject2.getString("zfdate"));
							map.put("zfname", jsonObject2.getString("zfname"));
							map.put("zfnum", jsonObject2.getString("zfnum"));
							map.put("pinglunnum", jsonObject2.getString("pinglunnum"));
							arraylist.add(map);
						}
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Dyanmic.this, jsonObject.getString("errorReason"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Dyanmic.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			case DELETE_OK:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("reqResult").equals("1")) {
						Toast.makeText(Dyanmic.this, "删除成功!", Toast.LENGTH_SHORT).show();
						// Removes by the stored index rather than by id, so the list must not
						// change between starting Delete and this reply.
						arraylist.remove(position);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Dyanmic.this, jsonObject.getString("errorReason"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Dyanmic.this, "服务器异常,请稍后再试..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;
			// Reached when a worker got a null response, which Query returns whenever its post
			// throws.
			case ERROR:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				Toast.makeText(Dyanmic.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_dyanmic);
		// init must run first, because the handler and the fetch thread use the arraylist, adapter
		// and views it sets up.
		init();
		// LOADING is queued before the thread starts, so it is handled ahead of the list reply and
		// the dialog exists by the time LIST_OK dismisses it.
		Message message = new Message();
		message.what = LOADING;
		handler.sendMessage(message);
		new Listtrends().start();
	}

	private void init() {
		company_dyanmic_return = (Button) findViewById(R.id.company_dyanmic_return);
		company_dyanmic_search = (ImageView) findViewById(R.id.company_dyanmic_search);
		company_dyanmic_return.setOnClickListener(this);
		company_dyanmic_search.setOnClickListener(this);
		company_dyanmic_scroll = (MyScrollView) findViewById(R.id.company_dyanmic_scroll);
		company_dyanmic_scroll_layout = (LinearLayout) findViewById(R.id.company_dyanmic_scroll_layout);
		company_dyanmic_scroll_layout.setTag(111);
		company_dyanmic_content = (EditText) findViewById(R.id.company_dyanmic_content);
		company_dyanmic_zhuanfa_check = (CheckBox) findViewById(R.id.company_dyanmic_zhuanfa_check);
		company_dyanmic_pinglun_check = (CheckBox) findViewById(R.id.company_dyanmic_pinglun_check);
		company_dyanmic_spinner = (Spinner) findViewById(R.id.company_dyanmic_spinner);
		company_dyanmic_submit = (Button) findViewById(R.id.company_dyanmic_submit);
		company_dyanmic_submit.setOnClickListener(this);
		footview = getLayoutInflater().inflate(R.layout.myattention_more_date, null);
		company_dyanmic_scroll.setScrollListener(new scrollviewlistener());
		company_dyanmic_list = (MyListView) findViewById(R.id.company_dyanmic_list);
		company_dyanmic_list.setDivider(null);
		arraylist = new ArrayList<HashMap<String, String>>();
		adapter = new DynamicAdapter();
		// The footer row is added to the list before the adapter is attached.
		company_dyanmic_list.addFooterView(footview);
		company_dyanmic_list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.company_dyanmic_return:
			finish();
			break;
		case R.id.company_dyanmic_search:
			Intent intent = new Intent(Dyanmic.this, Search.class);
			startActivity(intent);
			break;
		case R.id.company_dyanmic_submit:
			// A checked box maps to "0" and an unchecked one to "1"; for example, forwarding
			// allowed with comments off gives zhuanfa "0" and pinglun "1".
			if (company_dyanmic_zhuanfa_check.isChecked()) {
				zhuanfa = "0";
			} else {
				zhuanfa = "1";
			}
			if (company_dyanmic_pinglun_check.isChecked()) {
				pinglun = "0";
			} else {
				pinglun = "1";
			}
			// The first spinner entry sends type "1", and every other entry sends "0".
			if (company_dyanmic_spinner.getSelectedItemPosition() == 0) {
				type = "1";
			} else {
				type = "0";
			}
			// This dialog is shown directly rather than through LOADING; the SUBMIT_OK or ERROR
			// branch dismisses it.
			waitDialog = new WaitDialog(Dyanmic.this, "正在上传，请稍后...");
			waitDialog.show();
			new Submit().start();
			break;
		default:
			break;
		}
	}

	private class scrollviewlistener implements ScrollViewListener {
		public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
		}
	}

	/**
	 * Fetches the first page, with offset "0" and page size "10".
	 */
	private class Listtrends extends Thread {
		String string;
		Message message = new Message();

		public void run() {
			Looper.prepare();
			try {
				// Query takes the application's stored credentials; any exception leaves string
				// null, which is reported as ERROR.
				Query query = new Query((imApp) getApplication());
				string = query.listtrends(Dyanmic.this, "0", "10");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = LIST_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Reads the EditText text from this worker thread, together with the flags onClick set just
	 * before start.
	 */
	private class Submit extends Thread {
		String string;
		Message message = new Message();

		public void run() {
			Looper.prepare();
			try {
				Query query = new Query((imApp) getApplication());
				string = query.addtrends(Dyanmic.this, company_dyanmic_content.getText().toString(), type, pinglun,
						zhuanfa);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = SUBMIT_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Deletes the entry at the given adapter row; the constructor stores the row in the activity's
	 * position field so the handler removes the same row later.
	 */
	private class Delete extends Thread {
		String string;
		Message message = new Message();

		public Delete(int position) {
			Dyanmic.this.position = position;
		}

		public void run() {
			Looper.prepare();
			try {
				Query query = new Query((imApp) getApplication());
				// The server identifies the entry by its id key, which Query sends as noteid.
				string = query.deltrends(Dyanmic.this,
						arraylist.get(Dyanmic.this.position).get("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (string == null) {
				message.what = ERROR;
			} else {
				message.obj = string;
				message.what = DELETE_OK;
			}
			handler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Renders arraylist, using each row's position as its item id.
	 */
	private class DynamicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			return arraylist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			HashMap<String, String> map = arraylist.get(position);
			ViewHolder holder = null;
			// New rows inflate the item layout and cache its views in a ViewHolder tag, while
			// recycled rows reuse that holder; every branch below therefore sets each view's
			// visibility, so no stale state carries over.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.company_dyanmic_item, null);
				holder = new ViewHolder();
				holder.company_dynamic_name = (TextView) convertView.findViewById(R.id.company_dynamic_name);
				holder.company_dynamic_type = (TextView) convertView.findViewById(R.id.company_dynamic_type);
				holder.company_dynamic_content = (TextView) convertView.findViewById(R.id.company_dynamic_content);
				holder.company_dynamic_date = (TextView) convertView.findViewById(R.id.company_dynamic_date);
				holder.company_dynamic_delete = (TextView) convertView.findViewById(R.id.company_dynamic_delete);
				holder.company_dynamic_zfcontent_delete = (LinearLayout) convertView
						.findViewById(R.id.company_dynamic_zfcontent_delete);
				holder.company_dynamic_zf = (LinearLayout) convertView.findViewById(R.id.company_dynamic_zf);
				holder.company_dynamic_zfname = (TextView) convertView.findViewById(R.id.company_dynamic_zfname);
				holder.company_dynamic_zfcontent = (TextView) convertView.findViewById(R.id.company_dynamic_zfcontent);
				holder.company_dynamic_zfdate = (TextView) convertView.findViewById(R.id.company_dynamic_zfdate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.company_dynamic_name.setText(map.get("name").toString());
			holder.company_dynamic_content.setText(map.get("content").toString());
			holder.company_dynamic_date.setText(map.get("date").toString());
			// QT_RELAY "1" marks a forwarded entry. If the original still exists, its name,
			// content and date fill the quoted block; otherwise the removed-original layout shows
			// instead.
			if (map.get("QT_RELAY").equals("1")) {
				holder.company_dynamic_type.setText("转发");
				// Android's org.json getString turns a JSON null into the text "null", so this
				// literal marks a missing original.
				if (!map.get("zfcontent").equals("null")) {
					holder.company_dynamic_zf.setVisibility(View.VISIBLE);
					holder.company_dynamic_zfcontent_delete.setVisibility(View.GONE);
					holder.company_dynamic_zfname.setText(map.get("zfname"));
					holder.company_dynamic_zfcontent.setText(map.get("zfcontent"));
					holder.company_dynamic_zfdate.setText(map.get("zfdate"));
				} else {
					holder.company_dynamic_zf.setVisibility(View.GONE);
					holder.company_dynamic_zfcontent_delete.setVisibility(View.VISIBLE);
				}
			} else {
				holder.company_dynamic_type.setText("发表");
				holder.company_dynamic_zf.setVisibility(View.GONE);
				holder.company_dynamic_zfcontent_delete.setVisibility(View.GONE);
			}
			// Only admin "0" hides the delete control; any other value shows it.
			if (map.get("admin").equals("0")) {
				holder.company_dynamic_delete.setVisibility(View.GONE);
			} else {
				holder.company_dynamic_delete.setVisibility(View.VISIBLE);
			}
			// A new listener is set on each bind, so a recycled row deletes its current position,
			// not the one it was first built for.
			holder.company_dynamic_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					View checkView = getLayoutInflater().inflate(R.layout.project_task_exit, null);
					checkDialog = new CustomDialog(Dyanmic.this, checkView);
					TextView content = (TextView) checkView.findViewById(R.id.project_task_exit_content);
					Button yesB = (Button) checkView.findViewById(R.id.project_task_exit_yes);
					Button noB = (Button) checkView.findViewById(R.id.project_task_exit_no);
					noB.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							checkDialog.cancel();
						}
					});
					content.setText("是否删除该公告？");
					// Confirming closes the prompt, shows the delete wait dialog and starts
					// Delete; the row disappears only after DELETE_OK.
					yesB.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							checkDialog.cancel();
							waitDialog = new WaitDialog(Dyanmic.this, "正在删除，请稍后...");
							waitDialog.show();
							new Delete(position).start();
						}
					});
					checkDialog.show();
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds one row's views so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView company_dynamic_name, company_dynamic_type, company_dynamic_content, company_dynamic_date,
				company_dynamic_delete, company_dynamic_zfname, company_dynamic_zfcontent, company_dynamic_zfdate;
		LinearLayout company_dynamic_zf, company_dynamic_zfcontent_delete;
	}
}
